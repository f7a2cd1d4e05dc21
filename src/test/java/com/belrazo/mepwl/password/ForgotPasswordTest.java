/*
 * Covers password reset from the login screen. The user asks for a code by e-mail, reads it from
 * the local server's outbox, and sets a new password, which a direct login then checks before the
 * old password is restored. A second test opens the screen's guides while the SDK is disconnected,
 * so each guide's group fetch waits. It queues its own lookup of the same group, destroys the
 * screen, and reconnects. The lookup must still receive the group.
 */
package com.belrazo.mepwl.password;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.EditText;

import com.belrazo.binder.core.AccountProvider;
import com.belrazo.binder.model.entity.GroupEntity;
import com.belrazo.binder.model.interactor.AuthInteractorImpl;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.core.SessionManager;
import com.belrazo.isdk.BinderSdk;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Method;
import java.util.List;

/** Login "forgot password" -> e-mail -> code from the outbox -> new password. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h760dp-xhdpi")
public class ForgotPasswordTest {

    /**
     * Reads the newest message the local server sent; the outbox must hold at least one message,
     * or get(-1) throws.
     */
    private static String lastCode() {
        List<LocalServer.Message> outbox = ((LocalBinderSdk) AccountProvider.getBinderSdk()).getServer().getOutbox();
        return outbox.get(outbox.size() - 1).code;
    }

    @Test
    public void resetWithACodeSetsTheNewPassword() throws Exception {
        MeetSdk.logoutAccount(null);
        // Splash, landing, login and then forgot-password, each reached through the activity the
        // previous screen starts.
        Activity landing = LoginTest.next(Robolectric.setupActivity(SplashActivity.class));
        landing.findViewById(R.id.btn_login).performClick();
        Activity login = LoginTest.next(landing);
        login.findViewById(R.id.text_forget_password).performClick();
        Activity forgot = LoginTest.next(login);
        ((EditText) forgot.findViewById(R.id.et_forgot_password_email)).setText("dee@acme.example");
        forgot.findViewById(R.id.btn_forgot_password_send).performClick();
        LoginTest.idle();
        ((EditText) ((ViewGroup) forgot.findViewById(R.id.verify_code_view)).getChildAt(0)).setText(lastCode());
        // The code goes into the verify view's first field; idling lets the screen accept it
        // before the new password is typed.
        LoginTest.idle();
        ((EditText) forgot.findViewById(R.id.et_password)).setText("Dee-new-pass-5");
        forgot.findViewById(R.id.btn_set_new_password_change).performClick();
        LoginTest.idle();
        // A successful change finishes the forgot-password screen.
        assertTrue(forgot.isFinishing());

        AuthInteractorImpl auth = new AuthInteractorImpl();
        final int[] loggedIn = new int[1];
        // Logs in with the new password. loggedIn is read right after the call, so the callback
        // must already have run when it returns.
        auth.setUserPrivacy("dee@acme.example", null, "Dee-new-pass-5", null, false, new Callback<Void>() {
            @Override
            public void onCompleted(Void result) {
                loggedIn[0] = 1;
            }

            @Override
            public void onError(int errorCode, String message) {
            }
        });
        assertEquals(1, loggedIn[0]);
        MeetSdk.logoutAccount(null);
        // Logs out and puts Dee's account back with a fresh outbox code and the password
        // Dee-pass-4.
        auth.setUserRole("acme.example", "dee@acme.example", null, 2, null);
        auth.updateAccount("acme.example", "dee@acme.example", false, lastCode(), "Dee-pass-4", null);
    }

    /**
     * The guides fetch the domain's group; one left before it arrives (connection not ready yet)
     * must not touch its resources, whose failure GroupManager turns into an error for the
     * lookups of that group queued after it.
     */
    @Test
    public void leavingAGuideBeforeItsGroupArrives() throws Exception {
        LocalBinderSdk sdk = (LocalBinderSdk) AccountProvider.getBinderSdk();
        // setConnectionState is not public, so reflection is used to switch the local SDK between
        // disconnected and connected.
        Method connection = LocalBinderSdk.class.getDeclaredMethod("setConnectionState", BinderSdk.ConnectionState.class);
        connection.setAccessible(true);
        // Two rounds: the contact-us guide first, then the sign-up guide.
        for (int guide = 0; guide < 2; guide++) {
            ActivityController<ForgotPasswordActivity> shown = Robolectric.buildActivity(ForgotPasswordActivity.class,
                    ForgotPasswordActivity.newIntent(RuntimeEnvironment.getApplication(), "acme.example")).setup();
            // Disconnects after setup, so the guide's fetch of the domain's group cannot complete
            // yet.
            connection.invoke(sdk, BinderSdk.ConnectionState.DISCONNECTED);
            if (guide == 0) {
                shown.get().showContactUsGuide("acme.example");
            } else {
                shown.get().showSignUpGuideForAccount("acme.example", "zed@acme.example", false, "123456");
            }
            LoginTest.idle();
            final GroupEntity[] group = new GroupEntity[1];
            // A lookup of the same group, queued after the guide's, whose result must survive the
            // guide being left.
            SessionManager.getInstance().getGroupManager().retrieveGroupByDomain("acme.example", new Callback<GroupEntity>() {
                @Override
                public void onCompleted(GroupEntity result) {
                    group[0] = result;
                }

                @Override
                public void onError(int errorCode, String message) {
                }
            });
            // The screen is destroyed while still disconnected; reconnecting then releases the
            // queued fetches.
            shown.pause().stop().destroy();
            connection.invoke(sdk, BinderSdk.ConnectionState.CONNECTED);
            // The lookup must receive the group itself, with brand name Acme, rather than an
            // error.
            assertEquals("Acme", group[0].getOrgBrandName());
        }
    }
}
