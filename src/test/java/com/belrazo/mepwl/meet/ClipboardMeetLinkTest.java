/*
 * Checks that a meeting link copied while the app is in the background is offered for joining when
 * the user returns. Ann logs in by site name and reaches home. The test then stops both her screen
 * and the process lifecycle, writes text to the clipboard, and starts both again; the latest
 * dialog shows whether the link was offered. The process lifecycle is moved by hand, in step with
 * the activity. A meeting started by a test is kept in a field and ended by the hook that runs
 * before and after every test, which also stops the process and removes the accounts.
 */
package com.belrazo.mepwl.meet;

import static com.belrazo.mepwl.integration.AppLinkTest.dialog;
import static com.belrazo.mepwl.integration.AppLinkTest.idle;
import static com.belrazo.mepwl.integration.AppLinkTest.meetingInProgress;
import static com.belrazo.mepwl.integration.AppLinkTest.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleRegistry;
import android.arch.lifecycle.ProcessLifecycleOwner;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.belrazo.binder.core.AccountProvider;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.isdk.json.ApiRequest;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.mepsdk.util.ClipboardUtil;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.TestWLApplication;
import com.belrazo.mepwl.login.AccountsTest;
import com.belrazo.mepwl.login.LoginTest;

import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Back in the app (site-name build), a meeting link copied meanwhile is offered for joining. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestWLApplication.SiteNames.class, qualifiers = "w400dp-h760dp-xhdpi")
public class ClipboardMeetLinkTest {

    /**
     * The process-wide lifecycle, cast so the test can send ON_START and ON_STOP events itself
     * instead of relying on real activity transitions.
     */
    private final LifecycleRegistry process = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();

    /** The board of the meeting a test started; it is ended after the test, or Ann's next home screen pulses for ever. */
    private String meeting;

    /**
     * JUnit makes a fresh instance for every test, so before a test meeting is null and only the
     * process stop and account removal run.
     */
    @Before
    @After
    public void noAccounts() {
        if (meeting != null) {
            // Ends the meeting with a MEET_END request: a random request id, the board as object
            // id, and an empty callback; the idle lets the request complete.
            ApiRequest end = new ApiRequest("MEET_END");
            end.setRequestId(UUID.randomUUID().toString());
            end.setObjectId(meeting);
            AccountProvider.getBinderSdk().execute(end, (response, id) -> { });
            meeting = null;
            idle();
        }
        // Puts the process back in the background, so the next ON_START is a real transition.
        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        new AccountsTest().noAccounts();
    }

    /** Ann signed in with her portal: her home screen. */
    private ActivityController<? extends Activity> home() throws Exception {
        Activity login = LoginTest.openLogin();
        ((EditText) login.findViewById(R.id.login_site_name)).setText("acme.example");
        login.findViewById(R.id.login_continue).performClick();
        LoginTest.idle();
        ((EditText) login.findViewById(R.id.login_email)).setText("ann@acme.example");
        ((EditText) login.findViewById(R.id.login_password)).setText("Ann-pass-1");
        login.findViewById(R.id.login_button).performClick();
        Intent intent = null;
        // Polls up to 50 rounds for the activity the login screen starts after the password is
        // submitted.
        for (int i = 0; intent == null && i < 50; i++) {
            LoginTest.idle();
            intent = shadowOf(login).getNextStartedActivity();
        }
        // The class named in the intent is loaded and built with it, so whichever activity login
        // chose as home is used.
        ActivityController<? extends Activity> home = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        // The process is marked started only once home is set up, so the app counts as in the
        // foreground from here.
        process.handleLifecycleEvent(Lifecycle.Event.ON_START);
        idle();
        return home;
    }

    /** A text copied in another app, and back to the app's screen: the dialog shown, if any. */
    private Dialog backWithCopied(ActivityController<? extends Activity> home, String text) {
        // Order matters. The screen and the process are stopped before the copy, and started again
        // after it, so the copy happens while the app is away, as if made in another app.
        home.pause().stop();
        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        ClipboardUtil.copyToClipboard(RuntimeEnvironment.getApplication(), text);
        process.handleLifecycleEvent(Lifecycle.Event.ON_START);
        home.start().resume();
        idle();
        // Whatever dialog was shown last, which callers cast or search for the offer.
        return ShadowDialog.getLatestDialog();
    }

    /** The link of Ann's running meeting (its session code in code[0]) copied: the dialog that asks. */
    private AlertDialog backWithMeetingLinkCopied(String[] code) throws Exception {
        ActivityController<? extends Activity> home = home();
        // Starts a meeting for Ann. Its board is kept so the hook can end it, and its session key
        // goes to the caller through code[0].
        UserBinder meet = meetingInProgress();
        meeting = meet.getBoardId();
        code[0] = meet.getMeetSessionKey();
        // The copied text is a join link on Ann's portal carrying the session code; the dialog
        // must ask whether to use it to join.
        AlertDialog detected = (AlertDialog) backWithCopied(home, "https://acme.example/meet?action=join&sessioncode=" + code[0]);
        assertEquals(home.get().getString(R.string.Do_you_want_to_use_this_link_to_join_the_meeting),
                ((TextView) detected.findViewById(android.R.id.message)).getText().toString());
        return detected;
    }

    private static String clipboard() {
        return ClipboardUtil.readClipboardText(RuntimeEnvironment.getApplication());
    }

    @Test
    public void joinJoinsTheMeetingOfTheCopiedLink() throws Exception {
        // A one-element array lets the helper hand back the session code alongside the dialog it
        // returns.
        String[] code = new String[1];
        backWithMeetingLinkCopied(code).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        next(HandleJoinMeetActivity.class);
        try {
            assertEquals(code[0], LiveMeetManager.getInstance().getMeetId());
            // After joining, the copied link is expected to be gone from the clipboard.
            assertNull(clipboard());
        } finally {
            // Leaves the meeting even when an assertion fails, so no later test starts inside a
            // meeting.
            LiveMeetManager.getInstance().leaveOrEndMeet(true, null);
            idle();
        }
    }

    @Test
    public void aCopiedLinkThatIsNoMeetingIsLeftAlone() throws Exception {
        // A portal link that is not a meeting: no join offer may appear, and the clipboard text
        // must stay as copied.
        backWithCopied(home(), "https://acme.example/applink/home");
        assertFalse(dialog().contains(RuntimeEnvironment.getApplication().getString(R.string.Do_you_want_to_use_this_link_to_join_the_meeting)));
        assertEquals("https://acme.example/applink/home", clipboard());
    }

    @Test
    public void dismissJoinsNothing() throws Exception {
        backWithMeetingLinkCopied(new String[1]).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // Dismissing must start no activity and join no meeting.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertFalse(LiveMeetManager.isMeetInProgress());
    }
}
