/*
 * Drives the chat screen end to end under Robolectric. Each test signs in, creates or names a
 * chat, and starts the chat activity through the same openChat call a client uses. It then acts on
 * the screen's views and checks the text they show or the activity started next. The helpers at
 * the bottom do the shared work: rows lays out the message list and flattens it to text, row finds
 * one message row, menu and choose drive the long-press dialog, pickChat drives a chat picker, and
 * texts walks a view tree. Done captures callback results, and the main looper is idled after most
 * steps so posted view updates are applied before anything is asserted.
 */
package com.belrazo.binder.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.belrazo.binder.core.AccountProvider;
import com.belrazo.binder.model.entity.Binder;
import com.belrazo.binder.model.entity.FeedItem;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.AuthInteractorImpl;
import com.belrazo.binder.model.interactor.BinderInteractor2Impl;
import com.belrazo.binder.model.interactor.BinderInteractorContract;
import com.belrazo.binder.model.interactor.BinderInteractorImpl;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.interactor.UserBindersInteractorImpl;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.common.ActivityRegistry;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.files.sign.ItemsListActivity;
import com.belrazo.binder.ui.flow.todo.TodoCommentFragment;
import com.belrazo.binder.ui.flow.transaction.detail.TransactionDetailFragment;
import com.belrazo.binder.ui.pageview.sign.MXSignActivity;
import com.belrazo.binder.ui.util.DateUtils3;
import com.belrazo.binder.ui.vo.BinderFeedVO;
import com.belrazo.binder.ui.vo.ChatItemVo;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.binder.ui.vo.GoogleContact;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.core.PinList;
import com.belrazo.isdk.LocalBinderSdk;
import com.belrazo.mepsdk.MepClientInternal;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.chat.ConversationSettingsActivity;
import com.belrazo.mepsdk.chat.EmailSettingFragment;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.profile.ProfileDetailsActivity;

import org.junit.Before;
import org.parceler.Parcels;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** The chat screen, opened as the conversations tab opens it, signed in as Ann. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h760dp-xhdpi")
public class ChatTest {
    /**
     * The chat created before each test for the signed-in user. Most tests open it, and the
     * helpers read its board id from it.
     */
    UserBinder binder;

    /**
     * Runs before every test, so each test starts signed in as the first user and owning a fresh
     * chat named Roadmap. If creation reports an error, Done ignores it and binder stays null.
     */
    @Before
    public void logInAndCreateAChat() {
        logIn("ann@acme.example", "Ann-pass-1");
        Done<UserBinder> created = new Done<>();
        new UserBindersInteractorImpl().createBinder("Roadmap", created);
        binder = created.value;
    }

    /**
     * Calls release on the profile singleton before signing in, so switching users in the middle
     * of a test starts from a released profile. The sign-in result goes into a Done that is never
     * checked.
     */
    static void logIn(String email, String password) {
        MyProfileInteractorImpl.getInstance().release();
        new AuthInteractorImpl().setUserPrivacy(email, null, password, null, false, new Done<Void>());
    }

    /** Bob joins the chat and posts a message there; Ann signs in again. */
    void bobPosts(String text) {
        // First, as the chat's owner, subscribes to the board and invites the second user's
        // address. cleanup ends that subscription before the account switch. Signed in as the
        // second user, the message is then sent through a feed interactor bound to the chat.
        // Signing back in at the end leaves the test acting as the owner, so the screen shows the
        // message as coming from another member.
        BinderInteractorImpl board = new BinderInteractorImpl();
        board.setBoardAndSubscribe(binder, new Done<>());
        InviteesVO bob = new InviteesVO();
        bob.setEmails(Collections.singletonList("bob@acme.example"));
        board.inviteUsers(bob, 200, "", false, new Done<Void>());
        board.cleanup();
        logIn("bob@acme.example", "Bob-pass-2");
        // The Binder built here carries only the chat's board id, and no listener is registered on
        // the feed interactor.
        Binder chat = new Binder();
        chat.setObjectId(binder.getBoardId());
        BinderInteractor2Impl feeds = new BinderInteractor2Impl();
        feeds.setBinderListener(chat, null);
        feeds.sendTextMessage(text, text, Collections.<String>emptyList(), new Done<Void>());
        logIn("ann@acme.example", "Ann-pass-1");
    }

    /** Ann posts "Note 1" to "Note 40", more than the chat loads at first. */
    void postNotes() {
        // Sends forty messages as the signed-in user, in order, so "Note 1" is the oldest. The
        // pull and pin tests assert that it is not among the rows the screen first lays out.
        Binder chat = new Binder();
        chat.setObjectId(binder.getBoardId());
        BinderInteractor2Impl feeds = new BinderInteractor2Impl();
        feeds.setBinderListener(chat, null);
        // The bounds are 1 to 40 inclusive, giving exactly 40 sends. "Note 1" is a prefix of "Note
        // 10" to "Note 19", so checks look for "Note 1\n" with the newline that texts appends
        // after each view.
        for (int i = 1; i <= 40; i++) {
            feeds.sendTextMessage("Note " + i, "Note " + i, Collections.<String>emptyList(), new Done<Void>());
        }
    }

    /**
     * Controller of the chat activity most recently built by show. Tests use it to pause, stop and
     * destroy that screen before opening a chat again, for example in the draft and inbox-tip
     * tests.
     */
    ActivityController<OpenChat.ChatActivity> shown;

    /**
     * Opens the test's own chat, the one created in the before method.
     */
    Activity open() {
        return open(binder.getBoardId());
    }

    /**
     * Takes the same route as a client. openChat starts an activity, and the intent recorded on
     * the application is then built into the screen. assertNotNull fails the test at once if
     * nothing was started. The second argument takes a feed sequence, as the pull test shows by
     * passing one; it is 0 here.
     */
    Activity open(String boardId) {
        MepClientInternal.openChat(boardId, 0, false, null);
        // getNextStartedActivity removes the intent it returns, so a later call sees only intents
        // started after this one.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(next);
        return show(next);
    }

    Activity show(Intent intent) {
        // setup takes the activity through create, start, post-create, resume and visible. Idling
        // afterwards lets the loads the screen posted render before the test reads views.
        shown = Robolectric.buildActivity(OpenChat.ChatActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return shown.get();
    }

    /**
     * Fills the input and clicks send, then idles so the sent message is rendered before a caller
     * reads rows.
     */
    static void send(Activity screen, String text) {
        ((EditText) screen.findViewById(R.id.et_input)).setText(text);
        screen.findViewById(R.id.btn_send).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void openAChatAndReadItsMessages() {
        bobPosts("Agenda first");
        Activity screen = open();
        String rows = rows(screen);
        // The first laid-out row of a fresh chat is its beginning text, so the flattened rows
        // start with that sentence. The message is matched between newlines, so only a text view
        // holding exactly that text passes.
        assertTrue(rows, rows.startsWith("This conversation was started by "));
        assertTrue(rows, rows.contains("\nAgenda first\n"));
    }

    @Test
    public void sendATextMessageAndSeeItArrive() {
        Activity screen = open();
        send(screen, "Hello there");
        assertTrue(rows(screen).contains("Hello there"));
        // Sending must also clear the input back to the empty string.
        assertEquals("", ((EditText) screen.findViewById(R.id.et_input)).getText().toString());
    }

    @Test
    public void editMyMessage() {
        Activity screen = open();
        send(screen, "Meet at 10");
        // menu long-presses the row and leaves its dialog open, and choose then clicks an entry in
        // that same latest dialog.
        menu(screen, "Meet at 10");
        choose("Edit");
        EditText input = screen.findViewById(R.id.et_input);
        assertEquals("Meet at 10", input.getText().toString());
        input.setText("Meet at 11");
        // The edit is committed with the save button, not send. The check requires the new text
        // and rejects the old one.
        screen.findViewById(R.id.tv_save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String rows = rows(screen);
        assertTrue(rows, rows.contains("Meet at 11") && !rows.contains("Meet at 10"));
    }

    @Test
    public void recallMyMessage() {
        Activity screen = open();
        send(screen, "Wrong chat");
        menu(screen, "Wrong chat");
        choose("Recall");
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(rows(screen).contains("Wrong chat"));
    }

    @Test
    public void bookmarkAndPinAMessage() {
        Activity screen = open();
        send(screen, "Keep this");
        menu(screen, "Keep this");
        choose("Bookmark");
        // Each choice is preceded by a fresh long-press, so choose always acts on a newly shown
        // menu. The third press only reads back the entries, which must now offer the reverse
        // actions.
        menu(screen, "Keep this");
        choose("Pin");
        List<String> entries = menu(screen, "Keep this");
        assertTrue(entries.toString(), entries.contains("Remove Bookmark") && entries.contains("Unpin"));
    }

    @Test
    public void markAnotherMembersMessageUnread() {
        bobPosts("Please review");
        Activity screen = open();
        menu(screen, "Please review");
        choose("Mark as Unread");
        // Reads the chat back through the interactor rather than from the screen. An unread count
        // of exactly 1 means only the marked message counts as unread.
        Done<UserBinder> chat = new Done<>();
        new UserBindersInteractorImpl().getBinder(binder.getBoardId(), chat);
        assertEquals(1, chat.value.getUnreadFeedCount());
    }

    @Test
    public void pullToReadOlderMessagesOrOpenAtOne() throws Exception {
        postNotes();
        Activity screen = open();
        ListView list = screen.findViewById(R.id.lv_chat_content_list);
        // before counts the adapter entries of the first load. Note 1 must not be among the
        // laid-out rows at this point.
        int before = list.getAdapter().getCount();
        assertFalse(rows(screen).contains("Note 1\n"));
        SwipeRefreshLayout pull = screen.findViewById(R.id.refresh_layout);
        // The refresh listener sits in the private field mListener of SwipeRefreshLayout. Reading
        // it by reflection and calling onRefresh runs the screen's handler directly instead of
        // simulating a drag gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(pull)).onRefresh();
        shadowOf(Looper.getMainLooper()).idle();
        // Loading older messages must grow the adapter beyond the first load's count.
        assertTrue(list.getAdapter().getCount() > before);

        // first stays 0 if no item matches. The scan covers adapter items rather than laid-out
        // children, so it also finds items loaded outside the visible area. Entries that are not
        // ChatItemVo, or that carry no board comment, are skipped. If several items match, the
        // last one wins.
        long first = 0;
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) instanceof ChatItemVo && ((ChatItemVo) list.getItemAtPosition(i)).getFeedItem().getBoardComment() != null
                    && "Note 1".equals(((ChatItemVo) list.getItemAtPosition(i)).getFeedItem().getBoardComment().getText())) {
                first = ((ChatItemVo) list.getItemAtPosition(i)).getFeedItem().getFeedSequence();
            }
        }
        // The first screen is torn down before openChat is called again with Note 1's feed
        // sequence. The new screen must then render Note 1 among its laid-out rows.
        shown.pause().stop().destroy();
        MepClientInternal.openChat(binder.getBoardId(), first, false, null);
        assertTrue(rows(show(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity())).contains("Note 1\n"));
    }

    @Test
    public void copyAMessageToTheClipboard() {
        Activity screen = open();
        send(screen, "Call 555 0100");
        menu(screen, "Call 555 0100");
        choose("Copy");
        ClipboardManager clipboard = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
        // The first item of the primary clip must hold exactly the message text.
        assertEquals("Call 555 0100", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void anUnsentMessageIsKeptAsADraft() {
        Activity screen = open();
        ((EditText) screen.findViewById(R.id.et_input)).setText("Half a thought");
        // The text is typed but never sent. Destroying the screen and opening the same chat again
        // must bring the text back into the input.
        shown.pause().stop().destroy();
        screen = open();
        assertEquals("Half a thought", ((EditText) screen.findViewById(R.id.et_input)).getText().toString());
    }

    @Test
    public void aToDoFromAMessage() {
        Activity screen = open();
        send(screen, "Book the venue");
        menu(screen, "Book the venue");
        choose("Add a To-Do");
        String rows = rows(screen);
        // Adding a to-do puts a second row with the same text after the message. The first and
        // last index therefore differ; they would be equal if only one row showed it.
        assertTrue(rows, rows.indexOf("Book the venue") < rows.lastIndexOf("Book the venue"));
    }

    @Test
    public void tappingAToDoOpensItsDetails() {
        Activity screen = open();
        send(screen, "Rent a van");
        menu(screen, "Rent a van");
        choose("Add a To-Do");
        // row returns the last match, which is the to-do row added after the message, not the
        // message itself.
        row(screen, "Rent a van").findViewById(R.id.tv_chat_text).performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        // The chat starts MXStackActivity with the fragment's class name in the extra
        // primary_fragment_clazz. Building that activity from the intent shows the to-do's
        // details.
        assertEquals(TodoCommentFragment.class.getName(), next.getStringExtra("primary_fragment_clazz"));
        Activity details = Robolectric.buildActivity(MXStackActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(texts(details.getWindow().getDecorView()).contains("Rent a van"));
    }

    @Test
    public void deleteAToDoFromTheChat() {
        Activity screen = open();
        send(screen, "Order chairs");
        menu(screen, "Order chairs");
        choose("Add a To-Do");
        menu(screen, "Order chairs");
        // Because menu uses row, this deletes the later, to-do row. After confirming, equal first
        // and last indexes mean the text is found at most once.
        choose("Delete");
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String rows = rows(screen);
        assertEquals(rows, rows.indexOf("Order chairs"), rows.lastIndexOf("Order chairs"));
    }

    @Test
    public void copyAToDoToAnotherChat() throws Exception {
        // Creates a second chat, named Supplies, owned by the same user, to receive the copy.
        Done<UserBinder> supplies = new Done<>();
        new UserBindersInteractorImpl().createBinder("Supplies", supplies);
        Activity screen = open();
        send(screen, "Print flyers");
        menu(screen, "Print flyers");
        choose("Add a To-Do");
        menu(screen, "Print flyers");
        choose("Copy to");
        // pickChat opens the picker the screen started and clicks the row naming Supplies. The
        // confirmation dialog that follows is accepted.
        pickChat(screen, "Supplies");
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Opening the target chat through openChat must show the copied to-do's text among its
        // rows.
        assertTrue(rows(open(supplies.value.getBoardId())).contains("Print flyers"));
    }

    @Test
    public void typingIsToldToTheChat() {
        final List<String> heard = new ArrayList<>();
        // A second interactor subscribes to the same board with a dynamic proxy as its listener,
        // so every callback, whatever its method, is recorded by name. The lambda adds the name
        // and returns null either way.
        BinderInteractorImpl others = new BinderInteractorImpl();
        others.setListener((BinderInteractorContract.BinderEventListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{BinderInteractorContract.BinderEventListener.class}, (proxy, method, args) -> heard.add(method.getName()) ? null : null));
        others.setBoardAndSubscribe(binder, new Done<>());
        Activity screen = open();
        ((EditText) screen.findViewById(R.id.et_input)).setText("H");
        shadowOf(Looper.getMainLooper()).idle();
        // The extra subscription is ended before the assertion, so it does not outlive the test
        // even when the assertion fails.
        others.cleanup();
        assertTrue(heard.toString(), heard.contains("onMemberTyping"));
    }

    @Test
    public void textSharedFromAnotherAppLandsInTheChat() {
        // Builds the screen from the intent used for shared text. The text passed as the third
        // argument lands in the input but is not sent until send is clicked. No idle follows the
        // click, because rows idles first.
        Activity screen = show(OpenChat.ChatActivity.getStartIntentForUserBinder(RuntimeEnvironment.getApplication(),
                UserBinderVO.fromUserBinder(binder), "https://example.com/plan"));
        assertEquals("https://example.com/plan", ((EditText) screen.findViewById(R.id.et_input)).getText().toString());
        screen.findViewById(R.id.btn_send).performClick();
        assertTrue(rows(screen).contains("https://example.com/plan"));
    }

    @Test
    public void avatarTapOpensTheProfileAndLongPressMentions() {
        bobPosts("Any news?");
        Activity screen = open();
        // Uses the avatar of the other member's row. A click must open that member's profile, and
        // a long click must start a mention in the input.
        View avatar = row(screen, "Any news?").findViewById(R.id.iv_chat_avatar);
        avatar.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The profile activity is built from the intent the chat started, and its name view must
        // show the member's full name.
        Activity profile = Robolectric.buildActivity(ProfileDetailsActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Bob Ray", ((TextView) profile.findViewById(R.id.profile_detail_name)).getText().toString());
        avatar.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((EditText) screen.findViewById(R.id.et_input)).getText().toString().startsWith("@Bob"));
    }

    @Test
    public void approveAMemberRequest() throws Exception {
        // The test expects chat B1 to carry a pending member request, shown as a visible banner
        // when the chat opens.
        Activity screen = open("B1");
        View banner = screen.findViewById(R.id.pending_invites_holder);
        assertEquals(View.VISIBLE, banner.getVisibility());
        banner.performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        // The requests screen's class is read from the started intent and loaded by name, so the
        // test does not depend on which activity hosts it.
        Activity requests = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = requests.findViewById(android.R.id.list);
        // A ListView creates child views only after measure and layout, so an exact 800 by 2000
        // layout is forced before child 0 is read.
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 2000);
        TextView request = list.getChildAt(0).findViewById(R.id.tv_content);
        assertEquals("Bob Ray invited Cora Diaz to Launch plan.", request.getText().toString());
        list.getChildAt(0).findViewById(R.id.btn_approve).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Laying out again after the approval refreshes the bound rows. The check then reads the
        // same text view object captured before the click.
        list.layout(0, 0, 800, 2000);
        assertEquals("Bob Ray invited Cora Diaz to Launch plan. Approved by Ann Lee.", request.getText().toString());
        String rows = rows(screen);
        // The chat itself must also show both the approved request sentence and a matching invite
        // row.
        assertTrue(rows, rows.contains("Bob Ray invited Cora Diaz to Launch plan. Approved by Ann Lee.\n"));
        assertTrue(rows, rows.contains("Ann Lee invited Cora Diaz\n"));
    }

    @Test
    public void backClosesTheMemberRequests() throws Exception {
        Bundle args = new Bundle();
        // The requests fragment reads the chat as a Parcels-wrapped UserBinderVO under the key
        // "UserBinderVO". showFragment starts the activity that hosts it.
        args.putParcelable("UserBinderVO", Parcels.wrap(UserBinderVO.fromUserBinder(binder)));
        ActivityRegistry.showFragment(RuntimeEnvironment.getApplication(), MemberRequestsFragment.class, args);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<? extends Activity> shownRequests = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
        Activity requests = shownRequests.get();
        shadowOf(Looper.getMainLooper()).idle();
        // The left title button acts as back and must put the activity into finishing.
        requests.findViewById(R.id.btn_left_text).performClick();
        assertTrue(requests.isFinishing());
        // the closed screen ends the subscription it opened
        int subscribed = subscriptions();
        // The subscription count is taken before the destroy, so a drop after it shows that
        // tearing the screen down removed at least one callback.
        shownRequests.pause().stop().destroy();
        assertTrue(subscriptions() < subscribed);
    }

    /** The subscriptions open in the stand-in core. */
    static int subscriptions() throws Exception {
        // Reads the private callbacks map of the SDK object that AccountProvider returns, by
        // reflection, and returns its size. Tests compare this count before and after destroying a
        // screen.
        Field callbacks = LocalBinderSdk.class.getDeclaredField("callbacks");
        callbacks.setAccessible(true);
        return ((Map<?, ?>) callbacks.get(AccountProvider.getBinderSdk())).size();
    }

    @Test
    public void holdToTalkSendsAVoiceMessage() {
        // Granting RECORD_AUDIO up front means no permission request interrupts the hold gesture.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Every file descriptor handed to the retriever maps to the data source "recording". That
        // source then reports a METADATA_KEY_DURATION of "2500", which Android gives in
        // milliseconds, so the recording reads as a 2.5 second clip.
        DataSource.setFileDescriptorTransform((fd, offset) -> "recording");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("recording"), MediaMetadataRetriever.METADATA_KEY_DURATION, "2500");
        Activity screen = open();
        View hold = screen.findViewById(R.id.btn_hold_talk);
        // Down at time 0 and up at time 2500, both at point (10, 10), simulate holding the button
        // for 2.5 seconds. The idle in between lets recording start. The resulting row must show
        // the Audio label.
        hold.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idle();
        hold.dispatchTouchEvent(MotionEvent.obtain(0, 2500, MotionEvent.ACTION_UP, 10, 10, 0));
        String rows = rows(screen);
        assertTrue(rows, rows.contains(screen.getString(R.string.Audio)));
    }

    @Test
    public void readReceiptsListWhoReadAMessage() throws Exception {
        // The second user posts, signs in again, and marks the chat read through his own
        // UserBinder. The owner then signs in and opens the chat, so exactly one other reader
        // exists.
        bobPosts("Seen?");
        logIn("bob@acme.example", "Bob-pass-2");
        Done<UserBinder> bobsChat = new Done<>();
        new UserBindersInteractorImpl().getBinder(binder.getBoardId(), bobsChat);
        bobsChat.value.markAsRead(false, new Done<Void>());
        logIn("ann@acme.example", "Ann-pass-1");
        Activity screen = open();
        ListView list = screen.findViewById(R.id.lv_chat_content_list);
        BinderFeedVO feed = new BinderFeedVO();
        // The feed item behind the message row is found through getPositionForView on the laid-out
        // row. It is copied into a BinderFeedVO, which the receipts fragment reads under the key
        // "BinderFeedVO".
        feed.copyFrom(((ChatItemVo) list.getItemAtPosition(list.getPositionForView(row(screen, "Seen?")))).getFeedItem());
        Bundle args = new Bundle();
        args.putParcelable("BinderFeedVO", Parcels.wrap(feed));
        // Hosts the receipts fragment in MXStackActivity through the extras primary_fragment_clazz
        // and primary_fragment_args, the same pair the chat puts on the intents it starts for
        // other fragments.
        Intent intent = new Intent(screen, MXStackActivity.class).putExtra("primary_fragment_clazz", ReadReceiptsFragment.class.getName())
                .putExtra("primary_fragment_args", args);
        ActivityController<MXStackActivity> shownReceipts = Robolectric.buildActivity(MXStackActivity.class, intent).setup();
        Activity receipts = shownReceipts.get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView readers = receipts.findViewById(R.id.read_receipts_list);
        // measure(0, 0) passes UNSPECIFIED specs of size 0. layout then places the children in an
        // 800 by 1000 area so they exist to be read.
        readers.measure(0, 0);
        readers.layout(0, 0, 800, 1000);
        assertEquals(1, readers.getAdapter().getItemCount());
        assertTrue(texts(readers).startsWith("Bob"));
        // leaving the screen ends the subscription it opened
        int subscribed = subscriptions();
        shownReceipts.pause().stop().destroy();
        assertTrue(subscriptions() < subscribed);
    }

    @Test
    public void copyAMessageToAnotherChat() throws Exception {
        Activity screen = open();
        send(screen, "Ship it Friday");
        menu(screen, "Ship it Friday");
        choose("Copy to");
        // Budget must appear as a row in the picker for pickChat to click it.
        pickChat(screen, "Budget");
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // the message is Budget's last feed (read there, Budget would stay read for the chat list's tests)
        Binder budget = new Binder();
        budget.setObjectId("B2");
        FeedItem last = new FeedItem();
        last.setObjectId("B2");
        last.setId(budget.getStringList("feeds").get(budget.getStringList("feeds").size() - 1));
        assertEquals("Ship it Friday", last.getBoardComment().getText());
    }

    @Test
    public void theLiveAgentBannerFollowsTheRequest() {
        Done<UserBinder> help = new Done<>();
        // Creates a live-agent request chat and opens it through the folder intent. Before any
        // agent joins, the status banner is visible and shows the waiting message.
        new UserBindersInteractorImpl().createAcdSrBinder("Help", "Printer", 1, true, false, help);
        Activity screen = show(OpenChat.ChatActivity.getStartIntentForFolder(RuntimeEnvironment.getApplication(), help.value, null));
        TextView status = screen.findViewById(R.id.acd_status_msg);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.acd_status_layout).getVisibility());
        assertEquals(screen.getString(R.string.Send_a_message_to_get_connected_with_an_agent), status.getText().toString());
        Binder board = new Binder();
        board.setObjectId(help.value.getBoardId());
        // A separate interactor on the same board id updates the request with the value 20. Once
        // the looper runs, the banner must switch to the connected message.
        new BinderInteractorImpl(board).updateAcdRequest(20, null, null, new Done<Void>());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(screen.getString(R.string.You_are_connected_with_our_live_support), status.getText().toString());
        // The banner's button must then bring the text back to the waiting message.
        screen.findViewById(R.id.acd_status_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(screen.getString(R.string.Send_a_message_to_get_connected_with_an_agent), status.getText().toString());
    }

    @Test
    public void aLiveAgentChatOpensWithItsBanner() {
        // Signs in as another account and opens HB2 through openChat rather than the folder
        // intent. The test expects the live-agent banner to show there too.
        logIn("hale@hq.example", "Hale-pass-7");
        Activity screen = open("HB2");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.acd_status_layout).getVisibility());
    }

    @Test
    public void thePendingItemsBannerListsTheOpenTransactions() {
        Activity screen = open("B1");
        TextView banner = screen.findViewById(R.id.action_banner);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // The banner text is the Pending_transactions_x string formatted with a count of 1.
        assertEquals(screen.getString(R.string.Pending_transactions_x, 1), banner.getText().toString());
        banner.performClick();
        // ItemsListActivity is built from the intent the banner click started. In its flattened
        // text, the heading must be followed directly by the transaction's title.
        Activity items = Robolectric.buildActivity(ItemsListActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        String shown = texts(items.getWindow().getDecorView());
        assertTrue(shown, shown.contains(screen.getString(R.string.Pending_transactions_x, 1) + "\nApprove budget\n"));
        // The transaction row is reached by position, as the second child of the first child of
        // the content view, and clicking it must open the transaction details.
        TextView transaction = (TextView) ((ViewGroup) ((ViewGroup) items.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
        transaction.performClick();
        assertTransactionDetails(shadowOf(items).getNextStartedActivity());
    }

    @Test
    public void signatureTransactionAndMeetingRowsOfferTheirMenus() {
        Activity screen = open("B1");
        // Each kind of row, signature, transaction and meeting, must offer its own set of entries.
        // containsAll checks only presence, not order.
        assertTrue(menu(screen, "Budget.pdf").containsAll(Arrays.asList("Pin", "Delete")));
        assertTrue(menu(screen, "Approve budget").containsAll(Arrays.asList("Reply", "Pin", "Mark as Unread")));
        assertTrue(menu(screen, "Budget call").contains("Mark as Unread"));
    }

    @Test
    public void signatureTransactionAndMeetingRowsOpenWhatTheyShow() {
        // Registers a resolver for a video ACTION_VIEW intent on the meeting's recording address,
        // so starting that intent finds a target. Only the started intent's data is compared.
        Intent player = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("https://acme.example/meet/JM4/recording"), "video/*");
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "player";
        app.activityInfo.name = "Player";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(player, app);
        Activity screen = open("B1");
        // The signature row must open MXSignActivity, which shows a signature field.
        row(screen, "Budget.pdf").findViewById(R.id.tv_chat_text).performClick();
        Activity sign = Robolectric.buildActivity(MXSignActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(sign.findViewById(R.id.et_signature));
        row(screen, "Approve budget").findViewById(R.id.tv_chat_text).performClick();
        assertTransactionDetails(shadowOf(screen).getNextStartedActivity());
        row(screen, "Budget call").findViewById(R.id.tv_chat_text).performClick();
        assertEquals(player.getData(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData());
    }

    @Test
    public void replyOnATransactionRowOpensItsDetails() {
        Activity screen = open("B1");
        menu(screen, "Approve budget");
        choose("Reply");
        assertTransactionDetails(shadowOf(screen).getNextStartedActivity());
    }

    /**
     * Shared check: the intent must name TransactionDetailFragment as its primary fragment, and
     * the details screen built from it must show "Approve budget" somewhere in its views.
     */
    static void assertTransactionDetails(Intent next) {
        assertEquals(TransactionDetailFragment.class.getName(), next.getStringExtra("primary_fragment_clazz"));
        Activity details = Robolectric.buildActivity(MXStackActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(texts(details.getWindow().getDecorView()).contains("Approve budget"));
    }

    @Test
    public void unpinAToDo() {
        Activity screen = open();
        send(screen, "Hire a band");
        menu(screen, "Hire a band");
        choose("Add a To-Do");
        menu(screen, "Hire a band");
        // Pinning the to-do and then unpinning it must leave its menu offering Pin again.
        choose("Pin");
        menu(screen, "Hire a band");
        choose("Unpin");
        assertTrue(menu(screen, "Hire a band").contains("Pin"));
    }

    @Test
    public void pinnedRowsNameTheirCreatorAndTime() {
        Activity screen = open();
        send(screen, "Book the hall");
        menu(screen, "Book the hall");
        choose("Add a To-Do");
        menu(screen, "Book the hall");
        choose("Pin");
        // The to-do's pin list is captured before open("B1") replaces the screen held in shown.
        String todo = pins(screen);
        screen = open("B1");
        menu(screen, "Budget.pdf");
        choose("Pin");
        String signature = pins(screen);
        menu(screen, "Budget.pdf");
        // Unpinning after the capture leaves the signature unpinned again.
        choose("Unpin");
        assertTrue(todo, todo.contains("Book the hall\nAnn Lee • "));
        // Each pinned row shows its title, then the creator's name, a bullet and a time. For the
        // signature, the time is the fixed millisecond value formatted with DateUtils3.formatTime.
        assertTrue(signature, signature.contains("Budget.pdf\nAnn Lee • " + DateUtils3.formatTime(1700000210000L)));
    }

    /** The chat's pinned list as text, opened from its settings. */
    static String pins(Activity screen) {
        return texts(pinList(screen));
    }

    static RecyclerView pinList(Activity screen) {
        // Clicks the options menu item with id 1 and builds ConversationSettingsActivity from the
        // intent that click starts. The pin group then opens MXStackActivity with the pin list,
        // which is laid out 400 by 1600 so its rows exist.
        shadowOf(screen).clickMenuItem(1);
        Activity settings = Robolectric.buildActivity(ConversationSettingsActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        settings.findViewById(R.id.conversation_settings_pin_group).performClick();
        Activity pins = Robolectric.buildActivity(MXStackActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = pins.findViewById(R.id.pin_recyclerview);
        list.measure(0, 0);
        list.layout(0, 0, 400, 1600);
        return list;
    }

    @Test
    public void theBeginningOfAChatAddsMembers() {
        Activity screen = open();
        // rows forces a layout, so the beginning row and its buttons exist before findViewById
        // looks them up. The same holds in the other beginning tests.
        rows(screen);
        screen.findViewById(R.id.tv_beginning_add_members).performClick();
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        Intent picked = new Intent().putParcelableArrayListExtra("contacts",
                new ArrayList<>(Collections.singletonList(new ContactInfo(new GoogleContact("Cora", "cora@client.example")))));
        // Returns RESULT_OK with a "contacts" list holding a single ContactInfo, as the contact
        // picker started for result would.
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, picked);
        List<String> members = new ArrayList<>();
        for (Member member : binder.getInnerBoard().getMembers()) {
            members.add(member.getEmail());
        }
        // The member list must hold exactly the owner's address followed by the picked address, in
        // that order.
        assertEquals(Arrays.asList("ann@acme.example", "cora@client.example"), members);
        assertTrue(rows(screen).contains("Ann Lee invited Cora Diaz\n"));
    }

    @Test
    public void theBeginningOfAChatShowsItsEmailAddress() {
        Activity screen = open();
        rows(screen);
        screen.findViewById(R.id.tv_beginning_email).performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(EmailSettingFragment.class.getName(), next.getStringExtra("primary_fragment_clazz"));
        Activity email = Robolectric.buildActivity(MXStackActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The address is the board id in lower case followed by the account's domain; a board id
        // of XY7, for example, would give xy7 before the domain.
        assertEquals(binder.getBoardId().toLowerCase() + "@acme.example",
                ((TextView) email.findViewById(R.id.conversation_email_address)).getText().toString());
    }

    @Test
    public void aTappedPinBringsItsMessageIntoView() {
        postNotes();
        // The first id that queryList returns for the board's comments is taken as the oldest
        // note, and it is pinned directly through PinList before the screen opens.
        String first = AccountProvider.getBinderSdk().queryList(binder.getBoardId(), "", "comments").get(0);
        new PinList(AccountProvider.getBinderSdk(), binder.getBoardId()).createPin("comment", first, new Done<Void>());
        Activity screen = open();
        assertFalse(rows(screen).contains("Note 1\n"));
        // Clicking the first pin row must bring Note 1 into the chat. The check reads the list's
        // current children without the relayout that rows does.
        pinList(screen).getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(texts(screen.findViewById(R.id.lv_chat_content_list)).contains("Note 1\n"));
    }

    @Test
    public void theAddFileAndEmojiPanels() {
        Activity screen = open();
        screen.findViewById(R.id.iv_addbutton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layout_chat_buttons).getVisibility());
        screen.findViewById(R.id.iv_emoji).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup panel = screen.findViewById(R.id.layout_emojicon);
        assertEquals(View.VISIBLE, panel.getVisibility());
        // The emoji panel's first child is taken as the grid. Clicking item 0 puts its emoji into
        // the input, and sending it must show that same text in a row.
        GridView emoji = (GridView) panel.getChildAt(0);
        String first = emoji.getAdapter().getItem(0).toString();
        emoji.performItemClick(null, 0, 0);
        screen.findViewById(R.id.btn_send).performClick();
        assertTrue(rows(screen).contains(first));
    }

    @Test
    public void theBeginningOfAChatEditsItsDescription() {
        Activity screen = open();
        rows(screen);
        screen.findViewById(R.id.tv_beginning_edit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The description editor is the latest support-library dialog. Its positive button saves
        // the text, which is then read back through the interactor.
        android.support.v7.app.AlertDialog editor = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) editor.findViewById(R.id.editText)).setText("Plans for Q3");
        editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Done<UserBinder> chat = new Done<>();
        new UserBindersInteractorImpl().getBinder(binder.getBoardId(), chat);
        assertEquals("Plans for Q3", chat.value.getInnerBoard().getDescription());
    }

    @Test
    public void theInboxTipStaysClosed() {
        logIn("kim@acme.example", "Kim-pass-1");
        // The test expects chat KB1 to show the inbox tip. Closing it hides the tip, and it must
        // stay hidden after the chat is destroyed and opened again.
        Activity screen = open("KB1");
        View tip = screen.findViewById(R.id.layout_inbox_warn);
        assertEquals(View.VISIBLE, tip.getVisibility());
        screen.findViewById(R.id.iv_inbox_warn_close).performClick();
        assertEquals(View.GONE, tip.getVisibility());
        shown.pause().stop().destroy();
        assertEquals(View.GONE, open("KB1").findViewById(R.id.layout_inbox_warn).getVisibility());
    }

    /** The (last) row showing the text. */
    static View row(Activity screen, String text) {
        // rows lays the list out first. Children are then scanned from last to first, so the
        // lowest matching row wins. Only rows whose tv_chat_text equals the whole text match, and
        // only laid-out rows are searched.
        rows(screen);
        ListView list = screen.findViewById(R.id.lv_chat_content_list);
        for (int i = list.getChildCount() - 1; i >= 0; i--) {
            TextView view = list.getChildAt(i).findViewById(R.id.tv_chat_text);
            if (view != null && text.equals(view.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** The chat's rows as text, laid out as the screen shows them. */
    /** Opens the chat picker the screen started and picks the chat named. */
    static Activity pickChat(Activity screen, String name) throws Exception {
        // The picker's class is read from the started intent. The list is laid out 800 by 3000 so
        // its rows exist. Every row whose flattened text contains the name is clicked, so a
        // partial name can match.
        Intent next = shadowOf(screen).getNextStartedActivity();
        Activity picker = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView binders = picker.findViewById(android.R.id.list);
        binders.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        binders.layout(0, 0, 800, 3000);
        for (int i = 0; i < binders.getChildCount(); i++) {
            if (texts(binders.getChildAt(i)).contains(name)) {
                binders.performItemClick(binders.getChildAt(i), i, i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return picker;
    }

    public static String rows(Activity screen) {
        // Idles first so pending updates are rendered. It then forces an exact 800 by 3000 layout,
        // which makes the ListView create children for the rows that fit, and flattens them to
        // text. Rows that do not fit in that layout produce no text.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = screen.findViewById(R.id.lv_chat_content_list);
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 3000);
        return texts(list);
    }

    /** Long-presses the row showing the text; returns the menu's entries. */
    static List<String> menu(Activity screen, String text) {
        // Long-clicks the row's text view rather than the whole row. The menu is the latest
        // framework AlertDialog, and its entries are read from the adapter as strings, including
        // entries not laid out.
        row(screen, text).findViewById(R.id.tv_chat_text).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> titles = new ArrayList<>();
        for (int e = 0; e < entries.getAdapter().getCount(); e++) {
            titles.add(entries.getAdapter().getItem(e).toString());
        }
        return titles;
    }

    /** Clicks the entry of the menu open now. */
    static void choose(String title) {
        // Finds the entry whose string equals the title exactly and clicks it, passing the child
        // view at the same index. It returns after the first match and throws if no entry matches.
        ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int e = 0; e < entries.getAdapter().getCount(); e++) {
            if (title.equals(entries.getAdapter().getItem(e).toString())) {
                entries.performItemClick(entries.getChildAt(e), e, e);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no entry " + title);
    }

    static String texts(View view) {
        // Walks the tree depth-first in child order and adds each TextView's text followed by a
        // newline. Subclasses such as EditText and Button count, and views that are neither text
        // nor groups add nothing. A row with a name view "X" and a message view "Y" gives
        // "X\nY\n".
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder all = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            all.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }

    /**
     * A callback that stores the completed result in value. onError does nothing, so after an
     * error value stays null and a later dereference throws. Tests read value right after each
     * call, which relies on the callback having run before the call returned.
     */
    static class Done<T> implements Callback<T> {
        T value;

        public void onCompleted(T result) {
            value = result;
        }

        public void onError(int errorCode, String message) {
        }
    }
}
