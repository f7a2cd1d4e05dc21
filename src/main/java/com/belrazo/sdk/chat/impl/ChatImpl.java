/*
 * Wraps either a `UserBinder` or a `Binder` and derives the chat id from whichever was given.
 */
package com.belrazo.sdk.chat.impl;

import com.belrazo.binder.model.entity.BaseEntity;
import com.belrazo.binder.model.entity.Binder;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.sdk.chat.model.Chat;

/**
 * A chat over its binder: the user's entry of it, or the binder itself.
 */
public class ChatImpl implements Chat {

    private final BaseEntity entity;

    public ChatImpl(UserBinder userBinder) {
        this.entity = userBinder;
    }

    public ChatImpl(Binder binder) {
        this.entity = binder;
    }

    public BaseEntity getEntity() {
        return entity;
    }

    @Override
    public String getChatId() {
        // A `UserBinder` reports its board id, any other entity reports its object id, and a null
        // entity gives null.
        if (entity instanceof UserBinder) {
            return ((UserBinder) entity).getBoardId();
        }
        return entity == null ? null : entity.getObjectId();
    }
}
