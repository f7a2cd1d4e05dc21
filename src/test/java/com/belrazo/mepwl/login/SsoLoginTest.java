/*
 * Drives SSO sign-in from the app's screens to the app link and back. An Application subclass
 * stores the portal as the saved base domain before start-up. A helper taps the SSO control, reads
 * the URL loaded in the WebView, and fetches that page over HTTP without following redirects. It
 * hands the 302's Location to the WebView client and resolves the started intent to
 * MoxoSchemeActivity; whatever that activity starts is delivered to the on-boarding screen with
 * newIntent. Tests then expect the home screen and a device id, or, for a link used twice, a
 * refusal.
 */
package com.belrazo.mepwl.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.belrazo.binder.core.AccountProvider;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.ui.util.PreferenceHelper;
import com.belrazo.isdk.SsoRequests;
import com.belrazo.mepsdk.MeetSdk;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.TestWLApplication;
import com.belrazo.mepwl.integration.MoxoSchemeActivity;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;
import com.belrazo.mepwl.splash.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * On a portal that signs in by SSO, the landing's SSO button; on one whose staff sign in by SSO
 * beside passwords, the login screen's SSO link; the sign-in page, then back to the app logged in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h760dp-xhdpi", application = SsoLoginTest.SoloPortal.class)
public class SsoLoginTest {

    /** The app set up for the portal sso.example (its saved base domain), whose org signs in by SSO. */
    public static class SoloPortal extends TestWLApplication {
        @Override
        public void onCreate() {
            // The base domain is saved before super.onCreate(), so the app's start-up already
            // reads this portal.
            PreferenceHelper.put(this, "key_pref_app_base_domain", portal());
            super.onCreate();
            // as a new process: no portal org kept from an earlier test's landing
            ReflectionHelpers.setField(MyProfileInteractorImpl.getInstance(), "mockOrg", null);
        }

        /**
         * Overridden by DuoPortal; onCreate stores whatever this returns, so one hook picks the
         * portal for both classes.
         */
        protected String portal() {
            return "sso.example";
        }
    }

    /** The portal duo.example: its staff may sign in by SSO or with a password. */
    public static class DuoPortal extends SoloPortal {
        @Override
        protected String portal() {
            return "duo.example";
        }
    }

    /** The on-boarding screen that {@code from} starts. */
    private static ActivityController<OnBoardingActivity> onBoarding(Activity from) throws Exception {
        Intent intent = null;
        // Polls up to 40 rounds, idling between reads, because the screen may start the next
        // activity only after queued work runs.
        for (int i = 0; intent == null && i < 40; i++) {
            LoginTest.idle();
            intent = shadowOf(from).getNextStartedActivity();
        }
        // setup() takes the activity through create, start and resume; the idle after it lets its
        // start-up work finish before callers look at views.
        ActivityController<OnBoardingActivity> screen = Robolectric.buildActivity(OnBoardingActivity.class, intent).setup();
        LoginTest.idle();
        return screen;
    }

    public static ActivityController<OnBoardingActivity> openLanding() throws Exception {
        // Logging out first makes the splash screen lead to the landing rather than to home.
        MeetSdk.logoutAccount(null);
        return onBoarding(Robolectric.setupActivity(SplashActivity.class));
    }

    private static ActivityController<OnBoardingActivity> openLogin() throws Exception {
        Activity landing = openLanding().get();
        // The landing's login button starts another on-boarding screen, which is the login page
        // returned here.
        landing.findViewById(R.id.btn_login).performClick();
        return onBoarding(landing);
    }

    /** Taps the SSO button and follows the portal's sign-in page back to the app as Android would: the link the screen gets. */
    public static Intent signIn(Activity screen, int button, String portal) throws Exception {
        View sso = screen.findViewById(button);
        // The SSO control must be visible before it is tapped, so a portal that hides it fails
        // here rather than later.
        assertTrue(sso.isShown());
        sso.performClick();
        LoginTest.idle();
        WebView page = screen.findViewById(R.id.sso_login_webview);
        // Whatever URL the tap loaded into the WebView; its host must be the portal the test
        // chose.
        Uri asked = Uri.parse(shadowOf(page).getLastLoadedUrl());
        assertEquals(portal, asked.getHost());
        // the browser finds the portal's sign-in page on this machine
        HttpURLConnection http = (HttpURLConnection) new URL(SsoRequests.signInHost() + asked.getEncodedPath()
                + "?" + asked.getEncodedQuery()).openConnection();
        // Redirects are not followed, so the 302 status and its Location header stay readable. The
        // Location is then given to the WebView client as a navigation would be, which is expected
        // to start an activity for the link.
        http.setInstanceFollowRedirects(false);
        assertEquals(302, http.getResponseCode());
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, http.getHeaderField("Location"));
        Intent link = shadowOf(screen).getNextStartedActivity();
        // The started intent must resolve, through the package manager, to MoxoSchemeActivity.
        // That activity is built with it, and the activity it starts in turn is the intent
        // returned.
        assertEquals(MoxoSchemeActivity.class.getName(), link.resolveActivity(screen.getPackageManager()).getClassName());
        return shadowOf(Robolectric.buildActivity(MoxoSchemeActivity.class, link).setup().get()).getNextStartedActivity();
    }

    @Test
    public void theLandingsSsoButtonLogsIn() throws Exception {
        ActivityController<OnBoardingActivity> landing = openLanding();
        // The returned intent is delivered to the landing already shown, which must go on to the
        // home screen.
        landing.newIntent(signIn(landing.get(), R.id.btn_shared_sso_login, "sso.example"));
        assertTrue(LoginTest.isHome(LoginTest.next(landing.get())));
        // The SDK's device id after the sso.example flow must read SSO1; the duo.example flows
        // below expect SSO2.
        assertEquals("SSO1", AccountProvider.getBinderSdk().getDeviceId());
    }

    @Test
    @Config(application = DuoPortal.class)
    public void theLoginScreensSsoLinkLogsIn() throws Exception {
        ActivityController<OnBoardingActivity> login = openLogin();
        login.newIntent(signIn(login.get(), R.id.sso_login, "duo.example"));
        assertTrue(LoginTest.isHome(LoginTest.next(login.get())));
        assertEquals("SSO2", AccountProvider.getBinderSdk().getDeviceId());
    }

    @Test
    @Config(application = DuoPortal.class)
    public void aUsedSignInIsRefusedWithTheScreensMessage() throws Exception {
        ActivityController<OnBoardingActivity> login = openLogin();
        Intent link = signIn(login.get(), R.id.sso_login, "duo.example");
        // The first delivery logs in. openLogin then logs out and opens a fresh login screen,
        // which gets the same link again.
        login.newIntent(link);
        LoginTest.idle();
        login = openLogin();
        login.newIntent(link);
        LoginTest.idle();
        // The replayed link must leave the app signed out and show the login screen's usual error
        // text.
        assertFalse(MeetSdk.isLoggedIn());
        assertEquals("Incorrect email or password", ((TextView) login.get().findViewById(R.id.text_error_msg)).getText().toString());
    }

    @Test
    @Config(application = TestWLApplication.SiteNames.class)
    public void withSiteNamesThePortalsSsoLinkLogsIn() throws Exception {
        ActivityController<OnBoardingActivity> login = openLogin();
        ((EditText) login.get().findViewById(R.id.login_site_name)).setText("duo.example");
        // With the site-names app, the portal is typed by name, and continue must reveal that
        // portal's SSO link before signIn taps it.
        login.get().findViewById(R.id.login_continue).performClick();
        LoginTest.idle();
        login.newIntent(signIn(login.get(), R.id.sso_login, "duo.example"));
        assertTrue(LoginTest.isHome(LoginTest.next(login.get())));
        assertEquals("SSO2", AccountProvider.getBinderSdk().getDeviceId());
        // Clears the accounts through AccountsTest's cleanup, so none is left behind by this test.
        new AccountsTest().noAccounts();
    }
}
