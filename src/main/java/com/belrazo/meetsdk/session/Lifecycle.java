package com.belrazo.meetsdk.session;

/**
 * Lifecycle and connection events a session passes to its providers.
 */
public interface Lifecycle {
    void onDestroy();

    void onPause();

    void onStop();

    default void onReconnectingTimeout() {
    }

    default void onReconnected() {
    }

    default void onDisconnected() {
    }
}
