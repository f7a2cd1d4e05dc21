/*
 * Asks the shared LiveMeetManager to join the meet by its session key, then closes the calling
 * screen once a host is available, or shows the unable-to-join dialog on error and leaves the
 * screen open; changes of host state are ignored.
 */
package com.belrazo.mepsdk.handler;

import android.app.Activity;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.mepsdk.util.RecurringMeetUtils;

/**
 * Joins a meet in progress from its details screen, which closes once the join is under way.
 */
public class JoinMeetHandler {
    private final Activity activity;
    private final UserBinder meet;

    public JoinMeetHandler(Activity activity, UserBinder meet) {
        this.activity = activity;
        this.meet = meet;
    }

    public void join() {
        LiveMeetManager.getInstance().joinMeetByMeetId(meet.getMeetSessionKey(), new LiveMeetManager.MeetStatusListener() {
            @Override
            public void onError(int errorCode, String reason) {
                // The activity is not finished on error, so the user stays on the details screen
                // and can try to join again from there.
                RecurringMeetUtils.showUnableMeetDialog(true);
            }

            @Override
            public void onHostStateChanged(LiveMeetManager.HostStatus state) {
            }

            @Override
            public void onHostAvailable(String hostName) {
                activity.finish();
            }
        }, null);
    }
}
