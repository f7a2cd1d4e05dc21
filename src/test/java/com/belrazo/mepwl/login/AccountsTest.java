/*
 * Robolectric tests, in the site-name application, of portal login and of keeping one account per
 * org, with adding, switching and deleting. Shared helpers walk the screens: enterPortal and logIn
 * fill the login form, myProfile and accounts reach the accounts screen through the profile tab,
 * and twoAccounts builds the two-account state that AccountSwitchTest also uses. me reads the
 * current user's id, and the assertions use it to tell which account is in front. noAccounts wipes
 * kept accounts before and after each test, and AccountSwitchTest also calls it.
 */
package com.belrazo.mepwl.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.support.design.widget.TabLayout;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belrazo.binder.model.entity.AccountEntity;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.ui.app.AppResources;
import com.belrazo.mepsdk.MeetSdk;
import com.belrazo.mepsdk.account.AccountManager;
import com.belrazo.mepsdk.profile.ProfileDetailsActivity;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.TestWLApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The site-name build, where each org's account is kept: portal login, adding and switching. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestWLApplication.SiteNames.class, qualifiers = "w400dp-h760dp-xhdpi")
public class AccountsTest {

    @Before
    @After
    public void noAccounts() {
        // Every kept account is deleted one by one through AccountManager before the session is
        // logged out.
        for (AccountEntity account : AccountManager.getInstance().getAccountList()) {
            AccountManager.getInstance().deleteAccount(account, null);
        }
        // Logging out after the deletions also clears a session that might remain without a kept
        // account.
        MeetSdk.logoutAccount(null);
    }

    private static void enterPortal(Activity login, String portal) throws Exception {
        ((EditText) login.findViewById(R.id.login_site_name)).setText(portal);
        login.findViewById(R.id.login_continue).performClick();
        // Waits so the portal check can finish before the caller reads the e-mail field or an
        // error.
        LoginTest.idle();
    }

    static Activity logIn(Activity login, String portal, String email, String password) throws Exception {
        enterPortal(login, portal);
        ((EditText) login.findViewById(R.id.login_email)).setText(email);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_button).performClick();
        // The screen that follows the login button may be an intermediate one; twoAccounts and
        // added call next once more to reach the home window.
        return LoginTest.next(login);
    }

    static String me() {
        return MyProfileInteractorImpl.getInstance().getCurrentUser().getUserId();
    }

    /** A client's own profile (from the profile tab's card), whose toolbar switches accounts. */
    private static ActivityController<ProfileDetailsActivity> myProfile(Activity home) throws Exception {
        TabLayout tabs = home.findViewById(R.id.main_tabs);
        // The last tab is chosen by count, so the code does not depend on how many tabs the role
        // shows.
        tabs.getTabAt(tabs.getTabCount() - 1).select();
        shadowOf(Looper.getMainLooper()).idle();
        home.findViewById(R.id.profile_abstract_group).performClick();
        // The profile is built from the intent the home started and kept as a controller, so
        // callers can pause and stop it afterwards.
        ActivityController<ProfileDetailsActivity> profile = Robolectric.buildActivity(ProfileDetailsActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        LoginTest.idle();
        return profile;
    }

    private static View switchAccount(Activity profile) {
        return ((Toolbar) profile.findViewById(R.id.ext_profile_toolbar)).getMenu().findItem(R.id.menu_account_switch).getActionView();
    }

    /** The accounts screen, from the client's own profile. */
    private static Activity accounts(Activity home) throws Exception {
        ActivityController<ProfileDetailsActivity> profile = myProfile(home);
        switchAccount(profile.get()).performClick();
        Activity accounts = LoginTest.next(profile.get());
        // The profile is paused and stopped once the accounts screen is up, as if it had been
        // left.
        profile.pause().stop();
        return accounts;
    }

    /** Zoe, a client on zenith.example, then Max's account on nadir.example added: Max's home. */
    public static Activity twoAccounts() throws Exception {
        Activity accounts = accounts(logIn(LoginTest.openLogin(), "zenith.example", "zoe@zenith.example", "Zoe-pass-1"));
        accounts.findViewById(R.id.btn_add_account).performClick();
        // Adding an account leads to a login screen. Its login returns a loading screen, and the
        // next screen after that is Max's home.
        Activity loading = logIn(LoginTest.next(accounts), "nadir.example", "max@nadir.example", "Max-pass-2");
        return LoginTest.next(loading);
    }

    @Test
    public void logInWithThePortalUrlOpensHome() throws Exception {
        Activity home = logIn(LoginTest.openLogin(), "acme.example", "ann@acme.example", "Ann-pass-1");
        assertTrue(LoginTest.isHome(home));
        // The portal typed on the login screen becomes the current account's domain.
        assertEquals("acme.example", AccountManager.getInstance().getCurrentAccount().getDomain());
    }

    @Test
    public void aWrongPortalGetsTheScreensMessage() throws Exception {
        Activity login = LoginTest.openLogin();
        enterPortal(login, "nowhere.example");
        // An unknown portal leaves the login screen and shows the Portal_URL_not_found string in
        // the URL error field.
        assertEquals(login.getString(R.string.Portal_URL_not_found), ((TextView) login.findViewById(R.id.tv_url_error_msg)).getText().toString());
    }

    @Test
    public void thePortalUrlHelpSaysWhereToFindIt() throws Exception {
        Activity login = LoginTest.openLogin();
        login.findViewById(R.id.tv_portal_url_help).performClick();
        TextView help = LoginTest.next(login).findViewById(R.id.tv_title_portal_url_help);
        // The help text is the resource string formatted with the application's name.
        assertEquals(login.getString(R.string.Open_Belrazo_in_your_desktop_browser_to_find_your_Portal_URL, AppResources.getAppName()), help.getText().toString());
    }

    @Test
    public void aSecondAccountIsAddedAndOpened() throws Exception {
        assertTrue(LoginTest.isHome(twoAccounts()));
        assertEquals("MZ2", me());
        assertEquals(2, AccountManager.getInstance().getAccountList().size());
    }

    @Test
    public void theOtherAccountsUnreadShowAndPickingItSwitchesToIt() throws Exception {
        ActivityController<ProfileDetailsActivity> profile = myProfile(twoAccounts());
        TextView badge = switchAccount(profile.get()).findViewById(R.id.tv_action_item_switch_account_badge);
        // The badge on the switch-account action reads "2" while Max's account is in front.
        assertEquals("2", badge.getText().toString());
        switchAccount(profile.get()).performClick();
        Activity accounts = LoginTest.next(profile.get());
        profile.pause().stop();
        ((ListView) accounts.findViewById(R.id.accounts_list)).performItemClick(null, 0, 0);
        // Picking an account passes through one intermediate screen before the home window.
        assertTrue(LoginTest.isHome(LoginTest.next(LoginTest.next(accounts))));
        assertEquals("MZ1", me());
    }

    @Test
    public void loggingOutOfOneAccountOpensTheNext() throws Exception {
        Activity maxsHome = twoAccounts();
        TabLayout tabs = maxsHome.findViewById(R.id.main_tabs);
        tabs.getTabAt(tabs.getTabCount() - 1).select();
        shadowOf(Looper.getMainLooper()).idle();
        maxsHome.findViewById(R.id.profile_logout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Once Max's logout is confirmed, the next screen is the home of the remaining account.
        assertTrue(LoginTest.isHome(LoginTest.next(maxsHome)));
        assertEquals("MZ1", me());
        // Logging out removes Max's account from the list and leaves one.
        assertEquals(1, AccountManager.getInstance().getAccountList().size());
    }

    @Test
    public void anAccountAddedAgainIsDeletedBeforeLoggingIn() throws Exception {
        Activity accounts = accounts(twoAccounts());
        accounts.findViewById(R.id.btn_add_account).performClick();
        Activity login = LoginTest.next(accounts);
        enterPortal(login, "zenith.example");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Entering the portal of an org that already has a kept account raises this dialog instead
        // of going on to the credentials step.
        assertEquals(login.getString(R.string.You_need_to_log_out_before_you_can_log_in_with_a_different_account),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The positive button deletes the existing zenith.example account, so the login can go on
        // for that org.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        LoginTest.idle();
        assertEquals(null, AccountManager.getInstance().findAccountByDomain("zenith.example"));
        assertEquals("MZ2", me());
        // Max ("MZ2") stays current, and the login screen moves on to the e-mail step for
        // zenith.example.
        assertTrue(login.findViewById(R.id.login_email).isShown());
    }
}
