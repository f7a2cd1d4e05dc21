/*
 * Opens app links and share intents the way Android does: by resolving the intent to the activity
 * its filter names and starting that activity. It then follows the screens the app starts in turn.
 * The public static helpers are used by other test classes as well. logIn and signUpAndLogIn
 * switch users. idle and next advance the main looper and open started screens. texts and dialog
 * read visible text. meetingInProgress, qrTokenOfAnn and shareIntoNewChat build the state a link
 * needs. The user signed in at any moment is shared state, so each test signs in or logs out
 * before opening its link.
 */
package com.belrazo.mepwl.integration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.belrazo.binder.core.AccountProvider;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.AuthInteractorImpl;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.MeetInteractorImpl;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.interactor.UserBindersInteractorImpl;
import com.belrazo.binder.ui.chat.ChatTest;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.flow.transaction.detail.TransactionDetailActivity;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.meet.MeetControlFragment;
import com.belrazo.isdk.LocalBinderSdk;
import com.belrazo.isdk.LocalServer;
import com.belrazo.isdk.json.ApiRequest;
import com.belrazo.mepsdk.MeetSdk;
import com.belrazo.mepsdk.calendar.MeetingsTabTest;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.meetedit.MeetDetailsFragment;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.invitation.BusinessCardActivity;
import com.belrazo.mepwl.meet.HandleJoinMeetActivity;
import com.belrazo.mepwl.meet.MeetInfoActivity;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;
import com.belrazo.mepwl.splash.SplashActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/** App links, each started as Android starts the activity that its intent filter names. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h760dp-xhdpi")
public class AppLinkTest {

    /**
     * Releases the profile interactor's current state, then signs in with setUserPrivacy. The
     * assertion requires onCompleted to run before the call returns, so an error or a late
     * callback fails here.
     */
    public static void logIn(String email, String password) {
        MyProfileInteractorImpl.getInstance().release();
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

    private static int newMembers;

    /** A new member of the org, signed up through the app's requests, then signed in. */
    public static void signUpAndLogIn() {
        // setUserRole must run before the outbox is read, because registerUser takes the code from
        // the newest outbox message.
        String email = "s" + (++newMembers) + "." + System.nanoTime() + "@acme.example";
        AuthInteractorImpl auth = new AuthInteractorImpl();
        auth.setUserRole("acme.example", email, null, 1, null);
        List<LocalServer.Message> outbox = ((LocalBinderSdk) AccountProvider.getBinderSdk()).getServer().getOutbox();
        auth.registerUser("acme.example", email, false, "Sam-pass-5", "Sam", "Fox", null, null, outbox.get(outbox.size() - 1).code, null);
        logIn(email, "Sam-pass-5");
    }

    /** The activity the intent resolves to, started with it. */
    public static ActivityController<? extends Activity> start(Intent intent) throws Exception {
        // The activity class comes from the package manager's resolution of the intent, so the
        // test follows the manifest's intent filters instead of naming a class.
        String name = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
        // setup takes the activity through create, start and resume. Idling afterward lets the
        // work it posts run before the caller looks at it.
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, intent).setup();
        idle();
        return screen;
    }

    public static Activity open(String link) throws Exception {
        return start(new Intent(Intent.ACTION_VIEW, Uri.parse(link))).get();
    }

    /**
     * Advances the main looper five times by 300 ms, 1.5 seconds in all, so delayed posts within
     * that window run.
     */
    public static void idle() {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        }
    }

    /** The next screen the app starts, opened. */
    public static Activity next(Class<? extends Activity> expected) throws Exception {
        // Polls up to 30 times. There is no sleep before the first poll and a 100 ms real-time
        // sleep before each later one, with the looper idled every time. This allows for work done
        // off the main thread.
        Intent intent = null;
        for (int i = 0; intent == null && i < 30; i++) {
            Thread.sleep(i == 0 ? 0 : 100);
            idle();
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // An intent without a component is an implicit system screen. It is skipped, and
            // polling continues for the app's own screen.
            if (intent != null && intent.getComponent() == null) {
                intent = null; // a system screen (a permission request)
            }
        }
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        // The started intent is used to build the expected activity, so the screen sees the same
        // extras the app sent.
        Activity screen = Robolectric.buildActivity(expected, intent).setup().get();
        idle();
        return screen;
    }

    /**
     * Gathers text depth-first. Each TextView, buttons and edit fields included, adds its text and
     * a newline. Other non-group views add nothing. For example, a group holding TextViews "A" and
     * "B" gives "A\nB\n".
     */
    public static String texts(View view) {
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
     * Text of the newest dialog only while it is showing, otherwise an empty string.
     */
    public static String dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? texts(dialog.getWindow().getDecorView()) : "";
    }

    /**
     * Signs the first test user in and asks for a QR token. The result is read right after the
     * call, so it is null unless the callback has already completed.
     */
    public static String qrTokenOfAnn() {
        logIn("ann@acme.example", "Ann-pass-1");
        final String[] token = new String[1];
        MyProfileInteractorImpl.getInstance().createQrToken(new Callback<String>() {
            @Override
            public void onCompleted(String result) {
                token[0] = result;
            }

            @Override
            public void onError(int errorCode, String message) {
            }
        });
        return token[0];
    }

    @Test
    public void aHomeLinkJustClosesTheLinkScreen() throws Exception {
        logIn("ann@acme.example", "Ann-pass-1");
        // The home link's screen finishes at once and leaves no screen behind.
        assertTrue(open("https://acme.example/applink/home").isFinishing());
    }

    @Test
    public void aMeetLinkWithoutItsSessionCodeIsAnInvalidLink() throws Exception {
        logIn("ann@acme.example", "Ann-pass-1");
        // Without a sessioncode the link shows a dialog whose text includes the Invalid_Link
        // string.
        Activity screen = open("https://acme.example/meet?action=join");
        assertTrue(dialog().contains(screen.getString(R.string.Invalid_Link)));
    }

    @Test
    public void aMeetLinkOfAMeetingNotStartedShowsItsInfo() throws Exception {
        logIn("ann@acme.example", "Ann-pass-1");
        final UserBinder[] meet = new UserBinder[1];
        // The meeting starts an hour from now and lasts an hour, so when the link is opened it has
        // not started.
        long start = System.currentTimeMillis() + 3600000;
        new MeetInteractorImpl().createMeet("Site visit", start, start + 3600000, "UTC", null, null, false, null, null, new Callback<UserBinder>() {
            @Override
            public void onCompleted(UserBinder result) {
                meet[0] = result;
            }

            @Override
            public void onError(int errorCode, String message) {
            }
        });
        // The link goes first to the join-handling screen, which starts the meeting info screen.
        open("https://acme.example/meet?action=join&sessioncode=" + meet[0].getMeetSessionKey());
        next(HandleJoinMeetActivity.class);
        MeetInfoActivity info = (MeetInfoActivity) next(MeetInfoActivity.class);
        assertEquals(info.getString(R.string.Meeting_Details), info.getSupportActionBar().getTitle().toString());
        assertTrue(info.getSupportFragmentManager().findFragmentByTag(MeetDetailsFragment.TAG) instanceof MeetDetailsFragment);
    }

    /** A meeting of the signed-in user, started and left again: it goes on without them. */
    public static UserBinder meetingInProgress() {
        // Scheduled ten minutes ahead, started at once, then left with false so the meeting keeps
        // running without its host.
        UserBinder meet = MeetingsTabTest.schedule("Review " + System.nanoTime(), System.currentTimeMillis() + 600000, null);
        LiveMeetManager.getInstance().startScheduledMeet(meet, null, null);
        idle();
        LiveMeetManager.getInstance().leaveOrEndMeet(false, null);
        idle();
        return meet;
    }

    /** The meeting screen, the next screen the app opens. */
    public static void meetingScreen() throws Exception {
        // The meeting screen is a stacked activity whose primary fragment is the meeting control
        // fragment.
        MXStackActivity screen = (MXStackActivity) next(MXStackActivity.class);
        assertTrue(screen.getSupportFragmentManager().findFragmentByTag("fragment_tag_primary") instanceof MeetControlFragment);
    }

    @Test
    public void aMeetLinkOfAStartedMeetingJoinsIt() throws Exception {
        logIn("ann@acme.example", "Ann-pass-1");
        String code = meetingInProgress().getMeetSessionKey();
        open("https://acme.example/meet?action=join&sessioncode=" + code);
        next(HandleJoinMeetActivity.class);
        // The joined meeting is left and ended in finally, so a failed assertion does not leave it
        // running for later tests.
        try {
            assertEquals(code, LiveMeetManager.getInstance().getMeetId());
            assertTrue(LiveMeetManager.getInstance().getMyRoster().isMyself());
            meetingScreen();
        } finally {
            LiveMeetManager.getInstance().leaveOrEndMeet(true, null);
            idle();
        }
    }

    @Test
    public void aQrInviteLinkShowsTheBusinessCardAndConnectOpensTheChat() throws Exception {
        // The card's name is the first test user's name, read while that user is still signed in
        // and before a new member takes over.
        String token = qrTokenOfAnn();
        String name = MyProfileInteractorImpl.getInstance().getCurrentUser().getName();
        // A new member has no chat with the card's owner yet, so Connect must create one.
        signUpAndLogIn();
        open("https://acme.example/groupjoin?action=qr_invite&token=" + token);
        Activity card = next(BusinessCardActivity.class);
        assertEquals(name, ((TextView) card.findViewById(R.id.business_card_name)).getText().toString());
        card.findViewById(R.id.business_card_connect).performClick();
        Activity chat = next(OpenChat.ChatActivity.class);
        assertTrue(chat.findViewById(R.id.et_input).isShown());
        ((EditText) chat.findViewById(R.id.et_input)).setText("Hello " + name);
        chat.findViewById(R.id.btn_send).performClick();
        assertTrue(ChatTest.rows(chat).contains("Hello " + name));
    }

    @Test
    public void anAdminWhoConnectsFromACardIsInTheChatOnce() throws Exception {
        String token = qrTokenOfAnn();
        // This account is assumed to be an admin.
        logIn("nia@acme.example", "Nia-pass-5");
        open("https://acme.example/groupjoin?action=qr_invite&token=" + token);
        next(BusinessCardActivity.class).findViewById(R.id.business_card_connect).performClick();
        Activity chat = next(OpenChat.ChatActivity.class);
        UserBinder binder = new UserBinder();
        binder.setObjectId(chat.getIntent().getStringExtra("binder_object_id"));
        binder.setId(chat.getIntent().getStringExtra("binder_item_id"));
        List<String> members = new ArrayList<>();
        // Members are read from the chat the intent extras name, in the order the board gives
        // them.
        for (Member member : binder.getInnerBoard().getMembers()) {
            members.add(member.getEmail());
        }
        // Exactly two members, with no duplicate entry for the admin who connected.
        assertEquals(Arrays.asList("nia@acme.example", "ann@acme.example"), members);
    }

    @Test
    public void aConnectLinkOpensTheChatWithTheMember() throws Exception {
        String token = qrTokenOfAnn();
        signUpAndLogIn();
        // The connect link carries the QR token and the signed-in member's own e-mail.
        open("https://acme.example/applink/group?action=connect&rm=" + token + "&email=" + MyProfileInteractorImpl.getInstance().getCurrentUser().getEmail());
        next(OpenChat.ChatActivity.class);
    }

    @Test
    public void aBinderInviteLinkWhileSignedOutOpensTheLoginPageWithTheLink() throws Exception {
        // Signed out, the link should go to the onboarding screen's login form and keep the link
        // in the app_link extra.
        MeetSdk.logoutAccount(null);
        open("https://acme.example/groupjoin?action=timeline&binder_id=B2");
        Activity login = next(OnBoardingActivity.class);
        assertTrue(login.findViewById(R.id.login_email).isShown());
        assertTrue(login.getIntent().hasExtra("app_link"));
    }

    @Test
    public void anOrgJoinLinkWithAnUnknownTokenIsAnInvalidLink() throws Exception {
        MeetSdk.logoutAccount(null);
        // An unknown token yields a stacked screen with the We_could_not_recognize_this_link text
        // instead of a dialog.
        open("https://acme.example/orgjoin?action=register&token=unknown");
        Activity invalid = next(MXStackActivity.class);
        assertTrue(texts(invalid.getWindow().getDecorView()).contains(invalid.getString(R.string.We_could_not_recognize_this_link)));
    }

    @Test
    public void anOrgJoinLinkOfAMemberOpensTheLogInAndClosesTheLinkScreen() throws Exception {
        // A real token of an existing member, opened while signed out, starts the login and
        // finishes the link screen.
        String token = qrTokenOfAnn();
        MeetSdk.logoutAccount(null);
        Activity link = open("https://acme.example/orgjoin?action=register&token=" + token);
        next(OnBoardingActivity.class);
        assertTrue(link.isFinishing());
    }

    @Test
    public void theSsoReturnLinkLogsIn() throws Exception {
        logIn("ann@acme.example", "Ann-pass-1");
        final String[] token = new String[1];
        // An access token is fetched while signed in, and the return link later carries it to sign
        // in again after logout.
        MyProfileInteractorImpl.getAccessToken(new Callback<String>() {
            @Override
            public void onCompleted(String result) {
                token[0] = result;
            }

            @Override
            public void onError(int errorCode, String message) {
            }
        });
        MeetSdk.logoutAccount(null);
        // The splash screen starts the landing screen. It is polled for up to 20 times, idling
        // each time, because the start comes after delayed work.
        Robolectric.buildActivity(SplashActivity.class).setup();
        Intent landing = null;
        for (int i = 0; landing == null && i < 20; i++) {
            idle();
            landing = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        ActivityController<OnBoardingActivity> onBoarding = Robolectric.buildActivity(OnBoardingActivity.class, landing).setup();
        idle();
        // The return link's screen starts the onboarding screen again. That screen already runs,
        // so the intent is handed to it as a new intent.
        open("moxo://acme.example?action=login&token=" + token[0]);
        Intent back = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(OnBoardingActivity.class.getName(), back.getComponent().getClassName());
        onBoarding.newIntent(back);
        idle();
        // The session is linked again, and the current user is the expected one.
        assertTrue(MeetSdk.isLinked());
        assertEquals("U1", MyProfileInteractorImpl.getInstance().getCurrentUser().getUserId());
    }

    @Test
    public void aTransactionLinkOpensTheTransactionAndAnUnknownOneDoesNot() throws Exception {
        logIn("ann@acme.example", "Ann-pass-1");
        final UserBinder[] binder = new UserBinder[1];
        new UserBindersInteractorImpl().createBinder("Purchases", new Callback<UserBinder>() {
            public void onCompleted(UserBinder result) { binder[0] = result; }
            public void onError(int errorCode, String message) { }
        });
        // an integration makes the transaction, with one step for ann
        ApiRequest req = new ApiRequest("CREATE_TRANSACTION");
        // A random request id keeps each transaction request distinct.
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder[0].getBoardId());
        req.putData("title", "Approve laptop");
        JSONArray buttons = new JSONArray().put(new JSONObject().put("id", "ok").put("title", "Approve").put("enabled", true));
        req.putData("steps", new JSONArray().put(new JSONObject().put("title", "Manager").put("email", "ann@acme.example").put("buttons", buttons)));
        assertTrue(AccountProvider.getBinderSdk().execute(req, null).isSuccess());
        // The link ends with the transaction id. The board has one transaction, which the link
        // reaches with id 1; id 7 matches none and gives the Invalid_Link dialog.
        String link = "https://acme.example/applink/binder?action=view&id=" + binder[0].getBoardId() + "&transaction_id=";

        Activity screen = open(link + "7");
        assertTrue(dialog().contains(screen.getString(R.string.Invalid_Link)));
        open(link + "1");
        Activity details = next(TransactionDetailActivity.class);
        // The screen's text is also the assertion message, so a failure shows what was on screen.
        assertTrue(texts(details.getWindow().getDecorView()), texts(details.getWindow().getDecorView()).contains("Approve laptop"));
    }

    @Test
    public void textSharedFromAnotherAppOpensTheChatPicker() throws Exception {
        logIn("ann@acme.example", "Ann-pass-1");
        // A plain-text share goes to the chat picker. The "Budget" chat is expected among the
        // picker's rows.
        start(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Minutes attached"));
        Activity picker = next(MXStackActivity.class);
        View all = picker.getWindow().getDecorView();
        // The window is measured and laid out 400 px wide and 20000 px tall so the list lays out
        // its rows; texts then reads them.
        all.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        all.layout(0, 0, 400, 20000);
        assertTrue(texts(all).contains("Budget"));
    }

    @Test
    public void aFileSharedFromAnotherAppLandsInThePickedChat() throws Exception {
        logIn("ann@acme.example", "Ann-pass-1");
        // The shared file lives in the app's cache directory and is passed as a file URI. Its
        // name, scan.pdf, is what the chat must record.
        java.io.File scan = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), "scan.pdf");
        java.nio.file.Files.write(scan.toPath(), "%PDF".getBytes());
        assertEquals("scan.pdf", shareIntoNewChat(new Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(scan))).get(0).getName());
    }

    /** Another app's files, as its ContentProvider serves them: a name and size, and the bytes. */
    public static class SharedFiles extends android.content.ContentProvider {
        /**
         * The file behind every URI. Each test sets it before registering the provider.
         */
        static java.io.File file;

        @Override
        public android.database.Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Answers every query with a single row. The display name is built from the URI's last
            // path segment, so ".../doc/March" gives "Minutes March.txt". The size is the shared
            // file's length.
            android.database.MatrixCursor cursor = new android.database.MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            cursor.addRow(new Object[]{"Minutes " + uri.getLastPathSegment() + ".txt", file.length()});
            return cursor;
        }

        @Override
        public android.os.ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // Opens the same file read-only whatever the URI or the requested mode.
            return android.os.ParcelFileDescriptor.open(file, android.os.ParcelFileDescriptor.MODE_READ_ONLY);
        }

        /**
         * Creation succeeds, and changes through the provider change nothing.
         */
        public boolean onCreate() { return true; }
        public String getType(Uri uri) { return "text/plain"; }
        public Uri insert(Uri uri, android.content.ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, android.content.ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void aContentStreamSharedFromAnotherAppLandsInThePickedChatWithItsNameAndBytes() throws Exception {
        // Signs in, writes "Budget approved" to a temporary file and registers the provider under
        // the authority the stream URIs use.
        sharedFiles();
        Uri stream = Uri.parse("content://com.example.notes.files/doc/March");
        com.belrazo.binder.model.entity.FileEntity file = shareIntoNewChat(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, stream)).get(0);
        assertEquals("Minutes March.txt", file.getName());
        // The chat's copy of the file must hold the provider's bytes, read from the path stored
        // under "file".
        assertEquals("Budget approved", new String(java.nio.file.Files.readAllBytes(new java.io.File(file.getString("file")).toPath())));
    }

    @Test
    public void severalStreamsSharedAtOnceEachLandInThePickedChat() throws Exception {
        sharedFiles();
        // Two URIs in one ACTION_SEND_MULTIPLE intent. The chat must receive both files, named in
        // the order they were shared.
        java.util.ArrayList<Uri> streams = new java.util.ArrayList<>();
        streams.add(Uri.parse("content://com.example.notes.files/doc/March"));
        streams.add(Uri.parse("content://com.example.notes.files/doc/April"));
        List<com.belrazo.binder.model.entity.FileEntity> files = shareIntoNewChat(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("text/plain").putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams));
        assertEquals("Minutes March.txt Minutes April.txt", files.get(0).getName() + " " + files.get(1).getName());
    }

    private static void sharedFiles() throws Exception {
        logIn("ann@acme.example", "Ann-pass-1");
        SharedFiles.file = java.io.File.createTempFile("doc", ".bin");
        java.nio.file.Files.write(SharedFiles.file.toPath(), "Budget approved".getBytes());
        Robolectric.setupContentProvider(SharedFiles.class, "com.example.notes.files");
    }

    /** Shares as another app does, picks a new chat of ann's, and gives the files it got. */
    private static List<com.belrazo.binder.model.entity.FileEntity> shareIntoNewChat(Intent send) throws Exception {
        final UserBinder[] chat = new UserBinder[1];
        // A random title makes the new chat unique, so its row can be told apart in the picker.
        // The chat must be created before the share is started.
        new UserBindersInteractorImpl().createBinder("Scans " + UUID.randomUUID(), new Callback<UserBinder>() {
            @Override
            public void onCompleted(UserBinder result) {
                chat[0] = result;
            }

            @Override
            public void onError(int errorCode, String message) {
            }
        });
        // The share intent is resolved and started like any other intent, and it starts the chat
        // picker.
        Activity share = start(send).get();
        Activity picker = next(MXStackActivity.class);
        android.widget.ListView chats = picker.findViewById(android.R.id.list);
        // Clicks each row whose board id matches the new chat. The picker must then finish with a
        // result.
        for (int i = 0; i < chats.getCount(); i++) {
            if (chat[0].getBoardId().equals(((UserBinder) chats.getItemAtPosition(i)).getBoardId())) {
                chats.performItemClick(null, i, i);
            }
        }
        assertTrue(picker.isFinishing());
        // The picker's result is returned to the share screen under the picker's intent, as
        // Android would deliver it, and the share screen then opens the chat.
        shadowOf(share).receiveResult(picker.getIntent(), Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        next(OpenChat.ChatActivity.class);

        // The files are read back from the chat's board by the ids listed under "files". Each
        // entity is keyed by the chat's board id and the file's id, in the board's order.
        com.belrazo.binder.model.entity.Binder board = new com.belrazo.binder.model.entity.Binder();
        board.setBinderId(chat[0].getBoardId());
        List<com.belrazo.binder.model.entity.FileEntity> files = new java.util.ArrayList<>();
        for (String id : board.getStringList("files")) {
            com.belrazo.binder.model.entity.FileEntity file = new com.belrazo.binder.model.entity.FileEntity();
            file.setObjectId(chat[0].getBoardId());
            file.setId(id);
            files.add(file);
        }
        return files;
    }
}
