package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.UserBinder;

/**
 * The signed-in user's binders.
 */
public interface BinderLookup {

    void getBinder(String binderId, Callback<UserBinder> callback);

    void applyDefaultNotificationSettings(UserBinder binder, Callback<Void> callback);
}
