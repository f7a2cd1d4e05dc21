/*
 * Drives the user's binder list through UserBindersInteractorImpl: create, list, delete,
 * favourite, read and unread marks, and conversations with one invitee. @Before signs in as the
 * admin account of O1, subscribes to the binder list, and sets a listener that records each added,
 * updated or deleted batch as one string. @After cleans the interactor up. The create helper
 * asserts completion, so later steps can use the returned binder directly.
 */
package com.belrazo.binder.model.interactor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belrazo.binder.model.entity.Binder;
import com.belrazo.binder.model.entity.FeedItem;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.vo.InviteesVO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The signed-in user's binders (timeline) against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class UserBindersInteractorImplTest {
    /**
     * JUnit makes a new instance per test, so each test gets its own interactor and empty heard
     * list.
     */
    private final UserBindersInteractorImpl binders = new UserBindersInteractorImpl();
    private final List<String> heard = new ArrayList<>();

    @Before
    public void logIn() {
        MyProfileInteractorImpl.getInstance().release();
        new AuthInteractorImpl().setUserPrivacy("ann@acme.example", null, "Ann-pass-1", null, false, new Result<>());
        // Subscribes before the listener is set. Its result is ignored.
        binders.subscribeBinders(false, new Result<>());
        binders.setListener(new BinderLookup.Listener() {
            @Override
            public void onBindersAdded(List<UserBinder> list) {
                // Only the first binder of each batch is recorded: names for adds and updates, the
                // id for deletes.
                heard.add("added " + list.get(0).getName());
            }

            @Override
            public void onBindersUpdated(List<UserBinder> list) {
                heard.add("updated " + list.get(0).getName());
            }

            @Override
            public void onBindersDeleted(List<UserBinder> list) {
                heard.add("deleted " + list.get(0).getId());
            }
        });
    }

    @After
    public void cleanup() {
        binders.cleanup();
    }

    /**
     * Fails the test right here if creation did not complete, so callers never get a null binder.
     */
    private UserBinder create(String name) {
        Result<UserBinder> created = new Result<>();
        binders.createBinder(name, created);
        assertTrue(created.completed);
        return created.value;
    }

    @Test
    public void createdBinderIsInTheTimeline() {
        UserBinder binder = create("Budget 2027");
        assertTrue(heard.contains("added Budget 2027"));
        assertTrue(binder.hasPushNotificationLevel());

        Result<java.util.Collection<UserBinder>> all = new Result<>();
        // The created object is found in the full list by equals, and its board id matches the
        // listed entry's, so both refer to the same board.
        binders.retrieveBinders(true, all);
        assertTrue(all.value.contains(binder));
        assertEquals(binder.getBoardId(), all.value.stream().filter(binder::equals).findFirst().get().getBoardId());

        Result<Void> deleted = new Result<>();
        binders.deleteBinder(binder, deleted);
        assertTrue(deleted.completed);
        // Deletion reports the binder's id to the listener, not its name.
        assertTrue(heard.contains("deleted " + binder.getId()));
    }

    @Test
    public void favoriteAndMarkReadAndUnread() {
        UserBinder binder = create("Hiring");
        Result<Void> favorite = new Result<>();
        binders.markBinderAsFavorite(binder, true, favorite);
        // The flag is read on the same object passed in, so marking changes it in place, and the
        // change fires an update event.
        assertTrue(binder.isFavorite());
        assertTrue(heard.contains("updated Hiring"));

        // the binder's first feed tells of its creation; marking it unread counts it again
        Binder board = new Binder();
        board.setObjectId(binder.getBoardId());
        FeedItem first = new FeedItem();
        first.setObjectId(board.getObjectId());
        // The first id in the board's feeds list is the creation feed. The FeedItem needs both the
        // board id and the feed id to address it.
        first.setId(board.getStringList("feeds").get(0));
        BinderInteractorImpl interactor = new BinderInteractorImpl(board);
        interactor.setFeedUnread(first, new Result<>());
        // Marking that one feed unread raises the count from 0 to 1. markBinderAsRead then brings
        // it back to 0.
        assertEquals(1, binder.getUnreadFeedCount());
        binders.markBinderAsRead(binder, new Result<>());
        assertEquals(0, binder.getUnreadFeedCount());
    }

    @Test
    public void startConversationOnceAndFindIt() {
        InviteesVO bob = new InviteesVO();
        bob.setEmails(Collections.singletonList("bob@acme.example"));
        Result<UserBinder> started = new Result<>();
        binders.startConversation(bob, true, started);
        assertTrue(started.value.isConversation());

        Result<List<UserBinder>> found = new Result<>();
        binders.retrieveConversations(bob, found);
        // Retrieving with the same invitee returns exactly the one conversation started.
        assertEquals(Collections.singletonList(started.value), found.value);

        InviteesVO nobody = new InviteesVO();
        nobody.setEmails(Collections.singletonList("nobody@acme.example"));
        Result<UserBinder> failed = new Result<>();
        binders.startConversation(nobody, true, failed);
        // An email with no account fails with 404 and never completes.
        assertFalse(failed.completed);
        assertEquals(404, failed.errorCode);
    }
}
