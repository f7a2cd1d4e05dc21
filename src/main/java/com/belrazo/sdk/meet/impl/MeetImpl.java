package com.belrazo.sdk.meet.impl;

import com.belrazo.binder.model.entity.BaseEntity;
import com.belrazo.binder.model.entity.Binder;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.sdk.meet.model.Meet;

/**
 * A meet over its binder: the user's entry of it, or the binder itself.
 */
public class MeetImpl implements Meet {

    private final BaseEntity entity;

    public MeetImpl(UserBinder userBinder) {
        this.entity = userBinder;
    }

    public MeetImpl(Binder binder) {
        this.entity = binder;
    }

    /**
     * The key of the meet's session, once it has started.
     */
    public String getSessionKey() {
        return entity instanceof UserBinder ? ((UserBinder) entity).getMeetSessionKey() : entity.getString("session_key");
    }
}
