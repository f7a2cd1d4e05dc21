/*
 * Tracks whether the app process as a whole is in the foreground and tells registered listeners
 * about each change. The single instance is created lazily under double-checked locking, and
 * creating it registers it both as an observer of the process lifecycle and as activity lifecycle
 * callbacks on the application. Process ON_START and ON_STOP events reach the annotated callbacks,
 * which set the flag through updateState and notify every listener. The activity callbacks only
 * remember the most recently started activity and forget it when that activity is destroyed; they
 * never change the flag.
 */
package com.belrazo.binder.ui.common;

import android.app.Activity;
import android.app.Application;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.arch.lifecycle.ProcessLifecycleOwner;
import android.os.Bundle;

import com.belrazo.binder.ui.app.AppResources;
import com.belrazo.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Foreground
        implements LifecycleObserver, Application.ActivityLifecycleCallbacks {

    /**
     * Volatile so the unsynchronized first check in ensureInstance sees a fully constructed object
     * once another thread has published it.
     */
    private static volatile Foreground instance;
    /**
     * Compared by reference with incoming activities, and cleared only when this exact activity is
     * destroyed.
     */
    private Activity lastActivity;
    /**
     * Stays false until the first process ON_START arrives.
     */
    private boolean isForeground = false;

    /**
     * Copy-on-write iteration works on a snapshot, so a listener may add or remove listeners from
     * inside its callback without a ConcurrentModificationException.
     */
    private final List<Listener> listeners =
            new CopyOnWriteArrayList<>();

    public interface Listener {
        void onBecameForeground();

        void onBecameBackground();
    }

    /**
     * @return the {@link Foreground} singleton
     */
    public static Foreground getInstance() {
        ensureInstance();
        return instance;
    }

    public static Foreground ensureInstance() {
        if (instance == null) {
            synchronized (Foreground.class) {
                // The second check under the lock stops two racing threads from each creating an
                // instance and registering it twice.
                if (instance == null) {
                    instance = new Foreground();
                    // register lifecycle events
                    ProcessLifecycleOwner.get().getLifecycle().addObserver(instance);
                    // register callback for activity events
                    AppResources.getInstance().getApplication().registerActivityLifecycleCallbacks(instance);
                }
            }
        }

        return instance;
    }

    /**
     * Callback when app went into foreground
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    void onAppForegrounded() {
        Log.d("Foreground", "onAppForegrounded: ");
        updateState(true);
    }

    /**
     * Callback when app went into background
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    void onAppBackgrounded() {
        Log.d("Foreground", "onAppBackgrounded: ");
        updateState(false);
    }

    /**
     * Listeners are notified on every call, even when the flag already held the new value.
     */
    private void updateState(boolean isForeground) {
        Log.d("Foreground", "updateState(), mIsForeground={}, isForeground={}", this.isForeground, isForeground);
        this.isForeground = isForeground;
        if (isForeground) {
            for (Listener l : listeners) {
                l.onBecameForeground();
            }
        } else {
            for (Listener l : listeners) {
                l.onBecameBackground();
            }
        }
    }

    public void addListener(Listener listener) {
        // Matching uses equals, so registering an equal listener a second time is ignored.
        if (listeners.indexOf(listener) == -1) {
            listeners.add(listener);
        }
    }

    public boolean isInBackground() {
        return !isForeground;
    }

    public boolean isInForeground() {
        return isForeground;
    }


    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        Log.d("Foreground","onActivityStarted(), activity={}, mLastActivity={}, mIsForeground={}",
                activity, lastActivity, isForeground);
        // This branch only logs; neither the foreground flag nor any listener is touched.
        if (lastActivity != null && lastActivity != activity && isForeground) {
            Log.d("Foreground","onActivityStarted: set becameForeground to false");
        }
        lastActivity = activity;
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (lastActivity == activity) {
            Log.d("Foreground", "onActivityDestroyed: reset last activity ({})", lastActivity);
            lastActivity = null;
        }
    }
}
