package com.belrazo.binder.api;

/**
 * Takes over a chat menu action the host app handles itself: the menu item's id and its text.
 */
public interface ErrorHandler {
    void handleError(int itemId, String resultData);
}
