/*
 * Covers the profile details screen that a client account reaches from the card on the profile
 * tab. Setup signs in as a client, selects the last tab, clicks the card and builds
 * ProfileDetailsActivity from the started intent. It keeps the controller so a test can recreate
 * the screen. The tests check the shown name, help, logout, the details view, the state after
 * recreation, and how a scanner result is handled.
 */
package com.belrazo.mepsdk.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.belrazo.binder.model.interactor.AuthInteractorImpl;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.mepsdk.MeetSdk;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.browser.BrowserActivity;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** A client's own profile, from the card of the profile tab. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h760dp-xhdpi")
public class ClientProfileTest {
    /**
     * The controller is kept, not just the activity, because recreate is called on it; profile
     * must then be replaced by the new instance.
     */
    private ActivityController<ProfileDetailsActivity> screen;
    private Activity profile;

    @Before
    public void aClientOpensTheirProfile() {
        // Releases the shared profile instance before signing in, so no earlier session carries
        // over.
        MyProfileInteractorImpl.getInstance().release();
        final boolean[] done = new boolean[1];
        new AuthInteractorImpl().setUserPrivacy("lex@client.example", null, "Lex-pass-1", null, false, new Callback<Void>() {
            @Override
            public void onCompleted(Void result) {
                done[0] = true;
            }

            @Override
            public void onError(int errorCode, String message) {
            }
        });
        // Setup fails unless sign-in has completed within the call.
        assertTrue(done[0]);
        MainActivity home = Robolectric.setupActivity(MainActivity.class);
        TabLayout tabs = home.findViewById(R.id.main_tabs);
        tabs.getTabAt(tabs.getTabCount() - 1).select();
        shadowOf(Looper.getMainLooper()).idle();
        home.findViewById(R.id.profile_abstract_group).performClick();
        // getNextStartedActivity consumes the intent started by the card click.
        screen = Robolectric.buildActivity(ProfileDetailsActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        profile = screen.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theClientProfileShowsMeAndLogsOut() {
        assertEquals("Lex Vance", ((TextView) profile.findViewById(R.id.ext_profile_name)).getText().toString());
        profile.findViewById(R.id.ext_profile_help_center).performClick();
        Intent help = shadowOf(profile).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), help.getComponent().getClassName());
        // Logout asks for confirmation; the latest dialog's positive button confirms it, and
        // draining the looper lets the sign-out and the next start happen.
        profile.findViewById(R.id.profile_logout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(OnBoardingActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
        assertFalse(MeetSdk.isLoggedIn());
    }

    @Test
    public void theHeaderOpensMyDetails() {
        profile.findViewById(R.id.profile_upper_group).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The header opens the details inside the same activity rather than finishing it; back
        // then returns to the card and its name.
        assertFalse(profile.isFinishing());
        assertEquals("Buyer", ((TextView) profile.findViewById(R.id.ext_profile_title)).getText().toString());
        profile.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Lex Vance", ((TextView) profile.findViewById(R.id.ext_profile_name)).getText().toString());
    }

    @Test
    public void myDetailsStillEditAfterTheScreenIsRecreated() {
        profile.findViewById(R.id.profile_upper_group).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // recreate replaces the old instance, so the field is reassigned and the edit button is
        // looked up on the new activity; the form must still be filled with the first name.
        profile = screen.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        profile.findViewById(R.id.ext_profile_edit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Lex", ((TextView) profile.findViewById(R.id.edit_profile_first_name)).getText().toString());
    }

    @Test
    public void aScannedQrCodeOpensItsLink() {
        // Granted before the click so the scan does not depend on a permission grant during the
        // test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        profile.findViewById(R.id.ext_profile_scan).performClick();
        // the camera is a host: the scanner hands back the link it read
        Fragment client = ((FragmentActivity) profile).getSupportFragmentManager().findFragmentById(R.id.layout_fragment);
        Uri link = Uri.parse("https://acme.example/groupjoin?qr_token=LX" + System.nanoTime());
        // Calls onActivityResult directly with request code 1001 and the link in the result extra,
        // as a scanner would return it; the fragment must then start an activity whose data is
        // exactly that link.
        client.onActivityResult(1001, Activity.RESULT_OK, new Intent().putExtra("result", link.toString()));
        assertEquals(link, shadowOf(profile).getNextStartedActivity().getData());
    }
}
