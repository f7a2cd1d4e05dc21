/*
 * Drives the meeting control screen through the app's own entry points. setUp logs in the host and
 * schedules a meeting. startAndOpen starts the meeting through LiveMeetManager and builds the
 * MXStackActivity that ActivityRegistry.openMeet launches, and @After ends the meeting. Some
 * helpers briefly log in as another account, create a waiting-room user or send raw ApiRequests
 * through the SDK, then log back in as the host. This puts a knock, a second participant or a
 * remote co-browse in place before or while the screen is open. Assertions read text gathered by
 * texts(), button labels, Robolectric shadows and board fields in the SDK store.
 */
package com.belrazo.binder.ui.meet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleRegistry;
import android.arch.lifecycle.ProcessLifecycleOwner;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.belrazo.binder.config.MeetOptions;
import com.belrazo.binder.core.AccountProvider;
import com.belrazo.binder.model.entity.Binder;
import com.belrazo.binder.model.entity.MeetRecording;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.AuthInteractorImpl;
import com.belrazo.binder.model.interactor.BinderInteractorImpl;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.ui.common.ActivityRegistry;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.isdk.BinderSdk;
import com.belrazo.isdk.json.ApiRequest;
import com.belrazo.meetsdk.MeetParticipant;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.calendar.MeetingsTabTest;
import com.belrazo.mxcb.CbController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The meeting screen Nia sees once she has started a meeting: its roster and controls. */
@RunWith(RobolectricTestRunner.class)
public class MeetControlTest {
    /**
     * Static so that the static helpers can share it with the instance tests.
     */
    static final BinderSdk sdk = AccountProvider.getBinderSdk();
    UserBinder meet;
    /**
     * Set only by startAndOpen, so it stays null in any test that never calls it.
     */
    FragmentActivity screen;

    /**
     * Releases the cached profile, then logs in. The assertion right after the call expects the
     * callback to have run synchronously.
     */
    static void logIn(String email, String password) {
        MyProfileInteractorImpl.getInstance().release();
        final boolean[] done = new boolean[1];
        new AuthInteractorImpl().setUserPrivacy(email, null, password, null, false, new Callback<Void>() {
            @Override
            public void onCompleted(Void result) {
                done[0] = true;
            }

            @Override
            public void onError(int errorCode, String message) {
            }
        });
        assertTrue(done[0]);
    }

    @Before
    public void logInAndSchedule() {
        logIn("nia@acme.example", "Nia-pass-5");
        meet = MeetingsTabTest.schedule("Weekly " + System.nanoTime(), System.currentTimeMillis() + 600000, null);
    }

    /** Nia starts the meeting and the app opens its screen, as the Meetings tab does once it started. */
    void startAndOpen() {
        // No callback is given; the tests judge the start by later assertions on the screen and
        // the store.
        LiveMeetManager.getInstance().startScheduledMeet(meet, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        // openMeet only records an activity start on the application shadow; the next line picks
        // up that intent and builds the screen from it.
        ActivityRegistry.openMeet(RuntimeEnvironment.getApplication(), null);
        screen = open(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    static FragmentActivity open(Intent intent) {
        // Fails early if the launched intent targets some other activity.
        assertEquals(MXStackActivity.class.getName(), intent.getComponent().getClassName());
        FragmentActivity activity = Robolectric.buildActivity(MXStackActivity.class, intent).setup().get();
        // Idling after setup lets the fragments and posted UI work finish before the caller
        // inspects views.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @After
    public void endTheMeeting() {
        LiveMeetManager.getInstance().leaveOrEndMeet(true, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Walks the view tree depth-first and appends each TextView's text followed by "\n". A view
     * that is neither a TextView nor a ViewGroup yields "". For example, a row whose name label
     * reads "X (Me)" and whose role label reads "Host" produces "X (Me)\nHost\n", which is the
     * shape the roster assertions look for.
     */
    static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder all = new StringBuilder();
        // The instanceof check sits in the loop condition, so a plain View ends the loop at once
        // without a cast.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            all.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }

    @Test
    public void theRosterShowsMeAsHostAndEndEndsTheMeetingForEveryone() {
        startAndOpen();
        String roster = texts(screen.findViewById(R.id.meet_control_container));
        // The full roster text is passed as the failure message, so a mismatch shows exactly what
        // was rendered.
        assertTrue(roster, roster.contains("Nia Park (Me)\nHost"));
        screen.findViewById(R.id.btn_end).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(sdk.queryBoolean(meet.getBoardId(), "", "session_ended"));
        // Ending from the screen also finishes the activity.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void muteJoinsTheAudioThenMutesMe() {
        startAndOpen();
        Button mute = screen.findViewById(R.id.btn_mute);
        // Before audio is joined the button reads Unmute. The first click joins audio unmuted and
        // shows Mute, and the second click mutes again and shows Unmute. No idle is needed between
        // clicks because the label changes synchronously.
        assertEquals(screen.getString(R.string.Unmute), mute.getText().toString());
        mute.performClick();
        assertEquals(screen.getString(R.string.Mute), mute.getText().toString());
        mute.performClick();
        assertEquals(screen.getString(R.string.Unmute), mute.getText().toString());
        assertTrue(LiveMeetManager.getInstance().getMyRoster().isMuted());
    }

    @Test
    public void leavingClosesTheScreenAndTheMeetingGoesOn() {
        startAndOpen();
        screen.findViewById(R.id.btn_leave).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        // Leaving clears the local meeting only. The board's session_ended stays false because the
        // meeting goes on for the others.
        assertFalse(LiveMeetManager.isMeetInProgress());
        assertFalse(sdk.queryBoolean(meet.getBoardId(), "", "session_ended"));
    }

    /** Noel knocks in the meeting's waiting room before Nia starts it. */
    void noelKnocks() {
        // The knock is made as the guest, who creates a room user on the meeting's board. The host
        // then logs back in so the meeting is started under her account.
        logIn("noel@acme.example", "Noel-pass-6");
        new BinderInteractorImpl(new Binder(meet.getBoardId())).createRoomUser("Noel Ito", null);
        logIn("nia@acme.example", "Nia-pass-5");
    }

    String waitingStatus() {
        // Only the first waiting user is read; each test knocks once, so that entry is the
        // guest's.
        String user = sdk.queryList(meet.getBoardId(), "", "waiting_users").get(0);
        return sdk.queryString(meet.getBoardId(), user, "waiting_user_status");
    }

    @Test
    public void theHostAdmitsAKnockFromTheKnockDialog() {
        noelKnocks();
        startAndOpen();
        // The knock prompt is the most recent dialog once the screen opens over the waiting user.
        Dialog knock = ShadowDialog.getLatestDialog();
        assertEquals("Noel Ito wants to join your meet", ((TextView) knock.findViewById(R.id.tv_msg)).getText().toString());
        knock.findViewById(R.id.btn_approve).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("approved", waitingStatus());
        // Approval changes the waiting status only; the guest has not joined yet, so the roster
        // does not list him.
        assertFalse(texts(screen.findViewById(R.id.meet_control_container)).contains("Noel Ito"));
    }

    @Test
    public void theHostDeniesAKnockFromTheWaitingRow() {
        noelKnocks();
        startAndOpen();
        String roster = texts(screen.findViewById(R.id.meet_control_container));
        // The roster shows a Waiting header, then the guest's name, then the waiting-to-join
        // label, in that order.
        assertTrue(roster, roster.contains("Waiting\nNoel Ito\n" + screen.getString(R.string.Waiting_to_join)));
        // findViewById returns the first match; with one waiting user, that is the guest's deny
        // icon.
        screen.findViewById(R.id.iv_participant_deny).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("denied", waitingStatus());
    }

    @Test
    public void shareScreenTakesTheCapturePermissionAndSharesUntilStopped() {
        startAndOpen();
        Button share = screen.findViewById(R.id.btn_share_screen);
        share.performClick();
        // Share Screen starts the capture permission request for a result. The test answers
        // RESULT_OK with an empty intent in place of the system dialog.
        Intent capture = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(capture, Activity.RESULT_OK, new Intent());
        // The app starts ScreenShareService in response. The test picks up that intent and runs
        // create and startCommand by hand, with flags 0 and start id 1.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(ScreenShareService.class, service).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(sdk.queryBoolean(meet.getBoardId(), "", "screen_share_started"));
        assertEquals(screen.getString(R.string.Stop_Sharing), share.getText().toString());
        share.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(sdk.queryBoolean(meet.getBoardId(), "", "screen_share_started"));
        assertEquals(screen.getString(R.string.Share_Screen), share.getText().toString());
        // Stopping the share stops the same service component that was started.
        assertEquals(service.getComponent(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent());
    }

    /** The co-browse page (a host) loads and takes the start; the test stands in for it. */
    @Test
    public void coBrowsingAUrlLoadsTheCoBrowsePageAndStartsItThere() throws Exception {
        startAndOpen();
        screen.findViewById(R.id.btn_cobrowse).performClick();
        FragmentActivity start = open(shadowOf(screen).getNextStartedActivity());
        ((TextView) start.findViewById(R.id.start_cobrowse_url)).setText("example.com/pricing");
        start.findViewById(R.id.start_cobrowse_start).performClick();
        // The CbController singleton is read from its private static field instance by reflection,
        // to reach the WebView the co-browse runs in.
        Field controller = CbController.class.getDeclaredField("instance");
        controller.setAccessible(true);
        WebView page = ((CbController) controller.get(null)).getWebView();
        // The page loads a fixed local co-browse URL whatever address was typed.
        assertEquals("https://localhost/client/web/cb/cbwebview.html", shadowOf(page).getLastLoadedUrl());
        // The shadow WebView never finishes loading by itself, so the test calls onPageFinished to
        // trigger the script evaluation.
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        String script = shadowOf(page).getLastEvaluatedJavascript();
        // The typed address is expected inside a window.startCB call, with its slash escaped as
        // "\/" as JSON encoding produces, followed by a closing quote, parenthesis and semicolon.
        assertTrue(script, script.startsWith("window.startCB(") && script.endsWith("example.com\\/pricing\");"));
        // Answering the script callback with "0" completes the start. The start screen then
        // finishes and the co-browse page becomes the files provider's content view.
        shadowOf(page).getLastEvaluatedJavascriptCallback().onReceiveValue("0");
        assertTrue(start.isFinishing());
        assertEquals(page, LiveMeetManager.getInstance().getFilesProvider().getContentView());
    }

    /** With me muted the meeting goes on in a floating window when the app goes to the background. */
    @Test
    public void theMeetingFloatsWhileTheAppIsAwayAndATapBringsItBack() {
        // The two clicks join audio and then mute, which matches the muted precondition in the
        // test's description.
        startAndOpen();
        Button mute = screen.findViewById(R.id.btn_mute);
        mute.performClick();
        mute.performClick();
        // ProcessLifecycleOwner's lifecycle is cast to LifecycleRegistry so the test can push
        // events. ON_START comes first so that ON_STOP is a real move from foreground to
        // background.
        LifecycleRegistry app = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
        app.handleLifecycleEvent(Lifecycle.Event.ON_START);
        app.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        WindowManager windows = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews();
        // The newest view added to the window manager is taken to be the floating meeting window.
        View floating = views.get(views.size() - 1);
        assertTrue(texts(floating), texts(floating).contains(meet.getMeetTopic()));
        floating.performClick();
        // Tapping the floating window launches the meeting screen again, and open() checks that it
        // is MXStackActivity.
        open(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // Once the screen is back, the floating window is removed from the window manager.
        assertFalse(((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews().contains(floating));
    }

    /** Another participant's co-browse starts (the meeting server tells the meet); my app joins its page. */
    @Test
    public void aCoBrowseSomeoneStartsIsJoinedOnItsPage() throws Exception {
        startAndOpen();
        // Builds the MEET_SHARE notice a server would send for this board, marking a co_browse
        // component as started, and feeds it through the SDK.
        ApiRequest started = new ApiRequest("MEET_SHARE");
        started.setObjectId(meet.getBoardId());
        started.putData("component", "co_browse");
        started.putData("started", true);
        sdk.execute(started, null);
        shadowOf(Looper.getMainLooper()).idle();
        Field controller = CbController.class.getDeclaredField("instance");
        controller.setAccessible(true);
        WebView page = ((CbController) controller.get(null)).getWebView();
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        // A co-browse started by someone else is joined through window.joinCB rather than started
        // with startCB.
        assertTrue(shadowOf(page).getLastEvaluatedJavascript().startsWith("window.joinCB("));
        shadowOf(page).getLastEvaluatedJavascriptCallback().onReceiveValue("0");
        assertEquals(page, LiveMeetManager.getInstance().getFilesProvider().getContentView());
    }

    @Test
    public void videoTurnsOnAndOffFromTheVideoButton() {
        startAndOpen();
        // Each click is idled before checking, because the video state changes asynchronously.
        Button video = screen.findViewById(R.id.btn_video);
        video.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(LiveMeetManager.getInstance().isVideoOn());
        assertEquals(screen.getString(R.string.Stop_Video), video.getText().toString());
        video.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(LiveMeetManager.getInstance().isVideoOn());
        assertEquals(screen.getString(R.string.Start_Video), video.getText().toString());
    }

    /**
     * The meet runs with Nia as host and Noel in it (from their other devices) when Nia's app starts
     * it and opens its screen; gives Noel as her app has him.
     */
    MeetRecording noelInTheMeet() {
        // The host's account starts the session directly with MEET_START, so a meet_key exists for
        // the guest to join with.
        ApiRequest start = new ApiRequest("MEET_START");
        start.putData("board_id", meet.getBoardId());
        sdk.execute(start, null);
        logIn("noel@acme.example", "Noel-pass-6");
        ApiRequest join = new ApiRequest("MEET_JOIN");
        // The guest joins by the board's meet_key, then the host logs back in.
        join.putData("session_key", sdk.queryString(meet.getBoardId(), "", "meet_key"));
        sdk.execute(join, null);
        logIn("nia@acme.example", "Nia-pass-5");
        // startAndOpen now runs against a meeting that is already live with the guest in it.
        startAndOpen();
        // Returns the first participant who is not the current user. The cast assumes the roster
        // entries are MeetRecording objects.
        for (MeetParticipant participant : LiveMeetManager.getInstance().getParticipants()) {
            if (!participant.isMyself()) {
                return (MeetRecording) participant;
            }
        }
        // Reached only when the host is alone, meaning the guest's join did not show up.
        throw new AssertionError("Noel is not in the roster");
    }

    @Test
    public void theHostMakesAParticipantHostAndReclaimsIt() {
        MeetRecording noel = noelInTheMeet();
        // After the transfer, the roster lists the guest as Host and the End button is hidden from
        // the former host.
        LiveMeetManager.getInstance().setHostTo(noel);
        shadowOf(Looper.getMainLooper()).idle();
        String roster = texts(screen.findViewById(R.id.meet_control_container));
        assertTrue(roster, roster.contains("Noel Ito\nHost"));
        assertEquals(View.GONE, screen.findViewById(R.id.btn_end).getVisibility());
        // reclaimHost with no callback takes the role back; the guest loses Host and End shows
        // again.
        LiveMeetManager.getInstance().reclaimHost(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(noel.isHost());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btn_end).getVisibility());
    }

    @Test
    public void theHostInAudioMutesAParticipant() {
        MeetRecording noel = noelInTheMeet();
        // One click joins the host's audio before she mutes the guest.
        screen.findViewById(R.id.btn_mute).performClick();
        LiveMeetManager.getInstance().mutePeers(java.util.Collections.<MeetParticipant>singletonList(noel), null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(noel.isMuted());
    }

    /** Olga's org lets its hosts hold a meeting for 10 minutes: then the meeting ends for everyone. */
    @Test
    public void aMeetingEndsWhenItsHostsDurationLimitHasPassed() {
        // Logs in to another org's account and schedules a new meeting, replacing the one setUp
        // scheduled; that earlier meeting is never started.
        logIn("olga@owl.example", "Olga-pass-1");
        meet = MeetingsTabTest.schedule("Town hall " + System.nanoTime(), System.currentTimeMillis() + 600000, null);
        startAndOpen();
        // idleFor advances the looper clock. The meeting is still running at 9 minutes and has
        // ended by 10, so the limit fires in that last minute.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(9));
        assertTrue(LiveMeetManager.isMeetInProgress());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertFalse(LiveMeetManager.isMeetInProgress());
        assertTrue(sdk.queryBoolean(meet.getBoardId(), "", "session_ended"));
        // Ending on the time limit also sets session_ended and closes the screen, the same as
        // pressing End.
        assertTrue(screen.isFinishing());
    }

    /** The audio the mute button joins plays on the speaker when the meet settings say so. */
    @Test
    public void audioJoinsOnTheSpeakerWhenTheSettingIsOn() {
        startAndOpen();
        // The flag is set after the screen opens but before the click, so it is read when the mute
        // button joins audio. The finally block turns it back off for other tests.
        MeetOptions.getInstance().getSettings().speakerOn = true;
        try {
            screen.findViewById(R.id.btn_mute).performClick();
            assertTrue(((AudioManager) screen.getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn());
        } finally {
            MeetOptions.getInstance().getSettings().speakerOn = false;
        }
    }
}
