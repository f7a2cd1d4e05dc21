/*
 * Robolectric tests, in the site-name application, of what makes another org's account the current
 * one. The triggers are an app link, a notification intent, a session that expired from idling and
 * a session ended on the server. Accounts are built through the add-account flow by the helpers in
 * this class and in AccountsTest. The tests then observe the current user id through
 * AccountsTest.me, started screens and dialog text. The lifecycle of the process owner is driven
 * by hand to put the app in the foreground or background. fromNowOn must run before any step whose
 * started screen is read with opened, so that older starts are not taken instead.
 */
package com.belrazo.mepwl.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleRegistry;
import android.arch.lifecycle.ProcessLifecycleOwner;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.belrazo.binder.core.AccountProvider;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.UserBindersInteractorImpl;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.isdk.LocalBinderSdk;
import com.belrazo.mepsdk.account.AccountManager;
import com.belrazo.mepsdk.calendar.MeetingsTabTest;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.internal.dashboard.DashboardActivity;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepsdk.util.SessionIntents;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.TestWLApplication;
import com.belrazo.mepwl.integration.AppLinkTest;
import com.belrazo.mepwl.splash.SplashActivity;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** In the site-name build: what brings another org's account to the front. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestWLApplication.SiteNames.class, qualifiers = "w400dp-h760dp-xhdpi")
public class AccountSwitchTest {

    /**
     * Cast to the registry so the tests can send ON_START and ON_STOP themselves and decide
     * whether the app counts as foreground or background.
     */
    private final LifecycleRegistry process = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();

    @Before
    @After
    public void noAccounts() {
        // This runs both before and after each test, so every test starts with no kept accounts
        // and logged out, and leaves it that way.
        new AccountsTest().noAccounts();
    }

    @After
    public void inTheBackground() {
        // Ends every test with the process stopped, so a test that sent ON_START does not leave
        // the app in the foreground for the next test.
        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
    }

    /** Taps the button of the dialog on screen that reads the text. */
    private static void tap(View view, String text) {
        // Buttons are TextViews, so a clickable view whose text matches exactly is clicked. The
        // walk keeps going after a match, so every matching view in the tree is clicked.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()) && view.isClickable()) {
            view.performClick();
        }
        // Depth-first recursion into each child of a ViewGroup; a plain view has no children and
        // ends the loop at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            tap(((ViewGroup) view).getChildAt(i), text);
        }
    }

    private static void tap(String text) {
        // Only the most recently shown dialog is searched, so the text must belong to the dialog
        // now on screen.
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
        AppLinkTest.idle();
    }

    /** The account of the portal added on the add-account page: its home. */
    private static Activity added(Activity home, String portal, String email, String password) throws Exception {
        // The add-account screen is built directly from the login intent made from the current
        // home, and is not reached by tapping through the UI.
        Activity add = Robolectric.buildActivity(AddAccountActivity.class, SessionIntents.createLoginIntent(home)).setup().get();
        // AccountsTest.logIn returns the screen that follows the login button, and one more next
        // reaches the new account's home.
        return LoginTest.next(AccountsTest.logIn(add, portal, email, password));
    }

    private static Activity gail() throws Exception {
        return AccountsTest.logIn(LoginTest.openLogin(), "brief.example", "gail@brief.example", "Gail-pass-1");
    }

    /** Gail (brief.example, whose sessions end after 600 s), then Zoe's account added: Zoe's home. */
    private static Activity gailThenZoe() throws Exception {
        return added(gail(), "zenith.example", "zoe@zenith.example", "Zoe-pass-1");
    }

    /** Zoe, then Gail's account added: Gail's home. */
    private static Activity zoeThenGail() throws Exception {
        return added(AccountsTest.logIn(LoginTest.openLogin(), "zenith.example", "zoe@zenith.example", "Zoe-pass-1"),
                "brief.example", "gail@brief.example", "Gail-pass-1");
    }

    /** The first screen of the given kind that the app starts from now on, opened. */
    private static Activity opened(Class<? extends Activity> type) throws Exception {
        // Polls up to 50 times. Only when nothing was started does it sleep 100 ms, so the sleeps
        // add up to at most about 5 s.
        for (int i = 0; i < 50; i++) {
            AppLinkTest.idle();
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // A started intent for some other screen is taken off the queue and dropped, and
            // polling goes on for the wanted type.
            if (intent != null && intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName())) {
                Activity screen = Robolectric.buildActivity(type, intent).setup().get();
                AppLinkTest.idle();
                return screen;
            }
            if (intent == null) {
                Thread.sleep(100);
            }
        }
        // Reached when 50 rounds pass without the wanted screen being started.
        throw new AssertionError("not opened: " + type.getSimpleName());
    }

    private static void fromNowOn() {
        // Empties the application's queue of started activities, so later reads see only screens
        // started after this call.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
    }

    @Test
    public void aLinkForAnotherAccountsOrgSwitchesToIt() throws Exception {
        AccountsTest.twoAccounts();
        AppLinkTest.open("https://zenith.example/groupjoin?action=timeline");
        // twoAccounts leaves Max current ("MZ2"), and these tests see Zoe as "MZ1", so the zenith
        // link must have switched to Zoe's account.
        assertEquals("MZ1", AccountsTest.me());
    }

    /** Zoe, then Hal's account added (a dashboard user): switched back to, Zoe gets the home window of her own role. */
    @Test
    public void anAccountSwitchedBackToGetsItsOwnUsersHomeWindow() throws Exception {
        Activity zoe = AccountsTest.logIn(LoginTest.openLogin(), "zenith.example", "zoe@zenith.example", "Zoe-pass-1");
        assertTrue(zoe instanceof MainActivity);
        // Hal's account on acme.example opens the dashboard, while Zoe's opened the tab home; this
        // gives the switch back a different home window to move away from.
        assertTrue(added(zoe, "acme.example", "hal@acme.example", "Hal-pass-1") instanceof DashboardActivity);
        AppLinkTest.open("https://zenith.example/groupjoin?action=timeline");
        assertEquals("MZ1", AccountsTest.me());
        // the app opened again from its launcher
        fromNowOn();
        // A fresh launch through SplashActivity after the switch must give Zoe's tab home and not
        // the dashboard of Hal's account, which was added last.
        assertEquals(MainActivity.class, LoginTest.next(Robolectric.setupActivity(SplashActivity.class)).getClass());
    }

    @Test
    public void aLinkForAnOrgWithNoAccountOpensItsAddAccountPage() throws Exception {
        AccountsTest.logIn(LoginTest.openLogin(), "zenith.example", "zoe@zenith.example", "Zoe-pass-1");
        fromNowOn();
        AppLinkTest.open("https://nadir.example/groupjoin?action=timeline");
        // nadir.example has no kept account, so the link must start the add-account screen, which
        // opened finds among the starts after fromNowOn.
        Activity add = opened(AddAccountActivity.class);
        // The domain extra carries the org from the link, and the e-mail field being shown means
        // the portal step was already passed.
        assertEquals("nadir.example", add.getIntent().getStringExtra("domain"));
        assertTrue(add.findViewById(R.id.login_email).isShown());
    }

    @Test
    public void tappingAnotherAccountsMessageSwitchesAndOpensTheChat() throws Exception {
        Activity gail = gail();
        final UserBinder[] handover = new UserBinder[1];
        new UserBindersInteractorImpl().createBinder("Handover", new Callback<UserBinder>() {
            @Override
            public void onCompleted(UserBinder result) {
                // The binder is created while Gail is still the only and current account, so the
                // chat belongs to Gail's org.
                handover[0] = result;
            }

            @Override
            public void onError(int errorCode, String message) {
            }
        });
        // Adding Zoe makes her account current, so the notification below is for an account behind
        // the current one.
        added(gail, "zenith.example", "zoe@zenith.example", "Zoe-pass-1");
        fromNowOn();
        // user_id "G1" is Gail's id as these tests see it, and chat_id names the binder made
        // above. Starting the intent must bring Gail's account to the front and open that chat.
        AppLinkTest.start(new Intent("belrazo.intent.action.FCM_NOTIFICATION")
                .putExtra("user_id", "G1").putExtra("chat_id", handover[0].getBinderId()).putExtra("feed_sequence", "1"));
        Activity chat = opened(OpenChat.ChatActivity.class);
        // The opened chat's binder_item_id extra must match the item id of the created binder.
        assertEquals(handover[0].getId(), chat.getIntent().getStringExtra("binder_item_id"));
        assertEquals("G1", AccountsTest.me());
    }

    @Test
    public void anIdleAccountsSessionEndsWithItsDialogAndLogsInAgain() throws Exception {
        gailThenZoe();
        // With the process started the app counts as foreground, so the expired session is shown
        // as a dialog at once.
        process.handleLifecycleEvent(Lifecycle.Event.ON_START);
        // Gail's account, behind Zoe's, was last used 11 minutes ago
        AccountManager.setLastActiveTimestamp("brief.example", System.currentTimeMillis() - 11 * 60 * 1000);
        // Moves the main looper's clock 31 s ahead and runs everything posted within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertTrue(AppLinkTest.dialog(), AppLinkTest.dialog().startsWith("Brief session expired\nTo continue, please log in again.\n"));
        fromNowOn();
        // The dialog's "Log In" button must start the add-account screen for the expired account's
        // domain, which opened then collects.
        tap("Log In");
        Activity again = opened(AddAccountActivity.class);
        assertEquals("brief.example", again.getIntent().getStringExtra("domain"));
        ((EditText) again.findViewById(R.id.login_email)).setText("gail@brief.example");
        ((EditText) again.findViewById(R.id.login_password)).setText("Gail-pass-1");
        again.findViewById(R.id.login_button).performClick();
        // The screen after the login button, then the one after that, leads to the home window,
        // and Gail ("G1") is current again.
        assertTrue(LoginTest.isHome(LoginTest.next(LoginTest.next(again))));
        assertEquals("G1", AccountsTest.me());
    }

    @Test
    public void theNextAccountTakesOverFromOneThatLapsedInTheBackground() throws Exception {
        zoeThenGail();
        process.handleLifecycleEvent(Lifecycle.Event.ON_START);
        // Starting and then stopping the process leaves the app in the background while Gail's
        // session lapses.
        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        AccountManager.setLastActiveTimestamp("brief.example", System.currentTimeMillis() - 11 * 60 * 1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        // While in the background the lapsed current account is replaced by Zoe's ("MZ1") without
        // the test tapping anything.
        assertEquals("MZ1", AccountsTest.me());
        process.handleLifecycleEvent(Lifecycle.Event.ON_START);
        // The expiry dialog is only expected after the app is started again and relaunched through
        // SplashActivity to a home window.
        assertTrue(LoginTest.isHome(LoginTest.next(Robolectric.setupActivity(SplashActivity.class))));
        assertTrue(AppLinkTest.dialog(), AppLinkTest.dialog().startsWith("Brief session expired\n"));
    }

    @Test
    public void anAccountLoggedOutElsewhereIsToldOfAtTheFrontAndDismissDeletesIt() throws Exception {
        Activity home = AccountsTest.twoAccounts();
        ((LocalBinderSdk) AccountProvider.getBinderSdk()).getServer().endSession("zenith.example");
        // Only after the server has ended zenith.example's session does the process come to the
        // foreground.
        process.handleLifecycleEvent(Lifecycle.Event.ON_START);
        // A pause followed by a resume of Max's home puts it through resume again, and the
        // logged-out dialog must appear then.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);
        AppLinkTest.idle();
        assertTrue(AppLinkTest.dialog(), AppLinkTest.dialog().contains("Zenith Account Logged Out\n"));
        tap("Dismiss");
        // Dismiss deletes Zoe's kept account, and Max ("MZ2") stays current.
        assertEquals(null, AccountManager.getInstance().findAccountByDomain("zenith.example"));
        assertEquals("MZ2", AccountsTest.me());
    }

    @Test
    public void aLinkForAnOrgThatDoesNotExistSaysSo() throws Exception {
        AccountsTest.twoAccounts();
        AppLinkTest.open("https://nowhere.example/groupjoin?action=timeline");
        assertTrue(AppLinkTest.dialog(), AppLinkTest.dialog().startsWith("This page doesn't exist"));
        assertEquals("MZ2", AccountsTest.me());
    }

    @Test
    public void switchingByALinkWhileInAMeetingLeavesTheMeetingFirst() throws Exception {
        zoeThenGail();
        // The meeting title carries System.nanoTime() so repeated runs do not reuse a name. It is
        // scheduled 600000 ms, or 10 minutes, ahead and started at once by Gail.
        LiveMeetManager.getInstance().startScheduledMeet(MeetingsTabTest.schedule("Stand-up " + System.nanoTime(), System.currentTimeMillis() + 600000, null), null, null);
        AppLinkTest.idle();
        assertTrue(LiveMeetManager.isMeetInProgress());
        AppLinkTest.open("https://zenith.example/groupjoin?action=timeline");
        assertTrue(AppLinkTest.dialog(), AppLinkTest.dialog().contains("End Current Meeting?\n"));
        tap("Continue");
        // After "Continue" the meeting id is empty, which means the meeting was left before the
        // switch to Zoe ("MZ1").
        assertEquals("", LiveMeetManager.getInstance().getMeetId());
        assertEquals("MZ1", AccountsTest.me());
    }
}
