package com.belrazo.mepwl.integration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.belrazo.binder.core.AccountProvider;
import com.belrazo.binder.model.interactor.AuthInteractorImpl;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.isdk.LocalBinderSdk;
import com.belrazo.isdk.LocalServer;
import com.belrazo.mepsdk.MeetSdk;
import com.belrazo.mepsdk.profile.password.SetNewPasswordActivity;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.login.LoginTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/** The reset link from the e-mail opens "set new password"; the new password logs in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h760dp-xhdpi")
public class PasswordResetLinkTest {

    private static int logIn(String email, String password) {
        // The anonymous callback writes into this one-element array. logIn returns what the array
        // holds as soon as setUserPrivacy returns, so 0 means neither callback had run by then.
        final int[] result = new int[1];
        new AuthInteractorImpl().setUserPrivacy(email, null, password, null, false, new Callback<Void>() {
            @Override
            public void onCompleted(Void nothing) {
                // 1 stands for success, and theLinkSetsANewPassword compares against this value.
                result[0] = 1;
            }

            @Override
            public void onError(int errorCode, String message) {
                // On failure the server's error code is returned in place of 1.
                result[0] = errorCode;
            }
        });
        return result[0];
    }

    @Test
    public void theLinkSetsANewPassword() throws Exception {
        MeetSdk.logoutAccount(null);
        AuthInteractorImpl auth = new AuthInteractorImpl();
        auth.updateUserInfo("acme.example", "gia@acme.example", null, "Gia-pass-1", null, "Gia", "Moss", null, null, null);
        auth.setUserRole("acme.example", "gia@acme.example", null, 2, null);
        List<LocalServer.Message> outbox = ((LocalBinderSdk) AccountProvider.getBinderSdk()).getServer().getOutbox();
        // Only the newest outbox message is read, so the token must come from the calls just above
        // and not from an earlier message.
        String token = outbox.get(outbox.size() - 1).token;

        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://acme.example/applink/user?action=changepass&token=" + token));
        Activity scheme = Robolectric.buildActivity(MoxoSchemeActivity.class, link).setup().get();
        // The scheme activity does not show the form itself; next picks up the activity it started
        // and builds it.
        Activity setNew = LoginTest.next(scheme);
        assertEquals(SetNewPasswordActivity.class, setNew.getClass());
        ((EditText) setNew.findViewById(R.id.et_password)).setText("Gia-new-pass-2");
        setNew.findViewById(R.id.btn_set_new_password_change).performClick();
        LoginTest.idle();
        // The screen finishing after the click and idle is the test's sign that the new password
        // was accepted before it tries to log in.
        assertTrue(setNew.isFinishing());
        // A login with the new password must reach onCompleted, which makes logIn return 1.
        assertEquals(1, logIn("gia@acme.example", "Gia-new-pass-2"));
        MeetSdk.logoutAccount(null);
    }

    @Test
    public void anUnknownLinkShowsTheInvalidLinkPage() throws Exception {
        MeetSdk.logoutAccount(null);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://acme.example/applink/user?action=changepass&token=nosuchtoken"));
        Activity scheme = Robolectric.buildActivity(MoxoSchemeActivity.class, link).setup().get();
        Activity page = LoginTest.next(scheme);
        // findViewById returns null when the view is not in the layout, so the invalid-link page
        // is recognised by its button being present.
        assertNotNull(page.findViewById(R.id.btn_invalid_reset_password_link));
    }
}
