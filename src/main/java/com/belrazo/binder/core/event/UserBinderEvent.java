package com.belrazo.binder.core.event;

import com.belrazo.binder.model.entity.UserBinder;

/**
 * A binder posted on the EventBus for the screens showing it to rebind to.
 */
public class UserBinderEvent {
    private final UserBinder userBinder;

    public UserBinderEvent(UserBinder userBinder) {
        this.userBinder = userBinder;
    }

    public UserBinder getUserBinder() {
        return userBinder;
    }
}
