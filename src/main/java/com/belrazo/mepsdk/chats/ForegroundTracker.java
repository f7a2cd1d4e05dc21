package com.belrazo.mepsdk.chats;

/**
 * Whether the chat list is on screen. It lives from the first getInstance until release.
 */
final class ForegroundTracker {
    private static ForegroundTracker instance;
    private boolean visible;

    static synchronized ForegroundTracker getInstance() {
        if (instance == null) {
            instance = new ForegroundTracker();
        }
        return instance;
    }

    static synchronized void release() {
        instance = null;
    }

    void setVisible(boolean visible) {
        this.visible = visible;
    }
}
