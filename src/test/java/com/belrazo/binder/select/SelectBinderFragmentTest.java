/*
 * Opens the binder picker fragments in the stack activity, taps a listed binder by title and
 * checks what follows. The forward picker's confirm dialog posts an ActionEvent, the copy picker
 * opens the folder picker, and a binder made from the picker adds one row. The test object
 * registers itself on the default EventBus in @Before and unregisters in @After, so onEvent
 * collects only events posted during one test. The pick helper serves all three tests and idles
 * the main looper after setup and after the click, so fragment transactions and dialogs have run
 * before the asserts.
 */
package com.belrazo.binder.select;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;
import android.widget.TextView;

import com.belrazo.binder.core.event.ActionEvent;
import com.belrazo.binder.folder.view.FolderSelectFragment;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.AuthInteractorImpl;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.UserBindersInteractorImpl;
import com.belrazo.binder.ui.common.ActivityRegistry;
import com.belrazo.binder.ui.common.CommonDialog;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** The binder pickers the chat opens: forward a message to another binder; pick a binder to copy files into. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h760dp-xhdpi")
public class SelectBinderFragmentTest {
    /**
     * Filled by onEvent; the forward test expects exactly one entry.
     */
    private final List<ActionEvent> heard = new ArrayList<>();

    @Subscribe
    public void onEvent(ActionEvent event) {
        heard.add(event);
    }

    @Before
    public void logIn() {
        // The login callback ignores both outcomes, so a failed login shows up only as later
        // assertion failures.
        new AuthInteractorImpl().setUserPrivacy("ann@acme.example", null, "Ann-pass-1", null, false, new Callback<Void>() {
            @Override
            public void onCompleted(Void result) {
            }

            @Override
            public void onError(int errorCode, String message) {
            }
        });
        // EventBus needs the @Subscribe method above to register this object; a class with none
        // would make register throw.
        EventBus.getDefault().register(this);
    }

    @After
    public void stopListening() {
        // Without this, the default bus would keep this instance and deliver later tests' events
        // to it.
        EventBus.getDefault().unregister(this);
    }

    /** Opens the picker in the stack activity, as the chat screen does, and taps the binder with this name. */
    private static AppCompatActivity pick(Class<? extends Fragment> picker, Bundle args, String tag, String name) {
        Application app = RuntimeEnvironment.getApplication();
        // showFragment only starts an intent. The activity is then built from the next started
        // intent Robolectric recorded.
        UiUtils.showFragment(app, ActivityRegistry.getActivityClass(8), picker.getName(), args, tag);
        // setup() drives the activity through create, start and resume, so the picker fragment is
        // attached before the list is read.
        AppCompatActivity screen = (AppCompatActivity) Robolectric.buildActivity(ActivityRegistry.getActivityClass(8).asSubclass(AppCompatActivity.class),
                shadowOf(app).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = screen.findViewById(android.R.id.list);
        // Robolectric does no real layout here, so the list is measured and laid out by hand. A
        // 20000-pixel height makes room for child views of the rows.
        list.measure(0, 0);
        list.layout(0, 0, 400, 20000);
        // Clicks each child whose title equals name. A name with no match, such as "(none)",
        // clicks nothing and leaves the picker open.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.equals(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString())) {
                // Position and id are both passed as i.
                list.performItemClick(list.getChildAt(i), i, i);
            }
        }
        // Idles again so the click's work, such as the confirm dialog or the folder fragment, has
        // run before returning.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    @Test
    public void aMessageForwardedGoesToTheBinderConfirmed() {
        Bundle args = new Bundle();
        args.putString("data", "Venue booked");
        // The same action id comes back below as the event's type.
        args.putInt("action_id", 114);
        AppCompatActivity screen = pick(ForwardBinderFragment.class, args, "forward_binder_fragment", "Budget");
        Fragment forward = screen.getSupportFragmentManager().findFragmentByTag("fragment_tag_primary");
        // The confirm dialog is a child fragment of the primary fragment, found under its own tag.
        CommonDialog confirm = (CommonDialog) forward.getChildFragmentManager().findFragmentByTag("action_confirm_dlg");
        ((AlertDialog) confirm.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one event was posted after the positive button.
        assertEquals(1, heard.size());
        assertEquals(114, heard.get(0).getType());
        // The event carries the picked UserBinder as data and the original args' data string in
        // its bundle.
        assertEquals("Budget", ((UserBinder) heard.get(0).getData()).getName());
        assertEquals("Venue booked", heard.get(0).getBundle().getString("data"));
    }

    @Test
    public void aBinderPickedToCopyIntoOpensItsFolders() {
        Bundle args = new Bundle();
        args.putInt("action_id", 124);
        // With only_show_folders set, picking a binder opens FolderSelectFragment under its
        // CLASS_NAME tag, with the binder passed as UserBinderVO.
        args.putBoolean("only_show_folders", true);
        AppCompatActivity screen = pick(SelectBinderFragment.class, args, "select_binder_fragment", "Launch plan");
        Fragment folders = screen.getSupportFragmentManager().findFragmentByTag(FolderSelectFragment.CLASS_NAME);
        assertTrue(folders instanceof FolderSelectFragment);
        assertTrue(folders.getArguments().containsKey("UserBinderVO"));
    }

    /** A binder made from the picker reloads its list, which then holds every binder once. */
    @Test
    public void aBinderMadeInThePickerIsListedOnce() {
        Bundle args = new Bundle();
        args.putInt("action_id", 124);
        // The name matches no row, so the picker stays open without any click.
        AppCompatActivity screen = pick(SelectBinderFragment.class, args, "select_binder_fragment", "(none)");
        SelectBinderFragment picker = (SelectBinderFragment) screen.getSupportFragmentManager().findFragmentByTag("fragment_tag_primary");
        // The row count before creation is the baseline.
        int shown = picker.adapter.getCount();
        final List<UserBinder> created = new ArrayList<>();
        new UserBindersInteractorImpl().createBinder("Site visits", new Callback<UserBinder>() {
            @Override
            public void onCompleted(UserBinder binder) {
                created.add(binder);
            }

            @Override
            public void onError(int errorCode, String message) {
            }
        });
        // created.get(0) exists only because the callback ran before createBinder returned. After
        // onBinderCreated the count grows by one, not two.
        picker.onBinderCreated(created.get(0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(shown + 1, picker.adapter.getCount());
    }
}
