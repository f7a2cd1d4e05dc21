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

import com.belrazo.binder.core.AccountProvider;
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

import java.net.HttpURLConnection;
import java.net.URL;

/** G3: on a portal that signs in by SSO, the landing's SSO button, the sign-in page, back to the app logged in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h760dp-xhdpi", application = SsoLoginTest.SoloPortal.class)
public class SsoLoginTest {

    /** The app set up for the portal sso.example (its saved base domain), whose org signs in by SSO. */
    public static class SoloPortal extends TestWLApplication {
        @Override
        public void onCreate() {
            PreferenceHelper.put(this, "key_pref_app_base_domain", "sso.example");
            super.onCreate();
        }
    }

    private static ActivityController<OnBoardingActivity> openLanding() throws Exception {
        MeetSdk.logoutAccount(null);
        Activity splash = Robolectric.setupActivity(SplashActivity.class);
        LoginTest.idle();
        ActivityController<OnBoardingActivity> landing =
                Robolectric.buildActivity(OnBoardingActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
        LoginTest.idle();
        return landing;
    }

    /** Taps "Log in with SSO" and follows the sign-in page back to the app as Android would: the link the landing gets. */
    private static Intent signIn(Activity landing) throws Exception {
        View sso = landing.findViewById(R.id.btn_shared_sso_login);
        assertTrue(sso.isShown());
        sso.performClick();
        LoginTest.idle();
        WebView page = landing.findViewById(R.id.sso_login_webview);
        Uri asked = Uri.parse(shadowOf(page).getLastLoadedUrl());
        assertEquals("sso.example", asked.getHost());
        // the browser finds the portal's sign-in page on this machine
        HttpURLConnection http = (HttpURLConnection) new URL(SsoRequests.signInHost() + asked.getEncodedPath()
                + "?" + asked.getEncodedQuery()).openConnection();
        http.setInstanceFollowRedirects(false);
        assertEquals(302, http.getResponseCode());
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, http.getHeaderField("Location"));
        Intent link = shadowOf(landing).getNextStartedActivity();
        assertEquals(MoxoSchemeActivity.class.getName(), link.resolveActivity(landing.getPackageManager()).getClassName());
        return shadowOf(Robolectric.buildActivity(MoxoSchemeActivity.class, link).setup().get()).getNextStartedActivity();
    }

    @Test
    public void theSsoButtonLogsInThroughTheSignInPage() throws Exception {
        ActivityController<OnBoardingActivity> landing = openLanding();
        landing.newIntent(signIn(landing.get()));
        assertTrue(LoginTest.isHome(LoginTest.next(landing.get())));
        assertEquals("SSO1", AccountProvider.getBinderSdk().getDeviceId());
    }

    @Test
    public void aUsedSignInIsRefused() throws Exception {
        ActivityController<OnBoardingActivity> landing = openLanding();
        Intent link = signIn(landing.get());
        landing.newIntent(link);
        LoginTest.idle();
        landing = openLanding();
        landing.newIntent(link);
        LoginTest.idle();
        assertFalse(MeetSdk.isLoggedIn());
        assertTrue(landing.get().findViewById(R.id.btn_shared_sso_login).isShown());
    }
}
