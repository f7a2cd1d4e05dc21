/*
 * Holds the action strings of the app's local broadcasts; a sender and its receivers must use the
 * same constant.
 */
package com.belrazo.binder.ui.app;

/**
 * Actions of the app's local broadcasts.
 */
public class BroadcastActions {
    public static final String ACTION_CONNECTIVITY = "com.belrazo.action.CONNECTIVITY";
    public static final String ACTION_ACTIVE_TIME = "com.belrazo.action.ACTIVE_TIME";
    public static final String ACTION_OPEN_CHAT = "com.belrazo.action.OPEN_CHAT";
}
