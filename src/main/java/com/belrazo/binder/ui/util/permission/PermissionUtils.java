/*
 * Checks one permission through ContextCompat, giving true only for PERMISSION_GRANTED; it never
 * asks the user.
 */
package com.belrazo.binder.ui.util.permission;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

/**
 * Whether the app holds a permission.
 */
public class PermissionUtils {

    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
