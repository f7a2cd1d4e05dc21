/*
 * Covers the home window's Meetings tab and the screens it leads to: listing, scheduling, editing,
 * deleting, starting, joining, ringing, knocking and copying recordings. Each test signs in (the
 * @Before account unless it switches), creates meets through MeetInteractorImpl and drives the UI
 * by clicks, handing activity results across by hand. Outcomes are checked through BinderSdk
 * queries. Every activity built through keep or start is recorded in the static opened list, and
 * closeScreens tears those down after each test. Several helpers switch the signed-in account, so
 * their calls must run in the order written.
 */
package com.belrazo.mepsdk.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import com.belrazo.meetsdk.MeetSession;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import java.time.Duration;
import com.belrazo.binder.core.AccountProvider;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrazo.binder.common.PendingState;
import com.belrazo.binder.model.entity.Binder;
import com.belrazo.binder.model.entity.MeetRecording;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.BinderInteractorImpl;
import com.belrazo.isdk.json.ApiRequest;
import com.belrazo.binder.model.interactor.AuthInteractorImpl;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.MeetInteractorImpl;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.interactor.UserBindersInteractorImpl;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.meet.floating.FloatingMeetManager;
import com.belrazo.isdk.BinderSdk;
import com.belrazo.binder.ui.meet.ring.RingCallManager;
import com.belrazo.binder.ui.meet.join.JoinFragment;
import com.belrazo.binder.ui.common.ActivityRegistry;
import com.belrazo.binder.ui.vo.BinderObjectVO;
import android.os.Bundle;
import org.parceler.Parcels;
import org.robolectric.RuntimeEnvironment;
import com.belrazo.binder.model.vo.InviteesVO;
import java.util.Arrays;
import java.util.Collections;
import static org.junit.Assert.assertFalse;
import com.belrazo.mepsdk.R;
import com.belrazo.mepwl.integration.AppLinkTest;
import com.belrazo.mepsdk.invitation.InviteActivity;
import com.belrazo.mepsdk.internal.landing.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.android.controller.ActivityController;
import java.util.ArrayList;
import java.util.Calendar;
import android.app.Dialog;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;
import com.wdullaer.materialdatetimepicker.time.Timepoint;
import java.util.Date;
import com.belrazo.mepsdk.util.DateRoundingUtils;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The home window's Meetings tab, signed in as Nia, who schedules meetings. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h760dp-xhdpi")
public class MeetingsTabTest {

    @Before
    public void logIn() {
        logIn("nia@acme.example", "Nia-pass-5");
    }

    /**
     * Releases the profile singleton, then signs in. It asserts that onCompleted ran before
     * setUserPrivacy returned, so a refused sign-in fails the test at this point; onError only
     * leaves done[0] false.
     */
    private static void logIn(String email, String password) {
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

    /**
     * Controllers in the order they were built. The list is static, so screens built through start
     * from CallNowTest land here as well; it is cleared only by closeScreens.
     */
    private static final List<ActivityController<?>> opened = new ArrayList<>();

    /**
     * Records the controller and returns it unchanged, so it can wrap a buildActivity call inline.
     */
    static <T extends ActivityController<?>> T keep(T screen) {
        opened.add(screen);
        return screen;
    }

    /** Closes the screens a test opened, so that they hear no more of the server. */
    @After
    public void closeScreens() {
        // Newest first, so a screen is destroyed before the one that launched it. Each goes
        // through pause, stop and destroy, the reverse of the resumed state that setup leaves.
        for (int i = opened.size() - 1; i >= 0; i--) {
            opened.get(i).pause().stop().destroy();
        }
        opened.clear();
        // Drains whatever the destroys posted, so nothing from this test runs during the next one.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Creates a one-hour meet in UTC: the end is start plus 3,600,000 ms, so a start at 09:00 ends
     * at 10:00. rrule is null for a single meet. It returns made[0] straight away, so it yields
     * null unless the callback ran during createMeet; errors are ignored.
     */
    public static UserBinder schedule(String topic, long start, String rrule) {
        final UserBinder[] made = new UserBinder[1];
        new MeetInteractorImpl().createMeet(topic, start, start + 3600000, "UTC", null, null, false, rrule, null, new Callback<UserBinder>() {
            @Override
            public void onCompleted(UserBinder result) {
                made[0] = result;
            }

            @Override
            public void onError(int errorCode, String message) {
            }
        });
        return made[0];
    }

    private MainActivity openMeetingsTab() {
        // keep registers the home window so closeScreens destroys it; setup takes it through
        // create, start and resume.
        MainActivity home = keep(Robolectric.buildActivity(MainActivity.class)).setup().get();
        TabLayout tabs = home.findViewById(R.id.main_tabs);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // getText returns a CharSequence, so contentEquals compares the text with the Meetings
            // string. If no tab matches, the default tab stays selected.
            if (home.getString(R.string.Meetings).contentEquals(tabs.getTabAt(i).getText())) {
                tabs.getTabAt(i).select();
            }
        }
        // Draining the looper lets the selected tab's fragment attach and load before the caller
        // looks for its views.
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    @Test
    public void theMeetingsTabListsMyMeetingsByDay() {
        // Two hours ahead (2 × 3,600,000 ms). The list check below looks for the "Sprint planning"
        // prefix, since the full topic carries a nanoTime suffix.
        schedule("Sprint planning " + System.nanoTime(), System.currentTimeMillis() + 2 * 3600000, null);
        MainActivity home = openMeetingsTab();
        // The tab's content lives in main_content, and selecting Meetings must put a
        // MeetingsFragment there.
        Fragment tab = home.getSupportFragmentManager().findFragmentById(R.id.main_content);
        assertEquals(MeetingsFragment.class, tab.getClass());
        RecyclerView meets = meetList(home);
        assertTrue(texts(meets), texts(meets).contains("Sprint planning"));
    }

    @Test
    public void aMeetingScheduledFromTheTabWithAnInviteeShowsInIt() {
        String topic = "Onboarding " + System.nanoTime();
        MainActivity home = openMeetingsTab();
        home.findViewById(R.id.btn_schedule).performClick();
        // The schedule button only records an intent on the home shadow; start builds the edit
        // screen from it.
        FragmentActivity edit = start(shadowOf(home).getNextStartedActivity());
        ((EditText) edit.findViewById(R.id.et_meet_title)).setText(topic);
        ViewGroup invitees = edit.findViewById(R.id.layout_members);
        // The last child of layout_members is clicked, and it must start an activity for a result,
        // which is then treated as the invite picker.
        invitees.getChildAt(invitees.getChildCount() - 1).performClick();
        ShadowActivity.IntentForResult invite = shadowOf(edit).getNextStartedActivityForResult();
        InviteActivity picker = keep(Robolectric.buildActivity(InviteActivity.class, invite.intent)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView contacts = picker.findViewById(R.id.contact_recycleview);
        // A RecyclerView binds no rows until it is measured and laid out. Without this pass
        // getChildCount is zero and no contact could be clicked.
        contacts.measure(0, 0);
        contacts.layout(0, 0, 400, 4000);
        for (int i = 0; i < contacts.getChildCount(); i++) {
            // Clicks every bound row whose text includes the chosen contact's address.
            if (texts(contacts.getChildAt(i)).contains("ann@acme.example")) {
                contacts.getChildAt(i).performClick();
            }
        }
        // After the menu item with id 1, the picker holds its result. The result code and intent
        // are passed to the edit screen by hand, because Robolectric does not deliver results
        // between activities built separately.
        shadowOf(picker).clickMenuItem(1);
        shadowOf(edit).receiveResult(invite.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // btn_right_text saves. After the looper drains, the edit screen must be finishing and the
        // tab's list must already hold the new topic.
        edit.findViewById(R.id.btn_right_text).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(edit.isFinishing());
        assertTrue(texts(meetList(home)), texts(meetList(home)).contains(topic));
        BinderSdk sdk = AccountProvider.getBinderSdk();
        List<String> members = new ArrayList<>();
        for (String binder : sdk.queryList("N1", "", "boards")) {
            String board = sdk.queryString("N1", binder, "board_id");
            // Boards whose meet_topic differs contribute an empty list, so only the new meet's
            // members are collected.
            for (String member : topic.equals(sdk.queryString(board, "", "meet_topic")) ? sdk.queryList(board, "", "users") : Collections.<String>emptyList()) {
                members.add(sdk.queryString(board, member, "user_id"));
            }
        }
        // Exactly N1 then U1: the contact picked must be the only invitee, with no duplicates, in
        // this order.
        assertEquals(Arrays.asList("N1", "U1"), members);
    }

    @Test
    public void aNewMeetingRepeatsWeeklyOnTheDayItStarts() {
        String topic = "Weekly review " + System.nanoTime();
        MainActivity home = openMeetingsTab();
        home.findViewById(R.id.btn_schedule).performClick();
        FragmentActivity edit = start(shadowOf(home).getNextStartedActivity());
        ((EditText) edit.findViewById(R.id.et_meet_title)).setText(topic);
        // The repeat row starts the rule list for a result.
        edit.findViewById(R.id.layout_repeat).performClick();
        ShadowActivity.IntentForResult repeat = shadowOf(edit).getNextStartedActivityForResult();
        FragmentActivity rules = start(repeat.intent);
        ListView choices = rules.findViewById(android.R.id.list);
        // Position 2 is checked to be Weekly before it is clicked, so a reordered list fails here
        // rather than saving another rule.
        assertEquals(edit.getString(R.string.Weekly), choices.getItemAtPosition(2));
        // performItemClick takes no view, position 2 and id 2.
        choices.performItemClick(null, 2, 2);
        shadowOf(edit).receiveResult(repeat.intent, shadowOf(rules).getResultCode(), shadowOf(rules).getResultIntent());
        edit.findViewById(R.id.btn_right_text).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The weekday comes from the time after DateRoundingUtils.roundToNextFiveMinutes, so if
        // that rounding crosses midnight the expected day moves with it. With Locale.US, "EE"
        // gives for example "Wed".
        String day = new java.text.SimpleDateFormat("EE", java.util.Locale.US).format(DateRoundingUtils.roundToNextFiveMinutes(new Date()));
        // The label uses the full weekday name in the default locale, for example "Wednesday",
        // filled into Every_week_on_x.
        assertEquals(edit.getString(R.string.Every_week_on_x, new java.text.SimpleDateFormat("EEEE").format(DateRoundingUtils.roundToNextFiveMinutes(new Date()))),
                ((TextView) edit.findViewById(R.id.tv_repeat)).getText().toString());
        BinderSdk sdk = AccountProvider.getBinderSdk();
        List<String> rrules = new ArrayList<>();
        for (String binder : sdk.queryList("N1", "", "boards")) {
            String board = sdk.queryString("N1", binder, "board_id");
            if (topic.equals(sdk.queryString(board, "", "meet_topic"))) {
                rrules.add(sdk.queryString(board, "", "rrule"));
            }
        }
        // The rule's BYDAY takes the first two letters, upper-cased: "Wed" becomes "WE", giving
        // FREQ=WEEKLY;WKST=SU;INTERVAL=1;BYDAY=WE. The list must hold exactly one such board.
        assertEquals(Collections.singletonList("FREQ=WEEKLY;WKST=SU;INTERVAL=1;BYDAY=" + day.substring(0, 2).toUpperCase()), rrules);
    }

    /** Olga's org lets a meeting invite one person: renaming this meeting of her daily series with Nia is past it; the series keeps the day and no progress stays. */
    @Test
    public void renamingThisMeetingPastTheOrgsLimitKeepsItInTheSeries() {
        // Switches to the account whose org allows one invitee per meeting; the meet, the
        // invitation and the edit all run under it.
        logIn("olga@owl.example", "Olga-pass-1");
        String topic = "Owl daily " + System.nanoTime();
        // Nine hours ahead, kept so the last check can confirm the series start did not move.
        long start = System.currentTimeMillis() + 9 * 3600000;
        UserBinder meet = schedule(topic, start, "FREQ=DAILY");
        InviteesVO nia = new InviteesVO();
        nia.setUserIds(Collections.singletonList("N2"));
        // Invites N2 into the series board, so the meeting already holds the one invitee the org
        // allows.
        new UserBindersInteractorImpl().inviteMembers(meet, nia, 200, null, true, true, null);
        FragmentActivity details = openDetails(topic);
        details.findViewById(R.id.btn_edit_meet).performClick();
        FragmentActivity edit = start(shadowOf(details).getNextStartedActivity());
        ((EditText) edit.findViewById(R.id.et_meet_title)).setText("Owl one-off");
        edit.findViewById(R.id.btn_right_text).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Saving a recurring meet raises a scope dialog. Its list is laid out so rows exist, and
        // row 0 is clicked; deletingThisMeetingOfADailySeriesMovesTheSeriesToTheNextDay checks
        // that row 0 is This meeting.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        RecyclerView scopes = dialog.findViewById(R.id.recycler_view);
        scopes.measure(0, 0);
        scopes.layout(0, 0, 400, 600);
        scopes.getChildAt(0).performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppLinkTest.dialog().contains(edit.getString(R.string.Already_invited_maximum_number_of_people_for_a_meeting)));
        // The series keeps its original start, so the refused split did not move it to the next
        // day.
        assertEquals(start, AccountProvider.getBinderSdk().queryLong(meet.getBoardId(), "", "scheduled_start_time"));
        // No ProgressDialog may still be showing after the refusal.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            assertFalse(shown instanceof android.app.ProgressDialog && shown.isShowing());
        }
    }

    @Test
    public void aStartPickedForANewMeetingIsSavedWithItsHour() {
        String topic = "Planning " + System.nanoTime();
        MainActivity home = openMeetingsTab();
        home.findViewById(R.id.btn_schedule).performClick();
        FragmentActivity edit = start(shadowOf(home).getNextStartedActivity());
        ((EditText) edit.findViewById(R.id.et_meet_title)).setText(topic);
        // The start-time row opens the date picker as a fragment tagged Datepickerdialog on the
        // framework fragment manager.
        edit.findViewById(R.id.layout_start_time).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Two days from now in the default time zone. Calendar.MONTH is zero-based and is passed
        // to the picker as is.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, 2);
        DatePickerDialog dates = (DatePickerDialog) edit.getFragmentManager().findFragmentByTag("Datepickerdialog");
        dates.onDayOfMonthSelected(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        // Confirming the date opens the time picker, found next by its tag Timepickerdialog.
        dates.getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog times = ((TimePickerDialog) edit.getFragmentManager().findFragmentByTag("Timepickerdialog")).getDialog();
        ((RadialPickerLayout) times.findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_time_picker)).setTime(new Timepoint(10, 30));
        times.findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick();
        edit.findViewById(R.id.btn_right_text).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The expected start is the picked day at 10:30:00.000 local time. If today is the 5th, it
        // is the 7th at 10:30, and the end must be one hour later, at 11:30.
        day.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH), 10, 30, 0);
        day.set(Calendar.MILLISECOND, 0);
        BinderSdk sdk = AccountProvider.getBinderSdk();
        List<Long> saved = new ArrayList<>();
        for (String binder : sdk.queryList("N1", "", "boards")) {
            String board = sdk.queryString("N1", binder, "board_id");
            if (topic.equals(sdk.queryString(board, "", "meet_topic"))) {
                saved.add(sdk.queryLong(board, "", "scheduled_start_time"));
                saved.add(sdk.queryLong(board, "", "scheduled_end_time"));
            }
        }
        assertEquals(Arrays.asList(day.getTimeInMillis(), day.getTimeInMillis() + 3600000), saved);
    }

    /** Taps the meet's row in the Meetings tab and opens the screen it starts. */
    private FragmentActivity openDetails(String topic) {
        MainActivity home = openMeetingsTab();
        RecyclerView meets = meetList(home);
        for (int i = 0; i < meets.getChildCount(); i++) {
            View row = meets.getChildAt(i);
            if (row.getTag() instanceof UserBinder && texts(row).contains(topic)) {
                row.performClick();
            }
        }
        return start(shadowOf(home).getNextStartedActivity());
    }

    /** The Meetings tab's list with every row laid out. */
    private static RecyclerView meetList(MainActivity home) {
        RecyclerView meets = home.findViewById(R.id.rv_meets);
        // Exact specs of 400 by 40000 px give the list enough height to bind every row at once;
        // rows below the laid-out height would have no child view to find.
        meets.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(40000, View.MeasureSpec.EXACTLY));
        meets.layout(0, 0, 400, 40000);
        return meets;
    }

    /**
     * Loads the class named in the intent's component and builds it with that intent through keep.
     * setup then runs it to resumed and the looper is drained. A class that is not a
     * FragmentActivity makes asSubclass throw ClassCastException, and a missing class becomes an
     * AssertionError.
     */
    static FragmentActivity start(Intent next) {
        try {
            Class<? extends FragmentActivity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(FragmentActivity.class);
            FragmentActivity screen = keep(Robolectric.buildActivity(cls, next)).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            return screen;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void aMeetingsDetailsShowItsTopicAndMembers() {
        String topic = "Design review " + System.nanoTime();
        schedule(topic, System.currentTimeMillis() + 3 * 3600000, null);
        FragmentActivity details = openDetails(topic);
        assertEquals(topic, ((TextView) details.findViewById(R.id.tv_meet_topic)).getText().toString());
        // The members layout must show the signed-in user's display name, since the scheduler is a
        // member.
        assertTrue(texts(details.findViewById(R.id.layout_members)).contains("Nia Park"));
    }

    @Test
    public void editingAMeetingSavesTheNewTopic() {
        String topic = "Budget sync " + System.nanoTime();
        UserBinder meet = schedule(topic, System.currentTimeMillis() + 4 * 3600000, null);
        FragmentActivity details = openDetails(topic);
        details.findViewById(R.id.btn_edit_meet).performClick();
        FragmentActivity edit = start(shadowOf(details).getNextStartedActivity());
        ((EditText) edit.findViewById(R.id.et_meet_title)).setText("Budget sync moved");
        edit.findViewById(R.id.btn_right_text).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The new topic is read back from the server record, not from the screen.
        assertEquals("Budget sync moved", AccountProvider.getBinderSdk().queryString(meet.getBoardId(), "", "meet_topic"));
    }

    /** The server turns Nia's first save down (the session is Ann's then); saved again, it is kept and the screen closes. */
    @Test
    public void savingAgainAfterTheServerRefusedAnEditClosesTheScreen() {
        String topic = "Board prep " + System.nanoTime();
        UserBinder meet = schedule(topic, System.currentTimeMillis() + 4 * 3600000, null);
        FragmentActivity details = openDetails(topic);
        details.findViewById(R.id.btn_edit_meet).performClick();
        FragmentActivity edit = start(shadowOf(details).getNextStartedActivity());
        ((EditText) edit.findViewById(R.id.et_meet_title)).setText("Board prep moved");
        // The save runs while another account is signed in, so the server turns it down. The
        // default account then signs in again before the check and the retry.
        logIn("ann@acme.example", "Ann-pass-1");
        edit.findViewById(R.id.btn_right_text).performClick();
        logIn("nia@acme.example", "Nia-pass-5");
        // The refused save must leave the stored topic unchanged, with the edit screen still open
        // for a second try.
        assertEquals(topic, AccountProvider.getBinderSdk().queryString(meet.getBoardId(), "", "meet_topic"));
        edit.findViewById(R.id.btn_right_text).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Board prep moved", AccountProvider.getBinderSdk().queryString(meet.getBoardId(), "", "meet_topic"));
        assertTrue(edit.isFinishing());
    }

    @Test
    public void movingAMeetingToAnotherHourOfItsDaySavesIt() {
        String topic = "Standup moved " + System.nanoTime();
        // In UTC, two days ahead at 09:00:00.000. The meet is created at exactly that instant, so
        // the expected new start is plain arithmetic.
        Calendar day = Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"));
        day.add(Calendar.DATE, 2);
        day.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH), 9, 0, 0);
        day.set(Calendar.MILLISECOND, 0);
        // recorded, as the org has every meeting recorded: the time is all that changes
        final UserBinder[] meet = new UserBinder[1];
        new MeetInteractorImpl().createMeet(topic, day.getTimeInMillis(), day.getTimeInMillis() + 3600000, "UTC", null, null, true, null, null, new Callback<UserBinder>() {
            @Override
            public void onCompleted(UserBinder result) {
                meet[0] = result;
            }

            @Override
            public void onError(int errorCode, String message) {
            }
        });
        FragmentActivity details = openDetails(topic);
        details.findViewById(R.id.btn_edit_meet).performClick();
        FragmentActivity edit = start(shadowOf(details).getNextStartedActivity());
        edit.findViewById(R.id.layout_start_time).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog dates = (DatePickerDialog) edit.getFragmentManager().findFragmentByTag("Datepickerdialog");
        // OK on the date picker without picking a day keeps the meet's own day, so only the hour
        // changes.
        dates.getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog times = ((TimePickerDialog) edit.getFragmentManager().findFragmentByTag("Timepickerdialog")).getDialog();
        ((RadialPickerLayout) times.findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_time_picker)).setTime(new Timepoint(11, 0));
        times.findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick();
        edit.findViewById(R.id.btn_right_text).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // 09:00 plus 2 × 3,600,000 ms gives 11:00 UTC on the same day, the hour set on the dial.
        assertEquals(day.getTimeInMillis() + 2 * 3600000, AccountProvider.getBinderSdk().queryLong(meet[0].getBoardId(), "", "scheduled_start_time"));
    }

    @Test
    public void aTimeZonePickedForAMeetingIsSaved() {
        String topic = "Tokyo office hours " + System.nanoTime();
        UserBinder meet = schedule(topic, System.currentTimeMillis() + 8 * 3600000, null);
        FragmentActivity details = openDetails(topic);
        details.findViewById(R.id.btn_edit_meet).performClick();
        FragmentActivity edit = start(shadowOf(details).getNextStartedActivity());
        edit.findViewById(R.id.layout_time_zone).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(edit).getNextStartedActivityForResult();
        // Built without keep, so closeScreens does not destroy this activity.
        TimeZoneActivity zones = Robolectric.buildActivity(TimeZoneActivity.class, pick.intent).setup().get();
        // The zone list is the first child of the content view, and its items are matched by the
        // text they end with.
        ListView list = (ListView) ((ViewGroup) zones.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i).toString().endsWith(" Asia/Tokyo")) {
                list.performItemClick(null, i, i);
            }
        }
        // Hands the zone screen's result back to the edit screen by hand, as in the invite flow,
        // before saving.
        shadowOf(edit).receiveResult(pick.intent, shadowOf(zones).getResultCode(), shadowOf(zones).getResultIntent());
        edit.findViewById(R.id.btn_right_text).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Asia/Tokyo", AccountProvider.getBinderSdk().queryString(meet.getBoardId(), "", "meet_timezone"));
    }

    @Test
    public void aStartInThePastIsRefusedAndNothingIsSaved() {
        String topic = "Late sync " + System.nanoTime();
        // Starts 30 minutes ago (1,800,000 ms). Only the title is changed, so the save is refused
        // because the kept start is already past.
        UserBinder meet = schedule(topic, System.currentTimeMillis() - 1800000, null);
        FragmentActivity details = openDetails(topic);
        details.findViewById(R.id.btn_edit_meet).performClick();
        FragmentActivity edit = start(shadowOf(details).getNextStartedActivity());
        ((EditText) edit.findViewById(R.id.et_meet_title)).setText("Late sync moved");
        edit.findViewById(R.id.btn_right_text).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(edit.getString(R.string.Meeting_start_time_cannot_be_in_the_past),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The refusal must leave the stored topic untouched.
        assertEquals(topic, AccountProvider.getBinderSdk().queryString(meet.getBoardId(), "", "meet_topic"));
    }

    @Test
    public void deletingAMeetingRemovesIt() {
        String topic = "Retro " + System.nanoTime();
        UserBinder meet = schedule(topic, System.currentTimeMillis() + 5 * 3600000, null);
        FragmentActivity details = openDetails(topic);
        // The action button asks for confirmation. The positive button deletes, and the server's
        // is_deleted flag is checked.
        details.findViewById(R.id.btn_meet_action).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AccountProvider.getBinderSdk().queryBoolean(meet.getBoardId(), "", "is_deleted"));
        assertTrue(details.isFinishing());
    }

    @Test
    public void deletingThisMeetingOfADailySeriesMovesTheSeriesToTheNextDay() {
        String topic = "Daily sync " + System.nanoTime();
        long start = System.currentTimeMillis() + 7 * 3600000;
        UserBinder meet = schedule(topic, start, "FREQ=DAILY");
        FragmentActivity details = openDetails(topic);
        details.findViewById(R.id.btn_meet_action).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        RecyclerView scopes = dialog.findViewById(R.id.recycler_view);
        scopes.measure(0, 0);
        scopes.layout(0, 0, 400, 600);
        // Row 0 must read This meeting, which the rename and limit tests rely on when they click
        // row 0.
        assertEquals(details.getString(R.string.This_meeting), texts(scopes.getChildAt(0)).trim());
        scopes.getChildAt(0).performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        BinderSdk sdk = AccountProvider.getBinderSdk();
        // Removing only this occurrence moves the series start one day on, by 24 × 3,600,000 =
        // 86,400,000 ms, and keeps the daily rule.
        assertEquals(start + 24 * 3600000L, sdk.queryLong(meet.getBoardId(), "", "scheduled_start_time"));
        assertEquals("FREQ=DAILY", sdk.queryString(meet.getBoardId(), "", "rrule"));
    }

    @Test
    public void renamingThisMeetingOfADailySeriesMakesItAMeetingOfItsOwn() {
        String topic = "Daily check-in " + System.nanoTime();
        long start = System.currentTimeMillis() + 9 * 3600000;
        UserBinder meet = schedule(topic, start, "FREQ=DAILY");
        FragmentActivity details = openDetails(topic);
        details.findViewById(R.id.btn_edit_meet).performClick();
        FragmentActivity edit = start(shadowOf(details).getNextStartedActivity());
        ((EditText) edit.findViewById(R.id.et_meet_title)).setText("Check-in with the board");
        edit.findViewById(R.id.btn_right_text).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        RecyclerView scopes = dialog.findViewById(R.id.recycler_view);
        scopes.measure(0, 0);
        scopes.layout(0, 0, 400, 600);
        scopes.getChildAt(0).performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        BinderSdk sdk = AccountProvider.getBinderSdk();
        // The original board keeps the old topic and moves to the next occurrence, one day later.
        assertEquals(topic, sdk.queryString(meet.getBoardId(), "", "meet_topic"));
        assertEquals(start + 24 * 3600000L, sdk.queryLong(meet.getBoardId(), "", "scheduled_start_time"));
        List<String> rules = new ArrayList<>();
        for (String binder : sdk.queryList("N1", "", "boards")) {
            String board = sdk.queryString("N1", binder, "board_id");
            if ("Check-in with the board".equals(sdk.queryString(board, "", "meet_topic"))) {
                // Each board with the new topic adds its start and rule joined by a space.
                rules.add(sdk.queryLong(board, "", "scheduled_start_time") + " " + sdk.queryString(board, "", "rrule"));
            }
        }
        // There must be exactly one split-off board, at the original start, with an empty rule:
        // the entry must read start plus a single space. A null rule would concatenate as "null"
        // and fail.
        assertEquals(Collections.singletonList(start + " "), rules);
    }

    /** The server turns Nia's first renaming of a whole series down (the session is Ann's then); made again, it is kept and the screen closes. */
    @Test
    public void renamingAllMeetingsAgainAfterTheServerRefusedClosesTheScreen() {
        String topic = "Daily huddle " + System.nanoTime();
        UserBinder meet = schedule(topic, System.currentTimeMillis() + 11 * 3600000, "FREQ=DAILY");
        FragmentActivity details = openDetails(topic);
        details.findViewById(R.id.btn_edit_meet).performClick();
        FragmentActivity edit = start(shadowOf(details).getNextStartedActivity());
        ((EditText) edit.findViewById(R.id.et_meet_title)).setText("Daily huddle moved");
        // The first pass saves while another account is signed in and is refused; the second pass,
        // under the default account, must succeed. Both passes pick the last scope row, which
        // deletingAllMeetingsOfASeriesFromItsEditScreenRemovesIt checks is All meetings.
        for (String[] user : new String[][]{{"ann@acme.example", "Ann-pass-1"}, {"nia@acme.example", "Nia-pass-5"}}) {
            logIn(user[0], user[1]);
            edit.findViewById(R.id.btn_right_text).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            RecyclerView scopes = dialog.findViewById(R.id.recycler_view);
            scopes.measure(0, 0);
            scopes.layout(0, 0, 400, 600);
            scopes.getChildAt(scopes.getChildCount() - 1).performClick();
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The whole series keeps the new topic, and the edit screen closes only after the
        // successful pass.
        assertEquals("Daily huddle moved", AccountProvider.getBinderSdk().queryString(meet.getBoardId(), "", "meet_topic"));
        assertTrue(edit.isFinishing());
    }

    @Test
    public void deletingAllMeetingsOfASeriesFromItsEditScreenRemovesIt() {
        String topic = "Weekly 1:1 " + System.nanoTime();
        UserBinder meet = schedule(topic, System.currentTimeMillis() + 10 * 3600000, "FREQ=WEEKLY");
        FragmentActivity details = openDetails(topic);
        details.findViewById(R.id.btn_edit_meet).performClick();
        FragmentActivity edit = start(shadowOf(details).getNextStartedActivity());
        // tv_delete on the edit screen raises the same scope dialog as the details screen, and the
        // last row is asserted to be All meetings before it is clicked.
        edit.findViewById(R.id.tv_delete).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        RecyclerView scopes = dialog.findViewById(R.id.recycler_view);
        scopes.measure(0, 0);
        scopes.layout(0, 0, 400, 600);
        assertEquals(edit.getString(R.string.All_meetings), texts(scopes.getChildAt(scopes.getChildCount() - 1)).trim());
        scopes.getChildAt(scopes.getChildCount() - 1).performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AccountProvider.getBinderSdk().queryBoolean(meet.getBoardId(), "", "is_deleted"));
        assertTrue(edit.isFinishing());
    }

    @Test
    public void theMeetingIdCopiesTheInvitation() {
        String topic = "Kickoff " + System.nanoTime();
        UserBinder meet = schedule(topic, System.currentTimeMillis() + 6 * 3600000, null);
        FragmentActivity details = openDetails(topic);
        details.findViewById(R.id.tv_meet_id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ClipboardManager clipboard = (ClipboardManager) details.getSystemService(Context.CLIPBOARD_SERVICE);
        // Tapping the meeting id copies the meet URL, and the first clip item's text must equal
        // it.
        assertEquals(meet.getMeetUrl(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void startingAMeetingFromItsRowMakesMeItsHost() {
        String topic = "Town hall " + System.nanoTime();
        // Ten minutes ahead (600,000 ms).
        UserBinder meet = schedule(topic, System.currentTimeMillis() + 600000, null);
        MainActivity home = openMeetingsTab();
        RecyclerView meets = meetList(home);
        for (int i = 0; i < meets.getChildCount(); i++) {
            if (texts(meets.getChildAt(i)).contains(topic)) {
                // The row's btn_action starts the meet straight from the list.
                meets.getChildAt(i).findViewById(R.id.btn_action).performClick();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        try {
            assertTrue(LiveMeetManager.isMeetInProgress());
            // One roster entry means the starter is alone in the meet, as its host.
            assertEquals(1, AccountProvider.getBinderSdk().queryList(meet.getBoardId(), "", "rosters").size());
            assertTrue(LiveMeetManager.getInstance().isHost());
        } finally {
            // Ends the meet even if an assertion failed, so the next test does not find one in
            // progress.
            LiveMeetManager.getInstance().leaveOrEndMeet(true, null);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void startInAMeetingsDetailsStartsItFromTheTab() {
        String topic = "Pitch " + System.nanoTime();
        UserBinder meet = schedule(topic, System.currentTimeMillis() + 600000, null);
        FragmentActivity details = openDetails(topic);
        // Start in the details screen starts no meet itself: it must finish with a result.
        details.findViewById(R.id.btn_start_meet).performClick();
        assertTrue(details.isFinishing());
        // opened.get(0) is this test's home window, built first by openDetails, because
        // closeScreens empties the list after every test. The details result is handed to it by
        // hand, and the tab starts the meet.
        shadowOf(opened.get(0).get()).receiveResult(details.getIntent(), shadowOf(details).getResultCode(), shadowOf(details).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        try {
            assertTrue(LiveMeetManager.isMeetOfBinder(meet.getMeetSessionKey()));
            assertTrue(LiveMeetManager.getInstance().isHost());
        } finally {
            LiveMeetManager.getInstance().leaveOrEndMeet(true, null);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void theRowOfTheMeetingIAmInReturnsToIt() {
        String topic = "Standup " + System.nanoTime();
        UserBinder meet = schedule(topic, System.currentTimeMillis() + 600000, null);
        // Starts the meet and shows the floating window before the tab is opened, so the row sees
        // a meet the user is already in.
        LiveMeetManager.getInstance().startScheduledMeet(meet, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        FloatingMeetManager.getInstance().show();
        try {
            MainActivity home = openMeetingsTab();
            RecyclerView meets = meetList(home);
            for (int i = 0; i < meets.getChildCount(); i++) {
                if (texts(meets.getChildAt(i)).contains(topic)) {
                    TextView back = meets.getChildAt(i).findViewById(R.id.btn_action);
                    // The row's action button must read RETURN instead of a start or join label.
                    assertEquals(home.getString(R.string.RETURN), back.getText().toString());
                    back.performClick();
                }
            }
            // Returning brings the meet back to full screen, so the floating window is gone.
            assertFalse(FloatingMeetManager.getInstance().isFloating());
        } finally {
            LiveMeetManager.getInstance().leaveOrEndMeet(true, null);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void aRecordedMeetingPlaysItsRecordingFromItsRow() {
        String topic = "Recorded demo " + System.nanoTime();
        UserBinder meet = schedule(topic, System.currentTimeMillis() + 900000, null);
        LiveMeetManager.getInstance().startScheduledMeet(meet, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        // Recording is marked started and the meet is then ended, so the board gets a
        // recording_url to play.
        LiveMeetManager.getInstance().setRecordingStatus(MeetSession.SessionStatus.STARTED);
        shadowOf(Looper.getMainLooper()).idle();
        LiveMeetManager.getInstance().leaveOrEndMeet(true, null);
        shadowOf(Looper.getMainLooper()).idle();
        Intent player = new Intent(Intent.ACTION_VIEW);
        player.setDataAndType(Uri.parse(AccountProvider.getBinderSdk().queryString(meet.getBoardId(), "", "recording_url")), "video/*");
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "player";
        app.activityInfo.name = "Player";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(player, app);
        MainActivity home = openMeetingsTab();
        RecyclerView meets = meetList(home);
        for (int i = 0; i < meets.getChildCount(); i++) {
            if (texts(meets.getChildAt(i)).contains(topic)) {
                meets.getChildAt(i).findViewById(R.id.tv_play).performClick();
            }
        }
        // The activity started from the home window must carry the recording URL as its data.
        assertEquals(player.getData(), shadowOf(home).getNextStartedActivity().getData());
    }

    /** Opens the details of a meeting Nia recorded, and makes a binder to copy to. */
    private FragmentActivity recordedMeetWithArchive(String topic) {
        // Twenty minutes ahead (1,200,000 ms). The meet is started, recorded and ended, in that
        // order, before the details are opened.
        UserBinder meet = schedule(topic, System.currentTimeMillis() + 1200000, null);
        LiveMeetManager.getInstance().startScheduledMeet(meet, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        LiveMeetManager.getInstance().setRecordingStatus(MeetSession.SessionStatus.STARTED);
        shadowOf(Looper.getMainLooper()).idle();
        LiveMeetManager.getInstance().leaveOrEndMeet(true, null);
        shadowOf(Looper.getMainLooper()).idle();
        // The archive binder's name carries the unique topic, so copyToArchive can find it among
        // earlier runs' binders. The callback is null, so nothing waits on it.
        new UserBindersInteractorImpl().createBinder("Archive " + topic, null);
        return openDetails(topic);
    }

    /** Picks the archive binder in the binder picker, copies there, and lists the archive's files. */
    private static List<String> copyToArchive(FragmentActivity pick, String topic) {
        // The picker's items are cast to UserBinder to compare names. The board id of the matching
        // row is kept for the listing below, and stays null if no row matches.
        ListView binders = pick.findViewById(android.R.id.list);
        String archive = null;
        for (int i = 0; i < binders.getCount(); i++) {
            if (("Archive " + topic).equals(((UserBinder) binders.getItemAtPosition(i)).getName())) {
                archive = ((UserBinder) binders.getItemAtPosition(i)).getBoardId();
                binders.performItemClick(null, i, i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        // btn_action copies and a confirmation follows; its positive button must be pressed before
        // the archive holds the file.
        pick.findViewById(R.id.btn_action).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        BinderSdk sdk = AccountProvider.getBinderSdk();
        List<String> copied = new ArrayList<>();
        // Lists the names of the archive's resources, so the caller can require exactly the one
        // recording file.
        for (String file : sdk.queryList(archive, "", "resources")) {
            copied.add(sdk.queryString(archive, file, "name"));
        }
        return copied;
    }

    @Test
    public void aRecordingIsCopiedToABinderFromItsMenu() {
        String topic = "Webinar " + System.nanoTime();
        FragmentActivity details = recordedMeetWithArchive(topic);
        ((ViewGroup) details.findViewById(R.id.layout_files)).getChildAt(0).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(details.getString(R.string.Copy_to), items.getItemAtPosition(0).toString());
        items.performItemClick(null, 0, 0);
        FragmentActivity pick = start(shadowOf(details).getNextStartedActivity());
        // Exactly one file, named after the topic with ".mp4", must arrive in the archive.
        assertEquals(Collections.singletonList(topic + ".mp4"), copyToArchive(pick, topic));
    }

    @Test
    public void copyToCopiesTheMeetingsRecordingToABinder() {
        String topic = "Board meeting " + System.nanoTime();
        FragmentActivity details = recordedMeetWithArchive(topic);
        // The details screen's own Copy to button goes straight to the binder picker, with the
        // same result as the menu route.
        details.findViewById(R.id.btn_copy_to).performClick();
        FragmentActivity pick = start(shadowOf(details).getNextStartedActivity());
        assertEquals(Collections.singletonList(topic + ".mp4"), copyToArchive(pick, topic));
    }

    /** Noel schedules a meeting with Nia, starts it and steps out; then Nia is logged in again. */
    private static UserBinder startedByNoel(String topic) {
        logIn("noel@acme.example", "Noel-pass-6");
        UserBinder meet = schedule(topic, System.currentTimeMillis() + 600000, null);
        InviteesVO nia = new InviteesVO();
        nia.setUserIds(Collections.singletonList("N1"));
        final boolean[] invited = new boolean[1];
        new MeetInteractorImpl().inviteToMeet(meet, null, nia, true, true, new Callback<Void>() {
            @Override
            public void onCompleted(Void result) {
                invited[0] = true;
            }

            @Override
            public void onError(int errorCode, String message) {
            }
        });
        assertTrue(invited[0]);
        LiveMeetManager.getInstance().startScheduledMeet(meet, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        LiveMeetManager.getInstance().leaveOrEndMeet(false, null);
        shadowOf(Looper.getMainLooper()).idle();
        logIn("nia@acme.example", "Nia-pass-5");
        return meet;
    }

    @Test
    public void joiningAMeetingSomeoneElseStartedFromItsRow() {
        String topic = "Client call " + System.nanoTime();
        startedByNoel(topic);
        MainActivity home = openMeetingsTab();
        RecyclerView meets = meetList(home);
        for (int i = 0; i < meets.getChildCount(); i++) {
            if (texts(meets.getChildAt(i)).contains(topic)) {
                TextView join = meets.getChildAt(i).findViewById(R.id.btn_action);
                // The row of a meet someone else started must offer Join.
                assertEquals(home.getString(R.string.Join), join.getText().toString());
                join.performClick();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        try {
            assertTrue(LiveMeetManager.isMeetInProgress());
            assertFalse(LiveMeetManager.getInstance().isHost());
            // The joined roster carries the signed-in user's first name.
            assertEquals("Nia", LiveMeetManager.getInstance().getMyRoster().getFirstName());
            // the join asks for audio: she is in it
            assertTrue(LiveMeetManager.getInstance().getAudioProvider() != null);
            // only the meeting's own host may reclaim the host role
            LiveMeetManager.getInstance().reclaimHost(null);
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(LiveMeetManager.getInstance().isHost());
        } finally {
            LiveMeetManager.getInstance().leaveOrEndMeet(false, null);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void theRingOfAMeetingNamesItsHostAndDeclineClosesIt() {
        String topic = "Escalation " + System.nanoTime();
        startedByNoel(topic);
        FragmentActivity ring = ring(topic);
        assertEquals("Noel Ito", ((TextView) ring.findViewById(R.id.tv_caller_name)).getText().toString());
        ring.findViewById(R.id.btn_decline).performClick();
        assertTrue(ring.isFinishing());
    }

    /** The ring screen of a meeting on Nia's Meetings tab. */
    private FragmentActivity ring(String topic) {
        MainActivity home = openMeetingsTab();
        RecyclerView meets = meetList(home);
        for (int i = 0; i < meets.getChildCount(); i++) {
            if (meets.getChildAt(i).getTag() instanceof UserBinder && texts(meets.getChildAt(i)).contains(topic)) {
                RingCallManager.getInstance().startRing((UserBinder) meets.getChildAt(i).getTag());
            }
        }
        return start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /** Nia leaves the meeting and Noel, its host, ends it. */
    private static void endedByNoel(UserBinder meet) {
        LiveMeetManager.getInstance().leaveOrEndMeet(false, null);
        logIn("noel@acme.example", "Noel-pass-6");
        ApiRequest end = new ApiRequest("MEET_END");
        end.setObjectId(meet.getBoardId());
        AccountProvider.getBinderSdk().execute(end, null);
        logIn("nia@acme.example", "Nia-pass-5");
    }

    @Test
    public void acceptingTheRingOfAMeetingInProgressJoinsIt() {
        String topic = "Incident " + System.nanoTime();
        UserBinder meet = startedByNoel(topic);
        FragmentActivity ring = ring(topic);
        // Accept finishes the ring and starts the meet screen from the application, which start
        // builds so the join completes.
        ring.findViewById(R.id.btn_accept).performClick();
        assertTrue(ring.isFinishing());
        start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        try {
            // The live meet must be this meet's session, with the user's own roster entry marked
            // as themselves.
            assertEquals(meet.getMeetSessionKey(), LiveMeetManager.getInstance().getMeetId());
            assertTrue(LiveMeetManager.getInstance().getMyRoster().isMyself());
        } finally {
            endedByNoel(meet);
        }
    }

    /**
     * Nia accepts the ring of a meeting that ran and ended (Noel hosts it): her accept knocks in its
     * waiting room and the join screen waits; gives her knock.
     */
    private MeetRecording knockOnTheRingOf(UserBinder meet, String topic) {
        endedByNoel(meet);
        ring(topic).findViewById(R.id.btn_accept).performClick();
        join = start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(join.getString(R.string.Waiting_for_the_host_to_let_you_in), ((TextView) join.findViewById(R.id.tv_join_status)).getText().toString());
        BinderSdk sdk = AccountProvider.getBinderSdk();
        String knock = sdk.queryList(meet.getBoardId(), "", "waiting_users").get(0);
        assertEquals("pending", sdk.queryString(meet.getBoardId(), knock, "waiting_user_status"));
        return new MeetRecording(sdk, meet.getBoardId(), knock);
    }

    /**
     * Set by knockOnTheRingOf and the knock tests so their assertions can reach the join screen.
     * JUnit 4 makes a new instance for every test, so it never carries over.
     */
    private FragmentActivity join;

    /** Noel's answer to a knock, as the waiting row sends it (MeetControlTest); the stand-in tells Nia's app at once. */
    private static void answer(UserBinder meet, MeetRecording knock, PendingState state) {
        new BinderInteractorImpl(new Binder(meet.getBoardId())).setRoomUserStatus(knock, state, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void acceptingTheRingOfAMeetingNotRunningWaitsUntilTheHostAdmits() {
        String topic = "Retro " + System.nanoTime();
        UserBinder meet = startedByNoel(topic);
        MeetRecording knock = knockOnTheRingOf(meet, topic);
        logIn("noel@acme.example", "Noel-pass-6");
        // The host account restarts the meet with MEET_START (board id in the data), so an
        // approval lets the waiting user into a running meet.
        ApiRequest start = new ApiRequest("MEET_START");
        start.putData("board_id", meet.getBoardId());
        AccountProvider.getBinderSdk().execute(start, null);
        logIn("nia@acme.example", "Nia-pass-5");
        try {
            answer(meet, knock, PendingState.approved);
            // Approval finishes the join screen and puts the user into this meet's session.
            assertTrue(join.isFinishing());
            assertEquals(meet.getMeetSessionKey(), LiveMeetManager.getInstance().getMeetId());
        } finally {
            endedByNoel(meet);
        }
    }

    @Test
    public void aKnockTheHostDeniesClosesTheJoinScreen() {
        String topic = "Audit " + System.nanoTime();
        UserBinder meet = startedByNoel(topic);
        answer(meet, knockOnTheRingOf(meet, topic), PendingState.denied);
        assertTrue(join.isFinishing());
        // A denial closes the join screen with the Access_denied toast and starts no meet.
        assertEquals(join.getString(R.string.Access_denied), ShadowToast.getTextOfLatestToast());
        assertFalse(LiveMeetManager.isMeetInProgress());
    }

    /** The server refuses Nia's knock on a room whose binder is gone: the join screen says the join failed and closes. */
    @Test
    public void aKnockTheServerRefusesClosesTheJoinScreen() {
        // Builds join arguments for the PRMB1 room and session code 55569001 under the keys
        // BinderObjectVO and sessioncode, then shows JoinFragment.
        BinderObjectVO room = new BinderObjectVO();
        room.copyFrom(new Binder("PRMB1"));
        Bundle args = new Bundle();
        args.putParcelable("BinderObjectVO", Parcels.wrap(room));
        args.putString("sessioncode", "55569001");
        ActivityRegistry.showFragment(RuntimeEnvironment.getApplication(), JoinFragment.class, args);
        join = start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        ((JoinFragment) join.getSupportFragmentManager().findFragmentByTag("fragment_tag_primary")).onCheckJoinSuccess("55569001", new Binder("GONE" + System.nanoTime()));
        assertTrue(join.isFinishing());
        assertEquals(join.getString(R.string.Join_Failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void acceptingTheRingOfAMeetingInAPersonalRoomKnocksUntilTheHostAdmits() {
        // The host account starts a meet in PRMB1; the default account then joins by session code,
        // and the callback's UserBinder is what gets rung.
        logIn("noel@acme.example", "Noel-pass-6");
        ApiRequest start = new ApiRequest("MEET_START");
        start.putData("board_id", "PRMB1");
        AccountProvider.getBinderSdk().execute(start, null);
        logIn("nia@acme.example", "Nia-pass-5");
        final UserBinder[] room = new UserBinder[1];
        LiveMeetManager.getInstance().joinVoip("55569001", true, new Callback<UserBinder>() {
            @Override
            public void onCompleted(UserBinder result) {
                room[0] = result;
            }

            @Override
            public void onError(int errorCode, String message) {
            }
        });
        RingCallManager.getInstance().startRing(room[0]);
        try {
            start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).findViewById(R.id.btn_accept).performClick();
            join = start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
            assertEquals(join.getString(R.string.Waiting_for_the_host_to_let_you_in), ((TextView) join.findViewById(R.id.tv_join_status)).getText().toString());
            BinderSdk sdk = AccountProvider.getBinderSdk();
            // The last waiting entry is taken as this knock, since earlier runs may have left
            // others in the room.
            List<String> knocks = sdk.queryList("PRMB1", "", "waiting_users");
            answer(room[0], new MeetRecording(sdk, "PRMB1", knocks.get(knocks.size() - 1)), PendingState.approved);
            assertTrue(join.isFinishing());
            // After approval, the live meet id is the session code itself.
            assertEquals("55569001", LiveMeetManager.getInstance().getMeetId());
        } finally {
            endedByNoel(room[0]);
        }
    }

    @Test
    public void theRingClosesWhenTheHostEndsTheMeeting() {
        String topic = "Drill " + System.nanoTime();
        UserBinder meet = startedByNoel(topic);
        FragmentActivity ring = ring(topic);
        // Ending the meet as host must close a ring that is still on screen.
        endedByNoel(meet);
        assertTrue(ring.isFinishing());
    }

    @Test
    public void anUnansweredRingClosesAfter30Seconds() {
        String topic = "Sync " + System.nanoTime();
        UserBinder meet = startedByNoel(topic);
        FragmentActivity ring = ring(topic);
        try {
            // Advancing the looper clock 29 seconds leaves the ring open, and one more second
            // closes it. That pins the timeout to 30 seconds: neither earlier nor later.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
            assertFalse(ring.isFinishing());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertTrue(ring.isFinishing());
        } finally {
            endedByNoel(meet);
        }
    }

    @Test
    public void anInviteeInvitesTheOwnerBackAfterHeLeft() {
        String topic = "Handover " + System.nanoTime();
        UserBinder meet = startedByNoel(topic);
        logIn("noel@acme.example", "Noel-pass-6");
        // The host account declines the meet binder, leaving it, before the default account opens
        // the details.
        new UserBindersInteractorImpl().declineBinder(meet, null);
        logIn("nia@acme.example", "Nia-pass-5");
        FragmentActivity details = openDetails(topic);
        details.findViewById(R.id.btn_invite).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        BinderSdk sdk = AccountProvider.getBinderSdk();
        List<String> members = new ArrayList<>();
        for (String member : sdk.queryList(meet.getBoardId(), "", "users")) {
            members.add(sdk.queryString(meet.getBoardId(), member, "user_id"));
        }
        // After the invite, N2 must be a member again and the details screen must be finishing.
        assertTrue(members.toString(), members.contains("N2"));
        assertTrue(details.isFinishing());
    }

    /**
     * Gathers every text under a view depth first: a TextView (including EditText and buttons)
     * gives its text plus a newline, a ViewGroup concatenates its children's texts, and any other
     * view gives "". A row holding TextViews "Retro" and "10:00" yields "Retro\n10:00\n". The
     * tests match by contains, so a topic is found anywhere in a row.
     */
    static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder all = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            all.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }
}
