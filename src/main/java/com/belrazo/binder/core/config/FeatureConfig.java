package com.belrazo.binder.core.config;

import android.util.SparseBooleanArray;

import com.belrazo.binder.ui.app.AppResources;
import com.belrazo.mepsdk.R;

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

    public boolean isTelephonyEnabled() {
        return isEnabled(R.bool.enable_meet_telephony);
    }

    /**
     * The app records and sends voice messages.
     */
    public static boolean isVoiceMessageSupported() {
        return getInstance().isEnabled(R.bool.enable_voice_message);
    }

    /** Whether the "powered by" logo is hidden. */
    public boolean isPoweredByHidden() {
        return isEnabled(R.bool.hide_powered_by);
    }
}
