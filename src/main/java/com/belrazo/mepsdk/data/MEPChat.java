package com.belrazo.mepsdk.data;

import com.belrazo.sdk.chat.model.Chat;

/**
 * A chat as the SDK hands it to the app's callbacks.
 */
public class MEPChat {
    private final Chat chat;

    public MEPChat(Chat chat) {
        this.chat = chat;
    }

    public String getChatId() {
        return chat.getChatId();
    }
}
