package com.belrazo.binder.ui.call.impl;

import com.belrazo.binder.ui.call.AudioCallHandler;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.meet.model.Meet;
import com.belrazo.sdk2.chat.impl.ChatClientImpl;
import com.belrazo.sdk2.meet.CallSession;
import com.belrazo.sdk2.meet.model.Call;

/**
 * Joins a meet's audio call through the chat client.
 */
public class AudioCallHandlerImpl implements AudioCallHandler {

    @Override
    public void joinCall(Meet meet, ApiCallback<CallSession> callback) {
        ChatClientImpl.getInstance().joinCall(new Call(), callback);
    }
}
