package com.belrazo.sdk2.meet.model;

/**
 * A call between users, and the state it is in.
 */
public class Call {
    CallState state = CallState.RINGING;

    public CallState getState() {
        return state;
    }

    public void setState(CallState state) {
        this.state = state;
    }
}
