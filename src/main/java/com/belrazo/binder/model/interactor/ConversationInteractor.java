package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserEntity2;
import com.belrazo.isdk.BinderSdk;

import java.util.List;

/**
 * The signed-in user's binders that one user is a member of.
 */
public interface ConversationInteractor {
    void initialize(BinderSdk sdk, UserEntity2 user);

    void load(Callback<List<UserBinder>> callback);

    void cleanup();
}
