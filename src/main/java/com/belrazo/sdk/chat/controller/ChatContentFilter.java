package com.belrazo.sdk.chat.controller;

/**
 * Decides whether a filtered chat content goes on: handle(true) sends it, handle(false) drops it.
 */
public interface ChatContentFilter {
    void handle(boolean accepted);
}
