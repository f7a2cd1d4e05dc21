/*
 * Logs in through the site-name login screen with accounts whose roles the app does not serve, and
 * checks the message dialog each one is shown. Both tests share one helper that walks the screen
 * from portal name to password and returns the login activity. An after-test hook logs the SDK
 * account out, so each test starts from a signed-out state.
 */
package com.belrazo.mepwl.login;

import static com.belrazo.mepwl.integration.AppLinkTest.dialog;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.belrazo.mepsdk.MeetSdk;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.TestWLApplication;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** A user of a restricted role who logs in gets the landing screen (the site-name build). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h760dp-xhdpi", application = TestWLApplication.SiteNames.class)
public class RestrictedRoleTest {

    /**
     * Opens the login screen, enters the portal name and continues, then fills the credentials and
     * submits; the activity is returned so callers can read its dialog and the activity it starts.
     */
    private static Activity logIn(String email, String password) throws Exception {
        Activity login = LoginTest.openLogin();
        ((EditText) login.findViewById(R.id.login_site_name)).setText("acme.example");
        login.findViewById(R.id.login_continue).performClick();
        // The email and password fields are filled only after the portal step has settled, hence
        // the idle between the two clicks.
        LoginTest.idle();
        ((EditText) login.findViewById(R.id.login_email)).setText(email);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_button).performClick();
        LoginTest.idle();
        return login;
    }

    @After
    public void logOut() {
        // Runs after every test, so a session opened by one test never carries into the next.
        MeetSdk.logoutAccount(null);
    }

    @Test
    public void aWebPortalOnlyUserGetsTheLandingScreenAndIsSentBackToTheStart() throws Exception {
        Activity login = logIn("rhea@acme.example", "Rhea-pass-1");
        assertTrue(dialog().contains(login.getString(R.string.Your_account_can_only_be_used_on_the_web_portal)));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the dialog must send the user back to the start: the next activity the login
        // screen starts has to be the on-boarding screen.
        assertTrue(LoginTest.next(login) instanceof OnBoardingActivity);
    }

    @Test
    public void aRoleTheAppDoesNotSupportGetsItsOwnMessage() throws Exception {
        Activity login = logIn("roy@acme.example", "Roy-pass-2");
        // A second account, whose role differs, gets its own message rather than the web-portal
        // one.
        assertTrue(dialog().contains(login.getString(R.string.Your_role_is_not_supported_in_this_app_yet)));
    }
}
