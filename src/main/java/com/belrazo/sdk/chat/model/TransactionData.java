/*
 * Holds one pressed transaction step button as values set once in the constructor and only read
 * back through getters: the chat, transaction, step and button ids, the button's payload, a
 * callback URL and a timeout. ChatClientDelegateImpl declares a listener of this type for
 * transactions that have no callback URL of their own.
 */
package com.belrazo.sdk.chat.model;

/**
 * A transaction step button the user pressed, handed to the app when the transaction has no
 * callback URL of its own.
 */
public class TransactionData {
    private final String chatId;
    private final String transactionId;
    private final String stepId;
    private final String buttonId;
    private final String payload;
    private final String callbackUrl;
    private final long timeout;

    /**
     * Takes every value as given, with no null or range checks, so callers decide what an absent
     * id, payload or URL means.
     */
    public TransactionData(String chatId, String transactionId, String stepId, String buttonId,
                           String payload, String callbackUrl, long timeout) {
        this.chatId = chatId;
        this.transactionId = transactionId;
        this.stepId = stepId;
        this.buttonId = buttonId;
        this.payload = payload;
        this.callbackUrl = callbackUrl;
        this.timeout = timeout;
    }

    public String getChatId() {
        return chatId;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public String getStepId() {
        return stepId;
    }

    public String getButtonId() {
        return buttonId;
    }

    public String getPayload() {
        return payload;
    }

    public String getCallbackUrl() {
        return callbackUrl;
    }

    public long getTimeout() {
        return timeout;
    }
}
