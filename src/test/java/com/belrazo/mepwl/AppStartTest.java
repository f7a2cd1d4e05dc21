/*
 * Each test first sets the login state, by logging out or by logging in through the auth
 * interactor, and then opens the app with StartApp.open, which runs the launcher and the activity
 * it starts. The tests check which screen that is. On the landing screen they also check how it
 * handles a long press on the logo and a QR scan result handed back to its fragment. Robolectric's
 * record of started activities is how each test sees where the app went next.
 */
package com.belrazo.mepwl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.belrazo.binder.model.interactor.AuthInteractorImpl;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.mepsdk.MeetSdk;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The app's start: the landing screen when no one is logged in, the home window when someone is. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h760dp-xhdpi")
public class AppStartTest {

    @Test
    public void noOneLoggedInShowsTheLandingScreenWithLogIn() {
        // Logging out first means the start path does not depend on an account that an earlier
        // test left signed in.
        MeetSdk.logoutAccount(null);
        Activity screen = StartApp.open();
        assertEquals(OnBoardingActivity.class, screen.getClass());
        View logIn = screen.findViewById(R.id.btn_login);
        assertNotNull(logIn);
        assertEquals(View.VISIBLE, logIn.getVisibility());
    }

    @Test
    public void aLongPressOnTheLandingLogoSendsTheLogs() {
        MeetSdk.logoutAccount(null);
        Activity screen = StartApp.open();
        screen.findViewById(R.id.img_logo).performLongClick();
        // The long press is expected to start a chooser whose EXTRA_INTENT is an ACTION_SEND
        // intent; both are read back from the activity shadow.
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
    }

    @Test
    public void aScannedQrCodeOnTheLandingScreenOpensItsLink() {
        MeetSdk.logoutAccount(null);
        Activity screen = StartApp.open();
        View scan = screen.findViewById(R.id.unlocking_scan_group);
        assertEquals(View.VISIBLE, scan.getVisibility());
        // The camera permission is granted before the click, so the scan does not stop at a
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        scan.performClick();
        // the camera is a host: the scanner hands back the link it read
        Fragment landing = ((FragmentActivity) screen).getSupportFragmentManager().getFragments().get(0);
        // Adding System.nanoTime gives each run a different token.
        Uri link = Uri.parse("https://acme.example/groupjoin?qr_token=LS" + System.nanoTime());
        // 1001 is passed as the request code, with RESULT_OK and the link as a string under the
        // "result" extra. The assertion expects the fragment to start an activity whose data
        // equals that same Uri.
        landing.onActivityResult(1001, Activity.RESULT_OK, new Intent().putExtra("result", link.toString()));
        assertEquals(link, shadowOf(screen).getNextStartedActivity().getData());
    }

    @Test
    public void aLoggedInUserGetsTheHomeWindow() {
        // The one-element array lets the anonymous callback set a flag that the test method can
        // read after the call.
        final boolean[] done = new boolean[1];
        new AuthInteractorImpl().setUserPrivacy("ann@acme.example", null, "Ann-pass-1", null, false, new Callback<Void>() {
            @Override
            public void onCompleted(Void result) {
                done[0] = true;
            }

            @Override
            public void onError(int errorCode, String message) {
            }
        });
        // The flag is checked right after the call, so the callback must have run before
        // setUserPrivacy returned.
        assertEquals(true, done[0]);
        Activity screen = StartApp.open();
        assertEquals(MainActivity.class, screen.getClass());
    }
}
