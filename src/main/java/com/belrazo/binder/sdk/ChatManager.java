package com.belrazo.binder.sdk;

/**
 * The chat SDK's settings made by the host app.
 */
public class ChatManager {

    private static boolean tabletMode;

    public static boolean isTabletMode() {
        return tabletMode;
    }
}
