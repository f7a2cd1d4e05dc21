/*
 * Robolectric tests check DashboardActivity for seeded users. Each test ends any previous session,
 * logs in, opens the dashboard with open(), and checks a card's views or the intent that a tap
 * records. Stack activities named by those intents are built by primaryList, which returns their
 * primary fragment's RecyclerView already laid out. texts flattens a view tree into text for
 * contains checks. post writes a comment through the binder SDK to give feed and quick-link cards
 * data. Tests that start calls or meets reset CallSessionHolder and LiveMeetManager in finally
 * blocks.
 */
package com.belrazo.mepsdk.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.model.interactor.AuthInteractorImpl;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.MeetInteractorImpl;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.core.AccountProvider;
import com.belrazo.core.SessionManager;
import com.belrazo.isdk.json.ApiRequest;
import com.belrazo.binder.ui.call.session.CallSessionHolder;
import com.belrazo.binder.ui.chat.ChatTest;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.browser.BrowserActivity;
import com.belrazo.mepsdk.calendar.MeetingsTabTest;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.subscription.GeneralFeedDetailActivity;
import com.belrazo.mepsdk.subscription.SubscriptionsActivity;
import com.belrazo.mepsdk.internal.dashboard.DashboardActivity;
import com.belrazo.mepsdk.meetedit.MeetDetailsFragment;
import com.belrazo.mepsdk.transaction.TransactionListActivity;
import com.belrazo.mepwl.integration.AppLinkTest;
import com.belrazo.mepwl.splash.SplashActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

/** The home dashboard of a seeded user, opened as the home window opens it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h760dp-xhdpi")
public class DashboardTest {

    /**
     * Every test starts as this user; tests needing another account call logIn with its
     * credentials, which ends this session first.
     */
    @Before
    public void logIn() {
        logIn("hana@acme.example", "Hana-pass-4");
    }

    private static void logIn(String email, String password) {
        // The old session is ended first, so its managers and cached profile are not reused for
        // the new user.
        endSession();
        // The one-element array lets the anonymous callback record completion. The assertion below
        // requires the callback to have run before setUserPrivacy returns.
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

    /** A new session each time, so the session's managers and the profile are this user's. */
    @After
    public void logOut() {
        endSession();
    }

    /**
     * logout runs before release; both are given no callback, and their results are not checked.
     */
    private static void endSession() {
        MyProfileInteractorImpl.getInstance().logout(null);
        MyProfileInteractorImpl.getInstance().release();
    }

    /**
     * The idle after setup runs the loads the dashboard posted, so its cards are filled before a
     * test reads them.
     */
    private DashboardActivity open() {
        DashboardActivity screen = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    @Test
    public void theHomeWindowOfAMutedSessionIsTheDashboard() {
        // hana's role is a template one, which mutes the session
        Activity splash = Robolectric.setupActivity(SplashActivity.class);
        // Only the splash's next started activity is checked; the dashboard itself is not built
        // here.
        assertEquals(DashboardActivity.class.getName(), Shadows.shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theDashboardGreetsTheUser() {
        DashboardActivity screen = open();
        TextView name = screen.findViewById(R.id.tv_user_name);
        assertTrue(((TextView) screen.findViewById(R.id.tv_welcome)).getText().length() > 0);
        assertTrue(name.getText().toString().contains("Hana"));
    }

    @Test
    public void theTeamCardListsTheRelations() {
        DashboardActivity screen = open();
        RecyclerView team = screen.findViewById(R.id.recyclerView_team_members);
        assertEquals(View.VISIBLE, team.getVisibility());
        assertEquals(1, team.getAdapter().getItemCount());
        team.measure(0, 0);
        team.layout(0, 0, 400, 800);
        // Child 0 of a team row is taken as the name TextView, so this depends on the row layout's
        // child order.
        TextView name = (TextView) ((ViewGroup) team.getChildAt(0)).getChildAt(0);
        assertEquals("Bob Ray", name.getText().toString());
    }

    @Test
    public void theProjectsCardListsGroupConversations() {
        DashboardActivity screen = open();
        RecyclerView projects = screen.findViewById(R.id.recyclerView_projects);
        assertEquals(View.VISIBLE, projects.getVisibility());
        assertEquals(1, projects.getAdapter().getItemCount());
        projects.measure(0, 0);
        projects.layout(0, 0, 400, 800);
        assertTrue(texts(projects.getChildAt(0)).contains("Design crew"));
    }

    @Test
    public void moreProjectsListsTheGroupConversationsAndARowOpensItsChat() {
        DashboardActivity screen = open();
        // The intent carries the fragment class in primary_fragment_clazz, and primaryList builds
        // the stack activity that hosts it.
        screen.findViewById(R.id.layout_project_more).performClick();
        Intent intent = Shadows.shadowOf(screen).getNextStartedActivity();
        assertEquals(ProjectListFragment.class.getName(), intent.getStringExtra("primary_fragment_clazz"));
        RecyclerView list = primaryList(intent);
        assertEquals(1, list.getAdapter().getItemCount());
        assertTrue(texts(list).contains("Design crew"));
        list.getChildAt(0).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        Intent chat = Shadows.shadowOf(screen.getApplication()).getNextStartedActivity();
        assertEquals(OpenChat.ChatActivity.class.getName(), chat.getComponent().getClassName());
        // The chat is recorded on the application, not the dashboard, because the tap came from
        // the stack activity built in primaryList.
        assertEquals("UB42", chat.getStringExtra("binder_item_id"));
    }

    @Test
    public void theActionItemsCardCountsOpenTransactions() {
        DashboardActivity screen = open();
        // Both counters must read 1, and the first item's label is the Transaction string.
        assertEquals("1", ((TextView) screen.findViewById(R.id.tv_count_1)).getText().toString());
        assertEquals("1", ((TextView) screen.findViewById(R.id.tv_count_2)).getText().toString());
        assertEquals(screen.getString(R.string.Transaction), ((TextView) screen.findViewById(R.id.tv_item_1)).getText().toString());
    }

    @Test
    public void theTransactionsOpenTheListOfActionItemsAndATapOpensItsChat() {
        DashboardActivity screen = open();
        screen.findViewById(R.id.layout_action_items).performClick();
        Intent intent = Shadows.shadowOf(screen).getNextStartedActivity();
        assertEquals(TransactionListActivity.class.getName(), intent.getComponent().getClassName());
        RecyclerView list = primaryList(intent);
        // the guide row, then the binder with an open to-do
        assertEquals(2, list.getAdapter().getItemCount());
        assertTrue(texts(list.getChildAt(1)).contains("Send the receipts"));
        // Child 0 is skipped because it is the guide row, not a binder.
        list.getChildAt(1).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        Intent chat = Shadows.shadowOf(screen.getApplication()).getNextStartedActivity();
        assertEquals(OpenChat.ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("HDUB1", chat.getStringExtra("binder_item_id"));
    }

    @Test
    public void theActionItemsCardOpensTheActionItems() {
        DashboardActivity screen = open();
        View card = screen.findViewById(R.id.ex_action_item_layout);
        // The card's own text must already show the count before the tap opens the full list.
        assertTrue(texts(card).contains("1 action item"));
        card.performClick();
        Intent intent = Shadows.shadowOf(screen).getNextStartedActivity();
        assertEquals(ActionItemFragment.class.getName(), intent.getStringExtra("primary_fragment_clazz"));
        assertTrue(texts(primaryList(intent)).contains("Send the receipts"));
    }

    /**
     * The activity class is resolved by name, so one helper serves TransactionListActivity,
     * SubscriptionsActivity and plain MXStackActivity intents. The cast requires each to be an
     * MXStackActivity. A missing class becomes an AssertionError that fails the test.
     */
    private static RecyclerView primaryList(Intent intent) {
        MXStackActivity stack;
        try {
            stack = (MXStackActivity) Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // The fragment's root view is cast to RecyclerView, so this only works for fragments whose
        // whole view is the list.
        RecyclerView list = (RecyclerView) stack.getSupportFragmentManager().findFragmentByTag("fragment_tag_primary").getView();
        list.measure(0, 0);
        list.layout(0, 0, 400, 800);
        return list;
    }

    @Test
    public void losingTheNetworkShowsTheStatusBar() {
        DashboardActivity screen = open();
        String connecting = screen.getString(R.string.Connecting);
        // The Connecting text must be absent at first, so the later check shows a change rather
        // than a text that was always there.
        assertTrue(!texts(screen.getWindow().getDecorView()).contains(connecting));
        ConnectivityManager manager = (ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Every network callback the activity registered gets onLost with a null network. The idle
        // then lets the dashboard react before the status text is checked.
        for (ConnectivityManager.NetworkCallback callback : Shadows.shadowOf(manager).getNetworkCallbacks()) {
            callback.onLost(null);
        }
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertTrue(texts(screen.getWindow().getDecorView()).contains(connecting));
    }

    @Test
    public void aScheduledMeetShowsInUpcomingMeetings() {
        // 3600000 ms puts the meet one hour ahead.
        UserBinder meet = MeetingsTabTest.schedule("Roadmap review", System.currentTimeMillis() + 3600000, null);
        // with Bob invited, its card shows the meeting's date
        InviteesVO bob = new InviteesVO();
        bob.setUserIds(Collections.singletonList("U2"));
        final boolean[] invited = new boolean[1];
        // Invitation must complete before the dashboard opens, or the card would be built without
        // the invitee.
        new MeetInteractorImpl().inviteToMeet(meet, null, bob, true, true, new Callback<Void>() {
            @Override
            public void onCompleted(Void result) {
                invited[0] = true;
            }

            @Override
            public void onError(int errorCode, String message) {
            }
        });
        assertTrue(invited[0]);
        DashboardActivity screen = open();
        RecyclerView meets = screen.findViewById(R.id.recyclerView_meets);
        meets.measure(0, 0);
        meets.layout(0, 0, 400, 800);
        assertTrue(texts(meets).contains("Roadmap review"));
        assertEquals(View.VISIBLE, meets.getChildAt(0).findViewById(R.id.layout_date).getVisibility());
        // a tap opens the meeting's details
        meets.getChildAt(0).performClick();
        Intent details = Shadows.shadowOf(screen).getNextStartedActivity();
        assertEquals(MeetDetailsFragment.class.getName(), details.getStringExtra("primary_fragment_clazz"));
        // The details intent is opened as a plain MXStackActivity, and the meeting's name must
        // appear anywhere in its window.
        MXStackActivity page = Robolectric.buildActivity(MXStackActivity.class, details).setup().get();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertTrue(texts(page.getWindow().getDecorView()).contains("Roadmap review"));
    }

    @Test
    public void aRelationWithNoChatGetsOneAndItsRowOpensIt() {
        // This user's only relation has no 1:1 chat yet, so the tap has to create one before
        // opening it.
        logIn("hal@acme.example", "Hal-pass-1");
        DashboardActivity screen = open();
        RecyclerView team = screen.findViewById(R.id.recyclerView_team_members);
        team.measure(0, 0);
        team.layout(0, 0, 400, 800);
        assertEquals("Hedy Diaz", ((TextView) ((ViewGroup) team.getChildAt(0)).getChildAt(0)).getText().toString());
        team.getChildAt(0).performClick();
        Intent chat = Shadows.shadowOf(screen).getNextStartedActivity();
        assertEquals(OpenChat.ChatActivity.class.getName(), chat.getComponent().getClassName());
        // the 1:1 chat the dashboard made for the relation
        UserBinder binder = SessionManager.getInstance().getContactCache().findConversationWith("HD2");
        // The binder id in the intent must match the conversation found in the session's contact
        // cache for HD2.
        assertEquals(binder.getId(), chat.getStringExtra("binder_item_id"));
    }

    @Test
    public void quickLinksPostedInAChatOpenInTheBrowserAndMoreListsThemAll() throws Exception {
        // Builds nine links: Help desk with a type, then Link 2 to Link 9 without one. They are
        // posted as rich text with no plain text.
        StringBuilder links = new StringBuilder("{\"name\":\"Help desk\",\"url\":\"https://acme.example/help\",\"type\":\"url\"}");
        for (int i = 2; i <= 9; i++) {
            links.append(",{\"name\":\"Link ").append(i).append("\",\"url\":\"https://acme.example/").append(i).append("\"}");
        }
        post("B42", null, "{\"card\":{\"type\":\"quicklink\",\"data\":[" + links + "]}}");
        DashboardActivity screen = open();
        ViewGroup card = screen.findViewById(R.id.item_quick_link);
        assertEquals(View.VISIBLE, card.getVisibility());
        // Child 1 of the card is the grid; child 0 is not checked.
        RecyclerView grid = (RecyclerView) card.getChildAt(1);
        grid.measure(0, 0);
        grid.layout(0, 0, 400, 800);
        // With nine links the grid shows 8 cells: links in cells 0 to 6 and More in cell 7. The
        // More page then lists all 9.
        assertEquals(8, grid.getChildCount());
        assertEquals("Help desk", ((TextView) grid.getChildAt(0)).getText().toString());
        assertEquals(screen.getString(R.string.More), ((TextView) grid.getChildAt(7)).getText().toString());

        grid.getChildAt(0).performClick();
        // The browser start is recorded on the application, while the More page below is recorded
        // on the dashboard.
        Intent browser = Shadows.shadowOf(screen.getApplication()).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals("https://acme.example/help", browser.getStringExtra("url"));

        grid.getChildAt(7).performClick();
        Intent more = Shadows.shadowOf(screen).getNextStartedActivity();
        assertEquals(MoreLinksFragment.class.getName(), more.getStringExtra("primary_fragment_clazz"));
        assertEquals(MXStackActivity.class.getName(), more.getComponent().getClassName());
        MXStackActivity all = Robolectric.buildActivity(MXStackActivity.class, more).setup().get();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // This page is built directly rather than through primaryList, and only the adapter count
        // is checked, so no layout is needed.
        RecyclerView list = (RecyclerView) all.getSupportFragmentManager().findFragmentByTag("fragment_tag_primary").getView();
        assertEquals(9, list.getAdapter().getItemCount());
    }

    @Test
    public void aMessageShowsInYourFeedAndOpensItsChat() throws Exception {
        post("B42", "Lunch at noon", null);
        DashboardActivity screen = open();
        ViewGroup feed = screen.findViewById(R.id.item_your_feed);
        assertEquals(View.VISIBLE, feed.getVisibility());
        RecyclerView list = (RecyclerView) feed.getChildAt(1);
        list.measure(0, 0);
        list.layout(0, 0, 400, 800);
        // The loop keeps the last matching row. With no match, row stays null and performClick
        // throws.
        View row = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            if ("Lunch at noon".equals(((TextView) list.getChildAt(i)).getText().toString())) {
                row = list.getChildAt(i);
            }
        }
        row.performClick();
        Intent chat = Shadows.shadowOf(screen).getNextStartedActivity();
        assertEquals(GeneralFeedDetailActivity.class.getName(), chat.getComponent().getClassName());
        // ChatTest.rows yields one line per row, so the posted text must appear followed by a
        // newline.
        assertTrue(ChatTest.rows(Robolectric.buildActivity(GeneralFeedDetailActivity.class, chat).setup().get()).contains("Lunch at noon\n"));
    }

    @Test
    public void moreInYourFeedListsTheSubscriptions() throws Exception {
        post("B42", "Coffee at four", null);
        DashboardActivity screen = open();
        RecyclerView feed = (RecyclerView) ((ViewGroup) screen.findViewById(R.id.item_your_feed)).getChildAt(1);
        // The feed scrolls to its last item before layout so that the More entry is among the
        // laid-out children.
        feed.scrollToPosition(feed.getAdapter().getItemCount() - 1);
        feed.measure(0, 0);
        feed.layout(0, 0, 400, 800);
        // The last laid-out child must be the More entry, cast straight to TextView.
        View more = feed.getChildAt(feed.getChildCount() - 1);
        assertEquals(screen.getString(R.string.More), ((TextView) more).getText().toString());
        more.performClick();
        Intent intent = Shadows.shadowOf(screen).getNextStartedActivity();
        assertEquals(SubscriptionsActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(texts(primaryList(intent)).contains("Coffee at four"));
    }

    @Test
    public void theInboxCardListsTheInboxes() {
        DashboardActivity screen = open();
        View inbox = screen.findViewById(R.id.inbox_layout);
        assertEquals(View.VISIBLE, inbox.getVisibility());
        assertTrue(texts(inbox).contains("Acme inbox"));
    }

    @Test
    public void anOrgWithRoutingAndServiceRequestsShowsTheirCards() {
        // This user belongs to another org, whose routing and service-request cards are both
        // expected.
        logIn("hale@hq.example", "Hale-pass-7");
        DashboardActivity screen = open();
        View acd = screen.findViewById(R.id.acd_layout);
        View sr = screen.findViewById(R.id.sr_layout);
        // routing (ACD) conversations as contacts, open service requests
        assertEquals(View.VISIBLE, acd.getVisibility());
        assertTrue(texts(acd).contains("Support chat"));
        // isShown, unlike a visibility check, also requires every ancestor to be visible.
        assertTrue(sr.isShown());
        assertTrue(texts(sr).contains("Printer broken"));
    }

    @Test
    public void aQrCodeTagShowsTheQrCodeCard() {
        DashboardActivity screen = open();
        View card = screen.findViewById(R.id.layout_qr_code);
        // The card starts gone, so its appearance after the tag is created shows the dashboard
        // reacting to the profile change without being reopened.
        assertEquals(View.GONE, card.getVisibility());
        final boolean[] done = new boolean[1];
        MyProfileInteractorImpl.getInstance().createUserTag("qrcode_url", "https://acme.example/qr/hana", new Callback<Void>() {
            @Override
            public void onCompleted(Void result) {
                done[0] = true;
            }

            @Override
            public void onError(int errorCode, String message) {
            }
        });
        // The idle lets both the tag callback and the card refresh run before they are checked.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done[0]);
        assertEquals(View.VISIBLE, card.getVisibility());
        // The QR drawable's intrinsic width must be 600.
        assertEquals(600, ((ImageView) screen.findViewById(R.id.iv_qr_code)).getDrawable().getIntrinsicWidth());
    }

    @Test
    public void thePoweredByLogoOpensItsPage() {
        DashboardActivity screen = open();
        screen.findViewById(R.id.powered_by_belrazo).performClick();
        Intent page = Shadows.shadowOf(screen).getNextStartedActivity();
        // The logo opens an ACTION_VIEW intent whose data is the logo URL string resource.
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(screen.getString(R.string.belrazo_logo_url), page.getDataString());
    }

    @Test
    public void theCallButtonOfATeamMemberStartsAnAudioCall() {
        // an ongoing meet shows a banner whose icon pulses for ever
        ShadowChoreographer.setPaused(true);
        // The call session is cleared so isInCall afterwards reflects only this tap.
        CallSessionHolder.getInstance().setSession(null);
        DashboardActivity screen = open();
        RecyclerView team = screen.findViewById(R.id.recyclerView_team_members);
        team.measure(0, 0);
        team.layout(0, 0, 400, 800);
        ((ViewGroup) team.getChildAt(0)).getChildAt(1).performClick();
        // The call button is child 1 of the team row, clicked just above. The idle lets the call
        // and meet start.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        try {
            assertTrue(CallSessionHolder.getInstance().getCallSession().isInCall());
            // The latest dialog must not be showing, so the call starts without a dialog left
            // open.
            assertTrue(!ShadowDialog.getLatestDialog().isShowing());
            // the call is a meet Hana runs, with Bob invited to it
            assertTrue(LiveMeetManager.getInstance().isHost());
            List<String> invited = new ArrayList<>();
            // Members are collected by email from the live meet's binder, and the relation's
            // address must be among them.
            for (Member member : LiveMeetManager.getInstance().getBinderObject().getMembers(true)) {
                invited.add(member.getEmail());
            }
            assertTrue(invited.contains("bob@acme.example"));
            // once the call has ended, the dashboard shows no ongoing meet
            LiveMeetManager.getInstance().leaveOrEndMeet(true, null);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            // A new dashboard is opened to check that the meet banner is gone once the meet has
            // ended.
            assertEquals(View.GONE, open().findViewById(R.id.ex_meet_layout).getVisibility());
        } finally {
            CallSessionHolder.getInstance().setSession(null);
            LiveMeetManager.getInstance().leaveOrEndMeet(true, null);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void anOngoingMeetShowsTheBannerAndATapJoinsIt() throws Exception {
        // The banner's call icon pulses for ever: frames run only when a test asks for them.
        ShadowChoreographer.setPaused(true);
        // This user has a meet in progress, so the banner shows as soon as the dashboard opens.
        logIn("hugo@acme.example", "Hugo-pass-6");
        DashboardActivity screen = open();
        View banner = screen.findViewById(R.id.ex_meet_layout);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // The banner's count field shows the meet's topic, Weekly sync.
        assertEquals("Weekly sync", ((TextView) screen.findViewById(R.id.tv_meet_count)).getText().toString());
        banner.performClick();
        try {
            // AppLinkTest.meetingScreen is run after the tap, before the meet id is checked.
            AppLinkTest.meetingScreen();
            // The live meet joined must be 540001.
            assertEquals("540001", LiveMeetManager.getInstance().getMeetId());
            // one join, one meeting screen; a second tap brings that one to the front
            assertNull(Shadows.shadowOf(screen.getApplication()).getNextStartedActivity());
            banner.performClick();
            Intent front = Shadows.shadowOf(screen.getApplication()).getNextStartedActivity();
            assertEquals(MXStackActivity.class.getName(), front.getComponent().getClassName());
            // The flags must equal FLAG_ACTIVITY_REORDER_TO_FRONT exactly, with no other flag set.
            assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, front.getFlags());
        } finally {
            // The meet is left in finally so the LiveMeetManager singleton holds no meet when the
            // next test starts.
            LiveMeetManager.getInstance().leaveOrEndMeet(false, null);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Posts a comment to a board with plain text, rich text or both; a null argument leaves that
     * field out. The callback must run and report success before execute returns.
     */
    private static void post(String board, String text, String richText) throws Exception {
        ApiRequest request = new ApiRequest("BOARD_CREATE_COMMENT");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(board);
        if (text != null) {
            request.putData("text", text);
        }
        if (richText != null) {
            request.putData("rich_text", richText);
        }
        final boolean[] done = new boolean[1];
        AccountProvider.getBinderSdk().execute(request, (response, id) -> done[0] = response.isSuccess());
        assertTrue(done[0]);
    }

    /**
     * Walks the tree depth-first. Each TextView, including buttons, gives its text plus a newline;
     * a ViewGroup gives its children's texts joined in order; any other view gives an empty
     * string. For example, a row with the name "Bob Ray" and an image gives "Bob Ray\n".
     */
    private static String texts(View view) {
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
