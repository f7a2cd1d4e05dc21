package com.belrazo.binder.ui.call.session;

import com.belrazo.sdk2.meet.CallSession;
import com.belrazo.sdk2.meet.impl.CallSessionImpl;
import com.belrazo.sdk2.meet.model.Call;

/**
 * Holds the call session the app is in, and the hash of the callback that started it.
 */
public class CallSessionHolder {

    private static final CallSessionHolder instance = new CallSessionHolder();

    private CallSession session;
    private int callbackHash;

    public static CallSessionHolder getInstance() {
        return instance;
    }

    public void setSession(CallSession session) {
        this.session = session;
    }

    public CallSession getCallSession() {
        return session;
    }

    public void setCallbackHash(int callbackHash) {
        this.callbackHash = callbackHash;
    }

    /**
     * The call of the held session while it is in the call, or null.
     */
    public Call getActiveCall() {
        if (session instanceof CallSessionImpl && session.isInCall()) {
            return ((CallSessionImpl) session).getCall();
        }
        return null;
    }
}
