package com.belrazo.binder.controller.listener;

import com.belrazo.binder.model.entity.User;

/**
 * The app's listener for account events.
 */
public interface AppListener {
    void onAccountAdded(User user);
}
