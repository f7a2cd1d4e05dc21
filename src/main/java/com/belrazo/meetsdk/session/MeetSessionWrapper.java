/*
 * Counts started activities through the application's lifecycle callbacks to tell the global
 * listener which activity came to the front, when the app went to the background and when an
 * activity was destroyed. Events that arrive while no listener is set are dropped, but starts and
 * stops are still counted.
 */
package com.belrazo.meetsdk.session;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Follows the application's activities and tells the global listener when one comes to the
 * front, when the app goes to the background, and when one is closed.
 */
public class MeetSessionWrapper implements Application.ActivityLifecycleCallbacks {

    private static final MeetSessionWrapper instance = new MeetSessionWrapper();

    public interface ActivityListener {
        void onActivityChanged(boolean isBackground, Activity activity);

        void onActivityClosed(boolean isBackground, Activity activity);
    }

    private Application application;
    private ActivityListener listener;
    private int started;

    public static MeetSessionWrapper getInstance() {
        return instance;
    }

    /**
     * Unregisters from the previous application before registering with the new one, so callbacks
     * are not doubled; null only detaches. started is not reset here.
     */
    public void setApplication(Application app) {
        if (application != null) {
            application.unregisterActivityLifecycleCallbacks(this);
        }
        application = app;
        if (app != null) {
            app.registerActivityLifecycleCallbacks(this);
        }
    }

    public void setGlobalListener(ActivityListener listener) {
        this.listener = listener;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // started counts activities between onStart and onStop across all activities.
        started++;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Each resume reports the foreground, even when no background was reported before it.
        if (listener != null) {
            listener.onActivityChanged(false, activity);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // With two started, the first stop leaves 1 and reports nothing; the second leaves 0 and
        // reports background with that activity. The <= 0 test also covers a count driven below
        // zero.
        started--;
        if (started <= 0 && listener != null) {
            listener.onActivityChanged(true, activity);
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (listener != null) {
            // Reports background when no activity is still started, e.g. true for a destroy that
            // follows the last stop.
            listener.onActivityClosed(started <= 0, activity);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
