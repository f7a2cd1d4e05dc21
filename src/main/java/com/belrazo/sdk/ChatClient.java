package com.belrazo.sdk;

import com.belrazo.sdk.client.ChatClientDelegate;
import com.belrazo.sdk.client.impl.ChatClientDelegateImpl;

/**
 * The SDK's entry for the host app.
 */
public class ChatClient {

    public static ChatClientDelegate getClientDelegate() {
        return ChatClientDelegateImpl.getInstance();
    }
}
