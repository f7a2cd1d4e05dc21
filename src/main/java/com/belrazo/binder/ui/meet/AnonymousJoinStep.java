/*
 * Holds the credentials for an anonymous join and runs the join once a preceding step completes.
 * onCompleted copies the session key, user name, user id and passcode into JoinParams and asks
 * MeetSessionManager to join anonymously, with AnonymousJoinCallback handling the result. onError
 * forwards the earlier failure to the listener.
 */
package com.belrazo.binder.ui.meet;

import com.belrazo.binder.core.AccountProvider;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.meetsdk.session.MeetSessionManager;
import com.belrazo.meetsdk.session.MeetSessionCore.JoinParams;
import com.belrazo.util.Log;

class AnonymousJoinStep implements Callback<Void> {

    final String sessionKey;
    final String userName;
    final String userId;
    final String passcode;
    /**
     * May be null; this class and AnonymousJoinCallback check it before every use.
     */
    final LiveMeetManager.MeetStatusListener listener;
    final LiveMeetManager liveMeetManager;

    AnonymousJoinStep(LiveMeetManager liveMeetManager, String sessionKey, String userName, String userId, String passcode, LiveMeetManager.MeetStatusListener listener) {
        this.liveMeetManager = liveMeetManager;
        this.sessionKey = sessionKey;
        this.userName = userName;
        this.userId = userId;
        this.passcode = passcode;
        this.listener = listener;
    }

    @Override
    public void onCompleted(Void aVoid) {
        JoinParams params = new JoinParams();
        params.sessionKey = sessionKey;
        params.userName = userName;
        params.userId = userId;
        params.passcode = passcode;
        Log.d("LiveMeetManager", "joinSessionAsAnonymousForApp begin!");

        // The manager's sessionEventsListener receives ongoing session events, while the callback
        // built on this step receives the single join outcome.
        MeetSessionManager.getInstance().joinAsAnonymous(liveMeetManager.application, "https://www.vendor.example", AccountProvider.getAppKey(), params, liveMeetManager.sessionEventsListener, new AnonymousJoinCallback(this));
    }

    /**
     * The join is not attempted. The failure reaches the listener through onError with the
     * original code and message.
     */
    @Override
    public void onError(int errCode, String errorMessage) {
        Log.w("LiveMeetManager", "joinSessionAsAnonymousForApp() fetchSessionOwnerCap onError, errorCode={}, message={}", Integer.valueOf(errCode), errorMessage);
        if (listener != null) {
            listener.onError(errCode, errorMessage);
        }
    }
}
