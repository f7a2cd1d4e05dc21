/*
 * Logs a user in, opens the app, marks the process as started and sends a touch so that a
 * last-active time is recorded. It then moves that time eleven minutes back and advances the main
 * looper by 31 seconds so the periodic check runs. The test expects the user to be logged out, the
 * landing login screen to open next, and a dialog asking the user to log in again. Finally it
 * stops the process lifecycle that it started.
 */
package com.belrazo.mepwl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleRegistry;
import android.arch.lifecycle.ProcessLifecycleOwner;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.widget.TextView;

import com.belrazo.binder.model.interactor.AuthInteractorImpl;
import com.belrazo.mepsdk.MeetSdk;
import com.belrazo.mepsdk.MepClientInternal;
import com.belrazo.mepwl.login.LoginTest;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** A session left idle past the limit is closed by the 30 s check; the login page says so. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h760dp-xhdpi")
public class SessionTimeoutTest {

    @Test
    public void anIdleSessionEndsAtTheLoginPage() throws Exception {
        // The callback is null, so the login result is not checked here; the test relies on
        // StartApp.open finding the user logged in.
        new AuthInteractorImpl().setUserPrivacy("gail@brief.example", null, "Gail-pass-1", null, false, null);
        Activity home = StartApp.open();
        // the app is on screen, as the device's process lifecycle tells
        LifecycleRegistry process = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
        // The app-level lifecycle is driven by hand through the LifecycleRegistry behind
        // ProcessLifecycleOwner.
        process.handleLifecycleEvent(Lifecycle.Event.ON_START);
        // An ACTION_DOWN at (10, 10) on the home screen should stamp the last active time. Idling
        // the main looper lets any work posted by the touch run before the time is read.
        home.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idle();
        long touched = MeetSdk.getLastActiveTime();
        assertTrue(touched > 0);
        // Gail's org ends a session after 600 s; her last touch was 11 minutes ago
        MepClientInternal.saveLastActiveTime(touched - 11 * 60 * 1000);
        // 31 s is just over one 30 s check interval, so a check runs against the backdated time:
        // 11 × 60 × 1000 = 660000 ms, which is past the 600000 ms limit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertFalse(MeetSdk.isLoggedIn());
        Activity login = LoginTest.next(home);
        assertEquals(OnBoardingActivity.class, login.getClass());
        AlertDialog expired = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(login.getString(R.string.To_continue_please_log_in_again),
                ((TextView) expired.findViewById(android.R.id.message)).getText().toString());
        // Balances the ON_START sent above. It runs only when all the assertions pass, because it
        // is not in a finally block.
        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
    }
}
