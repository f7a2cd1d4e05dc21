/*
 * Checks that each way of signing in records this install's push token with the server for the
 * signed-in user. The methods are SSO from the landing screen, sign-up, and a first login plus an
 * added account under site names. Each test compares the token held by the Firebase instance with
 * the value the local server stores under the user's device_token.
 */
package com.belrazo.mepwl.fcm;

import static org.junit.Assert.assertEquals;

import com.belrazo.binder.core.AccountProvider;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.isdk.LocalBinderSdk;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.TestWLApplication;
import com.belrazo.mepwl.login.AccountsTest;
import com.belrazo.mepwl.login.LoginTest;
import com.belrazo.mepwl.login.SsoLoginTest;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;
import com.belrazo.mepwl.reset.SignUpTest;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Each log-in registers this install's push token with the server for its user (the landing's, in FCMServiceTest). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h760dp-xhdpi")
public class FcmRegistrarTest {

    /** The push token the server holds for the user. */
    private static String tokenOf(String user) {
        // The server's stored value for the user under "device_token".
        return ((LocalBinderSdk) AccountProvider.getBinderSdk()).queryString(user, "", "device_token");
    }

    private static String thisDevice() {
        // The token this install currently holds.
        return FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
    }

    private static String me() {
        // Id of the user who is signed in now, read right after each sign-in.
        return MyProfileInteractorImpl.getInstance().getCurrentUser().getUserId();
    }

    @Test
    @Config(application = SsoLoginTest.SoloPortal.class)
    public void anSsoLogInRegistersThisDevice() throws Exception {
        // The SSO sign-in returns an intent that is delivered to the running landing screen as a
        // new intent, much as a browser redirect would be.
        ActivityController<OnBoardingActivity> landing = SsoLoginTest.openLanding();
        landing.newIntent(SsoLoginTest.signIn(landing.get(), R.id.btn_shared_sso_login, "sso.example"));
        LoginTest.next(landing.get());
        assertEquals(thisDevice(), tokenOf(me()));
    }

    @Test
    public void aSignUpRegistersThisDevice() throws Exception {
        // A nanoTime suffix keeps the sign-up e-mail unique across runs.
        SignUpTest.signUp("fay." + System.nanoTime() + "@else.example");
        assertEquals(thisDevice(), tokenOf(me()));
    }

    @Test
    @Config(application = TestWLApplication.SiteNames.class)
    public void withSiteNamesTheFirstLogInAndAnAddedAccountRegisterThisDevice() throws Exception {
        // Both accounts must hold this device's token, not just the last one to sign in.
        AccountsTest.twoAccounts();
        assertEquals(thisDevice(), tokenOf("MZ1"));
        assertEquals(thisDevice(), tokenOf("MZ2"));
        // Removes both accounts again so later tests start without them.
        new AccountsTest().noAccounts();
    }
}
