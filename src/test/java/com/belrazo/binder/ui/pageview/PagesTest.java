/*
 * Checks two page screens against the seeded binder PB1 and its file PF1 after a login.
 * EditableByActivity saves an editor restriction on a page. The file details screen shows page
 * thumbnails, and tapping one posts an ActionEvent on the default EventBus. The test instance is
 * itself the subscriber: onAction stores the event's page in picked, and the test registers only
 * around the tap. The class runs at a fixed screen size and density.
 */
package com.belrazo.binder.ui.pageview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.belrazo.binder.core.event.ActionEvent;
import com.belrazo.binder.model.entity.Binder;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.FileEntity;
import com.belrazo.binder.model.interactor.AuthInteractorImpl;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.ui.common.ActivityRegistry;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.mepsdk.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The pages of Pia's seeded file PF1 (Lease.pdf): its thumbnails, and who may edit page PP1 (the chat's page menu). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h760dp-xhdpi")
public class PagesTest {
    /**
     * The page from the last ActionEvent received; it stays null until an event arrives.
     */
    private BinderPage picked;

    @Subscribe
    public void onAction(ActionEvent event) {
        // The cast assumes that every ActionEvent received while the test is registered carries a
        // BinderPage.
        picked = (BinderPage) event.getData();
    }

    @Before
    public void logIn() {
        // Releases the cached profile before logging in; both callbacks are empty, so the login
        // result is not checked here.
        MyProfileInteractorImpl.getInstance().release();
        new AuthInteractorImpl().setUserPrivacy("pia@acme.example", null, "Pia-pass-1", null, false, new Callback<Void>() {
            public void onCompleted(Void result) { }
            public void onError(int errorCode, String message) { }
        });
    }


    @Test
    public void savingInternalOnlyLimitsWhoMayEdit() {
        // Only the board id and page id are set, which is enough to point the screen at the seeded
        // page.
        BinderPage page = new BinderPage();
        page.setObjectId("PB1");
        page.setId("PP1");
        EditableByActivity screen = Robolectric.buildActivity(EditableByActivity.class,
                EditableByActivity.createIntent(RuntimeEnvironment.getApplication(), page)).setup().get();
        ((RadioButton) screen.findViewById(R.id.rb_internal_only)).performClick();
        // Idling lets the radio selection settle before the save is tapped.
        shadowOf(Looper.getMainLooper()).idle();
        // The view with id text1 acts as the save action.
        screen.findViewById(android.R.id.text1).performClick();
        // After saving, the page's editor type reads 10 and the screen finishes.
        assertEquals(10, page.getEditorType());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aFileOpensAtItsPageThumbnails() {
        Application app = RuntimeEnvironment.getApplication();
        Binder binder = new Binder();
        binder.setObjectId("PB1");
        FileEntity file = new FileEntity();
        file.setObjectId("PB1");
        file.setId("PF1");
        // Only records the launch; the next line builds MXStackActivity from the captured intent.
        ActivityRegistry.startFileDetails(app, binder, file, false);
        MXStackActivity screen = Robolectric.buildActivity(MXStackActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup thumbnails = screen.findViewById(R.id.multi_pages_container);
        // The seeded file has two pages, so two thumbnails are shown.
        assertEquals(2, thumbnails.getChildCount());
        // Registering only around the click keeps stray events from other code out of picked.
        EventBus.getDefault().register(this);
        try {
            thumbnails.getChildAt(1).performClick();
        } finally {
            EventBus.getDefault().unregister(this);
        }
        // Tapping the second thumbnail publishes the file's second page.
        assertEquals("PP2", picked.getId());
    }
}
