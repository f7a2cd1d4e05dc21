package com.belrazo.sdk2.meet.model;

/**
 * States of a call.
 */
public enum CallState {
    RINGING,
    CONNECTED,
    ENDED
}
