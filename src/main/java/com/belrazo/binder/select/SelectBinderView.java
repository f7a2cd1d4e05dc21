package com.belrazo.binder.select;

import com.belrazo.binder.model.entity.UserBinder;

import java.util.Collection;

/**
 * The binder picker: the user's binders arrive in one batch, a created binder on its own.
 */
public interface SelectBinderView {
    void onBindersLoaded(Collection<UserBinder> binders);

    void onBinderCreated(UserBinder binder);

    void onError(int errorCode, String message);
}
