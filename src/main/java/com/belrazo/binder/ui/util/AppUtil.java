package com.belrazo.binder.ui.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.belrazo.binder.core.config.FeatureConfig;
import com.belrazo.mepwl.R;

/** Process and build checks. */
public class AppUtil {
    /** Multi-account builds (M0) are those with the site name on (a feature switch, as the app reads it). */
    public static boolean isM0(Context context) {
        return FeatureConfig.getInstance().isEnabled(R.bool.enable_site_name);
    }

    public static boolean isFinishing(Activity activity) {
        return activity == null || activity.isFinishing() || activity.isDestroyed();
    }

    public static boolean isRemoteProcess(Context context) {
        return Application.getProcessName().endsWith(":remote");
    }

    public static boolean isServiceProcess(Context context) {
        return Application.getProcessName().endsWith(":service");
    }
}
