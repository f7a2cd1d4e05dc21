/*
 * Reads and writes single values in the private preferences file named belrazo_prefs. It goes
 * through the application context, so no caller needs a context of its own.
 */
package com.belrazo.binder.ui.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.belrazo.binder.ui.app.AppResources;

/**
 * The app's own shared preferences.
 */
public class SharedPrefs {

    private static SharedPreferences prefs() {
        return AppResources.getAppContext().getSharedPreferences("belrazo_prefs", Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return prefs().getBoolean(key, defaultValue);
    }

    public static String getString(String key, String defaultValue) {
        return prefs().getString(key, defaultValue);
    }

    public static void putBoolean(String key, boolean value) {
        // apply writes to disk in the background, but reads see the new value at once.
        prefs().edit().putBoolean(key, value).apply();
    }

    public static void putString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    public static void remove(String key) {
        prefs().edit().remove(key).apply();
    }
}
