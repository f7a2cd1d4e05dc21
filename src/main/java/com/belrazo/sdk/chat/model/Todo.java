package com.belrazo.sdk.chat.model;

/**
 * A to-do of a chat as the SDK hands it to the app's listeners.
 */
public interface Todo {
}
