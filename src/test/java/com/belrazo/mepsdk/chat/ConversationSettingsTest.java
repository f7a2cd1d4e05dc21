/*
 * Robolectric tests of a conversation's settings screen and the screens it opens. Before each test
 * Ann logs in, creates a conversation with a unique name, invites Bob and keeps the result in
 * chat. Most tests then call openSettings, press a control and check both the UI and the stored
 * data through AccountProvider's binder SDK. Interactor results are captured with Result, so each
 * step relies on the callback having run before the call returns. The main looper is drained after
 * each UI step, because dialogs, popups and list updates are posted rather than shown at once.
 */
package com.belrazo.mepsdk.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.belrazo.binder.core.AccountProvider;
import com.belrazo.binder.model.entity.Binder;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserRelation;
import com.belrazo.binder.model.interactor.AuthInteractorImpl;
import com.belrazo.binder.model.interactor.BinderInteractor2Impl;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.interactor.UserBindersInteractorImpl;
import com.belrazo.binder.model.interactor.UserRelationInteractorImpl;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.binder.ui.vo.GoogleContact;
import com.belrazo.core.PinList;
import com.belrazo.core.SessionManager;
import com.belrazo.isdk.LocalBinderSdk;
import com.belrazo.isdk.LocalServer;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.invitation.InviteActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** A conversation's settings, opened from the chat's menu. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h760dp-xhdpi")
public class ConversationSettingsTest {
    private UserBinder chat;

    /**
     * Keeps the value from the last successful callback. Errors are ignored, so a failure leaves
     * completed false and value null; tests catch that either by asserting completed or through a
     * null later on.
     */
    private static class Result<T> implements Callback<T> {
        T value;
        boolean completed;

        @Override
        public void onCompleted(T result) {
            completed = true;
            value = result;
        }

        @Override
        public void onError(int errorCode, String message) {
        }
    }

    /**
     * Releases the shared profile singleton first, so the new login starts from a cleared profile;
     * the assertion requires the login callback to complete before setUserPrivacy returns.
     */
    private static void logIn(String email, String password) {
        MyProfileInteractorImpl.getInstance().release();
        Result<Void> loggedIn = new Result<>();
        new AuthInteractorImpl().setUserPrivacy(email, null, password, null, false, loggedIn);
        assertTrue(loggedIn.completed);
    }

    /**
     * The nanoTime suffix gives each run a conversation with a distinct name. If creation fails,
     * chat stays null and the invite below fails.
     */
    @Before
    public void annStartsAConversationWithBob() {
        logIn("ann@acme.example", "Ann-pass-1");
        Result<UserBinder> created = new Result<>();
        new UserBindersInteractorImpl().createBinder("Launch " + System.nanoTime(), created);
        chat = created.value;
        invite("bob@acme.example");
    }

    /**
     * Adds every given email as a member of chat in one call and fails the test unless the invite
     * completes synchronously.
     */
    private void invite(String... emails) {
        InviteesVO invitees = new InviteesVO();
        invitees.setEmails(Arrays.asList(emails));
        Result<Void> invited = new Result<>();
        new UserBindersInteractorImpl().inviteMembers(chat, invitees, 200, null, true, true, invited);
        assertTrue(invited.completed);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Opens the chat for the current chat value, clicks its menu item 1, and builds the settings
     * activity from the intent that click started; setup runs the full create-start-resume
     * lifecycle before the looper is drained.
     */
    private Activity openSettings() {
        Activity chatScreen = Robolectric.buildActivity(OpenChat.ChatActivity.class,
                OpenChat.ChatActivity.getStartIntentWithFeed(RuntimeEnvironment.getApplication(), chat, "0", false)).setup().get();
        shadowOf(chatScreen).clickMenuItem(1);
        Activity settings = Robolectric.buildActivity(ConversationSettingsActivity.class, shadowOf(chatScreen).getNextStartedActivity()).setup().get();
        idle();
        return settings;
    }

    /**
     * Drains the looper first, so a dialog shown by posted code exists. The cast expects the
     * support-library AlertDialog and throws if the latest dialog is of another type.
     */
    private static AlertDialog latestDialog() {
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Unlike latestDialog, this casts to the framework android.app.AlertDialog and clicks a list
     * entry by its position, the form the context and long-press menus here take.
     */
    private static void pickFromMenuDialog(int position) {
        shadowOf(((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(position);
        idle();
    }

    /**
     * A RecyclerView only has child views after measure and layout. Laying it out 400 by 1600
     * pixels creates the rows that fit that height, and rows beyond it are not searched. The first
     * row whose name starts with text is returned, so "Bob" also matches "Bobby". It returns null
     * when nothing matches.
     */
    private static View row(RecyclerView list, String text) {
        list.measure(0, 0);
        list.layout(0, 0, 400, 1600);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView name = row.findViewById(R.id.conversation_member_name);
            if (name != null && name.getText().toString().startsWith(text)) {
                return row;
            }
        }
        return null;
    }

    /** Long-presses a member's row and picks an entry of the popup menu. */
    private static void memberAction(RecyclerView list, String member, String action) {
        // Throws NullPointerException if no row matches member.
        row(list, member).performLongClick();
        idle();
        // The long press shows a PopupWindow whose content is taken to be a ListView; the latest
        // popup of the application is the one just opened.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView items = (ListView) popup.getContentView();
        // Every entry whose label equals action is clicked, so a label listed twice fires twice,
        // and an unknown label clicks nothing.
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (action.equals(items.getAdapter().getItem(i).toString())) {
                items.performItemClick(null, i, i);
            }
        }
        idle();
    }

    /**
     * Opens the edit dialog from the toolbar, types the name, confirms, and drains the looper so
     * the new title is shown.
     */
    private void rename(Activity settings, String name) {
        settings.findViewById(R.id.iv_conversation_settings_toolbar_edit).performClick();
        AlertDialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.edit_dialog)).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Lists the user_id of every entry under the board's "users" key, in the order the SDK returns
     * them.
     */
    private static List<String> boardUserIds(String boardId) {
        List<String> names = new java.util.ArrayList<>();
        for (String bu : AccountProvider.getBinderSdk().queryList(boardId, "", "users")) {
            names.add(AccountProvider.getBinderSdk().queryString(boardId, bu, "user_id"));
        }
        return names;
    }

    @Test
    public void renameTheConversation() {
        Activity settings = openSettings();
        TextView name = settings.findViewById(R.id.conversation_settings_name);
        assertEquals(chat.getName(), name.getText().toString());
        // A name of only spaces must leave the shown name unchanged.
        rename(settings, "   ");
        assertEquals(chat.getName(), name.getText().toString());
        // Surrounding spaces are trimmed: "  Launch v2 " is shown as "Launch v2".
        rename(settings, "  Launch v2 ");
        assertEquals("Launch v2", name.getText().toString());
    }

    @Test
    public void muteTheConversation() {
        Activity settings = openSettings();
        settings.findViewById(R.id.conversation_settings_notification_group).showContextMenu();
        // Picks the third entry of the notification context menu. The second assertion rebuilds a
        // UserBinder from the ids, so it reads the stored level rather than the chat object
        // created in setup.
        pickFromMenuDialog(2);
        assertEquals(settings.getString(R.string.Nothing_Muted), ((TextView) settings.findViewById(R.id.conversation_settings_notification_text)).getText().toString());
        assertEquals(20, new UserBinder(chat.getObjectId(), chat.getId()).getPushNotificationLevel());
    }

    @Test
    public void deleteTheConversation() {
        Activity settings = openSettings();
        settings.findViewById(R.id.conversation_settings_delete).performClick();
        // Confirms the deletion; the settings screen finishes, and looking the board up afterwards
        // yields no binder.
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(settings.isFinishing());
        Result<UserBinder> found = new Result<>();
        new UserBindersInteractorImpl().getBinder(chat.getBoardId(), found);
        assertNull(found.value);
    }

    @Test
    public void bobLeavesTheConversation() {
        // Switches to Bob and reloads the conversation from his side, so openSettings shows the
        // screen as Bob, who is not its owner and sees no delete button.
        logIn("bob@acme.example", "Bob-pass-2");
        Result<UserBinder> bobs = new Result<>();
        new UserBindersInteractorImpl().getBinder(chat.getBoardId(), bobs);
        chat = bobs.value;
        Activity settings = openSettings();
        assertEquals(View.GONE, settings.findViewById(R.id.conversation_settings_delete).getVisibility());
        settings.findViewById(R.id.conversation_settings_leave).performClick();
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(settings.isFinishing());
        // After Bob leaves, only the id U1 stays on the board, the same list that removeAMember
        // expects after Bob is removed.
        assertEquals(Collections.singletonList("U1"), boardUserIds(chat.getBoardId()));
    }

    @Test
    public void removeAMember() {
        Activity settings = openSettings();
        RecyclerView members = settings.findViewById(R.id.conversation_settings_members);
        // Removal goes through the long-press popup on Bob's row and then a confirmation dialog.
        memberAction(members, "Bob", settings.getString(R.string.Remove));
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Collections.singletonList("U1"), boardUserIds(chat.getBoardId()));
        // The row lookup lays the list out again, so it sees the adapter's updated contents.
        assertNull(row(members, "Bob"));
    }

    @Test
    public void makeAMemberOwner() {
        Activity settings = openSettings();
        memberAction(settings.findViewById(R.id.conversation_settings_members), "Bob", settings.getString(R.string.Make_Owner));
        // After Bob is made owner, Ann's freshly loaded view of the conversation is no longer
        // owner, while both user ids stay on the board.
        assertFalse(new UserBinder(chat.getObjectId(), chat.getId()).isOwner());
        assertEquals(Arrays.asList("U1", "U2"), boardUserIds(chat.getBoardId()));
    }

    @Test
    public void theInfoListsEachMemberOnce() {
        Activity settings = openSettings();
        // With Ann and Bob, the count text and the adapter size must both be 2, so no member is
        // listed twice.
        assertEquals("2 Members", ((TextView) settings.findViewById(R.id.conversation_settings_member_count)).getText().toString());
        assertEquals(2, ((RecyclerView) settings.findViewById(R.id.conversation_settings_members)).getAdapter().getItemCount());
    }

    @Test
    public void allMembersOnTheirOwnScreen() {
        // Four more invites bring the conversation to six members; the full list is shown inside
        // the settings activity itself, not in a new activity.
        invite("cora@client.example", "dee@acme.example", "hana@acme.example", "lena@acme.example");
        Activity settings = openSettings();
        settings.findViewById(R.id.conversation_settings_members_more).performClick();
        idle();
        RecyclerView all = settings.findViewById(R.id.conversation_members);
        assertEquals(6, all.getAdapter().getItemCount());
    }

    @Test
    public void allMembersOfAnInboxShowItsOwnerAsTheSystemUser() {
        Result<UserBinder> desk = new Result<>();
        // Uses the existing binder KB1 in place of the conversation from setup, then adds three
        // members so the "more" control appears.
        new UserBindersInteractorImpl().getBinder("KB1", desk);
        chat = desk.value;
        invite("gwen@acme.example", "pia@acme.example", "hedy@acme.example");
        Activity settings = openSettings();
        View more = settings.findViewById(R.id.conversation_settings_members_more);
        assertEquals(View.VISIBLE, more.getVisibility());
        more.performClick();
        idle();
        RecyclerView all = settings.findViewById(R.id.conversation_members);
        // Lays the list out so its rows exist before their titles are read; only rows that fit in
        // 1600 pixels are checked.
        all.measure(0, 0);
        all.layout(0, 0, 400, 1600);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < all.getChildCount(); i++) {
            titles.add(((TextView) all.getChildAt(i).findViewById(R.id.conversation_member_title)).getText().toString());
        }
        assertTrue(titles.contains(settings.getString(R.string.system_user)));
    }

    @Test
    public void pinnedMessagesListUnpinAndJump() {
        BinderInteractor2Impl messages = new BinderInteractor2Impl();
        Binder board = new Binder();
        board.setObjectId(chat.getBoardId());
        // Attaching the interactor to a Binder that carries only the board id routes the text
        // messages below to this conversation; the send results are not checked.
        messages.setBinderListener(board, null);
        for (String text : new String[]{"Kickoff at nine", "Agenda attached"}) {
            messages.sendTextMessage(text, null, null, new Result<>());
        }
        PinList pins = new PinList(AccountProvider.getBinderSdk(), chat.getBoardId());
        // Pins every comment on the board, which here are the two messages just sent, so the
        // settings screen shows a pin count of 2.
        for (String comment : AccountProvider.getBinderSdk().queryList(chat.getBoardId(), "", "comments")) {
            pins.createPin("comment", comment, new Result<>());
        }
        Activity settings = openSettings();
        assertEquals("2", ((TextView) settings.findViewById(R.id.conversation_settings_pin_text)).getText().toString());
        settings.findViewById(R.id.conversation_settings_pin_group).performClick();
        Intent next = shadowOf(settings).getNextStartedActivity();
        Activity pinScreen = Robolectric.buildActivity(MXStackActivity.class, next).setup().get();
        idle();
        RecyclerView list = pinScreen.findViewById(R.id.pin_recyclerview);
        list.measure(0, 0);
        list.layout(0, 0, 400, 1600);
        assertEquals(2, list.getAdapter().getItemCount());
        list.getChildAt(0).performLongClick();
        // Picks the first entry of the long-press menu on the first pin. It removes that pin from
        // both the list and the stored pins, which the shared PinList sees.
        pickFromMenuDialog(0);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(1, pins.getItems().size());
        // Laid out again so the remaining pin is bound to child 0 after the removal.
        list.layout(0, 0, 400, 1600);
        // Opening the remaining pin finishes both the pin screen and the settings screen.
        list.getChildAt(0).performClick();
        idle();
        assertTrue(pinScreen.isFinishing());
        assertTrue(settings.isFinishing());
        pins.refresh();
    }

    @Test
    public void duplicateTheConversation() {
        Activity settings = openSettings();
        settings.findViewById(R.id.conversation_settings_duplicate).performClick();
        Activity copy = Robolectric.buildActivity(DuplicateConversationActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        idle();
        // Menu item 1 of the duplicate screen creates the copy. The screen finishes and starts the
        // new conversation, identified by the two extras read below.
        shadowOf(copy).clickMenuItem(1);
        idle();
        assertTrue(copy.isFinishing());
        Intent opened = shadowOf(copy).getNextStartedActivity();
        UserBinder created = new UserBinder(opened.getStringExtra("binder_object_id"), opened.getStringExtra("binder_item_id"));
        // The copy is named "Copy of " followed by the original name.
        assertEquals("Copy of " + chat.getName(), created.getName());
    }

    @Test
    public void theConversationsEmailAddress() {
        Activity settings = openSettings();
        settings.findViewById(R.id.conversation_settings_email_group).performClick();
        idle();
        String address = ((TextView) settings.findViewById(R.id.conversation_email_address)).getText().toString();
        assertEquals(chat.getBoardId().toLowerCase() + "@acme.example", address);
        settings.findViewById(R.id.conversation_email_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) settings.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(address, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Adding the address to contacts starts an insert-or-edit contact intent carrying the
        // address as its email extra.
        settings.findViewById(R.id.conversation_email_add_contact_group).performClick();
        Intent contacts = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT_OR_EDIT, contacts.getAction());
        assertEquals(address, contacts.getStringExtra(ContactsContract.Intents.Insert.EMAIL));
    }

    @Test
    public void addAMember() {
        Activity settings = openSettings();
        settings.findViewById(R.id.layout_add_members).performClick();
        Intent pick = shadowOf(settings).getNextStartedActivity();
        assertEquals(InviteActivity.class.getName(), pick.getComponent().getClassName());
        // InviteActivity is not run. Its result is faked with a "contacts" list holding one Google
        // contact, as if Cora had been picked.
        Intent picked = new Intent().putParcelableArrayListExtra("contacts",
                new ArrayList<>(Collections.singletonList(new ContactInfo(new GoogleContact("Cora", "cora@client.example")))));
        shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, picked);
        idle();
        // Cora joins as a third user id, after Ann and Bob.
        assertEquals(Arrays.asList("U1", "U2", "U3"), boardUserIds(chat.getBoardId()));
    }

    @Test
    public void inviteThePendingClientAgain() {
        UserRelationInteractorImpl relations = new UserRelationInteractorImpl();
        relations.initialize(AccountProvider.getBinderSdk(), null);
        Result<UserRelation> client = new Result<>();
        // The nanoTime in the email gives each run a new client, so the relation does not already
        // exist.
        String email = "quinn" + System.nanoTime() + "@client.example";
        relations.createRelation("Quinn", "Page", null, email, null, null, null, client);
        relations.confirmRelation(client.value, false, new Result<>());
        idle();
        // The conversation opened for the client relation becomes chat, so openSettings shows the
        // pending-client banner.
        chat = SessionManager.getInstance().getContactCache().findConversation(client.value);
        Activity settings = openSettings();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.layout_pending_client).getVisibility());
        List<LocalServer.Message> outbox = ((LocalBinderSdk) AccountProvider.getBinderSdk()).getServer().getOutbox();
        // The outbox size before resending marks where the new message will be. outbox.get(sent)
        // below is the first message sent after this point.
        int sent = outbox.size();
        TextView resend = settings.findViewById(R.id.tv_resend);
        resend.performClick();
        Intent menu = shadowOf(settings).getNextStartedActivity();
        // Resending opens a menu screen; choosing email there sends the invite to the client's
        // address.
        Activity invite = Robolectric.buildActivity(MXStackActivity.class, menu).setup().get();
        idle();
        invite.findViewById(R.id.conversation_menu_email).performClick();
        idle();
        assertEquals(email, outbox.get(sent).to);
        // The menu screen's result is passed back to settings by hand, as Robolectric does not
        // deliver it, and that result switches the resend label to Invite_Sent.
        shadowOf(settings).receiveResult(menu, shadowOf(invite).getResultCode(), shadowOf(invite).getResultIntent());
        idle();
        assertEquals(settings.getString(R.string.Invite_Sent), resend.getText().toString());
    }
}
