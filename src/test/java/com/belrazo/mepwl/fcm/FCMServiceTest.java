/*
 * Checks how the app's push service handles messages the local server queues for this device. Each
 * test first signs the recipient in on the device so that a push token is registered. It then acts
 * as the sender through AppLinkTest.logIn and switches back. deliverThePush then hands the newest
 * queued push to the manifest's messaging service the way the push host would. The tests then
 * inspect active notifications, the screens their taps open and the meeting state. The meeting
 * field links the meeting tests to the teardown, which ends any meeting they created.
 */
package com.belrazo.mepwl.fcm;

import static com.belrazo.mepsdk.mentions.MentionsFragmentTest.into;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;

import com.belrazo.binder.core.AccountProvider;
import com.belrazo.binder.model.entity.Binder;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.BinderInteractor2Impl;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.meet.ring.RingCallManager;
import com.belrazo.isdk.json.ApiRequest;
import com.belrazo.isdk.LocalBinderSdk;
import com.belrazo.isdk.LocalServer;
import com.belrazo.mepsdk.calendar.MeetingsTabTest;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepsdk.mentions.MentionsFragmentTest;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.integration.AppLinkTest;
import com.belrazo.mepwl.login.LoginTest;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Push messages the stand-in server queues for Ann's device, handed to the app's push service as the push host does. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h760dp-xhdpi")
public class FCMServiceTest {
    /**
     * Board id of the meeting that bobInvitesAnnIntoAMeeting created. It stays null in tests that
     * start no meeting, and the teardown uses it as its signal.
     */
    private String meeting;

    /** Ann leaves the meeting Bob invited her into, and Bob ends it. */
    @After
    public void endTheMeeting() {
        // Only the meeting tests set the field. The recipient leaves first, and the sender then
        // signs in to end the meeting with a MEET_END request on its board id.
        if (meeting != null) {
            LiveMeetManager.getInstance().leaveOrEndMeet(false, null);
            AppLinkTest.logIn("bob@acme.example", "Bob-pass-2");
            ApiRequest end = new ApiRequest("MEET_END");
            end.setObjectId(meeting);
            AccountProvider.getBinderSdk().execute(end, null);
            AppLinkTest.idle();
        }
    }

    /** Ann logs in from the landing on this device (the app registers its push token), and her home window opens. */
    private static void annOnThisDevice() throws Exception {
        // This login goes through the landing screen, unlike AppLinkTest.logIn, which is why tests
        // call it before switching users.
        LoginTest.logIn("ann@acme.example", "Ann-pass-1");
        AppLinkTest.idle();
    }

    /** The push host: the last push message queued for this device's token goes to the service the manifest names for push messages. */
    private static void deliverThePush() throws Exception {
        // The newest queued push must be addressed to this install's current token, or delivery
        // fails the assertion.
        String token = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
        List<LocalServer.Push> pushes = ((LocalBinderSdk) AccountProvider.getBinderSdk()).getServer().getPushes();
        LocalServer.Push push = pushes.get(pushes.size() - 1);
        assertEquals(token, push.token);
        Bundle message = new Bundle();
        for (Map.Entry<String, String> entry : push.data.entrySet()) {
            message.putString(entry.getKey(), entry.getValue());
        }
        // Every data entry is copied as a string. The send time goes in under the key that
        // RemoteMessage reads as the sent time.
        message.putLong("google.sent_time", push.sentTime);
        Application app = RuntimeEnvironment.getApplication();
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        // The service is found by resolving the messaging-event intent within this package, so the
        // push reaches whichever service the manifest registers. It is created, and the message is
        // delivered to it directly.
        @SuppressWarnings("unchecked")
        Class<? extends Service> type = (Class<? extends Service>) Class.forName(app.getPackageManager().resolveService(event, 0).serviceInfo.name);
        ((FirebaseMessagingService) Robolectric.buildService(type, event).create().get()).onMessageReceived(new RemoteMessage(message));
    }

    /**
     * Notifications the app currently shows, read from the notification manager.
     */
    private static StatusBarNotification[] shown() {
        return ((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications();
    }

    @Test
    public void aChatMessageShowsANotificationWhoseTapOpensTheChatAndReadingItDropsIt() throws Exception {
        annOnThisDevice();
        // The sender writes to the recipient, and the returned board id is later matched against
        // the notification tag.
        AppLinkTest.logIn("bob@acme.example", "Bob-pass-2");
        String board = MentionsFragmentTest.writeToAnn("At noon?");
        // The recipient signs back in before delivery so the notification is handled in the
        // recipient's session.
        AppLinkTest.logIn("ann@acme.example", "Ann-pass-1");
        deliverThePush();
        StatusBarNotification[] shown = shown();
        assertEquals(1, shown.length);
        // Exactly one notification appears, and its tag begins with the chat's board id followed
        // by an underscore.
        assertTrue(shown[0].getTag().startsWith(board + "_"));
        // Tapping is simulated by starting the intent saved in the notification's content
        // PendingIntent.
        AppLinkTest.start(shadowOf(shown[0].getNotification().contentIntent).getSavedIntent());
        Activity opened = AppLinkTest.next(OpenChat.ChatActivity.class);
        assertTrue(AppLinkTest.texts(opened.getWindow().getDecorView()).contains("At noon?"));
        // Once the chat with the message is open, the notification is no longer active.
        assertEquals(0, shown().length);
    }

    @Test
    public void loggingOutFromTheProfileTabDropsThisDevicesTokenAndBobsMessageInBudgetQueuesNoPush() throws Exception {
        annOnThisDevice();
        // This is the token registered at login; after logout it is compared with the token the
        // instance holds.
        String registered = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
        MainActivity home = Robolectric.setupActivity(MainActivity.class);
        TabLayout tabs = home.findViewById(R.id.main_tabs);
        // The profile tab is taken to be the last tab.
        tabs.getTabAt(tabs.getTabCount() - 1).select();
        AppLinkTest.idle();
        // Logout asks for confirmation, and the dialog's positive button carries it out. The
        // onboarding screen must start afterward.
        home.findViewById(R.id.profile_logout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppLinkTest.next(OnBoardingActivity.class);
        List<LocalServer.Push> pushes = ((LocalBinderSdk) AccountProvider.getBinderSdk()).getServer().getPushes();
        // Number of pushes queued before the sender's message, compared against the pushes list
        // after the send.
        int queued = pushes.size();
        AppLinkTest.logIn("bob@acme.example", "Bob-pass-2");
        // The message goes to the existing board B2 through the message interactor, not through a
        // chat screen.
        Binder budget = new Binder();
        budget.setObjectId("B2");
        BinderInteractor2Impl messages = new BinderInteractor2Impl();
        messages.setBinderListener(budget, null);
        messages.sendTextMessage("Numbers are in", null, null, into(new Object[1]));
        assertEquals(queued, pushes.size());
        // Logging out must leave the instance holding a token different from the one registered at
        // login.
        assertNotEquals(registered, FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken());
    }

    /** Bob starts a meeting and invites Ann into it from the meeting; Ann signs in again. Gives the meeting's key. */
    private String bobInvitesAnnIntoAMeeting() throws Exception {
        // The recipient's device token is registered before the sender signs in and starts the
        // meeting.
        annOnThisDevice();
        AppLinkTest.logIn("bob@acme.example", "Bob-pass-2");
        // A unique title from nanoTime keeps repeated runs apart. The start time is 600000 ms, or
        // ten minutes, from now.
        UserBinder meet = MeetingsTabTest.schedule("Standup " + System.nanoTime(), System.currentTimeMillis() + 600000, null);
        LiveMeetManager.getInstance().startScheduledMeet(meet, null, null);
        AppLinkTest.idle();
        LiveMeetManager.getInstance().inviteToMeet(Collections.singletonList("U1"), null, null, null, null, null, "", null);
        // Leaving with false leaves the meeting running after the invite, so the recipient can
        // still join it.
        LiveMeetManager.getInstance().leaveOrEndMeet(false, null);
        AppLinkTest.idle();
        // Recorded so the teardown ends this meeting even if the test fails later.
        meeting = meet.getBoardId();
        AppLinkTest.logIn("ann@acme.example", "Ann-pass-1");
        return meet.getMeetSessionKey();
    }

    @Test
    public void aMeetingInviteShowsItsNotificationAfter30SecondsAndItsTapJoins() throws Exception {
        String key = bobInvitesAnnIntoAMeeting();
        deliverThePush();
        // The main looper is advanced by 29 seconds, then by 1 more. No notification exists at 29
        // s, and one exists at 30 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertEquals(0, shown().length);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        StatusBarNotification[] shown = shown();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.wl_meeting_invitation),
                shown[0].getNotification().extras.getString("android.text"));
        AppLinkTest.start(shadowOf(shown[0].getNotification().contentIntent).getSavedIntent());
        // Starting the tapped notification's intent makes the invited meeting the current one in
        // LiveMeetManager.
        assertEquals(key, LiveMeetManager.getInstance().getMeetId());
    }

    @Test
    public void aMeetingInviteIsNotShownWhileThatMeetingRingsAndIsIfTheRingEndsUnanswered() throws Exception {
        String key = bobInvitesAnnIntoAMeeting();
        deliverThePush();
        UserBinder[] meet = new UserBinder[1];
        // The recipient joins the meeting's voice call and starts its ring. The array receives the
        // meeting that the join gives back.
        LiveMeetManager.getInstance().joinVoip(key, true, into(meet));
        RingCallManager.getInstance().startRing(meet[0]);
        // The ring screen is the activity the app starts next.
        ActivityController<? extends Activity> ring = AppLinkTest.start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // After 30 seconds the ring ends unanswered and its screen is finishing. The invite
        // notification is still held back while the screen exists.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(ring.get().isFinishing());
        assertEquals(0, shown().length);
        // The notification appears only once the ring screen is destroyed.
        ring.destroy();
        assertEquals(1, shown().length);
    }
}
