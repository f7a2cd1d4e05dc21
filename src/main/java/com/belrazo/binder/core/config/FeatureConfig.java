package com.belrazo.binder.core.config;

import android.util.SparseBooleanArray;

import com.belrazo.binder.ui.app.AppResources;

/**
 * Feature switches: each is an R.bool resource, which the app may turn off at run time.
 */
public class FeatureConfig {
    private static final FeatureConfig instance = new FeatureConfig();
    private final SparseBooleanArray overrides = new SparseBooleanArray();

    public static FeatureConfig getInstance() {
        return instance;
    }

    public boolean isEnabled(int boolResId) {
        int index = overrides.indexOfKey(boolResId);
        if (index >= 0) {
            return overrides.valueAt(index);
        }
        return AppResources.getAppContext().getResources().getBoolean(boolResId);
    }

    public void disable(int boolResId) {
        overrides.put(boolResId, false);
    }
}
