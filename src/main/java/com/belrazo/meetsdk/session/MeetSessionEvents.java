package com.belrazo.meetsdk.session;

import com.belrazo.meetsdk.LiveSession;

/**
 * Listeners of a session's state (info, expiry, elapsed time) and of its roles.
 */
public interface MeetSessionEvents {

    interface MeetStateListener {
        void onSessionUpToDate(LiveSession session);

        void onSessionExpired(LiveSession session);

        void onSessionTimeElapsed(LiveSession session, long elapsedTimeInMills);
    }

    interface SessionEventListener {
        void onHostChanged();

        void onPresenterChanged();
    }
}
