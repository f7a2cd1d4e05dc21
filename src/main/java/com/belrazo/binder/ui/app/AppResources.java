package com.belrazo.binder.ui.app;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.belrazo.binder.ui.util.CurrentSession;
import com.belrazo.mepsdk.R;

/**
 * Holds the application and reads its resources for code that has no context at hand.
 */
public class AppResources {

    private static final AppResources instance = new AppResources();
    private Application application;

    public static AppResources getInstance() {
        return instance;
    }

    public void initialize(Application application) {
        this.application = application;
    }

    public Application getApplication() {
        return application;
    }

    public static Context getAppContext() {
        return instance.application;
    }

    public static String getString(int resId, Object... formatArgs) {
        return getAppContext().getString(resId, formatArgs);
    }

    public static String getFormattedString(int resId, Object... formatArgs) {
        return getAppContext().getString(resId, formatArgs);
    }

    public static String getQuantityString(int resId, int quantity, Object... formatArgs) {
        return getAppContext().getResources().getQuantityString(resId, quantity, formatArgs);
    }

    public static int getColor(int resId) {
        return ContextCompat.getColor(getAppContext(), resId);
    }

    public static Drawable getDrawable(int resId) {
        return ContextCompat.getDrawable(getAppContext(), resId);
    }

    public static int getDimensionPixelSize(int resId) {
        return getAppContext().getResources().getDimensionPixelSize(resId);
    }

    public static String getAppName() {
        return getAppContext().getApplicationInfo().loadLabel(getAppContext().getPackageManager()).toString();
    }

    public static String getPackageName() {
        return getAppContext().getPackageName();
    }

    /**
     * The language of the app's current configuration, such as "en".
     */
    public static String getLanguage() {
        return getAppContext().getResources().getConfiguration().getLocales().get(0).getLanguage();
    }

    public static String getCachePath() {
        return getAppContext().getCacheDir().getAbsolutePath();
    }

    public static AppPreferences getAppPreferences() {
        return new AppPreferences(PreferenceManager.getDefaultSharedPreferences(getAppContext()));
    }

    /**
     * The server refused the session access to what it asked for.
     */
    public void handleAccessError(CurrentSession session) {
        Toast.makeText(application, R.string.You_no_longer_have_access, Toast.LENGTH_SHORT).show();
    }

    /**
     * The app's own preferences.
     */
    public static class AppPreferences {

        private final SharedPreferences preferences;

        AppPreferences(SharedPreferences preferences) {
            this.preferences = preferences;
        }

        public String getString(String key) {
            return preferences.getString(key, null);
        }

        public void putString(String key, String value) {
            preferences.edit().putString(key, value).apply();
        }
    }
}
