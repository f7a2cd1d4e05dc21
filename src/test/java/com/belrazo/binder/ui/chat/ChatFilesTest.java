/*
 * Checks a file in a chat end to end. Before each test a file is uploaded into a new binder, then
 * the chat activity is opened through openChat. The row's tap and menu actions (open, save
 * contact, bot button, share, download, copy, delete) are checked through started intents, dialogs
 * and the stored board. Row, menu and choice lookups come from ChatTest's static helpers, while
 * newChat and open here are static for reuse. Each test sets up any extra data before calling
 * open, so the built chat screen shows it.
 */
package com.belrazo.binder.ui.chat;

import static com.belrazo.binder.ui.chat.ChatTest.choose;
import static com.belrazo.binder.ui.chat.ChatTest.menu;
import static com.belrazo.binder.ui.chat.ChatTest.row;
import static com.belrazo.binder.ui.chat.ChatTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrazo.binder.model.entity.Binder;
import com.belrazo.binder.model.entity.FileEntity;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.BinderInteractorImpl;
import com.belrazo.binder.model.interactor.FileInteractorImpl;
import com.belrazo.binder.model.interactor.UserBindersInteractorImpl;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.pageview.PageGroupFragment;
import com.belrazo.mepsdk.MepClientInternal;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.isdk.CallbackHost;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

/** A file in the chat, signed in as Ann: its row, and what its menu does. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h760dp-xhdpi")
public class ChatFilesTest {
    UserBinder binder;

    @Before
    public void logInAndUploadAFile() throws Exception {
        ChatTest.logIn("ann@acme.example", "Ann-pass-1");
        binder = newChat("Roadmap");
        upload("plan.txt", "Q3 plan");
    }

    void upload(String name, String content) throws Exception {
        // The file is written to the app cache directory first, because createImageFile takes a
        // local path.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        FileUtils.writeStringToFile(file, content, StandardCharsets.UTF_8);
        // A Binder with only its object id set points the file interactor at the chat's board.
        Binder board = new Binder();
        board.setObjectId(binder.getBoardId());
        FileInteractorImpl files = new FileInteractorImpl();
        files.setBinder(board);
        // Uploaded through createImageFile even for text, with zero sizes and the other arguments
        // left null or false. The Done result is not read, so a failed upload shows up only as a
        // missing row later.
        files.createImageFile(null, file.getPath(), name, 0, 0, null, null, false, null, new ChatTest.Done<FileEntity>());
    }

    static UserBinder newChat(String name) {
        // created.value is read right after the call, so it is set only if createBinder completed
        // before returning.
        ChatTest.Done<UserBinder> created = new ChatTest.Done<>();
        new UserBindersInteractorImpl().createBinder(name, created);
        return created.value;
    }

    static Activity open(String boardId) {
        // openChat only starts an intent, which is built into the activity here. Idling runs the
        // posted work so the rows exist.
        MepClientInternal.openChat(boardId, 0, false, null);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(OpenChat.ChatActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    @Test
    public void aFileShowsAsARowAndOpensAtItsPages() {
        Activity screen = open(binder.getBoardId());
        row(screen, "plan.txt").findViewById(R.id.tv_chat_text).performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        // Tapping the text starts the stack activity with PageGroupFragment named as its primary
        // fragment.
        assertEquals(PageGroupFragment.class.getName(), next.getStringExtra("primary_fragment_clazz"));
    }

    @Test
    public void aContactCardShowsItsDetailsAndIsSaved() throws Exception {
        // Runs AsyncTasks inline, so the vCard has been parsed before its row is looked up.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        upload("dana.vcf", "BEGIN:VCARD\nVERSION:3.0\nFN:Dana Lee\nTEL:+15552200011\nEND:VCARD\n");
        // Registers a contacts app for the Insert intent, so the save button finds a handler and
        // starts it.
        Intent insert = new Intent(ContactsContract.Intents.Insert.ACTION).setType(ContactsContract.RawContacts.CONTENT_TYPE);
        ResolveInfo contacts = new ResolveInfo();
        contacts.activityInfo = new ActivityInfo();
        contacts.activityInfo.packageName = "com.example.contacts";
        contacts.activityInfo.name = "Insert";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(insert, contacts);
        Activity screen = open(binder.getBoardId());
        // The row is found by the card's display name, not the file name.
        View card = row(screen, "Dana Lee");
        card.findViewById(R.id.btn_save_contact).performClick();
        // The number from the TEL line is passed as the PHONE extra.
        assertEquals("+15552200011", shadowOf(screen).getNextStartedActivity().getStringExtra(ContactsContract.Intents.Insert.PHONE));
        card.findViewById(R.id.tv_chat_text).performClick();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity details = Robolectric.buildActivity(MXStackActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The details screen shows the name and the phone joined by a newline.
        assertTrue(ChatTest.texts(details.getWindow().getDecorView()).contains("Dana Lee\n+15552200011"));
    }

    @Test
    public void aBotsButtonPostsBackToTheBot() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        BinderInteractorImpl board = new BinderInteractorImpl();
        // Subscribes to the board so the invite can run, then cleans up before the chat opens.
        board.setBoardAndSubscribe(binder, new ChatTest.Done<>());
        InviteesVO bot = new InviteesVO();
        bot.setUserIds(Collections.singletonList("JXBOT1"));
        // Inviting the bot's id brings in its question row, read below; 200, the empty string and
        // true are passed as given.
        board.inviteUsers(bot, 200, "", true, new ChatTest.Done<Void>());
        board.cleanup();
        Activity screen = open(binder.getBoardId());
        ViewGroup buttons = row(screen, "Approve the budget?").findViewById(R.id.layout_bot_buttons);
        assertEquals("Approve", ((TextView) buttons.getChildAt(0)).getText().toString());
        buttons.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The postback path holds the board id. The loop polls up to 100 times, 50 ms apart (about
        // 5 seconds), because the post may arrive after the main looper idles.
        String callback = "/bots/board/" + binder.getBoardId() + "/callback/";
        for (int i = 0; i < 100 && !CallbackHost.getPostbacks().toString().contains(callback); i++) {
            Thread.sleep(50);
        }
        // The assertion message prints every recorded postback if none matched.
        assertTrue(CallbackHost.getPostbacks().toString(), CallbackHost.getPostbacks().toString().contains(callback));
    }

    @Test
    public void shareAPublicLinkToAFile() {
        Activity screen = open(binder.getBoardId());
        menu(screen, "plan.txt");
        choose("Share");
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The chooser wraps the send intent in EXTRA_INTENT, and its text must hold the org's
        // public view link.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT).contains("https://acme.example/view/"));
    }

    @Test
    public void saveAFileToTheDevice() throws Exception {
        Activity screen = open(binder.getBoardId());
        menu(screen, "plan.txt");
        choose("Download");
        // Download writes the file under its own name into the public Downloads directory, with
        // the uploaded content.
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "plan.txt");
        assertEquals("Q3 plan", FileUtils.readFileToString(saved, StandardCharsets.UTF_8));
    }

    @Test
    public void copyAFileToAnotherChat() throws Exception {
        UserBinder archive = newChat("Archive");
        Activity screen = open(binder.getBoardId());
        menu(screen, "plan.txt");
        choose("Copy to");
        // pickChat opens the picker from this screen and taps the Archive chat.
        Activity picker = ChatTest.pickChat(screen, "Archive");
        picker.findViewById(R.id.btn_action).performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling after the confirm lets the copy finish and the app jump to the target chat. That
        // started intent is built into a chat screen to check its rows.
        shadowOf(Looper.getMainLooper()).idle();
        Intent jumped = shadowOf(screen).getNextStartedActivity();
        assertTrue(rows(Robolectric.buildActivity(OpenChat.ChatActivity.class, jumped).setup().get()).contains("plan.txt"));
    }

    @Test
    public void deleteAFile() {
        Activity screen = open(binder.getBoardId());
        menu(screen, "plan.txt");
        choose("Delete");
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The row is gone as soon as the delete is confirmed.
        assertFalse(rows(screen).contains("plan.txt"));
        Binder board = new Binder();
        board.setObjectId(binder.getBoardId());
        // A Binder with only the id set reads the board's stored data, whose files list is now
        // empty.
        assertTrue(board.getStringList("files").isEmpty());
    }
}
