package com.belrazo.sdk;

import com.belrazo.core.SessionManager;

/**
 * The SDK's state as its own code sees it.
 */
public class ChatClientInternal {

    /**
     * Linked while a signed-in session is ready.
     */
    public static boolean isLinked() {
        return SessionManager.getInstance().isReady();
    }
}
