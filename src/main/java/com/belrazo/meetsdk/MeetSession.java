package com.belrazo.meetsdk;

import com.belrazo.meetsdk.session.MeetSessionCore;

/**
 * A meet session: how it ends and what is known when it does.
 */
public abstract class MeetSession extends LiveSession implements MeetSessionCore {

    /**
     * Told once the session has ended, or that ending it failed.
     */
    public interface EndListener {
        void onEnded();

        void onEndFailed(SessionEndInfo info, int errorCode, String message);
    }

    public static class SessionEndInfo {
        public final boolean ended;
        public final long time;
        public final String sessionId;

        public SessionEndInfo(boolean ended, long time, String sessionId) {
            this.ended = ended;
            this.time = time;
            this.sessionId = sessionId;
        }
    }
}
