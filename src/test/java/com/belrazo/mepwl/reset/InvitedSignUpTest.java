/*
 * Opens an organisation registration link while signed out and checks where it leads. For a
 * pending member, the sign-up page shows the invited e-mail; after a password and accepting the
 * dialog, the user lands at home with the profile's first name set. For a member who has already
 * joined, the link opens the login page with their e-mail filled in.
 */
package com.belrazo.mepwl.reset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.mepsdk.MeetSdk;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.integration.AppLinkTest;
import com.belrazo.mepwl.login.LoginTest;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** An org's registration link opens the invited sign-up for a pending member, else the login page. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h760dp-xhdpi")
public class InvitedSignUpTest {

    @Test
    public void anInvitedMemberSignsUpFromTheOrgJoinLink() throws Exception {
        MeetSdk.logoutAccount(null);
        // Logged out first, so the link opens on-boarding rather than reaching a session.
        AppLinkTest.open("https://acme.example/orgjoin?action=register&token=GAI1");
        Activity signUp = AppLinkTest.next(OnBoardingActivity.class);
        // The invited e-mail is shown as the fixed id of the new account; only a password is
        // entered.
        assertEquals("gaia.invited@acme.example", ((TextView) signUp.findViewById(R.id.signup_submit_page_invited_id)).getText().toString());
        ((EditText) signUp.findViewById(R.id.et_password)).setText("Gia-pass-8");
        signUp.findViewById(R.id.signup_submit_page_submit).performClick();
        LoginTest.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Accepting the dialog after submit must lead to the home screen.
        assertTrue(LoginTest.isHome(LoginTest.next(signUp)));
        // The signed-in profile's first name must be Gia.
        assertEquals("Gia", MyProfileInteractorImpl.getInstance().getCurrentUser().getFirstName());
    }

    @Test
    public void theLinkOfAMemberWhoJoinedAlreadyOpensTheLoginPageWithTheirEmail() throws Exception {
        MeetSdk.logoutAccount(null);
        AppLinkTest.open("https://acme.example/orgjoin?action=register&token=GAI2");
        Activity login = AppLinkTest.next(OnBoardingActivity.class);
        // The login field is prefilled with the joined member's e-mail.
        assertEquals("gael.joined@acme.example", ((TextView) login.findViewById(R.id.login_email)).getText().toString());
    }
}
