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

    /**
     * The base domain's web address, e.g. https://acme.example.com; null without a base domain.
     */
    public String getHttpsDomain() {
        return baseDomain == null ? null : "https://" + baseDomain;
    }

    /**
     * The base domain's socket address, e.g. wss://acme.example.com; null without a base domain.
     */
    public String getWssDomain() {
        return baseDomain == null ? null : "wss://" + baseDomain;
    }

    private com.belrazo.sdk.common.ActionListener<com.belrazo.sdk.chat.model.TransactionData> onTransactionButtonListener;

    /**
     * Takes a transaction step's action when the transaction has no callback url.
     */
    public com.belrazo.sdk.common.ActionListener<com.belrazo.sdk.chat.model.TransactionData> getOnTransactionButtonListener() {
        return onTransactionButtonListener;
    }
}
