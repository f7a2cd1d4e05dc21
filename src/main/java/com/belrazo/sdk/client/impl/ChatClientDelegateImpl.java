package com.belrazo.sdk.client.impl;

import com.belrazo.sdk.appearance.AppearanceManager;
import com.belrazo.sdk.client.ChatClientDelegate;

public class ChatClientDelegateImpl implements ChatClientDelegate {

    private static final ChatClientDelegateImpl instance = new ChatClientDelegateImpl();
    private final AppearanceManager appearanceManager = new AppearanceManager();
    private String baseDomain;

    public static ChatClientDelegateImpl getInstance() {
        return instance;
    }

    @Override
    public AppearanceManager getAppearanceManager() {
        return appearanceManager;
    }

    public String getBaseDomain() {
        return baseDomain;
    }

    public void setBaseDomain(String baseDomain) {
        this.baseDomain = baseDomain;
    }
}
