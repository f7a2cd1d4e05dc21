package com.belrazo.sdk.chat.model;

/**
 * A chat (a binder or conversation) as the SDK hands it to the app's listeners.
 */
public interface Chat {
    String getChatId();
}
