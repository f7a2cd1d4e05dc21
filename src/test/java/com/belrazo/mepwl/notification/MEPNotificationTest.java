/*
 * Delivers intents a push notification's click carries while Ann is logged in and the main
 * activity is running. It then checks where each one lands. A chat message intent must open the
 * chat screen with the chat and feed position passed on. An accept-to-join intent aimed at the
 * registry's activity must join the meeting in progress, which is left again in a finally block.
 */
package com.belrazo.mepwl.notification;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.belrazo.binder.ui.common.ActivityRegistry;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepwl.integration.AppLinkTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A tapped push message, delivered by its click action. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h760dp-xhdpi")
public class MEPNotificationTest {

    @Test
    public void tappingAChatMessageOpensThatChat() throws Exception {
        AppLinkTest.logIn("ann@acme.example", "Ann-pass-1");
        Robolectric.buildActivity(MainActivity.class).setup();
        AppLinkTest.idle();
        // Drops activities started during login and setup, so next() finds only what the
        // notification starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        AppLinkTest.start(new Intent("belrazo.intent.action.FCM_NOTIFICATION")
                .putExtra("user_id", "U1").putExtra("chat_id", "B2").putExtra("feed_sequence", "3"));
        OpenChat.ChatActivity chat = (OpenChat.ChatActivity) AppLinkTest.next(OpenChat.ChatActivity.class);
        // The chat id given as B2 must reach the chat screen as UB2 in binder_item_id, with the
        // feed sequence passed through unchanged.
        assertEquals("UB2", chat.getIntent().getStringExtra("binder_item_id"));
        assertEquals("3", chat.getIntent().getStringExtra("feed_sequence"));
    }

    /** "Accept" on a meeting invite, as the ring screen sends it, joins the meeting in progress. */
    @Test
    public void acceptingAMeetingInviteJoinsTheMeeting() throws Exception {
        AppLinkTest.logIn("ann@acme.example", "Ann-pass-1");
        String code = AppLinkTest.meetingInProgress().getMeetSessionKey();
        Robolectric.buildActivity(MainActivity.class).setup();
        AppLinkTest.idle();
        // No meeting is joined before the accept intent, so a matching id afterwards comes from
        // the intent alone.
        assertEquals("", LiveMeetManager.getInstance().getMeetId());
        // The intent targets the activity class the registry returns, as the ring screen's accept
        // does, rather than relying on the action alone.
        AppLinkTest.start(new Intent("com.belrazo.action.ACCEPT_TO_JOIN_MEET")
                .setClass(RuntimeEnvironment.getApplication(), ActivityRegistry.getActivityClass(24))
                .putExtra("meetId", code).putExtra("userId", "U1"));
        try {
            assertEquals(code, LiveMeetManager.getInstance().getMeetId());
        } finally {
            // Leaves the meeting even when the assertion fails, so the next test does not start
            // inside it.
            LiveMeetManager.getInstance().leaveOrEndMeet(true, null);
            AppLinkTest.idle();
        }
    }
}
