/*
 * Sends the intent that accepting a meeting invite from its notification carries, once Ann is
 * logged in and the main activity is set up. It then checks the live meeting state. One test
 * accepts the session code of a meeting in progress and expects Ann in its roster and the meeting
 * screen. The other accepts a code no meeting has and expects the join-failed toast. After each
 * test the meeting is left or ended, so none carries over.
 */
package com.belrazo.mepwl.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.integration.AppLinkTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Accepting a meeting invite from its notification. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h760dp-xhdpi")
public class AcceptMeetTest {

    @After
    public void leave() {
        LiveMeetManager.getInstance().leaveOrEndMeet(true, null);
        AppLinkTest.idle();
    }

    @Test
    public void acceptingJoinsTheMeeting() throws Exception {
        AppLinkTest.logIn("ann@acme.example", "Ann-pass-1");
        String code = AppLinkTest.meetingInProgress().getMeetSessionKey();
        // The main activity is set up and idled before the accept intent arrives, as when the app
        // is already running.
        Robolectric.buildActivity(MainActivity.class).setup();
        AppLinkTest.idle();
        AppLinkTest.start(new Intent("com.belrazo.action.ACCEPT_TO_JOIN_MEET").putExtra("meetId", code).putExtra("userId", "U1"));
        assertEquals(code, LiveMeetManager.getInstance().getMeetId());
        // The roster entry the manager reports as Ann's own must be marked as the local user.
        assertTrue(LiveMeetManager.getInstance().getMyRoster().isMyself());
        AppLinkTest.meetingScreen();
    }

    @Test
    public void acceptingAMeetingThatIsNotFoundSaysTheJoinFailed() throws Exception {
        AppLinkTest.logIn("ann@acme.example", "Ann-pass-1");
        Robolectric.buildActivity(MainActivity.class).setup();
        AppLinkTest.idle();
        // A code no running meeting has; the join must fail without leaving a meeting in progress.
        AppLinkTest.start(new Intent("com.belrazo.action.ACCEPT_TO_JOIN_MEET").putExtra("meetId", "000000000").putExtra("userId", "U1"));
        assertFalse(LiveMeetManager.isMeetInProgress());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.Join_Failed), ShadowToast.getTextOfLatestToast());
    }
}
