/*
 * Tests another user's profile screen as reached from the contacts tab: shared conversations,
 * chat, calls and presence. Setup signs in and creates six conversations, each inviting a second
 * account by e-mail. openBobsProfile builds the home window, clicks the contact row showing that
 * e-mail and builds ProfileDetailsActivity from the started intent. Some tests use
 * AppLinkTest.logIn to act as the other account and then switch back. Tests that start a meeting
 * or change presence undo it in a finally block.
 */
package com.belrazo.mepsdk.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrazo.binder.core.AccountProvider;
import com.belrazo.binder.model.entity.MeetRecording;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.AuthInteractorImpl;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.interactor.PresenceInteractorImpl;
import com.belrazo.binder.model.interactor.UserBindersInteractorImpl;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.isdk.BinderSdk;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.isdk.json.ApiRequest;
import com.belrazo.meetsdk.MeetParticipant;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.calendar.CallNowFragment;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepwl.integration.AppLinkTest;

import org.junit.Before;
import org.parceler.Parcels;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Another user's profile, opened from the contacts tab. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h760dp-xhdpi")
public class UserProfileTest {

    /**
     * Callback that keeps the last completed result; an error leaves value null rather than
     * throwing.
     */
    private static class Result<T> implements Callback<T> {
        T value;

        @Override
        public void onCompleted(T result) {
            value = result;
        }

        @Override
        public void onError(int errorCode, String message) {
        }
    }

    @Before
    public void annSharesSixConversationsWithBob() {
        MyProfileInteractorImpl.getInstance().release();
        // The sign-in result is not checked here; the calls that follow depend on it having
        // completed.
        new AuthInteractorImpl().setUserPrivacy("ann@acme.example", null, "Ann-pass-1", null, false, new Result<>());
        InviteesVO bob = new InviteesVO();
        bob.setEmails(Collections.singletonList("bob@acme.example"));
        for (int i = 0; i < 6; i++) {
            Result<UserBinder> created = new Result<>();
            // created.value is used on the next line, so createBinder must complete within the
            // call.
            new UserBindersInteractorImpl().createBinder("Shared " + i, created);
            // Each new conversation invites only the second account's e-mail; 200 and the flags
            // are passed as given.
            new UserBindersInteractorImpl().inviteMembers(created.value, bob, 200, null, true, true, new Result<>());
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search: a TextView matches by containment, a ViewGroup matches if any descendant
     * does, and any other view never matches.
     */
    private static boolean shows(View v, String text) {
        if (v instanceof TextView) {
            return ((TextView) v).getText().toString().contains(text);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (shows(((ViewGroup) v).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    private static RecyclerView laidOut(RecyclerView list) {
        list.measure(0, 0);
        // Laying out at 400 by 2000 makes the RecyclerView create its rows, so getChildCount is
        // non-zero.
        list.layout(0, 0, 400, 2000);
        return list;
    }

    private Activity openBobsProfile() {
        MainActivity home = Robolectric.setupActivity(MainActivity.class);
        TabLayout tabs = home.findViewById(R.id.main_tabs);
        // Index 1 is used as the contacts tab.
        tabs.getTabAt(1).select();
        idle();
        RecyclerView contacts = laidOut(home.findViewById(R.id.contact_recycleview));
        for (int i = 0; i < contacts.getChildCount(); i++) {
            // Every row showing the e-mail is clicked; the next started intent is then taken as
            // the profile screen.
            if (shows(contacts.getChildAt(i), "bob@acme.example")) {
                contacts.getChildAt(i).performClick();
            }
        }
        Activity profile = Robolectric.buildActivity(ProfileDetailsActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        idle();
        return profile;
    }

    @Test
    public void bobsProfileListsSharedConversations() {
        Activity profile = openBobsProfile();
        assertEquals("Bob Ray", ((TextView) profile.findViewById(R.id.profile_detail_name)).getText().toString());
        // Six conversations were shared in setup, but the preview must hold five items; view all
        // must then list at least six, a lower bound that allows other shared conversations.
        assertEquals(5, laidOut(profile.findViewById(R.id.share_conversation_list)).getAdapter().getItemCount());
        profile.findViewById(R.id.view_all).performClick();
        idle();
        RecyclerView all = laidOut(profile.findViewById(R.id.recyclerView));
        assertTrue(all.getAdapter().getItemCount() >= 6);
        for (int i = 0; i < all.getChildCount(); i++) {
            if (shows(all.getChildAt(i), "Shared 5")) {
                all.getChildAt(i).performClick();
            }
        }
        Intent chat = shadowOf(profile).getNextStartedActivity();
        // The clicked row's intent carries object and item ids, and the conversation rebuilt from
        // them must be named Shared 5.
        assertEquals("Shared 5", new UserBinder(chat.getStringExtra("binder_object_id"), chat.getStringExtra("binder_item_id")).getName());
    }

    @Test
    public void chatWithBob() {
        Activity profile = openBobsProfile();
        profile.findViewById(R.id.profile_detail_misc_chat).performClick();
        idle();
        Intent chat = shadowOf(profile).getNextStartedActivity();
        assertEquals(OpenChat.ChatActivity.class.getName(), chat.getComponent().getClassName());
        UserBinder conversation = new UserBinder(chat.getStringExtra("binder_object_id"), chat.getStringExtra("binder_item_id"));
        BinderSdk sdk = AccountProvider.getBinderSdk();
        String board = conversation.getBoardId();
        List<String> members = new ArrayList<>();
        // Maps each of the board's users to its user_id; exactly U1 then U2 are expected, so the
        // chat holds just two members.
        for (String member : sdk.queryList(board, "", "users")) {
            members.add(sdk.queryString(board, member, "user_id"));
        }
        assertEquals(Arrays.asList("U1", "U2"), members);
    }

    @Test
    public void callBob() {
        Activity profile = openBobsProfile();
        assertEquals(View.VISIBLE, profile.findViewById(R.id.profile_detail_misc_call).getVisibility());
        profile.findViewById(R.id.profile_detail_misc_call).performClick();
        Intent call = shadowOf(profile).getNextStartedActivity();
        assertEquals(CallNowFragment.class.getName(), call.getStringExtra("primary_fragment_clazz"));
        // The invitees are Parceler-wrapped inside the fragment-args bundle; unwrap restores the
        // list, whose first entry must carry U2.
        List<UserObjectVO> invitees = Parcels.unwrap(call.getBundleExtra("primary_fragment_args").getParcelable("invitees"));
        assertEquals("U2", invitees.get(0).toUserObject().getUserId());
    }

    /** A call Ann ends with End Meet is over: her next Call starts a new one. */
    @Test
    public void aCallAfterACallThatEnded() {
        Activity profile = openBobsProfile();
        try {
            // Two passes: the second shows that a new call starts after the first was ended with
            // the end button.
            for (int call = 0; call < 2; call++) {
                profile.findViewById(R.id.profile_detail_misc_call).performClick();
                Intent callNow = shadowOf(profile).getNextStartedActivity();
                assertEquals(CallNowFragment.class.getName(), callNow.getStringExtra("primary_fragment_clazz"));
                Activity start = Robolectric.buildActivity(MXStackActivity.class, callNow).setup().get();
                shadowOf(start).clickMenuItem(R.id.menu_start);
                idle();
                // Starting from the menu launches the meeting screen, which is built from the
                // intent the start screen recorded.
                Activity meeting = Robolectric.buildActivity(MXStackActivity.class, shadowOf(start).getNextStartedActivity()).setup().get();
                idle();
                meeting.findViewById(R.id.btn_end).performClick();
                idle();
                assertFalse(LiveMeetManager.isMeetInProgress());
            }
        } finally {
            // Ends any meeting still running, even after a failed assert, so later tests do not
            // find one in progress.
            LiveMeetManager.getInstance().leaveOrEndMeet(true, null);
            idle();
        }
    }

    /** Bob, made host of Ann's call, ends it: Ann's meeting screen closes and her next Call starts a new one. */
    @Test
    public void aCallTheOtherSideEnded() {
        Activity profile = openBobsProfile();
        profile.findViewById(R.id.profile_detail_misc_call).performClick();
        Activity start = Robolectric.buildActivity(MXStackActivity.class, shadowOf(profile).getNextStartedActivity()).setup().get();
        shadowOf(start).clickMenuItem(R.id.menu_start);
        idle();
        Activity meeting = Robolectric.buildActivity(MXStackActivity.class, shadowOf(start).getNextStartedActivity()).setup().get();
        idle();
        BinderSdk sdk = AccountProvider.getBinderSdk();
        // Joins the meeting just started, by its id, while the other account is signed in; the sdk
        // reference fetched before the switch is reused.
        ApiRequest join = new ApiRequest("MEET_JOIN");
        join.putData("session_key", LiveMeetManager.getInstance().getMeetId());
        AppLinkTest.logIn("bob@acme.example", "Bob-pass-2");
        sdk.execute(join, null);
        AppLinkTest.logIn("ann@acme.example", "Ann-pass-1");
        // Makes each participant who is not host a host; participants are cast to MeetRecording to
        // read the host flag.
        for (MeetParticipant participant : LiveMeetManager.getInstance().getParticipants()) {
            if (!((MeetRecording) participant).isHost()) {
                LiveMeetManager.getInstance().setHostTo(participant);
            }
        }
        ApiRequest end = new ApiRequest("MEET_END");
        // The end request targets the meeting's board and is sent by the other account, which is
        // now a host.
        end.setObjectId(LiveMeetManager.getInstance().getBinderObject().getBoardId());
        AppLinkTest.logIn("bob@acme.example", "Bob-pass-2");
        sdk.execute(end, null);
        AppLinkTest.logIn("ann@acme.example", "Ann-pass-1");
        idle();
        // After the looper drain the first account's meeting screen must be finishing, and Call
        // must open the call-now screen again.
        assertTrue(meeting.isFinishing());
        profile.findViewById(R.id.profile_detail_misc_call).performClick();
        assertEquals(CallNowFragment.class.getName(), shadowOf(profile).getNextStartedActivity().getStringExtra("primary_fragment_clazz"));
    }

    /** Bob is out of office with his own message: his profile shows that message. */
    @Test
    public void bobsOutOfOfficeMessageShowsOnHisProfile() {
        AppLinkTest.logIn("bob@acme.example", "Bob-pass-2");
        long now = System.currentTimeMillis();
        // As the other account, sets presence from one second ago to an hour ahead, so the current
        // time falls inside it, with its own message.
        new PresenceInteractorImpl(AccountProvider.getBinderSdk()).updatePresence(now - 1000, now + 3600000, 400, "Back on Monday", new Result<>());
        AppLinkTest.logIn("ann@acme.example", "Ann-pass-1");
        try {
            Activity profile = openBobsProfile();
            assertEquals("Back on Monday", ((TextView) profile.findViewById(R.id.profile_detail_presence_msg)).getText().toString());
        } finally {
            // Runs even if the assert fails: the other account overwrites its presence with zero
            // times, -1 and an empty message, then the first account signs back in.
            AppLinkTest.logIn("bob@acme.example", "Bob-pass-2");
            new PresenceInteractorImpl(AccountProvider.getBinderSdk()).updatePresence(0L, 0L, -1, "", new Result<>());
            AppLinkTest.logIn("ann@acme.example", "Ann-pass-1");
        }
    }
}
