/*
 * Drives a meeting link opened by someone who is not signed in. A signed-in user first schedules
 * or starts a meeting, then the account is logged out and the join link is opened, so the flow
 * goes through HandleJoinMeetActivity to the name screen or to the meeting info screen. Helpers
 * from AppLinkTest open links, step to the next started activity, idle the app and read dialog
 * texts. Tests that actually join leave the meeting in a finally block, so the LiveMeetManager
 * singleton is not left in a meeting for later tests.
 */
package com.belrazo.mepwl.anonymous;

import static com.belrazo.mepwl.integration.AppLinkTest.dialog;
import static com.belrazo.mepwl.integration.AppLinkTest.idle;
import static com.belrazo.mepwl.integration.AppLinkTest.logIn;
import static com.belrazo.mepwl.integration.AppLinkTest.meetingInProgress;
import static com.belrazo.mepwl.integration.AppLinkTest.meetingScreen;
import static com.belrazo.mepwl.integration.AppLinkTest.next;
import static com.belrazo.mepwl.integration.AppLinkTest.open;
import static com.belrazo.mepwl.integration.AppLinkTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.meet.MeetControlFragment;
import com.belrazo.mepsdk.MeetSdk;
import com.belrazo.mepwl.R;
import com.belrazo.mepsdk.calendar.MeetingsTabTest;
import com.belrazo.mepwl.meet.HandleJoinMeetActivity;
import com.belrazo.mepwl.meet.MeetInfoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;

/** A meeting link opened by someone not signed in: a name, then the meeting; or its info. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h760dp-xhdpi")
public class GuestJoinTest {

    /**
     * Logs out before opening the link so it is handled as a guest's. The meeting's session key
     * goes into the sessioncode parameter, and the flow is expected to pass HandleJoinMeetActivity
     * before reaching the name screen that is returned.
     */
    private static Activity openAsGuest(UserBinder meet) throws Exception {
        MeetSdk.logoutAccount(null);
        open("https://acme.example/meet?action=join&sessioncode=" + meet.getMeetSessionKey());
        next(HandleJoinMeetActivity.class);
        return next(AnonymousEnterNameActivity.class);
    }

    /** A device whose front camera (id 1) the app may use. */
    private static void frontCamera() {
        // Declaring the front-camera feature and granting CAMERA lets the app use the camera.
        // Camera 0 gets a default CameraInfo, and camera 1 is marked as facing front, which gives
        // the id that the comment above names.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ShadowCamera.addCameraInfo(1, front);
    }

    /**
     * Schedules a meeting for now with a unique title, starts it, then ends it with
     * leaveOrEndMeet(true), idling after each step so its effects settle. The returned binder
     * still carries the session key used in the guest link.
     */
    private static UserBinder endedMeeting() {
        UserBinder meet = MeetingsTabTest.schedule("Kickoff " + System.nanoTime(), System.currentTimeMillis(), null);
        LiveMeetManager.getInstance().startScheduledMeet(meet, null, null);
        idle();
        LiveMeetManager.getInstance().leaveOrEndMeet(true, null);
        idle();
        return meet;
    }

    @Test
    public void aGuestWithANameJoinsAStartedMeeting() throws Exception {
        logIn("ann@acme.example", "Ann-pass-1");
        UserBinder meet = meetingInProgress();
        Activity enterName = openAsGuest(meet);
        // The name screen's title shows the name of the meeting that the link points to.
        assertEquals(meet.getName(), ((TextView) enterName.findViewById(R.id.tv_title)).getText().toString());
        ((EditText) enterName.findViewById(R.id.edit_name)).setText("Gus Guest");
        ((EditText) enterName.findViewById(R.id.edit_email)).setText("gus@guest.example");
        enterName.findViewById(R.id.btn_join).performClick();
        idle();
        // The finally block leaves the meeting even if an assertion fails.
        try {
            assertTrue(enterName.isFinishing());
            assertEquals(meet.getMeetSessionKey(), LiveMeetManager.getInstance().getMeetId());
            meetingScreen();
            // the meeting's roster has the guest under the name and e-mail they typed
            assertEquals("Gus Guest", LiveMeetManager.getInstance().getMyRoster().getName());
            assertEquals("gus@guest.example", LiveMeetManager.getInstance().getMyRoster().getEmail());
        } finally {
            LiveMeetManager.getInstance().leaveOrEndMeet(false, null);
            idle();
        }
    }

    @Test
    public void aGuestWithAFrontCameraJoinsFromThePreview() throws Exception {
        frontCamera();
        logIn("ann@acme.example", "Ann-pass-1");
        UserBinder meet = meetingInProgress();
        Activity enterName = openAsGuest(meet);
        ((EditText) enterName.findViewById(R.id.edit_name)).setText("Pia Preview");
        enterName.findViewById(R.id.btn_join).performClick();
        // With a front camera present, Join opens a preview in an MXStackActivity instead of
        // joining at once. The assertions check that no error icon is shown and that no meeting is
        // in progress yet.
        Activity preview = next(MXStackActivity.class);
        assertEquals(View.GONE, preview.findViewById(R.id.iv_error).getVisibility());
        assertFalse(LiveMeetManager.isMeetInProgress());
        // Joining without video from the preview should close both the preview and the name screen
        // and join the linked meeting.
        preview.findViewById(R.id.join_without_video).performClick();
        idle();
        try {
            assertTrue(preview.isFinishing());
            assertTrue(enterName.isFinishing());
            assertEquals(meet.getMeetSessionKey(), LiveMeetManager.getInstance().getMeetId());
            // The meeting screen is recognised by the fragment class name in the
            // "primary_fragment_clazz" extra of the next activity the application started.
            assertEquals(MeetControlFragment.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra("primary_fragment_clazz"));
        } finally {
            LiveMeetManager.getInstance().leaveOrEndMeet(false, null);
            idle();
        }
    }

    @Test
    public void theCameraPreviewTellsTheGuestThatTheMeetingHasEnded() throws Exception {
        frontCamera();
        logIn("ann@acme.example", "Ann-pass-1");
        Activity enterName = openAsGuest(endedMeeting());
        ((EditText) enterName.findViewById(R.id.edit_name)).setText("Pia Preview");
        enterName.findViewById(R.id.btn_join).performClick();
        Activity preview = next(MXStackActivity.class);
        // With a camera, the ended-meeting message is expected in a dialog over the preview
        // screen.
        assertTrue(dialog().contains(preview.getString(R.string.Meet_ended)));
    }

    @Test
    public void aGuestSeesTheInfoOfAMeetingNotStarted() throws Exception {
        logIn("ann@acme.example", "Ann-pass-1");
        // The meeting is scheduled 3600000 ms (one hour) ahead, so it has not started. It is not
        // opened through openAsGuest, because its link leads to the info screen and not to the
        // name screen.
        UserBinder meet = MeetingsTabTest.schedule("Plant tour " + System.nanoTime(), System.currentTimeMillis() + 3600000, null);
        MeetSdk.logoutAccount(null);
        open("https://acme.example/meet?action=join&sessioncode=" + meet.getMeetSessionKey());
        next(HandleJoinMeetActivity.class);
        Activity info = next(MeetInfoActivity.class);
        // The meeting's name must appear among the texts collected from the info screen's views.
        assertTrue(texts(info.getWindow().getDecorView()).contains(meet.getName()));
    }

    @Test
    public void aGuestJoiningAMeetingThatHasEndedIsToldSo() throws Exception {
        logIn("ann@acme.example", "Ann-pass-1");
        Activity enterName = openAsGuest(endedMeeting());
        ((EditText) enterName.findViewById(R.id.edit_name)).setText("Gus Guest");
        enterName.findViewById(R.id.btn_join).performClick();
        idle();
        // Without a camera, the ended-meeting message appears in a dialog right after Join is
        // clicked on the name screen.
        assertTrue(dialog().contains(enterName.getString(R.string.Meet_ended)));
    }

    @Test
    public void aGuestWithoutANameIsAskedForIt() throws Exception {
        logIn("ann@acme.example", "Ann-pass-1");
        Activity enterName = openAsGuest(meetingInProgress());
        // Join is clicked with the name field left empty. The Required_field error is read from
        // the TextInputLayout around that field.
        enterName.findViewById(R.id.btn_join).performClick();
        idle();
        assertEquals(enterName.getString(R.string.Required_field), ((TextInputLayout) enterName.findViewById(R.id.input_layout_name)).getError().toString());
    }
}
