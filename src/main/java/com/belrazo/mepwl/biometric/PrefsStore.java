/*
 * Wraps a private SharedPreferences file named by the caller. putString writes with commit, so it
 * blocks until the write finishes and returns whether it succeeded.
 */
package com.belrazo.mepwl.biometric;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsStore {

    private SharedPreferences preferences;

    public PrefsStore(Context context, String name) {
        preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public boolean putString(String key, String value) {
        return preferences.edit().putString(key, value).commit();
    }
}
