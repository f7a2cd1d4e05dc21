package com.belrazo.mepwl;

import android.app.Activity;

import com.belrazo.binder.ui.util.ActivityTracker;

/**
 * The app as Robolectric runs it (it picks "Test" + the manifest's application): each test has a
 * new application, so the activities that earlier tests left are dropped from the app's static
 * tracker before it starts, and the top activity is one of this test's.
 */
public class TestWLApplication extends WLApplication {

    @Override
    public void onCreate() {
        for (Activity activity : ActivityTracker.getInstance().getActivities()) {
            ActivityTracker.getInstance().removeActivity(activity);
        }
        super.onCreate();
    }
}
