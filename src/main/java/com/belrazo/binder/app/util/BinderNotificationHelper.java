package com.belrazo.binder.app.util;

import com.belrazo.binder.model.entity.UserBinder;

/**
 * Whether a binder still needs the user's default notification level.
 */
public final class BinderNotificationHelper {

    private BinderNotificationHelper() {
    }

    /**
     * A binder whose notification level was never set takes the user's default.
     */
    public static boolean needsNotificationSetup(UserBinder binder) {
        return binder != null && !binder.hasPushNotificationLevel();
    }
}
