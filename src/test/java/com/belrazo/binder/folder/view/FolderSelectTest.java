/*
 * Drives the folder picker that the chat's move action opens, end to end through a real activity.
 * Setup logs in and creates a binder, then registers the test on the default EventBus so the
 * picker's final ActionEvent lands in a field. The test opens the picker with move-files
 * arguments, creates two folders whose names differ only in case, and checks that only one
 * appears. It then selects that folder, confirms, and checks the posted event and that the screen
 * closes. The main looper is idled after each click so that dialogs, list updates and event
 * posting have run before anything is checked.
 */
package com.belrazo.binder.folder.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.belrazo.binder.core.event.ActionEvent;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.AuthInteractorImpl;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.interactor.UserBindersInteractorImpl;
import com.belrazo.binder.ui.common.ActivityRegistry;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.R;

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

/** Choosing a folder of a binder to move a file to, as the chat's "move to folder" opens it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h760dp-xhdpi")
public class FolderSelectTest {
    /**
     * Set once in setup from the createBinder callback; null if that callback had not run by then.
     */
    private UserBinder binder;
    /**
     * Last ActionEvent received from the bus; stays null until the picker posts one.
     */
    private ActionEvent posted;

    @Before
    public void logInWithABinder() {
        // Each test begins by releasing whatever the shared profile singleton holds, before
        // logging in again.
        MyProfileInteractorImpl.getInstance().release();
        // One-slot holder, because the anonymous callback cannot assign a local variable.
        final Object[] got = new Object[1];
        new AuthInteractorImpl().setUserPrivacy("ann@acme.example", null, "Ann-pass-1", null, false, new Callback<Void>() {
            public void onCompleted(Void result) { }
            public void onError(int errorCode, String message) { }
        });
        new UserBindersInteractorImpl().createBinder("Paperwork", new Callback<UserBinder>() {
            public void onCompleted(UserBinder result) { got[0] = result; }
            public void onError(int errorCode, String message) { }
        });
        // Relies on createBinder having called onCompleted before returning; otherwise binder
        // would be null here.
        binder = (UserBinder) got[0];
        // Registered only after setup, so posted can only hold events from the test itself.
        EventBus.getDefault().register(this);
    }

    @After
    public void stopListening() {
        // The default bus is process-wide, so without this it would keep this instance and deliver
        // later tests' events to it.
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onAction(ActionEvent event) {
        // Overwrites rather than collects, so only the most recent event is checked.
        posted = event;
    }

    /**
     * Collects the text of every TextView under view, depth first, one per line; views that are
     * neither text nor groups add nothing.
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder all = new StringBuilder();
        // The instanceof test in the condition stops the loop at once for a non-group view, so the
        // cast below is only reached for groups.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            all.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }

    private void newFolder(MXStackActivity screen, String name) {
        screen.findViewById(R.id.btn_create_new_folder).performClick();
        // Lets the click's work run so the name dialog exists before it is fetched as the latest
        // dialog.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Processes the folder creation so the list shows the result before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aNewFolderIsWhereTheFileMoves() {
        Application app = RuntimeEnvironment.getApplication();
        Bundle args = new Bundle();
        args.putBoolean("only_show_folders", true);
        args.putString("action_type", "action_move_files");
        args.putParcelable("UserBinderVO", Parcels.wrap(UserBinderVO.fromUserBinder(binder)));
        // Echoed back as the type of the posted event, which the test checks against the same
        // value.
        args.putInt("action_id", 126);
        args.putBoolean("arg_jump_to_select_folder_fragment", true);
        ActivityRegistry.showFragment(app, FolderSelectFragment.class, args);
        // showFragment only starts an activity, so the test takes that started intent and builds
        // the activity from it; setup() runs it through create, start and resume.
        MXStackActivity screen = Robolectric.buildActivity(MXStackActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        newFolder(screen, "Receipts");
        newFolder(screen, "receipts");
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        // A RecyclerView has no child views until measured and laid out.
        list.measure(0, 0);
        // 800 pixels is the configured 400dp width at xhdpi, where 1dp is 2 pixels.
        list.layout(0, 0, 800, 1400);
        // Text such as "Folders\n" followed by "Receipts\n" loses the header and trailing newline
        // and becomes "Receipts", so a second row for the lower-case name would make this fail.
        assertEquals("Receipts", texts(list).replace(screen.getString(R.string.Folders) + "\n", "").trim());

        // The last child is the one folder row, since the header comes first.
        list.getChildAt(list.getChildCount() - 1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        screen.findViewById(R.id.btn_action).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(posted);
        assertEquals(126, posted.getType());
        BinderFolderVO folder = Parcels.unwrap(posted.getBundle().getParcelable("BinderFolderVO"));
        assertEquals("Receipts", folder.toBinderFolder().getName());
        assertTrue(screen.isFinishing());
    }
}
