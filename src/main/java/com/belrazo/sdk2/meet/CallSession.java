package com.belrazo.sdk2.meet;

/**
 * The session of a call this user is in or joining.
 */
public interface CallSession {
    boolean isInCall();
}
