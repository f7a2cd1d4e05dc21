/*
 * Robolectric tests drive the conversations list of MainActivity against the local binder store,
 * logged in as a seeded user through AuthInteractorImpl.setUserPrivacy. Each test builds the home
 * activity, idles the main looper so queued loads finish, then measures and lays out the
 * RecyclerView so its rows exist as child views. Only then can row, titled and choose find and act
 * on them. Some tests log in as another user to create data, then call logIn() to come back. Other
 * tests may add chats, so counts are checked against a value read first rather than against fixed
 * numbers.
 */
package com.belrazo.mepsdk.chats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belrazo.binder.core.AccountProvider;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.AuthInteractorImpl;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.MeetInteractorImpl;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.call.session.CallSessionHolder;
import com.belrazo.binder.ui.chat.ChatTest;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.isdk.LocalBinderSdk;
import com.belrazo.isdk.json.ApiRequest;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.calendar.MeetingsTabTest;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.internal.landing.CreateChatActivity;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepwl.integration.AppLinkTest;
import com.belrazo.sdk.common.impl.InteractorFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/** The conversations tab of the home window: Ann's chats, newest first, unread counts, star, mark read; member search; new message; Ida's meet invitations. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h760dp-xhdpi")
public class ConversationsFragmentTest {

    /**
     * Runs before every test, so each one starts as the default user even if the previous test
     * ended logged in as someone else.
     */
    @Before
    public void logIn() {
        logIn("ann@acme.example", "Ann-pass-1");
    }

    /**
     * The callback is empty, so completion is not checked here; the tests see only the login's
     * effect on the screens and store that follow.
     */
    private static void logIn(String email, String password) {
        new AuthInteractorImpl().setUserPrivacy(email, null, password, null, false, new Callback<Void>() {
            @Override
            public void onCompleted(Void result) {
            }

            @Override
            public void onError(int errorCode, String message) {
            }
        });
    }

    @Test
    public void chatsNewestFirstWithUnreadStarAndMarkAsRead() {
        // setupActivity takes the activity through create, start and resume; the idle that follows
        // runs the work it posted, so the adapter has data before layout.
        MainActivity home = Robolectric.setupActivity(MainActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = home.findViewById(R.id.conversations_list);
        // row only sees children that are laid out, so the list is laid out before any lookup.
        layOutAll(list);
        int budget = row(list, "Budget");
        int launch = row(list, "Launch plan");
        // other tests may have posted in either of the two
        LocalBinderSdk store = (LocalBinderSdk) AccountProvider.getBinderSdk();
        // launchNewer is true when UB1's updated_time under U1 is greater than UB2's. Precedence
        // groups the assertion as (launch >= 0) && (budget >= 0) && ((launch < budget) ==
        // launchNewer). For example, with launch 2, budget 5 and launchNewer true, 2 < 5 is true
        // and the test passes; the same rows with launchNewer false fail.
        boolean launchNewer = store.queryLong("U1", "UB1", "updated_time") > store.queryLong("U1", "UB2", "updated_time");
        assertTrue(launch >= 0 && budget >= 0 && launch < budget == launchNewer);
        TextView unread = home.findViewById(R.id.conversations_unread);
        // The label reads like "3 unread"; after Mark as Read the test expects its first word to
        // drop by one, giving "2 unread".
        String before = unread.getText().toString();
        // choose returns the menu entry's label, so each assertion also pins which action sits at
        // that position. The list is laid out again after each pick because the action can rebind
        // the rows.
        assertEquals("Star", choose(list, budget, 0));
        layOutAll(list);
        assertEquals("Mark as Read", choose(list, budget, 1));
        assertEquals(Integer.parseInt(before.split(" ")[0]) - 1 + " unread", unread.getText().toString());
        layOutAll(list);
        // Entry 0 now reads Unstar, which shows that the first Star took effect on the same row.
        assertEquals("Unstar", choose(list, budget, 0));
    }

    /** Lays the list out tall enough for every chat of Ann's (other tests add theirs above these). */
    private static void layOutAll(RecyclerView list) {
        // measure(0, 0) passes UNSPECIFIED specs. The 50000-pixel-tall layout then binds every
        // item as a child, however many chats earlier tests have added.
        list.measure(0, 0);
        list.layout(0, 0, 400, 50000);
    }

    @Test
    public void searchingAMemberFindsTheChatsWithThem() {
        MainActivity home = Robolectric.setupActivity(MainActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = home.findViewById(R.id.conversations_list);
        EditText search = home.findViewById(R.id.conversations_search);
        // Only the text is set here. The assertion below expects Budget to be absent until the
        // search action runs.
        search.setText("bob");
        list.measure(0, 0);
        list.layout(0, 0, 400, 1000);
        assertEquals(-1, row(list, "Budget"));
        // Firing IME_ACTION_SEARCH and idling makes Budget appear. The member match therefore
        // comes from the search action, not from typing alone.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        shadowOf(Looper.getMainLooper()).idle();
        list.measure(0, 0);
        list.layout(0, 0, 400, 1000);
        assertTrue(row(list, "Budget") >= 0);
    }

    @Test
    public void aChatBobStartsWithAnnAndOneSheStartsShowInHerList() {
        // The count comes from a fresh window, so it includes chats made by other users that
        // reached this user.
        int before = chats();
        // As the second user, start a chat that includes the default user, then switch back and
        // start one with a third person. The list should grow by exactly 2.
        logIn("bob@acme.example", "Bob-pass-2");
        startConversationWith("ann@acme.example");
        logIn();
        startConversationWith("dee@acme.example");
        assertEquals(before + 2, chats());
    }

    private static void startConversationWith(String email) {
        InviteesVO people = new InviteesVO();
        people.setEmails(Collections.singletonList(email));
        // No callback is passed, so the later row count is the only check that these starts
        // worked.
        InteractorFactory.getInstance().makeUserBindersInteractor().startConversation(people, true, null);
    }

    /** The rows of Ann's conversations tab. */
    private static int chats() {
        ActivityController<MainActivity> window = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        int rows = ((RecyclerView) window.get().findViewById(R.id.conversations_list)).getAdapter().getItemCount();
        // The window is taken through pause, stop and destroy, so each count uses its own window
        // and none is left running into later steps.
        window.pause().stop().destroy();
        return rows;
    }

    @Test
    public void aNewMessageStartsAConversationWithThePeoplePicked() {
        // conversationsWith asks the interactor directly. titled, further down, counts what the
        // screen shows for the same person.
        int before = conversationsWith("dee@acme.example");
        MainActivity home = Robolectric.setupActivity(MainActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = home.findViewById(R.id.conversations_list);
        layOutAll(list);
        int named = titled(list, "Dee Fox");
        // The test expects the menu item with id 5 to start CreateChatActivity, which is then
        // built from the intent it recorded.
        shadowOf(home).clickMenuItem(5);
        Intent next = shadowOf(home).getNextStartedActivity();
        CreateChatActivity create = Robolectric.buildActivity(CreateChatActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView contacts = create.findViewById(R.id.contact_recycleview);
        contacts.measure(0, 0);
        contacts.layout(0, 0, 400, 1000);
        // Every contact row whose name text contains the address is clicked, so a person listed
        // more than once is picked more than once.
        for (int i = 0; i < contacts.getChildCount(); i++) {
            TextView name = contacts.getChildAt(i).findViewById(R.id.contact_item_name);
            if (name.getText().toString().contains("dee@acme.example")) {
                contacts.getChildAt(i).performClick();
            }
        }
        // After the confirm item runs and the looper idles, the picker must be finishing and the
        // interactor must report one more conversation.
        shadowOf(create).clickMenuItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(create.isFinishing());
        assertEquals(before + 1, conversationsWith("dee@acme.example"));
        // its row is named for the person picked
        layOutAll(list);
        // The original home window is laid out again without being rebuilt, so the new row must
        // arrive through the window's own update.
        assertEquals(named + 1, titled(list, "Dee Fox"));
        // the new chat opens at its beginning, which offers to add members
        Activity chat = Robolectric.buildActivity(OpenChat.ChatActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        // ChatTest.rows is run on the chat before the add-members view is checked; its return
        // value is not used here.
        ChatTest.rows(chat);
        View addMembers = chat.findViewById(R.id.tv_beginning_add_members);
        assertTrue(addMembers != null && addMembers.isShown());
    }

    @Test
    public void aMeetInvitationIsAcceptedOrDeclinedFromItsRow() {
        // This test leaves the other user logged in; @Before logs the default user back in for the
        // next test.
        logIn("ida@acme.example", "Ida-pass-1");
        ActivityController<MainActivity> window = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity home = window.get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = home.findViewById(R.id.conversations_list);
        list.measure(0, 0);
        list.layout(0, 0, 400, 1000);
        // After Accept, the test expects the stored status of invitation IUB1 under I1 to read 20.
        assertEquals("Accept", choose(list, row(list, "Roadmap review"), 0));
        LocalBinderSdk store = (LocalBinderSdk) AccountProvider.getBinderSdk();
        assertEquals(20, store.queryInt("I1", "IUB1", "status"));
        list.measure(0, 0);
        list.layout(0, 0, 400, 1000);
        // Decline must remove the Vendor call row while the accepted Roadmap review row stays.
        assertEquals("Decline", choose(list, row(list, "Vendor call"), 1));
        list.measure(0, 0);
        list.layout(0, 0, 400, 1000);
        assertEquals(-1, row(list, "Vendor call"));
        assertTrue(row(list, "Roadmap review") >= 0);
        window.pause().stop().destroy();
    }

    @Test
    public void tappingTheRowOfAMeetingInProgressJoinsIt() {
        UserBinder meet = AppLinkTest.meetingInProgress();
        String code = meet.getMeetSessionKey();
        // The topic is read from the board's name field, with an empty key for the middle
        // argument, and then used as the row title to find.
        String topic = AccountProvider.getBinderSdk().queryString(meet.getBoardId(), "", "name");
        ActivityController<MainActivity> window = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = window.get().findViewById(R.id.conversations_list);
        list.measure(0, 0);
        list.layout(0, 0, 400, 1000);
        // If the row is missing, row returns -1, getChildAt returns null and performClick throws.
        list.getChildAt(row(list, topic)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The meet is left in finally so the LiveMeetManager singleton carries no live meet into
        // later tests, even when an assertion fails.
        try {
            assertEquals(code, LiveMeetManager.getInstance().getMeetId());
            assertTrue(LiveMeetManager.getInstance().getMyRoster().isMyself());
        } finally {
            LiveMeetManager.getInstance().leaveOrEndMeet(true, null);
            shadowOf(Looper.getMainLooper()).idle();
            window.pause().stop().destroy();
        }
    }

    @Test
    public void tappingTheRowOfBobsCallJoinsItsAudioCall() throws Exception {
        // Bob's phone calls Ann: a meet with her invited, flagged as a call, started
        logIn("bob@acme.example", "Bob-pass-2");
        // The nanoTime suffix makes the name unique, so row finds this call rather than one made
        // by an earlier test.
        UserBinder call = MeetingsTabTest.schedule("Call " + System.nanoTime(), System.currentTimeMillis(), null);
        InviteesVO ann = new InviteesVO();
        ann.setEmails(Collections.singletonList("ann@acme.example"));
        new MeetInteractorImpl().addInvitees(call, ann, null);
        // Both requests are sent while the second user's session is active, before the default
        // user logs back in.
        bobSends("BOARD_CREATE_OR_UPDATE_TAG", call.getBoardId(), "tags", new JSONArray().put(new JSONObject().put("key", "API_MXCallFlag").put("value", "true")));
        bobSends("MEET_START", null, "board_id", call.getBoardId());
        logIn();
        // The call session is cleared first, so isInCall afterwards reflects only this tap.
        CallSessionHolder.getInstance().setSession(null);
        ActivityController<MainActivity> window = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = window.get().findViewById(R.id.conversations_list);
        list.measure(0, 0);
        list.layout(0, 0, 400, 1000);
        list.getChildAt(row(list, call.getName())).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        try {
            assertEquals(call.getMeetSessionKey(), LiveMeetManager.getInstance().getMeetId());
            assertTrue(LiveMeetManager.getInstance().getMyRoster().isMyself());
            assertTrue(CallSessionHolder.getInstance().getCallSession().isInCall());
        } finally {
            CallSessionHolder.getInstance().setSession(null);
            LiveMeetManager.getInstance().leaveOrEndMeet(false, null);
            shadowOf(Looper.getMainLooper()).idle();
            window.pause().stop().destroy();
        }
    }

    /**
     * Builds a raw request with a random id and runs it in whichever session is current. The
     * result returned by execute must report success.
     */
    private static void bobSends(String type, String objectId, String key, Object value) {
        ApiRequest req = new ApiRequest(type);
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(objectId);
        req.putData(key, value);
        assertTrue(AccountProvider.getBinderSdk().execute(req, null).isSuccess());
    }

    /**
     * found is read right after retrieveConversations returns, so the count relies on the callback
     * having run by then. An error leaves the list empty and returns 0.
     */
    private static int conversationsWith(String email) {
        InviteesVO people = new InviteesVO();
        people.setEmails(Collections.singletonList(email));
        final List<Object> found = new ArrayList<>();
        InteractorFactory.getInstance().makeUserBindersInteractor().retrieveConversations(people, new Callback<List<UserBinder>>() {
            @Override
            public void onCompleted(List<UserBinder> result) {
                found.addAll(result);
            }

            @Override
            public void onError(int errorCode, String message) {
            }
        });
        return found.size();
    }

    /**
     * Returns the index of the first laid-out child whose title matches exactly, or -1 when no
     * child matches.
     */
    private static int row(RecyclerView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.conversation_item_title);
            if (title.equals(text.getText().toString())) {
                return i;
            }
        }
        return -1;
    }

    /** How many rows show the title. */
    private static int titled(RecyclerView list, String title) {
        int rows = 0;
        for (int i = 0; i < list.getChildCount(); i++) {
            // Adds 1 for each laid-out child whose title matches exactly. Duplicates are counted,
            // unlike row, which stops at the first match.
            rows += title.equals(((TextView) list.getChildAt(i).findViewById(R.id.conversation_item_title)).getText().toString()) ? 1 : 0;
        }
        return rows;
    }

    /** Long-presses a row, clicks the popup menu's entry; returns its title. */
    private static String choose(RecyclerView list, int row, int entry) {
        // The long press opens a popup whose content is a ListView. Its label is read before the
        // click because the click may dismiss the popup.
        list.getChildAt(row).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        String title = menu.getAdapter().getItem(entry).toString();
        // performItemClick takes a null view and uses the entry index as both position and id.
        menu.performItemClick(null, entry, entry);
        shadowOf(Looper.getMainLooper()).idle();
        return title;
    }
}
