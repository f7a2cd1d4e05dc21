/*
 * Robolectric tests of binder file and folder flows, run against the app's own interactors and
 * screens. Before each test a user signs in, a new binder is created, and the test registers on
 * EventBus; every ActionEvent then lands in heard for the asserts. Done keeps a callback's result
 * and fails the test on any error, and callers read value straight after the call, so they rely on
 * the interactors finishing before they return. Helpers open a fragment in the activity registered
 * at index 8, read list rows by title, and drive the folder picker to make and open a new folder.
 * The tests cover copying into a new folder, copying picked files into a chat, passcode-protected
 * agent files, web clips, the content filter, moving a file into a folder, and web notes.
 */
package com.belrazo.binder.folder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belrazo.binder.core.event.ActionEvent;
import com.belrazo.binder.filechooser.FileChooserManager;
import com.belrazo.binder.folder.view.FolderSelectFragment;
import com.belrazo.binder.model.entity.Binder;
import com.belrazo.binder.model.entity.FileEntity;
import com.belrazo.binder.model.entity.Folder;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.AuthInteractorImpl;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.FileInteractorImpl;
import com.belrazo.binder.model.interactor.UserBindersInteractorImpl;
import com.belrazo.binder.ui.common.ActivityRegistry;
import com.belrazo.binder.ui.common.CommonDialog;
import com.belrazo.binder.ui.common.MXFileBrowserActivity;
import com.belrazo.binder.ui.files.FileListItem;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.webclip.WebClipPresenterImpl;
import com.belrazo.binder.ui.webnote.WEditorFragment;
import com.belrazo.binder.ui.webnote.WebNoteActivity;
import com.belrazo.mepsdk.MepClientInternal;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.domain.OpenChat;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.parceler.Parcels;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Files and folders of a binder, signed in as Ann: pick a folder, copy files there by event. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h760dp-xhdpi")
public class FilesTest {
    /**
     * Every ActionEvent posted on the default EventBus while this test is registered, in posting
     * order; onEvent fills it.
     */
    private final List<ActionEvent> heard = new ArrayList<>();
    /**
     * The binder created for each test in logInAndCreateABinder.
     */
    private UserBinder binder;

    /**
     * A callback that keeps the last result; onError throws AssertionError, so any reported error
     * fails the test at once.
     */
    static class Done<T> implements Callback<T> {
        T value;

        @Override
        public void onCompleted(T result) {
            value = result;
        }

        @Override
        public void onError(int errorCode, String message) {
            throw new AssertionError(errorCode + " " + message);
        }
    }

    @Subscribe
    public void onEvent(ActionEvent event) {
        heard.add(event);
    }

    @Before
    public void logInAndCreateABinder() {
        // Signs in before any binder is made; if sign-in reports an error, Done throws and setup
        // fails.
        new AuthInteractorImpl().setUserPrivacy("ann@acme.example", null, "Ann-pass-1", null, false, new Done<Void>());
        binder = createBinder("Receipts box");
        // Registration comes after the binder exists, so events from signing in and creating the
        // binder are not in heard.
        EventBus.getDefault().register(this);
    }

    @After
    public void stopListening() {
        // Unregistering stops this instance from receiving events from later tests on the shared
        // default bus.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Gives null if the interactor has not completed when createBinder returns, because value is
     * read straight after the call.
     */
    static UserBinder createBinder(String name) {
        Done<UserBinder> created = new Done<>();
        new UserBindersInteractorImpl().createBinder(name, created);
        return created.value;
    }

    /**
     * Builds a Binder entity keyed by the user binder's board id, so board data such as its files
     * and folders string lists can be read through it.
     */
    static Binder board(UserBinder binder) {
        Binder board = new Binder();
        board.setBinderId(binder.getBoardId());
        return board;
    }

    /**
     * Asks UiUtils to start the activity registered at index 8 with the given fragment, builds
     * that activity from the recorded intent, and idles the main looper so queued work is done
     * before the caller looks at views.
     */
    static AppCompatActivity show(Class<? extends Fragment> fragment, Bundle args) {
        Application app = RuntimeEnvironment.getApplication();
        UiUtils.showFragment(app, ActivityRegistry.getActivityClass(8), fragment.getName(), args, FolderSelectFragment.CLASS_NAME);
        // Robolectric records started intents instead of launching them, so the activity is built
        // here from the next recorded intent.
        Intent next = shadowOf(app).getNextStartedActivity();
        AppCompatActivity screen = (AppCompatActivity) Robolectric.buildActivity(
                ActivityRegistry.getActivityClass(8).asSubclass(AppCompatActivity.class), next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    private static String rows(RecyclerView list) {
        // Measuring and laying out at 400 by 2000 px makes the RecyclerView create child views for
        // its visible rows; without a layout it has no children to read.
        list.measure(0, 0);
        list.layout(0, 0, 400, 2000);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.tv_title);
            // A row with no title view adds an empty line, so line i of the result matches child
            // i.
            rows.append(title == null ? "" : title.getText()).append('\n');
        }
        return rows.toString();
    }

    /** Opens the folder picker as the chat does for an action, makes a folder there and opens it. */
    private static AppCompatActivity pickNewFolder(UserBinder binder, String type, int id, String folder, BinderFileVO... entity) {
        Bundle args = new Bundle();
        // The arguments carry what a chat action passes: the source board, the action module, type
        // and id, and the binder as a parceled UserBinderVO.
        args.putString("sourceBoardId", binder.getBoardId());
        args.putInt("action_module", 2);
        args.putString("action_type", type);
        args.putInt("action_id", id);
        args.putParcelable("UserBinderVO", Parcels.wrap(UserBinderVO.fromUserBinder(binder)));
        args.putBoolean("arg_jump_to_select_folder_fragment", true);
        // entity is optional; only the first value is passed, as the file the action applies to.
        if (entity.length > 0) {
            args.putParcelable("entity", Parcels.wrap(entity[0]));
        }
        AppCompatActivity screen = show(FolderSelectFragment.class, args);
        Fragment folders = screen.getSupportFragmentManager().findFragmentByTag("fragment_tag_primary");

        // The create button opens a CommonDialog in the folder fragment's child manager, tagged
        // create_folder_dlg; idling first lets the dialog be added before it is looked up.
        screen.findViewById(R.id.btn_create_new_folder).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        CommonDialog name = (CommonDialog) folders.getChildFragmentManager().findFragmentByTag("create_folder_dlg");
        ((EditText) name.getDialog().findViewById(R.id.editText)).setText(folder);
        ((AlertDialog) name.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling again lets the new folder show in the list before its rows are read.
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView list = screen.findViewById(R.id.recyclerView);
        String shown = rows(list);
        // The shown rows are the failure message, so a missing folder reports what the list held
        // instead.
        assertTrue(shown, shown.contains(folder + "\n"));
        // Clicks the row whose title equals the folder name exactly; line i of shown is child i
        // because rows writes one line per child.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shown.split("\n")[i].equals(folder)) {
                list.getChildAt(i).performClick();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        // The action button confirms the opened folder; callers then check the event it posts and
        // whether the screen finishes.
        screen.findViewById(R.id.btn_action).performClick();
        return screen;
    }

    /** From a chat's "copy to": a new folder is made in the binder, opened, and the files are copied there. */
    @Test
    public void aNewFolderIsMadeAndChosenToCopyInto() {
        AppCompatActivity screen = pickNewFolder(binder, "action_copy_feed_resource", 124, "Taxes 2026");

        // Exactly one event must come back, with the action id 124 as its type and the chosen
        // folder parceled under BinderFolderVO.
        assertEquals(1, heard.size());
        assertEquals(124, heard.get(0).getType());
        BinderFolderVO into = Parcels.unwrap(heard.get(0).getBundle().getParcelable("BinderFolderVO"));
        assertEquals("Taxes 2026", into.toBinderFolder().getName());
        // Choosing the folder also finishes the picker screen.
        assertTrue(screen.isFinishing());
    }

    /** Files picked in one binder (action 121) are copied into the chat that asked for them. */
    @Test
    public void filesPickedInABinderAreCopiedIntoTheChat() {
        FileInteractorImpl files = new FileInteractorImpl();
        files.setBinder(board(binder));
        Done<FileEntity> link = new Done<>();
        // Adds a link file to the binder; link.value then holds the created file.
        files.createUrlFile(null, "https://acme.example/rates", "Rates", false, link);
        // A second binder serves as the chat the picked file is copied into.
        UserBinder chat = createBinder("Accounts chat");

        // binder_id names the binder the file was picked in and sourceBoardId the chat to copy
        // into; the copy is checked straight after post, so it must be done by the time post
        // returns.
        Bundle picked = new Bundle();
        picked.putString("binder_id", binder.getBoardId());
        picked.putString("sourceBoardId", chat.getBoardId());
        EventBus.getDefault().post(new ActionEvent(Collections.singletonList(FileListItem.fromFile(link.value)), 121).setBundle(picked));

        // The chat board's files list holds the copied file ids, and a FileEntity keyed by board
        // id and item id gives the copy's name.
        List<String> copied = board(chat).getStringList("files");
        assertEquals(1, copied.size());
        FileEntity copy = new FileEntity();
        copy.setObjectId(chat.getBoardId());
        copy.setId(copied.get(0));
        assertEquals("Rates", copy.getName());
    }

    /**
     * Fills the edit text of the latest dialog, which must be showing, presses its button1, then
     * idles so the passcode check runs.
     */
    private static void enterPasscode(String passcode) {
        Dialog asked = ShadowDialog.getLatestDialog();
        assertTrue(asked.isShowing());
        ((EditText) asked.findViewById(R.id.editText)).setText(passcode);
        asked.findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lays the list out so rows exist, then item-clicks each row whose tv_name matches, passing
     * the index as both position and id.
     */
    private static void tap(ListView list, String name) {
        list.measure(0, 0);
        list.layout(0, 0, 400, 2000);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.equals(((TextView) list.getChildAt(i).findViewById(R.id.tv_name)).getText().toString())) {
                list.performItemClick(list.getChildAt(i), i, i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The agent files ask for their passcode (again after a wrong one); a file picked in a folder is downloaded into the open chat. */
    @Test
    public void agentFilesOpenWithTheirPasscodeAndDownload() {
        Application app = RuntimeEnvironment.getApplication();
        // The binder is opened as a chat first, so the download has an open chat to go into.
        MepClientInternal.openChat(binder.getBoardId(), 0, false, null);
        Robolectric.buildActivity(OpenChat.ChatActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // Events from opening the chat are cleared, so only the download's event is counted.
        heard.clear();
        // Opens the document browser rooted in the app's cache directory with CHAT as the request
        // source; the final event carries CHAT back as REQUEST_FROM.
        FileChooserManager.getProvider().openDocument(app, app.getCacheDir().getPath(), "CHAT");
        AppCompatActivity screen = Robolectric.buildActivity(MXFileBrowserActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View browser = screen.getSupportFragmentManager().findFragmentByTag("fragment_tag_primary").getView();
        ListView list = browser.findViewById(R.id.list);

        // A wrong passcode leaves the list empty and brings the dialog back; the right one shows
        // the agent files title and two entries.
        enterPasscode("1234");
        assertEquals(0, list.getCount());
        enterPasscode("4821");
        assertEquals("Acme agent files", ((TextView) browser.findViewById(R.id.tv_title)).getText().toString());
        assertEquals(2, list.getCount());

        // Opens the Contracts folder, picks Lease.txt and confirms with the right-hand text
        // button.
        tap(list, "Contracts");
        tap(list, "Lease.txt");
        browser.findViewById(R.id.btn_right_text).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Success here means one event of type 123 from CHAT, a RESULT_OK result, and no toast.
        assertEquals(1, heard.size());
        assertEquals(123, heard.get(0).getType());
        assertEquals("CHAT", heard.get(0).getBundle().getString("REQUEST_FROM"));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        // the stand-in keeps each downloaded copy under a unique local name
        assertTrue(fileName(binder, 0), fileName(binder, 0).endsWith("-Lease.txt"));
    }

    /**
     * Names the file at index in the binder's files list through a FileEntity keyed by board and
     * item id; an index past the list's end throws.
     */
    private String fileName(UserBinder chat, int index) {
        FileEntity file = new FileEntity();
        file.setObjectId(chat.getBoardId());
        file.setId(board(chat).getStringList("files").get(index));
        return file.getName();
    }

    /** A web clip is saved into the binder as a link, and as a picture whose name is kept unique. */
    @Test
    public void aWebClipIsSavedAsALinkAndAsPictures() {
        // Four saves must give three files and three events: only one of the two link saves adds
        // the file named News, and the second copy of the same picture gets a name other than
        // clip.png.
        WebClipPresenterImpl clip = new WebClipPresenterImpl();
        clip.initialize(binder);
        clip.createUrlFile("https://acme.example/news", null, "News");
        clip.createUrlFile("acme news", null, "News");
        clip.createImageFile(null, "/tmp/clip.png", "", 640, 480, "png", null);
        clip.createImageFile(null, "/tmp/clip.png", "", 640, 480, "png", null);

        assertEquals(3, heard.size());
        assertEquals(122, heard.get(2).getType());
        assertEquals(3, board(binder).getStringList("files").size());
        assertEquals("News", fileName(binder, 0));
        assertEquals("clip.png", fileName(binder, 1));
        assertTrue(fileName(binder, 2), !fileName(binder, 2).equals("clip.png"));
    }

    /** A picture the content filter turns down is not uploaded, and the caller hears an error. */
    @Test
    public void aPictureTheContentFilterRejectsEndsInAnError() {
        FileInteractorImpl files = new FileInteractorImpl();
        files.setBinder(board(binder));
        // The filter listener turns the content down at once by calling handle(false), so nothing
        // may be added to the binder.
        files.setChatContentFilteredListener((content, filter) -> filter.handle(false));
        // A one-slot array lets the anonymous callback record the error code; 0 means no error was
        // reported, and the check right after the call relies on onError having run by then.
        final int[] error = new int[1];
        files.createImageFile(null, "/tmp/clip.png", "clip.png", 640, 480, "png", null, false, null, new Callback<FileEntity>() {
            public void onCompleted(FileEntity result) { }
            public void onError(int errorCode, String message) { error[0] = errorCode; }
        });
        assertTrue(error[0] != 0);
        assertEquals(0, board(binder).getStringList("files").size());
    }

    /** A file of the open chat is moved into a new folder of it (the chat's "Move to folder"). */
    @Test
    public void aFileOfTheChatIsMovedIntoANewFolder() {
        FileInteractorImpl files = new FileInteractorImpl();
        files.setBinder(board(binder));
        // Creates the Plan link file that is later moved into the new folder.
        Done<FileEntity> plan = new Done<>();
        files.createUrlFile(null, "https://acme.example/plan", "Plan", false, plan);
        // Opens the binder as a chat, so the move runs with that chat open, as its Move to folder
        // does.
        MepClientInternal.openChat(binder.getBoardId(), 0, false, null);
        Robolectric.buildActivity(OpenChat.ChatActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        shadowOf(Looper.getMainLooper()).idle();

        // The file to move is named by board id as object id and the created file's id as item id,
        // then passed to the picker as its entity.
        BinderFileVO file = new BinderFileVO();
        file.setObjectId(binder.getBoardId());
        file.setItemId(plan.value.getId());
        pickNewFolder(binder, "action_move_files", 126, "Plans", file);
        shadowOf(Looper.getMainLooper()).idle();

        // After the move the binder's top-level files list is empty, and its first folder is
        // Plans, holding exactly one file.
        assertEquals(0, board(binder).getStringList("files").size());
        Folder plans = new Folder();
        plans.setObjectId(binder.getBoardId());
        plans.setId(board(binder).getStringList("folders").get(0));
        assertEquals("Plans", plans.getName());
        assertEquals(1, plans.getStringList("files").size());
    }

    /**
     * Opens WebNoteActivity with a WEditorFragment for this binder, passed as a parceled
     * UserBinderVO, and returns the built activity.
     */
    private AppCompatActivity openWebNote() {
        Application app = RuntimeEnvironment.getApplication();
        Bundle args = new Bundle();
        args.putParcelable("UserBinderVO", Parcels.wrap(UserBinderVO.fromUserBinder(binder)));
        UiUtils.showFragment(app, WebNoteActivity.class, WEditorFragment.class.getName(), args, null);
        return Robolectric.buildActivity(WebNoteActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    /** Two web notes saved into the binder: note files with the page written, the second name made unique. */
    @Test
    public void webNotesAreSavedIntoTheBinder() throws Exception {
        // Each pass opens a new editor, reports the typed HTML as an edit, saves from the menu,
        // and expects the screen to finish.
        for (String typed : new String[]{"<p>Agenda</p>", "<p>Minutes</p>"}) {
            AppCompatActivity screen = openWebNote();
            // the editor page reports each edit through its "editor" bridge
            ((WEditorFragment) screen.getSupportFragmentManager().findFragmentByTag("fragment_tag_primary")).onEdited(typed);
            shadowOf(screen).clickMenuItem(R.id.web_note_save);
            assertTrue(screen.isFinishing());
        }
        // Both notes must land in the binder: the first named Note, the second under another name,
        // and the second's stored path must hold exactly the typed HTML in UTF-8.
        assertEquals(2, board(binder).getStringList("files").size());
        assertEquals("Note", fileName(binder, 0));
        assertTrue(fileName(binder, 1), !fileName(binder, 1).equals("Note"));
        FileEntity second = new FileEntity();
        second.setObjectId(binder.getBoardId());
        second.setId(board(binder).getStringList("files").get(1));
        assertEquals("<p>Minutes</p>", new String(java.nio.file.Files.readAllBytes(new java.io.File(second.getString("path")).toPath()), "UTF-8"));
    }

    /** A web note: a link is inserted with its title escaped; Back asks before the edits are dropped. */
    @Test
    public void aWebNoteTakesALinkAndAsksBeforeDroppingIt() {
        AppCompatActivity screen = openWebNote();
        WEditorFragment editor = (WEditorFragment) screen.getSupportFragmentManager().findFragmentByTag("fragment_tag_primary");
        // The insert-link dialog gets a URL with no scheme and a title containing an ampersand.
        shadowOf(screen).clickMenuItem(R.id.web_note_insert_link);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog link = ShadowDialog.getLatestDialog();
        ((EditText) link.findViewById(R.id.cw_et_link_url)).setText("acme.example/q");
        ((EditText) link.findViewById(R.id.cw_et_link_title)).setText("Q&A");
        link.findViewById(R.id.cw_btn_insert).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String js = shadowOf((WebView) editor.getView()).getLastEvaluatedJavascript();
        assertTrue(js, js.contains("http:\\/\\/acme.example\\/q\\\">Q&amp;A<"));

        // Back with unsaved edits keeps the screen open and shows a dialog tagged
        // discard_changes_confirm; only its positive button finishes the screen.
        screen.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!screen.isFinishing());
        CommonDialog discard = (CommonDialog) screen.getSupportFragmentManager().findFragmentByTag("discard_changes_confirm");
        ((AlertDialog) discard.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
    }
}
