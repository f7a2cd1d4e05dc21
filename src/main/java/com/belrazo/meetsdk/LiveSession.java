package com.belrazo.meetsdk;

import android.app.Application;

/**
 * A live meet session as its listeners see it: session events, the state of the meet and its
 * features.
 */
public abstract class LiveSession {

    private static Application application;

    public enum MeetStatus {
        None,
        Started,
        Paused
    }

    public enum MeetFeature {
        Audio,
        Video,
        ScreenShare,
        FilePresenting,
        Chat,
        CoBrowse
    }

    /**
     * Events of a joined session.
     */
    public interface MeetSessionListener {
        void onSessionEnded(LiveSession session);

        void onSessionStartReconnecting(LiveSession session);

        void onSessionReconnected(LiveSession session);

        void onSessionReconnectFailed(LiveSession session);

        void onTelephonyChanged(boolean isInMeet);

        void onRosterEnter(LiveSession session, MeetParticipant roster);

        void onRosterLeave(LiveSession session, MeetParticipant roster);

        void onRosterUpdate(LiveSession session, MeetParticipant roster);

        void onSessionStatusChanged(LiveSession session, MeetStatus status);

        void onComponentStarted(LiveSession session, MeetFeature type);

        void onComponentStopped(LiveSession session, MeetFeature type);

        /**
         * The session is ready; audioOn tells whether the meet starts with audio.
         */
        default void onSessionReady(boolean audioOn) {
        }
    }

    /**
     * Keeps the application the meet sessions run in.
     */
    public static void initialize(Application app) {
        application = app;
    }
}
