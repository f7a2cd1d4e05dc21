/*
 * Drives the call-now screen under Robolectric. Each test signs in, builds an argument bundle
 * (empty, or carrying invitees taken from a freshly made chat) and opens the fragment in a stack
 * activity. It then types a topic, taps Start and checks the live meet or the server's records
 * through BinderSdk queries. logIn runs before every test and leave runs after it, so a meet one
 * test started is ended before the next test signs in. openCallNow builds the launched activity
 * through MeetingsTabTest.start, which also records it in that class's static list of opened
 * screens.
 */
package com.belrazo.mepsdk.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;

import com.belrazo.binder.core.AccountProvider;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserEntity2;
import com.belrazo.binder.model.interactor.AuthInteractorImpl;
import com.belrazo.binder.model.interactor.UserBindersInteractorImpl;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.isdk.BinderSdk;

import org.parceler.Parcels;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.R;
import com.belrazo.mepwl.integration.AppLinkTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Call now: Nia names a call and starts it at once. */
@RunWith(RobolectricTestRunner.class)
public class CallNowTest {

    @Before
    public void logIn() {
        // The profile singleton is released before the new sign-in, so the session starts without
        // whatever an earlier test loaded into it.
        MyProfileInteractorImpl.getInstance().release();
        // Both callbacks are empty, so a failed sign-in does not stop the test here; it only
        // surfaces in later assertions. MeetingsTabTest.logIn asserts completion instead.
        new AuthInteractorImpl().setUserPrivacy("nia@acme.example", null, "Nia-pass-5", null, false, new Callback<Void>() {
            @Override
            public void onCompleted(Void result) {
            }

            @Override
            public void onError(int errorCode, String message) {
            }
        });
    }

    @After
    public void leave() {
        // Ends any meet the test left running, then drains the main looper so the end is processed
        // before the next test's sign-in.
        LiveMeetManager.getInstance().leaveOrEndMeet(true, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Mutates the caller's bundle by adding is_show_call_topic. It asks UiUtils to launch the
     * fragment inside MXStackActivity, then takes the intent that launch recorded on the
     * application and builds, sets up and idles that activity.
     */
    private static FragmentActivity openCallNow(Bundle args) {
        args.putBoolean("is_show_call_topic", true);
        UiUtils.showFragment(RuntimeEnvironment.getApplication(), MXStackActivity.class, CallNowFragment.class.getName(), args, null);
        return MeetingsTabTest.start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /** A chat of the signed-in user (me) with these two: the call's invitees are its other members. */
    private static Bundle callWith(String me, String... two) {
        // One-element array so the anonymous callback can hand out its result. made[0] is read
        // right after createBinder returns, so the code relies on the callback having run by then;
        // otherwise the getBoardId calls below throw a NullPointerException.
        final UserBinder[] made = new UserBinder[1];
        new UserBindersInteractorImpl().createBinder("Team", new Callback<UserBinder>() {
            @Override
            public void onCompleted(UserBinder result) {
                made[0] = result;
            }

            @Override
            public void onError(int errorCode, String message) {
            }
        });
        InviteesVO invited = new InviteesVO();
        invited.setUserIds(Arrays.asList(two));
        // The ids passed in two are invited into the new chat before its member list is read, so
        // the query below sees them.
        new UserBindersInteractorImpl().inviteMembers(made[0], invited, 200, null, true, true, null);
        BinderSdk sdk = AccountProvider.getBinderSdk();
        ArrayList<UserObjectVO> invitees = new ArrayList<>();
        // Walks the chat's member entries and keeps every one whose user_id differs from me. For
        // callWith("N1", "N2", "U1"), a chat holding N1, N2 and U1 yields the N2 and U1 entries as
        // invitees.
        for (String member : sdk.queryList(made[0].getBoardId(), "", "users")) {
            if (!me.equals(sdk.queryString(made[0].getBoardId(), member, "user_id"))) {
                // Each invitee is a reference to a member entry: the chat's board id as object id
                // and the member's item key as item id, turned into the view object the fragment
                // takes.
                UserEntity2 user = new UserEntity2();
                user.setObjectId(made[0].getBoardId());
                user.setItemId(member);
                invitees.add(UserObjectVO.from(user));
            }
        }
        Bundle args = new Bundle();
        // Parceler wraps the ArrayList so it can travel in the Bundle under the key invitees.
        args.putParcelable("invitees", Parcels.wrap(invitees));
        return args;
    }

    @Test
    public void callingTwoPeopleInvitesThemIntoTheMeet() {
        FragmentActivity call = openCallNow(callWith("N1", "N2", "U1"));
        BinderSdk sdk = AccountProvider.getBinderSdk();
        // The nanoTime suffix makes the topic unique, so the name scan below can only match the
        // meet this test starts.
        String topic = "Team call " + System.nanoTime();
        ((EditText) call.findViewById(R.id.et_meet_number)).setText(topic);
        shadowOf(call).clickMenuItem(R.id.menu_start);
        shadowOf(Looper.getMainLooper()).idle();
        String board = null;
        // Scans N1's boards for the one named with the topic. If none matches, board stays null
        // and the member query below runs with a null board id.
        for (String ub : sdk.queryList("N1", "", "boards")) {
            if (topic.equals(sdk.queryString("N1", ub, "name"))) {
                board = sdk.queryString("N1", ub, "board_id");
            }
        }
        List<String> members = new ArrayList<>();
        for (String member : sdk.queryList(board, "", "users")) {
            members.add(sdk.queryString(board, member, "user_id"));
        }
        // containsAll checks presence, not order or exact size. The list's text is passed as the
        // failure message to show who was actually there.
        assertTrue(members.toString(), members.containsAll(Arrays.asList("N1", "N2", "U1")));
    }

    /** Olga's org lets a meeting invite one person: calling two is past the limit, and the alert says so. */
    @Test
    public void callingPastTheOrgsLimitShowsTheAlert() {
        // Signs in as the account whose org allows only one invitee per meeting; the chat below is
        // created under that account.
        AppLinkTest.logIn("olga@owl.example", "Olga-pass-1");
        FragmentActivity call = openCallNow(callWith("OW1", "N2", "U1"));
        shadowOf(call).clickMenuItem(R.id.menu_start);
        shadowOf(Looper.getMainLooper()).idle();
        // The alert must show the maximum-invitees message followed by the exact suffix " (3/1)".
        assertTrue(AppLinkTest.dialog().contains(call.getString(R.string.Already_invited_maximum_number_of_people_for_a_meeting) + " (3/1)"));
        // The refused start must leave no meet running.
        assertFalse(LiveMeetManager.isMeetInProgress());
    }

    @Test
    public void callNowStartsAMeetWithTheTopicAndAudio() {
        // An empty bundle means no invitees, so Start opens a meet with only the signed-in user.
        FragmentActivity call = openCallNow(new Bundle());
        String topic = "Quick call " + System.nanoTime();
        ((EditText) call.findViewById(R.id.et_meet_number)).setText(topic);
        shadowOf(call).clickMenuItem(R.id.menu_start);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(LiveMeetManager.isMeetInProgress());
        assertEquals(topic, LiveMeetManager.getInstance().getMeetTopic());
        // Audio must be on as soon as the meet starts, with no further tap.
        assertTrue(LiveMeetManager.getInstance().isAudioEnabled());
    }
}
