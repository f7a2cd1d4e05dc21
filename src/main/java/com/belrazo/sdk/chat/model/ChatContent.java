package com.belrazo.sdk.chat.model;

/**
 * A file the user is about to send into a chat.
 */
public interface ChatContent {

    long getSize();

    String getExtension();
}
