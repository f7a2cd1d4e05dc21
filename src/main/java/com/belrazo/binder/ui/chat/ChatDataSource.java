/*
 * Supplies a chat screen's item titles, subtitles, send permission, agent-chat flag and binder id.
 */
package com.belrazo.binder.ui.chat;

import com.belrazo.binder.model.entity.FeedItem;

public interface ChatDataSource {
    String getEntityTitle(FeedItem item);
    String getEntitySubtitle(FeedItem item);
    boolean canSend();
    boolean isAgentChat();
    String getBinderId();
}
