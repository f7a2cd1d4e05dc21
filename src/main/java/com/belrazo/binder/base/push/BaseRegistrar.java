package com.belrazo.binder.base.push;

import com.belrazo.binder.controller.listener.AppListener;
import com.belrazo.binder.model.entity.User;

/**
 * Registers this device's push token with the server, for each account added too.
 */
public abstract class BaseRegistrar implements AppListener {
    protected String token;

    protected void saveToken(String token) {
        this.token = token;
    }

    public abstract void register(String userId);

    public abstract void unregister();

    @Override
    public void onAccountAdded(User user) {
        register(user == null ? null : user.getId());
    }
}
