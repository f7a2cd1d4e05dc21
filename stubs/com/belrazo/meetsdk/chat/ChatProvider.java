/*
 * Keeps each sent message in a list and hands the listener a copy of the whole list after every
 * send. The target is ignored and nothing is received from others.
 */
package com.belrazo.meetsdk.chat;

import com.belrazo.binder.model.interactor.MeetSettingsInteractor;
import com.belrazo.isdk.BinderSdk;
import com.belrazo.meetsdk.ChatMember;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.MeetProvider;
import com.belrazo.meetsdk.session.Lifecycle;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the native meeting SDK's in-meet chat: it keeps the messages sent in the joined
 * chat and tells its listener.
 */
public class ChatProvider implements MeetProvider, Lifecycle {

    public interface ChatStopListener {
        void onStopped();
    }

    private ChatStopListener stopListener;
    private ChatParams listener;
    private final List<ChatMember> messages = new ArrayList<>();

    public ChatProvider(BinderSdk sdk, MeetSettingsInteractor interactor) {
    }

    public void setStopListener(ChatStopListener stopListener) {
        this.stopListener = stopListener;
    }

    public void setListener(ChatParams listener) {
        this.listener = listener;
    }

    public void join(ChatParams listener, MeetCallback<Void> callback) {
        this.listener = listener;
        callback.onCompleted(null);
    }

    @Override
    public void sendMessage(String target, final String message) {
        messages.add(new ChatMember() {
            @Override
            public String getMessage() {
                return message;
            }
        });
        if (listener != null) {
            listener.onMessagesUpdated(this, new ArrayList<>(messages));
        }
    }

    public void release() {
        listener = null;
        stopListener = null;
    }

    @Override
    public void onDestroy() {
        release();
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onStop() {
    }
}
