/*
 * Tests InviteActivity as a contact picker. open builds it from createIntentWithCounts with a
 * given count of people already invited, then idles the main looper. The tests either type into
 * the SearchView, found by walking the view tree, or lay out the contact list and click a row.
 * They then check the alert text, the invite button's enabled state, or the contacts list in the
 * result Intent.
 */
package com.belrazo.mepsdk.invitation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrazo.binder.model.interactor.AuthInteractorImpl;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.mepsdk.R;
import com.belrazo.mepwl.integration.AppLinkTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.List;

/** The contact picker the meeting screens open (invite type 22): the people checked come back as "contacts". */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h760dp-xhdpi")
public class InviteActivityTest {
    @Before
    public void logIn() {
        new AuthInteractorImpl().setUserPrivacy("ann@acme.example", null, "Ann-pass-1", null, false, new Callback<Void>() {
            @Override
            public void onCompleted(Void result) {
            }

            @Override
            public void onError(int errorCode, String message) {
            }
        });
    }

    private static InviteActivity open() {
        // Opens the picker with no one invited yet.
        return open(0);
    }

    /** The picker as a meeting with this many invited opens it. */
    private static InviteActivity open(int invited) {
        InviteActivity picker = Robolectric.buildActivity(InviteActivity.class,
                InviteActivity.createIntentWithCounts(RuntimeEnvironment.getApplication(), null, true, false, 22, invited)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return picker;
    }

    /** Olga's org lets a meeting invite one person: a second is past the limit, and the alert says so. */
    @Test
    public void invitingPastTheOrgsLimitShowsTheAlert() {
        // Switches to an account in a different org before opening the picker.
        AppLinkTest.logIn("olga@owl.example", "Olga-pass-1");
        InviteActivity picker = open(1);
        SearchView search = find(picker.getWindow().getDecorView());
        // The search view is expanded first, and setQuery's false argument only fills the query
        // without submitting it.
        search.setIconified(false);
        search.setQuery("zed.i7@outside.example", false);
        // Advances the clock 800 ms so any delayed search handling runs before the invite button
        // is tapped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        picker.findViewById(R.id.invite_text).performClick();
        // The suffix (2/1) is one person already invited plus the address typed, against a limit
        // of one.
        assertTrue(AppLinkTest.dialog().contains(picker.getString(R.string.Already_invited_maximum_number_of_people_for_a_meeting) + " (2/1)"));
        assertFalse(picker.isFinishing());
    }

    @Test
    public void anEmailTypedInTheSearchComesBackToo() {
        InviteActivity picker = open();
        SearchView search = find(picker.getWindow().getDecorView());
        search.setIconified(false);
        // An address with no dot in its domain shows the e-mail row but leaves invite disabled.
        search.setQuery("zed.i6@outside", false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        View invite = picker.findViewById(R.id.invite_text);
        assertEquals(View.VISIBLE, picker.findViewById(R.id.layout_search_email).getVisibility());
        assertFalse(invite.isEnabled());
        search.setQuery("zed.i6@outside.example", false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        invite.performClick();
        List<ContactInfo> picked = shadowOf(picker).getResultIntent().getParcelableArrayListExtra("contacts");
        assertEquals("zed.i6@outside.example", picked.get(0).getEmail());
    }

    /**
     * Depth-first, pre-order search that returns the first SearchView under v, or null if none. A
     * view that is not a ViewGroup stops the loop at once through the instanceof check in its
     * condition.
     */
    private static SearchView find(View v) {
        if (v instanceof SearchView) {
            return (SearchView) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            SearchView found = find(((ViewGroup) v).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void theContactsCheckedComeBackToTheMeeting() {
        InviteActivity picker = open();
        RecyclerView list = picker.findViewById(R.id.contact_recycleview);
        // A RecyclerView creates child views only when laid out, so measure and layout run before
        // the children are read; only rows that fit the 1000-pixel height are created.
        list.measure(0, 0);
        list.layout(0, 0, 400, 1000);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.contact_item_name);
            // Clicks every laid-out row whose name text contains that address, which checks it.
            if (name.getText().toString().contains("bob@acme.example")) {
                list.getChildAt(i).performClick();
            }
        }
        shadowOf(picker).clickMenuItem(1);
        // The result must be RESULT_OK and hold exactly the one contact clicked.
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        List<ContactInfo> picked = shadowOf(picker).getResultIntent().getParcelableArrayListExtra("contacts");
        assertEquals(1, picked.size());
        assertEquals("bob@acme.example", picked.get(0).getEmail());
    }
}
