/*
 * Exercises the home window's profile tab and the account screens it opens, signed in as the
 * seeded user. Setup signs in, builds MainActivity and selects the last tab. openMyAccount clicks
 * the card and builds ProfileDetailsActivity, and open builds any given screen class from the last
 * started intent. Several tests change shared account state, such as the notification level, email
 * digest, presence or name. Some set that state back themselves; others assert relative to the
 * value read at the start.
 */
package com.belrazo.mepsdk.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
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
import com.belrazo.binder.model.entity.OrgMember;
import com.belrazo.core.PresenceManager;
import com.belrazo.core.SessionManager;
import com.belrazo.mepsdk.MeetSdk;
import com.belrazo.mepsdk.profile.presence.EditPresenceActivity;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.browser.BrowserActivity;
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
    /**
     * Home window with the profile tab selected, built fresh by setup for each test.
     */
    private MainActivity home;

    @Before
    public void logInAndOpenTheProfileTab() {
        // Releases the shared profile instance before signing in, so no earlier session carries
        // over.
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
        // Setup fails unless the sign-in callback ran before the call returned.
        assertTrue(done[0]);
        home = Robolectric.setupActivity(MainActivity.class);
        TabLayout tabs = home.findViewById(R.id.main_tabs);
        // The last tab is taken as the profile tab; the looper drain below lets its fragment build
        // its views.
        tabs.getTabAt(tabs.getTabCount() - 1).select();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theCardShowsMyName() {
        Fragment tab = home.getSupportFragmentManager().findFragmentById(R.id.main_content);
        // The fragment in main_content must be the profile fragment, and its name view must match
        // the name held by the profile interactor.
        assertEquals(ProfileFragment.class, tab.getClass());
        assertEquals(MyProfileInteractorImpl.getInstance().getCurrentUser().getName(), ((TextView) home.findViewById(R.id.profile_name)).getText().toString());
    }

    @Test
    public void logOutLeadsToTheLandingScreen() {
        home.findViewById(R.id.profile_logout).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button confirms the logout; after the looper drain the onboarding screen
        // must be the next start and the SDK signed out.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(OnBoardingActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(MeetSdk.isLoggedIn());
    }

    private Activity openMyAccount() {
        home.findViewById(R.id.profile_abstract_group).performClick();
        // Consumes the intent started by the card click and drains the looper so the account
        // screen has loaded.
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
        // Read right after each click with no looper drain, so the radio buttons must apply the
        // setting synchronously; 20 is expected for nothing and 0 for all.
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
        // The flag is read first so the asserts hold from either starting state; two clicks flip
        // it and flip it back, leaving the account as found.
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
        // Keeps the value of the last tag keyed invitation_message; if there is none, saved stays
        // null and the assert fails.
        for (UserTag tag : MyProfileInteractorImpl.getInstance().getTags()) {
            if ("invitation_message".equals(tag.getKey())) {
                saved = tag.getValue();
            }
        }
        assertEquals(text, saved);
        assertTrue(editor.isFinishing());
    }

    private Activity open(Activity from, Class<? extends Activity> screen) {
        // Same steps as openMyAccount, but for any activity class; it consumes the last started
        // intent.
        Activity next = Robolectric.buildActivity(screen, shadowOf(from).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return next;
    }

    @Test
    public void myAccountPicksAPresenceStatus() {
        Activity account = openMyAccount();
        account.findViewById(R.id.int_profile_presence_status_group).performClick();
        Activity presence = open(account, EditPresenceActivity.class);
        RecyclerView statuses = presence.findViewById(R.id.edit_presence_status_list);
        statuses.measure(0, 0);
        // Layout creates the rows so they can be clicked by position.
        statuses.layout(0, 0, 400, 1600);
        statuses.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Laid out again after the click so the rows rebind with the new selection before their
        // check marks are read.
        statuses.layout(0, 0, 400, 1600);
        assertEquals(View.VISIBLE, statuses.getChildAt(1).findViewById(R.id.presence_status_check).getVisibility());
        assertEquals(View.INVISIBLE, statuses.getChildAt(0).findViewById(R.id.presence_status_check).getVisibility());
        // Selects the first status again before the test ends; no assertion follows.
        statuses.getChildAt(0).performClick();
    }

    @Test
    public void myAccountSavesAnOutOfOfficeMessage() {
        Activity account = openMyAccount();
        account.findViewById(R.id.int_profile_presence_ooo_group).performClick();
        Activity editor = open(account, EditPresenceActivity.class);
        String title = "Away " + System.nanoTime();
        ((TextView) editor.findViewById(R.id.edit_ooo_msg_content)).setText("Back on Monday");
        ((TextView) editor.findViewById(R.id.edit_ooo_msg_title)).setText("  ");
        assertFalse(editor.findViewById(R.id.btn_right_custom).isEnabled());
        ((TextView) editor.findViewById(R.id.edit_ooo_msg_title)).setText(title);
        editor.findViewById(R.id.btn_right_custom).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        boolean saved = false;
        for (PresenceManager.PresenceTemplate template : SessionManager.getInstance().getPresenceManager().getTemplates()) {
            // The |= keeps saved true once any template's title equals the unique title.
            saved |= title.equals(template.title);
        }
        assertTrue(saved);
        assertTrue(editor.isFinishing());
    }

    @Test
    public void myAccountEditsMyName() {
        // Captures the current user and first name before editing, so the finally block can write
        // them back.
        OrgMember me = MyProfileInteractorImpl.getInstance().getCurrentUser();
        String firstName = me.getFirstName();
        Activity account = openMyAccount();
        account.findViewById(R.id.int_profile_edit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TextView first = account.findViewById(R.id.edit_profile_first_name);
        first.setText(" ");
        account.findViewById(R.id.edit_profile_save).performClick();
        // A blank first name must set an error on the field instead of saving.
        assertTrue(first.getError() != null);
        first.setText("Annie");
        account.findViewById(R.id.edit_profile_save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        try {
            assertEquals("Annie", MyProfileInteractorImpl.getInstance().getCurrentUser().getFirstName());
            // The header name must begin with the new first name followed by a space.
            assertTrue(((TextView) account.findViewById(R.id.int_profile_name)).getText().toString().startsWith("Annie "));
        } finally {
            // Runs even when an assert fails and writes back the captured name, title and phone
            // numbers; the last assert checks the restore took effect.
            MyProfileInteractorImpl.getInstance().updateUserProfile(firstName, me.getLastName(), me.getTitle(), me.getPhoneNumber(), me.getExtensionPhoneNumber(), null);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(firstName, MyProfileInteractorImpl.getInstance().getCurrentUser().getFirstName());
        }
    }

    @Test
    public void helpAndSupportOpenInTheBrowser() {
        assertEquals(View.VISIBLE, home.findViewById(R.id.card_view_help).getVisibility());
        home.findViewById(R.id.profile_help_center).performClick();
        Activity help = open(home, BrowserActivity.class);
        // The browser screen's content holds the WebView as its first child, and its last loaded
        // URL must be the help page.
        WebView page = (WebView) ((ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://support.example/help", shadowOf(page).getLastLoadedUrl());
        home.findViewById(R.id.profile_contact_support).performClick();
        // Contact support is checked only through the url extra of the intent it starts; no
        // browser screen is built for it.
        assertEquals("http://support.example", shadowOf(home).getNextStartedActivity().getStringExtra("url"));
    }
}
