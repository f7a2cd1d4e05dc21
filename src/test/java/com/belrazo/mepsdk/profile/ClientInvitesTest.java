/*
 * Drives the profile tab's new-client and pending-invite screens through Robolectric against the
 * local binder SDK. Setup signs in, creates one client relation under a name made unique with the
 * nanosecond clock, and selects the profile tab. Each test then clicks a group on the home window
 * and builds the started screen with open. The row helper finds the list row that carries the
 * unique name. inviteTheClient confirms the relation so that it appears among the pending invites.
 * Interactor results are read right after each call, so the calls are expected to finish before
 * they return.
 */
package com.belrazo.mepsdk.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.belrazo.binder.core.AccountProvider;
import com.belrazo.isdk.LocalBinderSdk;
import com.belrazo.isdk.LocalServer;
import com.belrazo.binder.model.entity.Binder;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.User;
import com.belrazo.binder.model.entity.UserRelation;
import com.belrazo.binder.model.interactor.BinderInteractorImpl;
import com.belrazo.binder.model.interactor.AuthInteractorImpl;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.interactor.UserRelationInteractorImpl;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.internal.landing.MainActivity;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

/** A member's new clients ("Updates") and pending invites, from the profile tab. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h760dp-xhdpi")
public class ClientInvitesTest {
    /**
     * Home window built in setup with the profile tab selected; every screen the tests open starts
     * from it.
     */
    private MainActivity home;
    /**
     * Relation returned by createRelation in setup; inviteTheClient confirms it, and the tests
     * read its ids and user back.
     */
    private UserRelation relation;
    /**
     * Unique client first name; rows are matched by containing it, so rows for other clients or
     * earlier runs are never picked.
     */
    private String name;

    @Before
    public void logInAddAClientAndOpenTheProfileTab() {
        // Runs before signing in so that the shared profile instance is released from any previous
        // test's session.
        MyProfileInteractorImpl.getInstance().release();
        final boolean[] done = new boolean[1];
        new AuthInteractorImpl().setUserPrivacy("ann@acme.example", null, "Ann-pass-1", null, false, new Callback<Void>() {
            @Override
            public void onCompleted(Void result) {
                done[0] = true;
            }

            @Override
            public void onError(int errorCode, String message) {
            }
        });
        // Setup fails unless the callback has already run, so sign-in must complete synchronously;
        // onError is silent and just leaves the flag false.
        assertTrue(done[0]);
        name = "Quinn" + System.nanoTime();
        UserRelationInteractorImpl relations = new UserRelationInteractorImpl();
        relations.initialize(AccountProvider.getBinderSdk(), null);
        // Nothing waits on this callback; relation is only set if createRelation completes before
        // it returns.
        relations.createRelation(name, "Page", null, name + "@client.example", null, null, null, new Callback<UserRelation>() {
            @Override
            public void onCompleted(UserRelation result) {
                relation = result;
            }

            @Override
            public void onError(int errorCode, String message) {
            }
        });
        home = Robolectric.setupActivity(MainActivity.class);
        TabLayout tabs = home.findViewById(R.id.main_tabs);
        // The last tab is taken as the profile tab, whatever the tab count is.
        tabs.getTabAt(tabs.getTabCount() - 1).select();
        // Drains posted main-looper work so the tab's fragment and views exist before a test looks
        // them up.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Activity open(Activity from) {
        // getNextStartedActivity returns and consumes the intent recorded by the last start, so
        // each call takes the next screen; setup runs the activity through create, start and
        // resume.
        Activity next = Robolectric.buildActivity(MXStackActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return next;
    }

    private View row(Activity screen, int textId) {
        RecyclerView list = screen.findViewById(R.id.pending_conversation_recyclerView);
        // Measuring and laying out at 400 by 1600 makes the RecyclerView create its row views;
        // without it getChildCount is zero and every lookup returns null.
        list.measure(0, 0);
        list.layout(0, 0, 400, 1600);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(textId);
            // Returns the first row whose textId view contains the unique name, or null when none
            // does; rows without that view are skipped.
            if (text != null && text.getText().toString().contains(name)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void aNewClientIsInTheUpdatesAndAcceptingStartsTheChat() {
        home.findViewById(R.id.profile_updates_group).performClick();
        Activity updates = open(home);
        // The row helper's result is used directly, so the client must be listed or the click
        // throws.
        row(updates, R.id.new_client_title).findViewById(R.id.new_client_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Reloads the relation from its ids rather than reading the object from setup, and expects
        // status value 100 after the accept click.
        assertEquals(100, new UserRelation(relation.getObjectId(), relation.getId()).getRelationStatus());
        // The accepted client's row must be gone from the same screen once the looper is drained.
        assertEquals(null, row(updates, R.id.new_client_title));
    }

    @Test
    public void aClientAcceptedWhileSearchingLeavesTheMatches() {
        home.findViewById(R.id.profile_updates_group).performClick();
        Activity updates = open(home);
        MenuItem search = ((Toolbar) updates.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_inbox_entry_search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery(name, false);
        shadowOf(Looper.getMainLooper()).idle();
        row(updates, R.id.new_client_title).findViewById(R.id.new_client_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The accepted row must leave the filtered matches while the search is still open.
        assertEquals(null, row(updates, R.id.new_client_title));
    }

    private String inviteTheClient() {
        UserRelationInteractorImpl relations = new UserRelationInteractorImpl();
        relations.initialize(AccountProvider.getBinderSdk(), null);
        final String[] board = new String[1];
        // The string passed to the callback is used as the conversation id in the name-editing
        // test.
        relations.confirmRelation(relation, false, new Callback<String>() {
            @Override
            public void onCompleted(String result) {
                board[0] = result;
            }

            @Override
            public void onError(int errorCode, String message) {
            }
        });
        // Requires confirmRelation to complete synchronously with a non-null id.
        assertTrue(board[0] != null);
        shadowOf(Looper.getMainLooper()).idle();
        return board[0];
    }

    @Test
    public void aPendingInviteIsResentByEmail() {
        inviteTheClient();
        home.findViewById(R.id.profile_pending_invites_group).performClick();
        Activity pending = open(home);
        List<LocalServer.Message> outbox = ((LocalBinderSdk) AccountProvider.getBinderSdk()).getServer().getOutbox();
        // Counts the outbox before the click. Resend must add exactly one message, at index sent;
        // for example, size 3 before means index 3 and size 4 after.
        int sent = outbox.size();
        row(pending, R.id.pending_conversation_title).findViewById(R.id.tv_resend).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(sent + 1, outbox.size());
        assertEquals(name + "@client.example", outbox.get(sent).to);
    }

    @Test
    public void anInviteSentWhileSearchingIsListedOnceTheSearchCloses() {
        home.findViewById(R.id.profile_pending_invites_group).performClick();
        Activity pending = open(home);
        MenuItem search = ((Toolbar) pending.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_inbox_entry_search);
        // Search is opened before the invite exists, so the list must show the invite once the
        // search collapses.
        search.expandActionView();
        shadowOf(Looper.getMainLooper()).idle();
        inviteTheClient();
        search.collapseActionView();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(row(pending, R.id.pending_conversation_title));
    }

    @Test
    public void anAdminEditsThePendingClientsName() {
        // the client owns the conversation: its row offers "Edit" (an owner's row offers resend only)
        BinderInteractorImpl chat = new BinderInteractorImpl();
        String id = inviteTheClient();
        chat.setBinderIdAndSubscribe(id, null);
        Binder board = new Binder();
        board.setObjectId(id);
        // Makes every member of the conversation except the signed-in user an owner; cleanup runs
        // before the pending screen is opened.
        for (Member member : board.getMembers()) {
            if (!member.isMyself()) {
                chat.setMemberAsOwner(member, null);
            }
        }
        chat.cleanup();
        home.findViewById(R.id.profile_pending_invites_group).performClick();
        Activity pending = open(home);
        row(pending, R.id.pending_conversation_title).findViewById(R.id.pending_invites_more).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The more button opens a popup; its content is read as a ListView, and item 0 is clicked
        // to start the name editor.
        ListView items = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        items.performItemClick(null, 0, 0);
        Activity editor = open(pending);
        TextView first = editor.findViewById(R.id.et_fn);
        // A first name made only of a space must be refused, leaving the editor open.
        first.setText(" ");
        shadowOf(editor).clickMenuItem(R.id.menu_edit);
        assertFalse(editor.isFinishing());
        first.setText("Quincy");
        shadowOf(editor).clickMenuItem(R.id.menu_edit);
        // With a real name the editor finishes, and the user record read back by id must carry the
        // new first name.
        assertTrue(editor.isFinishing());
        assertEquals("Quincy", new User(relation.getUserId(), "").getFirstName());
    }
}
