/*
 * Checks that process-level lifecycle events drive the Foreground singleton's state and its
 * listener callbacks. The listener records each callback together with the state read inside it.
 * The final string therefore shows that the state had already switched when each listener ran, and
 * that each transition notified it exactly once.
 */
package com.belrazo.binder.ui.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleRegistry;
import android.arch.lifecycle.ProcessLifecycleOwner;

import com.belrazo.binder.ui.app.AppResources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ForegroundTest {

    @Test
    public void processStartAndStopSwitchStateAndNotifyListeners() {
        // Resources are initialized with the Robolectric application before the Foreground
        // singleton is fetched.
        AppResources.getInstance().initialize(RuntimeEnvironment.getApplication());
        List<String> calls = new ArrayList<>();
        Foreground foreground = Foreground.getInstance();
        foreground.addListener(new Foreground.Listener() {
            @Override
            public void onBecameForeground() {
                // Reading the flag inside the callback proves the foreground state was set before
                // listeners were told.
                calls.add("fg:" + foreground.isInForeground());
            }

            @Override
            public void onBecameBackground() {
                calls.add("bg:" + foreground.isInBackground());
            }
        });
        // The cast lets the test push lifecycle events by hand instead of starting real
        // activities.
        LifecycleRegistry lifecycle = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_START);
        assertTrue(foreground.isInForeground());
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        assertTrue(foreground.isInBackground());
        // Exactly two entries, in this order, means start and stop each produced one notification.
        assertEquals("[fg:true, bg:true]", calls.toString());
    }
}
