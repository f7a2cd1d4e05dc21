package com.belrazo.binder.ui.call.impl;

import android.content.Context;

import com.belrazo.binder.ui.call.AudioCall;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.model.User;
import com.belrazo.sdk2.chat.impl.ChatClientImpl;
import com.belrazo.sdk2.meet.CallSession;
import com.belrazo.sdk2.meet.model.Call;

/**
 * Starts an audio call: a new call that the chat client joins.
 */
public class AudioCallImpl implements AudioCall {

    @Override
    public void start(Context context, User user, String userName, CallOptions options, ApiCallback<CallSession> callback) {
        ChatClientImpl.getInstance().joinCall(new Call(), callback);
    }
}
