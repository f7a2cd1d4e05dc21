package com.belrazo.binder.model.interactor;

/**
 * Watches whether this user joins or declines a meeting they are invited to, or the meeting ends.
 */
public interface MeetStatusInteractor {

    interface Listener {
        void onUserJoined();

        void onUserDeclined();

        void onUserNotJoin();

        void onMeetEnded();
    }

    void init(String meetId, Listener listener);

    void start();

    void cleanup();
}
