package com.belrazo.binder.ui.app;

import android.app.Application;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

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
}
