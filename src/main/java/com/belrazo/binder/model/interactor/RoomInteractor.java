package com.belrazo.binder.model.interactor;

/**
 * Follows a meet's room while this user is rung for it: who joins, and whether the meet or the
 * ring ends.
 */
public interface RoomInteractor {

    interface Listener {
        void onUserJoined();

        void onUserNotJoin();

        void onMeetEnded();

        void onRingDismissed();
    }

    void setSession(String sessionKey, Listener listener);

    void subscribe();

    void unsubscribe();
}
