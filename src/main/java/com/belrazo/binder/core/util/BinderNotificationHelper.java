package com.belrazo.binder.core.util;

import com.belrazo.binder.model.entity.Binder;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.Callback;

/**
 * Notification settings of the current user's binders.
 */
public final class BinderNotificationHelper {

    /**
     * True while the binder has no notification level of its own, so the user's default applies.
     */
    public static boolean shouldApplyDefaultNotification(UserBinder binder) {
        return !binder.hasPushNotificationLevel();
    }

    /**
     * The current user's binder for a board id; error 404 when the user has none.
     */
    public static void retrieveUserBinder(String binderId, Callback<UserBinder> callback) {
        Binder binder = new Binder();
        binder.setObjectId(binderId);
        UserBinder userBinder = binder.getUserBinder();
        if (userBinder != null) {
            callback.onCompleted(userBinder);
        } else {
            callback.onError(404, "No binder " + binderId);
        }
    }
}
