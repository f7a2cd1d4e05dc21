/*
 * Walks sign-up from the landing. The e-mail is entered, the code is read from the local server's
 * outbox and typed in, then name and password are filled, the terms dialog is accepted, and the
 * screen that opens is returned. A private helper stops after the code, which lets a test check
 * the page shown for an address that already has an account. signUp is public and returns the
 * opened screen for callers.
 */
package com.belrazo.mepwl.reset;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.EditText;

import com.belrazo.binder.core.AccountProvider;
import com.belrazo.isdk.LocalBinderSdk;
import com.belrazo.isdk.LocalServer;
import com.belrazo.mepsdk.MeetSdk;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.login.LoginTest;
import com.belrazo.mepwl.splash.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

/** Landing "Sign up" -> e-mail -> code from the outbox -> name and password -> terms -> home. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h760dp-xhdpi")
public class SignUpTest {

    /**
     * Reads the newest message the local server sent; the outbox must not be empty.
     */
    static String lastCode() {
        List<LocalServer.Message> outbox = ((LocalBinderSdk) AccountProvider.getBinderSdk()).getServer().getOutbox();
        return outbox.get(outbox.size() - 1).code;
    }

    /** Landing "Sign up", the e-mail and the code sent to it: the sign-up screen's next page. */
    private static Activity signUpAs(String email) throws Exception {
        // Logs out first, so the splash screen leads to the landing with its sign-up button.
        MeetSdk.logoutAccount(null);
        Activity landing = LoginTest.next(Robolectric.setupActivity(SplashActivity.class));
        landing.findViewById(R.id.unlocking_signup).performClick();
        Activity signUp = LoginTest.next(landing);
        ((EditText) signUp.findViewById(R.id.signup_email_page_email)).setText(email);
        signUp.findViewById(R.id.signup_email_page_continue).performClick();
        LoginTest.idle();
        ((EditText) ((ViewGroup) signUp.findViewById(R.id.signup_verify_page_code)).getChildAt(0)).setText(lastCode());
        // Idles after the code is typed, so the screen checks it before anything is read.
        LoginTest.idle();
        // Advances the main looper by two seconds of simulated time, so work posted with a delay
        // after the code runs before callers read the next page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return signUp;
    }

    /** Signs up with the e-mail, a name and a password, and accepts the terms: the screen that opens. */
    public static Activity signUp(String email) throws Exception {
        Activity signUp = signUpAs(email);
        ((EditText) signUp.findViewById(R.id.signup_submit_page_first_name)).setText("Gus");
        ((EditText) signUp.findViewById(R.id.signup_submit_page_last_name)).setText("Hale");
        ((EditText) signUp.findViewById(R.id.et_password)).setText("Gus-pass-7");
        // Submitting shows a dialog; its positive button is taken as accepting the terms, and the
        // next started activity is returned.
        signUp.findViewById(R.id.signup_submit_page_submit).performClick();
        LoginTest.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return LoginTest.next(signUp);
    }

    @Test
    public void signUpWithACodeLogsInAtHome() throws Exception {
        // An address on a domain other than the acme portal completes sign-up and lands at home.
        assertTrue(LoginTest.isHome(signUp("gus@else.example")));
    }

    @Test
    public void anAddressAlreadyRegisteredGetsThePageForAnAccountThatExists() throws Exception {
        Activity signUp = signUpAs("noel@acme.example");
        // For an address already registered, the page for an existing account must be visible
        // instead of the name and password fields.
        assertTrue(signUp.findViewById(R.id.existed_content_view).isShown());
    }
}
