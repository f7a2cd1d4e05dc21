/*
 * A singleton that joins a call: it marks the call CONNECTED, wraps it in a new CallSessionImpl,
 * registers that session with UcCallManager as the current one, then gives it to the callback if
 * one is passed.
 */
package com.belrazo.sdk2.chat.impl;

import com.belrazo.binder.ui.call.uc.UcCallManager;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk2.meet.CallSession;
import com.belrazo.sdk2.meet.impl.CallSessionImpl;
import com.belrazo.sdk2.meet.model.Call;
import com.belrazo.sdk2.meet.model.CallState;

/**
 * The chat client's calls: joining a call gives its session, the user's current call session.
 */
public class ChatClientImpl {

    private static final ChatClientImpl instance = new ChatClientImpl();

    public static ChatClientImpl getInstance() {
        return instance;
    }

    public void joinCall(Call call, ApiCallback<CallSession> callback) {
        // The state is set before the session is built, so for a non-null call the returned
        // session's isInCall is already true.
        CallSessionImpl.updateCallStatus(call, CallState.CONNECTED, null);
        CallSession session = new CallSessionImpl(call);
        UcCallManager.getInstance().setCurrentSession(session);
        if (callback != null) {
            callback.onCompleted(session);
        }
    }
}
