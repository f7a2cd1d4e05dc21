/*
 * Works out whether the user has joined a meet, the meet has ended, or neither, and reports one of
 * the three to the listener each time start() runs. init must come first, since start calls
 * meetId.equals without a null check. cleanup drops the listener, so a query still pending then
 * reports nothing.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.sdk.common.impl.InteractorFactory;

/**
 * A meeting of the signed-in org: joined when it is the live meeting here, otherwise read from
 * the meeting's binder.
 */
public class LocalMeetStatusInteractor implements MeetStatusInteractor {
    protected String meetId;
    protected Listener listener;

    @Override
    public void init(String meetId, Listener listener) {
        this.meetId = meetId;
        this.listener = listener;
    }

    @Override
    public void start() {
        // A match with the live meeting's id reports joined without asking the server.
        if (meetId.equals(LiveMeetManager.getInstance().getMeetId())) {
            report(true, false);
            return;
        }
        InteractorFactory.getInstance().makeUserBindersInteractor().queryMeet(meetId, new Callback<UserBinder>() {
            @Override
            public void onCompleted(UserBinder meet) {
                // Ended only if the binder was found and isMeetEnded is true; a null binder or an
                // error counts as not joined.
                report(false, meet != null && meet.isMeetEnded());
            }

            @Override
            public void onError(int errorCode, String message) {
                report(false, false);
            }
        });
    }

    /**
     * joined takes precedence over ended, and both false gives onUserNotJoin.
     */
    protected void report(boolean joined, boolean ended) {
        if (listener == null) {
            return;
        }
        if (joined) {
            listener.onUserJoined();
        } else if (ended) {
            listener.onMeetEnded();
        } else {
            listener.onUserNotJoin();
        }
    }

    @Override
    public void cleanup() {
        listener = null;
    }
}
