package com.belrazo.binder.ui.call.data;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.call.AudioCall;

/**
 * A call started from outside a chat: the binder it belongs to, and the two meet option flags the
 * meet is joined with (scheduler, audio).
 */
public class CallData extends AudioCall.CallOptions {
    public UserBinder binderId;
    public boolean sessionKey;
    public boolean callType;
}
