package com.belrazo.binder.ui.common;

import com.belrazo.binder.ui.app.AppResources;
import com.belrazo.binder.ui.util.PreferenceHelper;

/**
 * Unsent texts kept across screens and restarts, by key (a chat's is "C_<binderId>").
 */
public class DraftStore {

    public static String get(String key, String defaultValue) {
        return (String) PreferenceHelper.get(AppResources.getAppContext(), key, defaultValue);
    }

    public static void put(String key, String draft) {
        PreferenceHelper.put(AppResources.getAppContext(), key, draft);
    }

    public static void remove(String key) {
        PreferenceHelper.remove(AppResources.getAppContext(), key);
    }
}
