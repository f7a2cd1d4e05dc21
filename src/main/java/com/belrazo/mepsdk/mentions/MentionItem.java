package com.belrazo.mepsdk.mentions;

import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.PostEntity;

public class MentionItem {
    private Member user;
    private PostEntity content;
    private String userId;
    private String conversationName;
    private long messageId;
    private long updatedTime;

    public Member getUser() {
        return user;
    }

    public PostEntity getContent() {
        return content;
    }

    public String getUserId() {
        return userId;
    }

    public String getConversationName() {
        return conversationName;
    }

    public long getMessageId() {
        return messageId;
    }

    public long getUpdatedTime() {
        return updatedTime;
    }

    public void setUser(Member user) {
        this.user = user;
    }

    public void setContent(PostEntity content) {
        this.content = content;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setConversationName(String conversationName) {
        this.conversationName = conversationName;
    }

    public void setMessageId(long messageId) {
        this.messageId = messageId;
    }

    public void setUpdatedTime(long updatedTime) {
        this.updatedTime = updatedTime;
    }
}
