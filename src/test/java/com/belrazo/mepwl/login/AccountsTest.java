package com.belrazo.mepwl.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.design.widget.TabLayout;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belrazo.binder.model.entity.AccountEntity;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.mepsdk.MeetSdk;
import com.belrazo.mepsdk.account.AccountActivity;
import com.belrazo.mepsdk.account.AccountManager;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.TestWLApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** G1 portal step, G2 and G11: the site-name build, where each org's account is kept. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestWLApplication.SiteNames.class, qualifiers = "w400dp-h760dp-xhdpi")
public class AccountsTest {

    @Before
    @After
    public void noAccounts() {
        for (AccountEntity account : AccountManager.getInstance().getAccountList()) {
            AccountManager.getInstance().deleteAccount2(account, null);
        }
        MeetSdk.logoutAccount(null);
    }

    private static void enterPortal(Activity login, String portal) throws Exception {
        ((EditText) login.findViewById(R.id.login_site_name)).setText(portal);
        login.findViewById(R.id.login_continue).performClick();
        LoginTest.idle();
    }

    private static Activity logIn(Activity login, String portal, String email, String password) throws Exception {
        enterPortal(login, portal);
        ((EditText) login.findViewById(R.id.login_email)).setText(email);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_button).performClick();
        return LoginTest.next(login);
    }

    private static String me() {
        return MyProfileInteractorImpl.getInstance().getCurrentUser().getUserId();
    }

    /** Ann on acme.example, then Zoe's account added from the accounts screen: Zoe's home. */
    private static Activity twoAccounts() throws Exception {
        Activity home = logIn(LoginTest.openLogin(), "acme.example", "ann@acme.example", "Ann-pass-1");
        AccountActivity.start(home);
        Activity accounts = LoginTest.next(home);
        accounts.findViewById(R.id.btn_add_account).performClick();
        Activity loading = logIn(LoginTest.next(accounts), "zenith.example", "zoe@zenith.example", "Zoe-pass-1");
        return LoginTest.next(loading);
    }

    @Test
    public void logInWithThePortalUrlOpensHome() throws Exception {
        Activity home = logIn(LoginTest.openLogin(), "acme.example", "ann@acme.example", "Ann-pass-1");
        assertTrue(LoginTest.isHome(home));
        assertEquals("acme.example", AccountManager.getInstance().getCurrentAccount().getDomain());
    }

    @Test
    public void aWrongPortalGetsTheScreensMessage() throws Exception {
        Activity login = LoginTest.openLogin();
        enterPortal(login, "nowhere.example");
        assertEquals(login.getString(R.string.Portal_URL_not_found), ((TextView) login.findViewById(R.id.tv_url_error_msg)).getText().toString());
    }

    @Test
    public void aSecondAccountIsAddedAndOpened() throws Exception {
        assertTrue(LoginTest.isHome(twoAccounts()));
        assertEquals("MZ1", me());
        assertEquals(2, AccountManager.getInstance().getAccountList().size());
    }

    @Test
    public void pickingAnAccountSwitchesToIt() throws Exception {
        Activity zoesHome = twoAccounts();
        AccountActivity.start(zoesHome);
        Activity accounts = LoginTest.next(zoesHome);
        ListView list = accounts.findViewById(R.id.accounts_list);
        list.performItemClick(null, 0, 0);
        Activity home = LoginTest.next(LoginTest.next(accounts));
        assertTrue(LoginTest.isHome(home));
        assertEquals("U1", me());
    }

    @Test
    public void loggingOutOfOneAccountOpensTheNext() throws Exception {
        Activity zoesHome = twoAccounts();
        TabLayout tabs = zoesHome.findViewById(R.id.main_tabs);
        tabs.getTabAt(tabs.getTabCount() - 1).select();
        shadowOf(Looper.getMainLooper()).idle();
        zoesHome.findViewById(R.id.profile_logout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(LoginTest.isHome(LoginTest.next(zoesHome)));
        assertEquals("U1", me());
        assertEquals(1, AccountManager.getInstance().getAccountList().size());
    }

    @Test
    public void anAccountAddedAgainIsDeletedBeforeLoggingIn() throws Exception {
        Activity zoesHome = twoAccounts();
        AccountActivity.start(zoesHome);
        Activity accounts = LoginTest.next(zoesHome);
        accounts.findViewById(R.id.btn_add_account).performClick();
        Activity login = LoginTest.next(accounts);
        enterPortal(login, "acme.example");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(login.getString(R.string.You_need_to_log_out_before_you_can_log_in_with_a_different_account),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        LoginTest.idle();
        assertEquals(null, AccountManager.getInstance().findAccountByDomain("acme.example"));
        assertEquals("MZ1", me());
        assertTrue(login.findViewById(R.id.login_email).isShown());
    }
}
