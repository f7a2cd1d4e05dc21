/*
 * Exercises one binder through BinderInteractorImpl after logging in and creating it. The
 * interactor is subscribed in setup with a listener that writes each callback into heard as a
 * short string. The tests read that list to check which board events arrived and in what order.
 * Each test covers one area: inviting, changing the role of and removing a member, renaming and
 * typing events, pinning a feed through PinList, and a text message reaching a second interactor's
 * feed listener. The interactor is cleaned up after each test.
 */
package com.belrazo.binder.model.interactor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belrazo.binder.core.AccountProvider;
import com.belrazo.binder.core.BinderState;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.PinItem;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.core.PinList;
import com.belrazo.isdk.LocalBinderSdk;
import com.belrazo.isdk.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** One subscribed binder: members, events and pins, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class BinderInteractorImplTest {
    private final LocalBinderSdk sdk = (LocalBinderSdk) AccountProvider.getBinderSdk();
    private final BinderInteractorImpl interactor = new BinderInteractorImpl();
    /**
     * Shared by every listener use in a test, including the second interactor in the events test,
     * so their callbacks interleave here in arrival order.
     */
    private final List<String> heard = new ArrayList<>();
    private UserBinder binder;

    /**
     * Member callbacks record only the first member of each list.
     */
    private final BinderInteractorContract.BinderEventListener listener = new BinderInteractorContract.BinderEventListener() {
        public void onBinderLoaded(boolean upToDate) { heard.add("loaded " + upToDate); }
        public void onBinderUpToDate() { heard.add("up to date"); }
        public void onSubscribeFailed(int errorCode, String message) { heard.add("failed " + errorCode); }
        public void onBinderUnavailable(int errorCode, String message) { heard.add("unavailable " + errorCode); }
        public void onBinderNotAccessible(int errorCode, String message) { heard.add("not accessible " + errorCode); }
        public void onThumbnailUpdated() { heard.add("thumbnail"); }
        public void onBinderUpdated() { heard.add("updated"); }
        public void onBinderDeleted() { heard.add("deleted"); }
        public void onRoutingStatusUpdated() { heard.add("routing"); }
        public void onMemberTyping(Member member, long timestamp) { heard.add("typing " + member.getName()); }
        public void onMemberEntered(BinderInteractorContract.SyncState state) { heard.add("entered"); }
        public void onMembersAdded(List<Member> members) { heard.add("added " + members.get(0).getName()); }
        public void onMembersUpdated(List<Member> members) { heard.add("role " + members.get(0).getRole()); }
        public void onMembersRemoved(List<Member> members) { heard.add("removed " + members.get(0).getName()); }
    };

    @Before
    public void logInAndSubscribe() {
        MyProfileInteractorImpl.getInstance().release();
        new AuthInteractorImpl().setUserPrivacy("ann@acme.example", null, "Ann-pass-1", null, false, new Result<>());
        Result<UserBinder> created = new Result<>();
        new UserBindersInteractorImpl().createBinder("Launch", created);
        binder = created.value;
        // Set before subscribing so the load callback is recorded too; heard therefore starts with
        // "loaded true".
        interactor.setListener(listener);
        Result<BinderState> state = new Result<>();
        interactor.setBoardAndSubscribe(binder, state);
        // Subscribing reports through the Result as well as the listener, and setup needs the
        // binder fully up to date.
        assertEquals(BinderState.UPTODATE, state.value);
    }

    @After
    public void cleanup() {
        interactor.cleanup();
    }

    @Test
    public void invitedMemberJoinsTheMemberList() {
        Result<List<Member>> members = new Result<>();
        interactor.subscribeMembers(false, members);
        assertEquals(1, members.value.size());
        // The creator is the only member and holds role 0.
        assertEquals(0, interactor.getBinder().getOwner().getRole());

        InviteesVO bob = new InviteesVO();
        bob.setEmails(Collections.singletonList("bob@acme.example"));
        Result<Void> invited = new Result<>();
        interactor.inviteUsers(bob, 200, "Welcome", false, invited);
        assertTrue(invited.completed);
        // The invitee's display name appears in an "added" event before the test checks the
        // invitation email.
        assertTrue(heard.contains("added Bob Ray"));
        List<LocalServer.Message> outbox = sdk.getServer().getOutbox();
        assertEquals("bob@acme.example", outbox.get(outbox.size() - 1).to);

        // Index 1 is the invitee, since the owner was the only member before.
        Member member = interactor.getBoardUsers().get(1);
        interactor.changeMemberRole(member, 300, new Result<>());
        assertTrue(heard.contains("role 300"));
        interactor.removeMember(member, new Result<>());
        assertTrue(heard.contains("removed Bob Ray"));
        // After removal only the owner remains.
        assertEquals(1, interactor.getBoardUsers().size());
    }

    @Test
    public void boardEventsReachTheSubscription() {
        interactor.renameBinder("Launch v2", new Result<>());
        interactor.sendTypingIndication(new Result<>());
        // Exact order: the load from setup, the rename's update, then typing by the logged-in
        // user.
        assertEquals(List.of("loaded true", "updated", "typing Ann Lee"), heard);
        // The entity passed to setBoardAndSubscribe shows the new name, so the interactor updates
        // that same object.
        assertEquals("Launch v2", binder.getName());

        BinderInteractorImpl other = new BinderInteractorImpl();
        other.setListener(listener);
        Result<BinderState> missing = new Result<>();
        // An unknown id fails both through the Result and through onBinderUnavailable, with the
        // same code 3000.
        other.setBinderIdAndSubscribe("B-none", missing);
        assertEquals(3000, missing.errorCode);
        assertTrue(heard.contains("unavailable 3000"));
    }

    @Test
    public void pinAndUnpinAFeed() {
        String feed = interactor.getBinder().getStringList("feeds").get(0);
        PinList pins = new PinList(sdk, binder.getBoardId());
        Result<Void> pinned = new Result<>();
        // Pins the binder's first feed; pinning it twice is refused with 400.
        pins.createPin("feed", feed, pinned);
        assertTrue(pinned.completed);
        assertEquals(1, pins.getItems().size());
        Result<Void> again = new Result<>();
        pins.createPin("feed", feed, again);
        assertEquals(400, again.errorCode);

        // Kept before deletion so the pin's stored record can still be queried afterwards.
        PinItem pin = pins.getItems().get(0);
        pins.deletePin("feed", feed, new Result<>());
        assertTrue(pins.getItems().isEmpty());
        // The deleted pin's record still names the feed as its base object.
        assertEquals(feed, sdk.queryString(binder.getBoardId(), pin.getId(), "base_object"));
        pins.refresh();
    }

    @Test
    public void postedMessageArrivesThroughTheBoardSubscription() {
        // A bare Binder entity carrying only the id is enough to attach the feed listener.
        com.belrazo.binder.model.entity.Binder board = new com.belrazo.binder.model.entity.Binder();
        board.setObjectId(binder.getBinderId());
        final List<String> texts = new ArrayList<>();
        BinderInteractor2Impl feeds = new BinderInteractor2Impl();
        feeds.setBinderListener(board, new BinderInteractor2.EmptyBinderListener() {
            public void onBindersAdded(List<com.belrazo.binder.model.entity.FeedItem> items) { }
            public void onBindersRemoved(List<com.belrazo.binder.model.entity.FeedItem> items) { }
            // Only changed items are inspected, and only those with a board comment contribute
            // text.
            public void onBindersChanged(List<com.belrazo.binder.model.entity.FeedItem> items) {
                for (com.belrazo.binder.model.entity.FeedItem item : items) {
                    if (item.getBoardComment() != null) {
                        texts.add(item.getBoardComment().getText());
                    }
                }
            }
        });
        // Loads the binders before sending, so the listener's binder is available when the message
        // arrives.
        feeds.loadMyBinders(new Result<>());
        Result<Void> sent = new Result<>();
        feeds.sendTextMessage("Hello team", "Hello team", Collections.<String>emptyList(), sent);
        assertTrue(sent.completed);
        // The sent text arrives exactly once, as a change to an existing feed item.
        assertEquals(Collections.singletonList("Hello team"), texts);
    }
}
