package com.belrazo.sdk.client.impl;

import com.belrazo.sdk.appearance.AppearanceManager;
import com.belrazo.sdk.client.ChatClientDelegate;

public class ChatClientDelegateImpl implements ChatClientDelegate {

    private static final ChatClientDelegateImpl instance = new ChatClientDelegateImpl();
    private final AppearanceManager appearanceManager = new AppearanceManager();

    public static ChatClientDelegateImpl getInstance() {
        return instance;
    }

    @Override
    public AppearanceManager getAppearanceManager() {
        return appearanceManager;
    }
}
