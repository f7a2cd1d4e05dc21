/*
 * Receives the binder fetched after a new internal channel is confirmed. Only when
 * BinderNotificationHelper says the defaults should be applied does it ask the outer callback's
 * lookup to apply them. Every outcome, including failure of either step, is only logged; nothing
 * reaches the original caller.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.core.util.BinderNotificationHelper;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.util.Log;

class QueryBinderCallback implements Callback<UserBinder> {
    final InternalChannelCallback outer;

    QueryBinderCallback(InternalChannelCallback outer) {
        this.outer = outer;
    }

    @Override
    public void onCompleted(UserBinder binder) {
        Log.d(UserRelationInteractorImpl.TAG, "queryBinder: success==" + binder);
        boolean needSetupNotificationSettings = BinderNotificationHelper.shouldApplyDefaultNotification(binder);
        if (!needSetupNotificationSettings) {
            return;
        }

        // setup the notification settings
        outer.binderLookup.applyDefaultNotificationSettings(binder, new Callback<Void>() {
            @Override
            public void onCompleted(Void result) {
                Log.d(UserRelationInteractorImpl.TAG, "applyDefaultNotificationSettings: success");
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(UserRelationInteractorImpl.TAG, "applyDefaultNotificationSettings: errorCode={}, message={}", errorCode, message);
            }
        });
    }

    @Override
    public void onError(int errorCode, String message) {
        Log.e(UserRelationInteractorImpl.TAG, "queryBinder: errorCode={}, message={}", errorCode, message);
    }
}
