/*
 * Exercises the to-do screens under Robolectric against a user and a binder that setup logs in and
 * creates fresh for each test. Tests make to-dos either through the binder interactor or through
 * the creation screen, then open a list or detail screen via ActivityRegistry, whose next started
 * intent is built into an MXStackActivity. Results are read from callbacks right after each call
 * returns, so the tests expect the interactors to have finished by then. The main looper is idled
 * after UI actions so posted work runs before asserting, and the text helpers flatten view trees
 * so rows can be matched by content.
 */
package com.belrazo.binder.ui.todo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.belrazo.binder.model.entity.BaseEntity;
import com.belrazo.binder.model.entity.Binder;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.FeedItem;
import com.belrazo.binder.model.entity.FileEntity;
import com.belrazo.binder.model.entity.TodoReference;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.AuthInteractorImpl;
import com.belrazo.binder.model.interactor.BinderInteractor2Impl;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.FileInteractorImpl;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.interactor.TodoInteractor;
import com.belrazo.binder.model.interactor.TodoInteractorImpl;
import com.belrazo.binder.model.interactor.UserBindersInteractorImpl;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.common.ActivityRegistry;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.flow.BinderHelper;
import com.belrazo.binder.ui.todo.creation.TodoCreationFragment;
import com.belrazo.binder.ui.todo.list.TodoListFragment;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.parceler.Parcels;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A binder's to-dos: adding, listing and working on one, as the stack screen shows them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h760dp-xhdpi")
public class TodoTest {
    /**
     * Shared application used to start screens, grant permissions and reach system services.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Replaced in every setup run; its board id addresses the to-dos and files the tests create.
     */
    private UserBinder binder;

    @Before
    public void logInWithABinder() {
        // The shared profile instance is released before logging in, so each test starts it
        // afresh.
        MyProfileInteractorImpl.getInstance().release();
        // A one-element array lets the anonymous callback hand the binder back, since a local
        // captured by an inner class must be effectively final.
        final Object[] got = new Object[1];
        // Login errors are ignored here; a failed login shows up as a null binder at the assertion
        // below.
        new AuthInteractorImpl().setUserPrivacy("ann@acme.example", null, "Ann-pass-1", null, false, new Callback<Void>() {
            public void onCompleted(Void result) { }
            public void onError(int errorCode, String message) { }
        });
        new UserBindersInteractorImpl().createBinder("Chores", new Callback<UserBinder>() {
            public void onCompleted(UserBinder result) { got[0] = result; }
            public void onError(int errorCode, String message) { }
        });
        // The cast and null check only pass if createBinder completed its callback before
        // returning.
        binder = (UserBinder) got[0];
        assertNotNull(binder);
    }

    /**
     * Builds a Binder that carries only the board id and creates the to-do on it; returns null if
     * the callback has not run or reported an error.
     */
    private BinderTodo addTodo(String name) {
        final BinderTodo[] made = new BinderTodo[1];
        BinderInteractor2Impl interactor = new BinderInteractor2Impl();
        Binder board = new Binder();
        board.setObjectId(binder.getBoardId());
        // Points the interactor at the board before the create call; no listener is needed for
        // these tests.
        interactor.setBinderListener(board, null);
        interactor.createTodo(name, null, null, new Callback<BinderTodo>() {
            public void onCompleted(BinderTodo todo) { made[0] = todo; }
            public void onError(int errorCode, String message) { }
        });
        return made[0];
    }

    /**
     * Takes the next intent started from the given activity, or from the application when null,
     * and runs it through the full setup lifecycle. Each started intent is consumed once, so two
     * calls need two starts in between; the looper is idled so work posted during creation has
     * run.
     */
    private MXStackActivity started(Activity from) {
        Intent intent = from == null ? shadowOf(app).getNextStartedActivity() : shadowOf(from).getNextStartedActivity();
        MXStackActivity screen = Robolectric.buildActivity(MXStackActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /**
     * Passes the current binder wrapped as a parcel under the key "UserBinderVO", then picks up
     * the screen the registry started.
     */
    private MXStackActivity open(Class<?> fragment) {
        Bundle args = new Bundle();
        args.putParcelable("UserBinderVO", Parcels.wrap(UserBinderVO.fromUserBinder(binder)));
        ActivityRegistry.showFragment(app, fragment, args);
        return started(null);
    }

    /**
     * Opens the to-do's own feed, which is the detail screen the flow tests interact with.
     */
    private MXStackActivity openTodo(BinderTodo todo) {
        ActivityRegistry.openFeed(app, todo.getBinderFeed(), false);
        return started(null);
    }

    /**
     * Depth-first flattening of every TextView's text, each followed by a newline; a view that is
     * neither text nor group yields "". For a row holding "Buy milk" and "Today" the result is
     * "Buy milk\nToday\n".
     */
    static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder all = new StringBuilder();
        // The instanceof check sits in the loop condition, so non-group views skip the loop
        // entirely.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            all.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }

    @Test
    public void addingATodoNeedsATitleAndPutsItInTheList() {
        MXStackActivity screen = open(TodoCreationFragment.class);
        // The add button starts a separate screen, picked up from the creation screen by the next
        // line.
        screen.findViewById(R.id.tv_add_todo).performClick();
        MXStackActivity adder = started(screen);
        // Saving with no title must raise a dialog and leave the adder open rather than finish it.
        adder.findViewById(R.id.btn_add_todo_save).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(!adder.isFinishing());
        ((TextView) adder.findViewById(R.id.et_add_todo_title)).setText("Buy milk");
        // Once a title is set, the same save finishes the adder.
        adder.findViewById(R.id.btn_add_todo_save).performClick();
        assertTrue(adder.isFinishing());
        MXStackActivity list = open(TodoListFragment.class);
        // row throws an AssertionError when no row holds the text, so this line is the check.
        row((ListView) list.findViewById(android.R.id.list), "Buy milk");
    }

    @Test
    public void aCommentOnATodoShowsInItsFeed() {
        BinderTodo todo = addTodo("Water plants");
        MXStackActivity screen = openTodo(todo);
        ((TextView) screen.findViewById(R.id.et_flow_input)).setText("Done the ferns");
        // Idling after send lets the posted feed update reach the list before it is read.
        screen.findViewById(R.id.btn_flow_send).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View feed = screen.findViewById(R.id.recyclerView);
        // Measuring and laying out gives the RecyclerView its child views; without it texts would
        // see no rows.
        feed.measure(0, 0);
        feed.layout(0, 0, 800, 1500);
        assertTrue(texts(feed).contains("Done the ferns"));
    }

    @Test
    public void aVoiceCommentIsRecordedWhileTheButtonIsHeld() {
        MXStackActivity screen = openTodo(addTodo("Water plants"));
        View hold = screen.findViewById(R.id.btn_hold_talk);
        // The first press-and-release (event times 0 and 2000 ms) happens before RECORD_AUDIO is
        // granted; the second comes after granting.
        hold.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        hold.dispatchTouchEvent(MotionEvent.obtain(0, 2000, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        hold.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        hold.dispatchTouchEvent(MotionEvent.obtain(0, 2000, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
        View feed = screen.findViewById(R.id.recyclerView);
        feed.measure(0, 0);
        feed.layout(0, 0, 800, 1500);
        // Splitting with limit -1 keeps trailing empty pieces, so pieces minus one counts
        // occurrences: "a Audio b Audio" gives 3 pieces, 2 hits. Expecting exactly 1 means the
        // press without permission must add nothing.
        assertEquals(1, texts(feed).split(screen.getString(R.string.Audio), -1).length - 1);
    }

    @Test
    public void aPhotoWhereIAmAndAWhiteboardAreAddedToATodo() throws Exception {
        BinderTodo todo = addTodo("Water plants");
        MXStackActivity screen = openTodo(todo);
        addFrom(screen, BinderHelper.REQUEST_TAKE_PHOTO);
        Intent camera = shadowOf(screen).getNextStartedActivityForResult().intent;
        // Opening and closing the output uri creates the photo file the camera would have written
        // before the OK result is delivered.
        app.getContentResolver().openOutputStream((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).close();
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);
        // The first location request comes before the permission and a last known fix exist; the
        // second comes after both are set.
        addFrom(screen, BinderHelper.REQUEST_LOCATION);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(59.3293);
        here.setLongitude(18.0686);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        addFrom(screen, BinderHelper.REQUEST_LOCATION);
        addFrom(screen, R.string.Whiteboard);
        shadowOf(Looper.getMainLooper()).idle();
        // Three attachments are expected from photo, one location and whiteboard, so the location
        // attempt without permission must not add one.
        assertEquals("3", ((TextView) screen.findViewById(R.id.tv_flow_attachments)).getText().toString());
        FileEntity map = new FileEntity();
        map.setObjectId(binder.getBoardId());
        // The second attachment's first item is the location; a fresh FileEntity given the board
        // id and that item id is expected to report its name.
        map.setId(todo.getAttachments().get(1).getItems().get(0).getId());
        // Coordinates are expected with five decimals, so 59.3293 becomes "59.32930".
        assertEquals("59.32930, 18.06860", map.getName());
    }

    /** The camera gets a content uri of the photo's file, which it may write. */
    @Test
    public void theCameraMayWriteThePhotoOfATodo() {
        MXStackActivity screen = openTodo(addTodo("Water plants"));
        addFrom(screen, BinderHelper.REQUEST_TAKE_PHOTO);
        Intent camera = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("content", ((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getScheme());
        assertTrue((camera.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0);
    }

    @Test
    public void assigningATodoToAMemberOfItsBinder() {
        InviteesVO bob = new InviteesVO();
        bob.setEmails(java.util.Collections.singletonList("bob@acme.example"));
        // Bob is invited by email before the to-do exists so he is a member the assignee picker
        // can offer.
        new UserBindersInteractorImpl().inviteMembers(binder, bob, 200, null, true, true, null);
        BinderTodo todo = addTodo("Water plants");
        MXStackActivity screen = openTodo(todo);
        screen.findViewById(R.id.tv_flow_assignee).performClick();
        // The assignee click starts a screen for a result; that intent is built into the picker
        // screen.
        ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
        MXStackActivity picker = Robolectric.buildActivity(MXStackActivity.class, asked.intent).setup().get();
        ListView members = picker.findViewById(R.id.lv_todo_assignees);
        int at = 0;
        // No bound on the index: if no item starts with "Bob", getItem runs past the end and the
        // test fails with an exception.
        while (!String.valueOf(members.getAdapter().getItem(at)).startsWith("Bob")) {
            at++;
        }
        members.performItemClick(null, at, 0);
        // The picker's result code and intent are handed back to the detail screen as if it had
        // finished.
        shadowOf(screen).receiveResult(asked.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("bob@acme.example", todo.getAssignee().getEmail());
        assertTrue(((TextView) screen.findViewById(R.id.tv_flow_assignee)).getText().toString().contains("Bob"));
    }

    /**
     * Opens the add popup and runs the item with the given id; the whiteboard entry is addressed
     * by a string resource id, so the value passed must match the id that item carries.
     */
    private static void addFrom(MXStackActivity screen, int option) {
        screen.findViewById(R.id.btn_flow_add).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(option, 0);
    }

    @Test
    public void flaggingAndCompletingATodoFromItsDetails() {
        BinderTodo todo = addTodo("Water plants");
        MXStackActivity screen = openTodo(todo);
        // Both the flag and the completion checkbox are clicked before idling, and both states are
        // read from the same BinderTodo.
        screen.findViewById(R.id.iv_flow_flag).performClick();
        screen.findViewById(R.id.chk_flow_complete).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(todo.isFlagged());
        assertTrue(todo.isCompleted());
    }

    @Test
    public void completingATodoFromTheList() {
        BinderTodo todo = addTodo("Water plants");
        MXStackActivity screen = open(TodoListFragment.class);
        ListView list = screen.findViewById(android.R.id.list);
        View row = row(list, "Water plants");
        // The row comes from getView with no convert view, so it is a fresh view, yet its checkbox
        // still reaches the list's completion handling.
        row.findViewById(R.id.chk_todo_complete).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(todo.isCompleted());
    }

    @Test
    public void settingATodosDueDate() {
        BinderTodo todo = addTodo("Water plants");
        MXStackActivity screen = openTodo(todo);
        screen.findViewById(R.id.tv_flow_due_date).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The due date dialog is found by its tag; pressing OK accepts the default date it opens
        // with.
        pressOk(screen, "FLOW_DUE_DATE_DLG");
        // A minute of slack below now allows for the time spent between opening the dialog and
        // checking.
        assertTrue(todo.getDueDate() > System.currentTimeMillis() - 60000);
        // Setting a due date must leave the reminder text empty.
        assertEquals("", ((TextView) screen.findViewById(R.id.tv_flow_reminder)).getText().toString());
        assertTrue(((TextView) screen.findViewById(R.id.tv_flow_due_date)).getText().length() > 0);
    }

    @Test
    public void searchingTheListKeepsTheMatchingTodos() {
        addTodo("Water plants");
        addTodo("Pay rent");
        MXStackActivity screen = open(TodoListFragment.class);
        ListView list = screen.findViewById(android.R.id.list);
        ((TextView) screen.findViewById(R.id.et_search)).setText("rent");
        shadowOf(Looper.getMainLooper()).idle();
        row(list, "Pay rent");
        // The adapter count includes header rows, so subtracting them leaves only the matching
        // to-dos, expected to be one.
        assertEquals(1, list.getAdapter().getCount() - list.getHeaderViewsCount());
    }

    @Test
    public void sortingTheListByNameIsKeptForTheBinder() {
        addTodo("Water plants");
        addTodo("Pay rent");
        MXStackActivity screen = open(TodoListFragment.class);
        ListView list = screen.findViewById(android.R.id.list);
        // Before sorting, the first created to-do leads the list.
        assertTrue(texts(list.getAdapter().getView(0, null, list)).contains("Water plants"));
        screen.findViewById(R.id.tv_sort_by).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.menu_todo_sort_alphabet, 0);
        assertTrue(texts(list.getAdapter().getView(0, null, list)).contains("Pay rent"));
        // Reopening the list checks that the name order was stored for the binder, not just
        // applied to this screen.
        ListView again = open(TodoListFragment.class).findViewById(android.R.id.list);
        assertTrue(texts(again.getAdapter().getView(0, null, again)).contains("Pay rent"));
    }

    @Test
    public void goingBackToTheBindersOwnOrderIsKeptForTheBinder() {
        addTodo("Water plants");
        addTodo("Pay rent");
        MXStackActivity screen = open(TodoListFragment.class);
        // Sorts by name and then switches back to the binder's own order, each through a fresh
        // popup.
        for (int item : new int[]{R.id.menu_todo_sort_alphabet, R.id.menu_todo_sort_customize}) {
            screen.findViewById(R.id.tv_sort_by).performClick();
            ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(item, 0);
        }
        ListView again = open(TodoListFragment.class).findViewById(android.R.id.list);
        assertTrue(texts(again.getAdapter().getView(0, null, again)).contains("Water plants"));
    }

    /** A row dragged by its handle onto the first row moves there, in the binder's own order. */
    @Test
    public void draggingATodoToTheTopReordersTheBinder() {
        addTodo("Water plants");
        addTodo("Pay rent");
        addTodo("Call mom");
        ListView list = open(TodoListFragment.class).findViewById(android.R.id.list);
        // Rows 2 and 0 are the laid-out children for "Call mom" and "Water plants".
        View from = list.getChildAt(2), to = list.getChildAt(0);
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            View at = action == MotionEvent.ACTION_DOWN ? from : to;
            // Each event lands 10 px from a row's left edge, where the handle is, at the row's
            // vertical middle: DOWN on the dragged row, MOVE and UP on the first row.
            list.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at.getLeft() + 10, at.getTop() + at.getHeight() / 2, 0));
        }
        shadowOf(Looper.getMainLooper()).idle();
        ListView again = open(TodoListFragment.class).findViewById(android.R.id.list);
        assertTrue(texts(again.getAdapter().getView(0, null, again)).contains("Call mom"));
        assertTrue(texts(again.getAdapter().getView(1, null, again)).contains("Water plants"));
    }

    @Test
    public void settingATodosReminderTakesADayAndATime() {
        BinderTodo todo = addTodo("Water plants");
        MXStackActivity screen = openTodo(todo);
        screen.findViewById(R.id.tv_flow_reminder).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // OK on the date picker alone must not set a reminder; the time picker that follows
        // completes it.
        pressOk(screen, "REMIND_DATE_PICKER");
        assertEquals(0, todo.getRemindTime());
        pressOk(screen, "REMIND_TIME_PICKER_DLG");
        assertTrue(todo.getRemindTime() > 0);
        // Setting a reminder must leave the due date unset.
        assertEquals(0, todo.getDueDate());
    }

    @Test
    public void deletingAFileOfATodoIsToldToItsListenerAsDeleted() {
        BinderTodo todo = addTodo("Water plants");
        FileInteractorImpl files = new FileInteractorImpl();
        Binder board = new Binder();
        board.setBinderId(binder.getBoardId());
        // The file interactor gets its own Binder carrying the board id so the url file is created
        // on the same board as the to-do.
        files.setBinder(board);
        final FileEntity[] plan = new FileEntity[1];
        files.createUrlFile(null, "https://acme.example/plan", "Plan", false, new Callback<FileEntity>() {
            public void onCompleted(FileEntity result) { plan[0] = result; }
            public void onError(int errorCode, String message) { }
        });
        // The listener records each callback as a short string so the exact sequence can be
        // compared at the end.
        final List<String> heard = new ArrayList<>();
        final List<TodoReference> created = new ArrayList<>();
        TodoInteractorImpl interactor = new TodoInteractorImpl();
        interactor.setTodo(todo, new TodoInteractor.Listener() {
            public void onAttachmentsCreated(List<TodoReference> attachments) { heard.add("created " + attachments.size()); created.addAll(attachments); }
            public void onAttachmentsUpdated(List<TodoReference> attachments) { heard.add("updated " + attachments.size()); }
            public void onAttachmentsDeleted(List<TodoReference> attachments) { heard.add("deleted " + attachments.get(0).getId()); }
            public void refreshDueDate() { }
            public void onEditRequested() { }
            public void onTodoDeleted() { }
        });
        interactor.addAttachments(Collections.<BaseEntity>singletonList(plan[0]), null);
        // Clearing after the add leaves only events caused by the delete.
        heard.clear();
        interactor.deleteAttachment(created.get(0), null);
        // Exactly one event is expected: the deletion of the reference created above, with no
        // update reported.
        assertEquals(Collections.singletonList("deleted " + created.get(0).getId()), heard);
    }

    /**
     * Finds a platform DialogFragment by tag and clicks its button whose id is looked up by the
     * name "mdtp_ok" at runtime; a missing tag or button ends in a NullPointerException.
     */
    private static void pressOk(Activity screen, String picker) {
        android.app.DialogFragment dialog = (android.app.DialogFragment) screen.getFragmentManager().findFragmentByTag(picker);
        dialog.getDialog().findViewById(screen.getResources().getIdentifier("mdtp_ok", "id", screen.getPackageName())).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds a fresh view for every adapter position, headers included, and returns the first
     * whose flattened text contains the given text.
     */
    private static View row(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (texts(row).contains(text)) {
                return row;
            }
        }
        throw new AssertionError("No row " + text + " in " + list.getAdapter().getCount());
    }
}
