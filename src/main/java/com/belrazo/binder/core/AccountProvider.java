package com.belrazo.binder.core;

import com.belrazo.binder.ui.app.AppResources;
import com.belrazo.isdk.BinderSdk;
import com.belrazo.isdk.LocalBinderSdk;

/**
 * Hands out the process's one SDK core.
 */
public final class AccountProvider {
    private static BinderSdk sdk;

    private AccountProvider() {
    }

    public static synchronized BinderSdk getBinderSdk() {
        if (sdk == null) {
            sdk = new LocalBinderSdk();
        }
        return sdk;
    }

    /**
     * The key this app is known by to the meet server: its package name.
     */
    public static String getAppKey() {
        return AppResources.getPackageName();
    }
}
