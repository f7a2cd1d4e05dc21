package com.belrazo.binder.model.interactor;

/*
 * Stands in for the first commit's UserBindersInteractorImpl (src/main/java, issue [C]) while that
 * file is not in the build: only what UserRelationInteractorImpl uses. Delete this file when [C]
 * takes UserBindersInteractorImpl off the pom's exclude list.
 */

import com.belrazo.binder.model.entity.UserBinder;

public class UserBindersInteractorImpl implements BinderLookup {

    @Override
    public void getBinder(String binderId, Callback<UserBinder> callback) {
        callback.onError(404, "The binder list is not in the build yet");
    }

    @Override
    public void applyDefaultNotificationSettings(UserBinder binder, Callback<Void> callback) {
        callback.onError(404, "The binder list is not in the build yet");
    }
}
