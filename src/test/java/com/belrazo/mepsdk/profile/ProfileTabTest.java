package com.belrazo.mepsdk.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;
import org.robolectric.shadows.ShadowDialog;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;

import com.belrazo.binder.model.interactor.AuthInteractorImpl;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.interactor.UserTag;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.mepsdk.MeetSdk;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The home window's profile tab, signed in as a seeded user. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h760dp-xhdpi")
public class ProfileTabTest {
    private MainActivity home;

    @Before
    public void logInAndOpenTheProfileTab() {
        MyProfileInteractorImpl.getInstance().release();
        final boolean[] done = new boolean[1];
        new AuthInteractorImpl().setUserPrivacy("ann@acme.example", null, "Ann-pass-1", null, false, new Callback<Void>() {
            @Override
            public void onCompleted(Void result) {
                done[0] = true;
            }

            @Override
            public void onError(int errorCode, String message) {
            }
        });
        assertTrue(done[0]);
        home = Robolectric.setupActivity(MainActivity.class);
        TabLayout tabs = home.findViewById(R.id.main_tabs);
        tabs.getTabAt(tabs.getTabCount() - 1).select();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theCardShowsMyName() {
        Fragment tab = home.getSupportFragmentManager().findFragmentById(R.id.main_content);
        assertEquals(ProfileFragment.class, tab.getClass());
        assertEquals(MyProfileInteractorImpl.getInstance().getCurrentUser().getName(), ((TextView) home.findViewById(R.id.profile_name)).getText().toString());
    }

    @Test
    public void logOutLeadsToTheLandingScreen() {
        home.findViewById(R.id.profile_logout).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(OnBoardingActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(MeetSdk.isLoggedIn());
    }

    private Activity openMyAccount() {
        home.findViewById(R.id.profile_abstract_group).performClick();
        Activity account = Robolectric.buildActivity(ProfileDetailsActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return account;
    }

    @Test
    public void myAccountSetsTheDefaultNotificationLevel() {
        Activity account = openMyAccount();
        assertEquals(MyProfileInteractorImpl.getInstance().getCurrentUser().getName(),
                ((TextView) account.findViewById(R.id.int_profile_name)).getText().toString());
        ((RadioButton) account.findViewById(R.id.radio_nothing)).performClick();
        assertEquals(20, MyProfileInteractorImpl.getInstance().getDefaultNotificationSetting());
        ((RadioButton) account.findViewById(R.id.radio_all)).performClick();
        assertEquals(0, MyProfileInteractorImpl.getInstance().getDefaultNotificationSetting());
    }

    @Test
    public void myAccountTurnsTheEmailDigestOnAndOff() {
        Activity account = openMyAccount();
        account.findViewById(R.id.int_profile_send_email_updates).performClick();
        Intent next = shadowOf(account).getNextStartedActivity();
        Activity digest = Robolectric.buildActivity(MXStackActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        CompoundButton email = digest.findViewById(R.id.email_switch);
        boolean before = MyProfileInteractorImpl.getInstance().getCurrentUser().isEmailDigestEnabled();
        email.performClick();
        assertEquals(!before, MyProfileInteractorImpl.getInstance().getCurrentUser().isEmailDigestEnabled());
        email.performClick();
        assertEquals(before, MyProfileInteractorImpl.getInstance().getCurrentUser().isEmailDigestEnabled());
    }

    @Test
    public void myAccountSavesTheWelcomeMessage() {
        Activity account = openMyAccount();
        account.findViewById(R.id.int_profile_edit_welcome_msg).performClick();
        Activity editor = Robolectric.buildActivity(MXStackActivity.class, shadowOf(account).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        String text = "Welcome " + System.nanoTime();
        ((TextView) editor.findViewById(R.id.edit_invitation_msg_content)).setText("  " + text + " ");
        shadowOf(editor).clickMenuItem(R.id.editor_toolbar_save);
        String saved = null;
        for (UserTag tag : MyProfileInteractorImpl.getInstance().getTags()) {
            if ("invitation_message".equals(tag.getKey())) {
                saved = tag.getValue();
            }
        }
        assertEquals(text, saved);
        assertTrue(editor.isFinishing());
    }
}
