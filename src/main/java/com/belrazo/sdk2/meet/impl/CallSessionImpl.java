package com.belrazo.sdk2.meet.impl;

import com.belrazo.sdk2.meet.CallSession;
import com.belrazo.sdk2.meet.model.Call;
import com.belrazo.sdk2.meet.model.CallState;

/**
 * The session of one call.
 */
public class CallSessionImpl implements CallSession {

    private final Call call;

    public CallSessionImpl(Call call) {
        this.call = call;
    }

    public Call getCall() {
        return call;
    }

    @Override
    public boolean isInCall() {
        return call != null && call.getState() == CallState.CONNECTED;
    }

    /**
     * Moves the call to a new state; reason says why, or null.
     */
    public static void updateCallStatus(Call call, CallState state, String reason) {
        if (call != null) {
            call.setState(state);
        }
    }
}
