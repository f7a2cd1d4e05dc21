package com.belrazo.sdk.chat.controller;

import android.view.View;

/**
 * Settings of the chat screen.
 */
public class ChatConfig {

    /**
     * One entry of a chat's "add file" menu: an icon, a label and what a click does.
     */
    public static class AddFileEntry {
        private String iconImageUrl;
        private String labelString;
        private View.OnClickListener onClickListener;

        public String getIconImageUrl() {
            return iconImageUrl;
        }

        public void setIconImageUrl(String iconImageUrl) {
            this.iconImageUrl = iconImageUrl;
        }

        public String getLabelString() {
            return labelString;
        }

        public void setLabelString(String labelString) {
            this.labelString = labelString;
        }

        public View.OnClickListener getOnClickListener() {
            return onClickListener;
        }

        public void setOnClickListener(View.OnClickListener onClickListener) {
            this.onClickListener = onClickListener;
        }
    }

    private boolean copyMessageEnabled = true;
    private boolean addFileEnabled = true;

    /**
     * Messages of the chat may be copied.
     */
    public boolean isCopyMessageEnabled() {
        return copyMessageEnabled;
    }

    /**
     * Files may be added to the chat.
     */
    public boolean isAddFileEnabled() {
        return addFileEnabled;
    }

    /**
     * How the message box is laid out.
     */
    public enum InputLayout {
        STYLE_DEFAULT, STYLE_CLASSIC
    }

    private InputLayout inputLayout = InputLayout.STYLE_DEFAULT;
    private boolean messageFeedMenuEnabled = true;
    private boolean voiceMessageEnabled = true;
    private boolean emojiEnabled = true;
    private boolean chatCreationFeedEnabled = true;
    /**
     * Colours of 0 are unset: the chat then uses its branding colours.
     */
    private int chatBackgroundColor;
    private int incomingChatMessageBackgroundColor;
    private int incomingChatMessageTextColor;

    public InputLayout getInputLayout() {
        return inputLayout;
    }

    /**
     * Text and voice messages have a long-press menu.
     */
    public boolean isMessageFeedMenuEnabled() {
        return messageFeedMenuEnabled;
    }

    public boolean isVoiceMessageEnabled() {
        return voiceMessageEnabled;
    }

    public boolean isEmojiEnabled() {
        return emojiEnabled;
    }

    /**
     * The feed telling that the chat was created is shown.
     */
    public boolean isChatCreationFeedEnabled() {
        return chatCreationFeedEnabled;
    }

    public int getChatBackgroundColor() {
        return chatBackgroundColor;
    }

    public int getIncomingChatMessageBackgroundColor() {
        return incomingChatMessageBackgroundColor;
    }

    public int getIncomingChatMessageTextColor() {
        return incomingChatMessageTextColor;
    }
}
