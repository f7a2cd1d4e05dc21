/*
 * Exercises the process-wide LiveMeetManager under Robolectric with a logged-in host and a meeting
 * she has scheduled and started. The @Before hook sets up that meeting and the @After hook ends it
 * for everyone, so each test begins from a fresh session. Asynchronous work runs by idling the
 * main looper. Each test then checks the manager's in-memory state and the fields the SDK store
 * holds under the meeting's board id. The dial-in tests drive DialInFragment inside
 * MXStackActivity, and ChatWatcher records the chat list that the meet event bus delivers.
 */
package com.belrazo.binder.ui.meet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.meet.dialin.DialInFragment;
import com.belrazo.mepsdk.R;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import com.belrazo.binder.core.AccountProvider;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.AuthInteractorImpl;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.isdk.BinderSdk;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.meetsdk.MeetSession;
import com.belrazo.mepsdk.calendar.MeetingsTabTest;

import com.belrazo.meetsdk.ChatMember;

import org.greenrobot.eventbus.Subscribe;
import com.belrazo.binder.config.MeetSettingsManager;
import java.util.HashMap;
import java.util.Map;
import org.junit.After;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A live meeting that Nia starts, run through LiveMeetManager against the stand-in meeting server. */
@RunWith(RobolectricTestRunner.class)
public class LiveMeetTest {
    /**
     * Used only to read meeting state back from the SDK store by board id; the meeting itself is
     * driven through LiveMeetManager.
     */
    private final BinderSdk sdk = AccountProvider.getBinderSdk();
    /**
     * The scheduled meeting; its board id is the key for every store query in the tests.
     */
    private UserBinder meet;

    @Before
    public void logInAndStartAMeeting() {
        // Drops the cached profile so this login does not carry over state from the user of a
        // previous test.
        MyProfileInteractorImpl.getInstance().release();
        // A one-element array lets the anonymous callback flip a flag that the enclosing method
        // can read.
        final boolean[] done = new boolean[1];
        // onError is left empty, so a failed login shows up only as the assertion below failing.
        new AuthInteractorImpl().setUserPrivacy("nia@acme.example", null, "Nia-pass-5", null, false, new Callback<Void>() {
            @Override
            public void onCompleted(Void result) {
                done[0] = true;
            }

            @Override
            public void onError(int errorCode, String message) {
            }
        });
        // The assertion runs with no looper idle in between, so this setup expects the login
        // callback to have run synchronously inside setUserPrivacy.
        assertTrue(done[0]);
        // The nanoTime suffix keeps the topic unique across tests. The start time is 600000 ms,
        // ten minutes ahead of now.
        meet = MeetingsTabTest.schedule("Standup " + System.nanoTime(), System.currentTimeMillis() + 600000, null);
        // Holds the meet id on success, or "failed <code> <msg>" on failure, so the equality check
        // below prints the failure reason instead of a bare null.
        final String[] started = new String[1];
        LiveMeetManager.getInstance().startScheduledMeet(meet, null, new LiveMeetManager.MeetStartCallback() {
            @Override
            public void onCompleted(String meetId) {
                started[0] = meetId;
            }

            @Override
            public void onFailed(int errorCode, String errorMsg) {
                started[0] = "failed " + errorCode + " " + errorMsg;
            }
        });
        // The start completes through posted work; idling the main looper runs it and delivers the
        // callback.
        shadowOf(Looper.getMainLooper()).idle();
        // The id handed to onCompleted must equal the meet_key the store holds for the meeting's
        // board.
        assertEquals(sdk.queryString(meet.getBoardId(), "", "meet_key"), started[0]);
    }

    @After
    public void endTheMeeting() {
        // Passing true ends the meeting for everyone rather than only leaving it; no callback is
        // needed here. The settings test also calls this directly before restarting.
        LiveMeetManager.getInstance().leaveOrEndMeet(true, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theHostIsInTheMeeting() {
        // Right after setup the host alone is in the meeting. That is why the participant list has
        // exactly one entry and the own roster entry is marked as myself.
        assertTrue(LiveMeetManager.isMeetInProgress());
        assertTrue(LiveMeetManager.getInstance().isHost());
        assertEquals(1, LiveMeetManager.getInstance().getParticipants().size());
        assertTrue(LiveMeetManager.getInstance().getMyRoster().isMyself());
    }

    @Test
    public void recordingTurnsOnAndOff() {
        // setRecordingStatus is asynchronous, so each change is idled before checking both the
        // manager flag and the board's recording_state (1 when started, 0 when stopped).
        LiveMeetManager.getInstance().setRecordingStatus(MeetSession.SessionStatus.STARTED);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(LiveMeetManager.getInstance().isRecording());
        assertEquals(1, sdk.queryInt(meet.getBoardId(), "", "recording_state"));
        LiveMeetManager.getInstance().setRecordingStatus(MeetSession.SessionStatus.STOPPED);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(LiveMeetManager.getInstance().isRecording());
        assertEquals(0, sdk.queryInt(meet.getBoardId(), "", "recording_state"));
    }

    /** The meet settings kept on the device go onto a meeting their user starts as host, as its tags. */
    @Test
    public void theHostsMeetSettingsBecomeTheTagsOfHerMeeting() {
        // Ends the meeting that setUp started, so the restart below is the one that picks up the
        // changed settings.
        endTheMeeting();
        // The settings object comes from a singleton and its fields are written in place. Every
        // later meeting in the process would see these values until they are reset.
        MeetSettingsManager.MeetSettings settings = MeetSettingsManager.getInstance().getMeetSettings();
        settings.withoutVideo = 1;
        settings.participantListEnabled = 0;
        // The finally block resets both fields to 2 even if the restart fails, so later tests do
        // not inherit this test's values.
        try {
            logInAndStartAMeeting();
        } finally {
            settings.withoutVideo = 2;
            settings.participantListEnabled = 2;
        }
        Map<String, String> tags = new HashMap<>();
        // Each tag is a sub-object of the board. Its key and value are read separately and
        // gathered into a map for lookup.
        for (String tag : sdk.queryList(meet.getBoardId(), "", "tags")) {
            tags.put(sdk.queryString(meet.getBoardId(), tag, "key"), sdk.queryString(meet.getBoardId(), tag, "value"));
        }
        // With withoutVideo set to 1 and participantListEnabled set to 0, both tags are expected
        // to carry "1". An audio tag is expected to be absent because no audio setting was
        // changed.
        assertEquals("1", tags.get("MEET_WITHOUT_VIDEO"));
        assertEquals("1", tags.get("MEET_WITHOUT_PARTICIPANT"));
        assertFalse(tags.containsKey("MEET_WITHOUT_AUDIO"));
    }

    @Test
    public void theHostMakesHerselfPresenter() {
        // The host's own roster entry is passed in, so she becomes the presenter herself.
        LiveMeetManager.getInstance().setPresenter(LiveMeetManager.getInstance().getMyRoster());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(LiveMeetManager.getInstance().isPresenter());
    }

    @Test
    public void theHostEndsTheMeetingForEveryone() {
        final boolean[] ended = new boolean[1];
        // Unlike the @After hook, this call takes a callback, so the test can confirm that the end
        // actually completed.
        LiveMeetManager.getInstance().leaveOrEndMeet(true, new MeetCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                ended[0] = true;
            }

            @Override
            public void onFailed(MeetError error) {
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ended[0]);
        assertFalse(LiveMeetManager.isMeetInProgress());
        // Ending for everyone sets the board's session_ended flag, which is separate from the
        // local in-progress state checked above.
        assertTrue(sdk.queryBoolean(meet.getBoardId(), "", "session_ended"));
    }

    @Test
    public void dialInShowsTheDefaultNumberAndDialsIntoTheMeeting() {
        // MXStackActivity hosts whichever fragment class is named in the primary_fragment_clazz
        // extra.
        Intent intent = new Intent().putExtra("primary_fragment_clazz", DialInFragment.class.getName());
        // setup() drives the activity through create, start and resume before idling lets the
        // fragment fill its views.
        FragmentActivity screen = Robolectric.buildActivity(MXStackActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        TextView number = screen.findViewById(R.id.tv_number);
        // With no region picked, the screen shows this default number.
        assertEquals("+1 555 080 0100", number.getText().toString());
        // CALL_PHONE is granted before the tap, so confirming the dialog can start an ACTION_CALL
        // intent.
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        // Tapping the number opens a confirmation dialog; the next line presses its positive
        // button.
        number.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent call = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The tel URI appends the meet key to the number. Commas act as dial pauses, and %23 is
        // the percent-encoded '#'. An example shape is number, ",,,", key, "%23", ",,100", "%23".
        assertEquals("tel:+1 555 080 0100,,," + sdk.queryString(meet.getBoardId(), "", "meet_key") + "%23,,100%23", call.getData().toString());
    }

    @Test
    public void aRegionPickedOnTheDialInScreenGivesItsNumber() {
        Intent intent = new Intent().putExtra("primary_fragment_clazz", DialInFragment.class.getName());
        FragmentActivity screen = Robolectric.buildActivity(MXStackActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Tapping the location row starts a region picker for a result; Robolectric records the
        // intent instead of launching it.
        screen.findViewById(R.id.layout_location).performClick();
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        // The test builds the picker itself from the recorded intent, because Robolectric does not
        // start activities on its own.
        FragmentActivity regions = Robolectric.buildActivity(MXStackActivity.class, pick).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = regions.findViewById(android.R.id.list);
        // Two regions are listed. Clicking position 1 picks the second one, which should finish
        // the picker at once.
        assertEquals(2, list.getCount());
        shadowOf(list).performItemClick(1);
        assertTrue(regions.isFinishing());
        // The picker's result code and intent are handed back to the dial-in screen by hand,
        // standing in for the platform's onActivityResult delivery.
        shadowOf(screen).receiveResult(pick, shadowOf(regions).getResultCode(), shadowOf(regions).getResultIntent());
        // The second region updates both the location label and the dial-in number on the original
        // screen.
        assertEquals("United Kingdom", ((TextView) screen.findViewById(R.id.tv_location)).getText().toString());
        assertEquals("+44 20 5550 0100", ((TextView) screen.findViewById(R.id.tv_number)).getText().toString());
    }

    /** Hears the meeting's chat as the meeting screens do, on the meet event bus. */
    public static class ChatWatcher {
        /**
         * The list is replaced wholesale on each matching event, so it always holds the latest
         * full chat list.
         */
        final List<String> messages = new ArrayList<>();

        @Subscribe
        public void onEvent(MeetEventBus.MeetEventMessage event) {
            // Only events of type 2060 are handled. Their payload is cast to a List of ChatMember,
            // so any other element type would throw ClassCastException.
            if (event.getType() == 2060) {
                // Clearing before refilling means each event is treated as carrying the whole
                // chat, not only new messages.
                messages.clear();
                for (Object message : (List<?>) event.payload) {
                    messages.add(((ChatMember) message).getMessage());
                }
            }
        }
    }

    @Test
    public void aChatMessageReachesTheMeetingsChat() {
        ChatWatcher watcher = new ChatWatcher();
        MeetEventBus.register(watcher);
        try {
            // No looper idle follows the send, so the chat event must reach the watcher
            // synchronously for the assertion to pass.
            LiveMeetManager.getInstance().getMediaProvider().sendMessage(null, "Agenda is in the binder");
            assertEquals(Collections.singletonList("Agenda is in the binder"), watcher.messages);
        } finally {
            // Unregistering in finally keeps the watcher off the shared bus for later tests, even
            // when the assertion fails.
            MeetEventBus.unregister(watcher);
        }
    }
}
