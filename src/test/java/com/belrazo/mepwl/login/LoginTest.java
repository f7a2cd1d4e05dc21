/*
 * Robolectric tests of the e-mail or phone login from the landing screen, plus screen helpers that
 * the other test classes reuse. next polls for the activity a screen started and builds it, idle
 * gives background work time to post to the main looper, and openLogin logs out and walks from the
 * splash screen to the login form. logIn and logInAndReadError fill that form, and isHome decides
 * whether the result is a home window.
 */
package com.belrazo.mepwl.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.belrazo.mepsdk.MeetSdk;
import com.belrazo.mepsdk.internal.dashboard.DashboardActivity;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.splash.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** From the landing screen, "Log in", e-mail and password, to the home window. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h760dp-xhdpi")
public class LoginTest {

    public static void idle() throws Exception {
        // Five rounds of a 100 ms real sleep, each followed by draining the main looper, give
        // about half a second for work on other threads to post back.
        for (int i = 0; i < 5; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    public static Activity next(Activity from) throws Exception {
        Intent intent = null;
        // Up to 100 polls: the first has no sleep and later ones sleep 100 ms, so it waits at most
        // about 9.9 s. If nothing was started, intent stays null and the getComponent call throws.
        for (int i = 0; intent == null && i < 100; i++) {
            Thread.sleep(i == 0 ? 0 : 100);
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(from).getNextStartedActivity();
        }
        // The class is loaded from the started intent's component name so the screen can be built
        // without the caller naming its type.
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup takes the screen through create, start and resume, and the looper is drained after
        // that so work it posts has run.
        Activity screen = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /** The home window: the dashboard or the tabs, as the user's role has it. */
    public static boolean isHome(Activity screen) {
        // The role decides between the two home windows, so either one counts as home.
        return screen instanceof MainActivity || screen instanceof DashboardActivity;
    }

    public static Activity openLogin() throws Exception {
        // Logging out first means the splash screen leads to the landing screen and not to a
        // signed-in home.
        MeetSdk.logoutAccount(null);
        // The splash screen starts the landing screen, whose "Log in" button starts the login
        // form.
        Activity landing = next(Robolectric.setupActivity(SplashActivity.class));
        landing.findViewById(R.id.btn_login).performClick();
        return next(landing);
    }

    private static String logInAndReadError(String email, String password) throws Exception {
        Activity login = openLogin();
        ((EditText) login.findViewById(R.id.login_email)).setText(email);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_button).performClick();
        idle();
        // A failed login must leave the user logged out before the error text is read.
        assertFalse(MeetSdk.isLoggedIn());
        return ((TextView) login.findViewById(R.id.text_error_msg)).getText().toString();
    }

    @Test
    public void logInWithEmailAndPasswordOpensHome() throws Exception {
        Activity login = openLogin();
        ((EditText) login.findViewById(R.id.login_email)).setText("ann@acme.example");
        ((EditText) login.findViewById(R.id.login_password)).setText("Ann-pass-1");
        login.findViewById(R.id.login_button).performClick();
        assertTrue(isHome(next(login)));
    }

    @Test
    public void logInWithPhoneAndPasswordOpensHome() throws Exception {
        Activity login = openLogin();
        // The switch swaps the e-mail field for a phone view. Child 1 of that view is where the
        // number is typed.
        login.findViewById(R.id.switch_email_or_phone).performClick();
        ((EditText) ((ViewGroup) login.findViewById(R.id.phone_number_view_login)).getChildAt(1)).setText("5550300002");
        ((EditText) login.findViewById(R.id.login_password)).setText("Gwen-pass-2");
        login.findViewById(R.id.login_button).performClick();
        assertTrue(isHome(next(login)));
    }

    @Test
    public void aWrongPasswordGetsTheScreensMessage() throws Exception {
        assertEquals("Incorrect email or password", logInAndReadError("ann@acme.example", "Ann-pass-9"));
    }

    @Test
    public void anEmptyEmailGetsTheScreensMessage() throws Exception {
        assertEquals("Incorrect email or password", logInAndReadError("", "Ann-pass-1"));
    }

    /** Landing "Log in", e-mail and password: the home window. */
    public static Activity logIn(String email, String password) throws Exception {
        Activity login = openLogin();
        ((EditText) login.findViewById(R.id.login_email)).setText(email);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_button).performClick();
        return next(login);
    }

    @Test
    public void eachLogInOpensTheHomeWindowOfItsOwnUsersRole() throws Exception {
        // Each logIn goes through openLogin, which logs out first, so the home window switches
        // back and forth with each user's role: dashboard for Hex, tabs for Ann.
        assertTrue(logIn("hex@acme.example", "Hex-pass-1") instanceof DashboardActivity);
        assertTrue(logIn("ann@acme.example", "Ann-pass-1") instanceof MainActivity);
        assertTrue(logIn("hex@acme.example", "Hex-pass-1") instanceof DashboardActivity);
    }
}
