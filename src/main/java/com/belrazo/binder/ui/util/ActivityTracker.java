package com.belrazo.binder.ui.util;

import android.app.Activity;
import android.app.Application;
import android.content.res.TypedArray;
import android.os.Bundle;

import com.belrazo.binder.ui.app.AppResources;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the app's live activities in start order; the last one is in front, and the app's
 * current activity (AppResources) while it is resumed.
 */
public class ActivityTracker implements Application.ActivityLifecycleCallbacks {
    private static final ActivityTracker instance = new ActivityTracker();
    private final List<Activity> activities = new ArrayList<>();

    public static ActivityTracker getInstance() {
        return instance;
    }

    /**
     * The screen on top: the last live activity, passing over see-through ones (an activity that
     * hands on a link, over the screen it was opened from) unless nothing is under them.
     */
    public Activity getTopActivity() {
        for (int i = activities.size() - 1; i > 0; i--) {
            if (!isSeeThrough(activities.get(i))) {
                return activities.get(i);
            }
        }
        return activities.isEmpty() ? null : activities.get(0);
    }

    /**
     * The activity in front, see-through or not: the one its own dialogs go on.
     */
    public Activity getCurrentActivity() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1);
    }

    private static boolean isSeeThrough(Activity activity) {
        TypedArray window = activity.obtainStyledAttributes(new int[]{android.R.attr.windowIsTranslucent});
        boolean seeThrough = window.getBoolean(0, false);
        window.recycle();
        return seeThrough;
    }

    /**
     * The live activities, bottom first.
     */
    public List<Activity> getActivities() {
        return new ArrayList<>(activities);
    }

    public Activity findActivity(Class<?> cls) {
        for (Activity a : activities) {
            if (a.getClass() == cls) {
                return a;
            }
        }
        return null;
    }

    public void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    /** Finishes every tracked activity of the class. */
    public void clearActivity(Class<?> cls) {
        for (Activity a : new ArrayList<>(activities)) {
            if (a.getClass() == cls) {
                activities.remove(a);
                a.finish();
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        activities.add(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        AppResources.setCurrentActivity(activity);
        ActivityQueue.getInstance().runOn(activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        activities.remove(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (AppResources.getCurrentActivity() == activity) {
            AppResources.setCurrentActivity(null);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
