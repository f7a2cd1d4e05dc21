package com.belrazo.binder.ui.common;

import android.content.Context;
import android.os.Bundle;
import android.util.SparseArray;

import com.belrazo.binder.ui.util.UiUtils;

/**
 * Maps the numeric screen ids the code uses (8 is the fragment stack activity) to the activity
 * classes the app registers for them.
 */
public class ActivityRegistry {

    private static final SparseArray<Class<?>> activities = new SparseArray<>();

    public static void register(int id, Class<?> activityClass) {
        activities.put(id, activityClass);
    }

    public static Class<?> getActivityClass(int id) {
        return activities.get(id);
    }

    /**
     * Shows the fragment in the registered stack activity.
     */
    public static void showFragment(Context context, Class<?> fragmentClass, Bundle args) {
        UiUtils.showFragment(context, getActivityClass(8), fragmentClass.getName(), args,
                fragmentClass.getSimpleName());
    }
}
