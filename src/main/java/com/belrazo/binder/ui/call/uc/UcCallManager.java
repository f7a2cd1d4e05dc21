package com.belrazo.binder.ui.call.uc;

import com.belrazo.sdk2.meet.CallSession;
import com.belrazo.sdk2.meet.model.Call;

/**
 * The unified-communications call of this user: the one ringing, and the session of the one in
 * progress.
 */
public class UcCallManager {

    private static final UcCallManager instance = new UcCallManager();

    private Call ringingCall;
    private CallSession currentSession;

    public static UcCallManager getInstance() {
        return instance;
    }

    public Call getRingingCall() {
        return ringingCall;
    }

    public CallSession getCurrentSession() {
        return currentSession;
    }

    public void setCurrentSession(CallSession currentSession) {
        this.currentSession = currentSession;
    }
}
