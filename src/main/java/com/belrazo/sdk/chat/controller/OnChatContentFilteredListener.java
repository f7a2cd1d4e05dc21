package com.belrazo.sdk.chat.controller;

import com.belrazo.sdk.chat.model.ChatContent;

/**
 * Asked about each content before it is sent; it answers through the filter.
 */
public interface OnChatContentFilteredListener {
    void onChatContentFiltered(ChatContent content, ChatContentFilter filter);
}
