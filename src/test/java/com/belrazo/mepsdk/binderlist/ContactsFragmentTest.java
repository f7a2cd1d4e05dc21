/*
 * Checks the contacts tab of MainActivity for a user logged in before each test: it lists
 * colleagues, opens a profile, filters by search and shows presence. Each test selects the second
 * tab, idles the looper, then measures and lays out the contact RecyclerView so its rows exist,
 * and reads them as flattened text. The tests expect the accounts bob, cora and hex to be
 * reachable from Ann's login.
 */
package com.belrazo.mepsdk.binderlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrazo.binder.core.AccountProvider;
import com.belrazo.binder.model.interactor.AuthInteractorImpl;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.PresenceInteractorImpl;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepsdk.profile.ProfileDetailsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

/** The contacts tab of the home window: Ann's colleagues. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h760dp-xhdpi")
public class ContactsFragmentTest {
    @Before
    public void logIn() {
        // Runs before every test, so each starts logged in as Ann.
        logIn("ann@acme.example", "Ann-pass-1");
    }

    /**
     * Logs in and ignores the outcome; the tests expect the login done when this returns.
     */
    private static void logIn(String email, String password) {
        new AuthInteractorImpl().setUserPrivacy(email, null, password, null, false, new Callback<Void>() {
            @Override
            public void onCompleted(Void result) {
            }

            @Override
            public void onError(int errorCode, String message) {
            }
        });
    }

    @Test
    public void theContactsTabListsColleagues() {
        MainActivity home = Robolectric.setupActivity(MainActivity.class);
        TabLayout tabs = home.findViewById(R.id.main_tabs);
        // Tab index 1 is the contacts tab.
        tabs.getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = home.findViewById(R.id.contact_recycleview);
        // Laying out creates child views only for rows that fit the 1000 px height, and rows reads
        // only those.
        list.measure(0, 0);
        list.layout(0, 0, 400, 1000);
        assertTrue(rows(list).contains("bob@acme.example"));
        assertTrue(rows(list).contains("cora@client.example"));
        // a colleague's row opens the colleague's profile
        for (int i = 0; i < list.getChildCount(); i++) {
            // Every laid-out row containing Bob's email is clicked; the assertion then expects the
            // next started screen to be the profile.
            if (dump(list.getChildAt(i)).contains("bob@acme.example")) {
                list.getChildAt(i).performClick();
            }
        }
        assertEquals(ProfileDetailsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void searchingFromTheActionBarFindsMembersAndSaysWhenNoneMatch() {
        MainActivity home = Robolectric.setupActivity(MainActivity.class);
        TabLayout tabs = home.findViewById(R.id.main_tabs);
        tabs.getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idle();
        // The search box is found by type, depth-first from the window's decor view, so the first
        // SearchView wins.
        SearchView search = find(home.getWindow().getDecorView(), SearchView.class);
        search.setIconified(false);
        search.setQuery("cora", false);
        // Advances the main looper 800 ms so work posted with a delay after the query change runs
        // before the list is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        RecyclerView list = home.findViewById(R.id.contact_recycleview);
        list.measure(0, 0);
        list.layout(0, 0, 400, 1000);
        assertTrue(rows(list).contains("cora@client.example"));
        assertFalse(rows(list).contains("bob@acme.example"));
        // A query that matches nobody must show the empty-state view with its message.
        search.setQuery("nobody-by-this-name", false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        assertEquals(View.VISIBLE, home.findViewById(R.id.no_data_contacts).getVisibility());
        assertTrue(dump(home.findViewById(R.id.no_data_contacts)).contains("No Matches Found"));
    }

    @Test
    public void aBusyColleaguesRowShowsTheirPresence() {
        // Hex logs in and sets a presence with a message, then Ann logs back in so the home screen
        // shows Hex as a colleague.
        logIn("hex@acme.example", "Hex-pass-1");
        new PresenceInteractorImpl(AccountProvider.getBinderSdk()).setPresence(200, "In a meeting", "", null);
        logIn();
        MainActivity home = Robolectric.setupActivity(MainActivity.class);
        ((TabLayout) home.findViewById(R.id.main_tabs)).getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = home.findViewById(R.id.contact_recycleview);
        list.measure(0, 0);
        // The taller layout lets more rows be laid out, so Hex's row is among the children.
        list.layout(0, 0, 400, 4000);
        View hex = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            if (dump(list.getChildAt(i)).contains("hex@acme.example")) {
                hex = list.getChildAt(i);
            }
        }
        // If no row held Hex's email, hex stays null and this line fails with a
        // NullPointerException.
        assertEquals(View.VISIBLE, hex.findViewById(R.id.presence_indicator).getVisibility());
    }

    /**
     * Pre-order depth-first search returning the first view of the given type, or null when none
     * is found.
     */
    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Concatenates only the currently laid-out children, not every item in the adapter.
     */
    private static String rows(RecyclerView list) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            b.append(dump(list.getChildAt(i)));
        }
        return b.toString();
    }
    /**
     * Flattens a view tree to its TextView texts, each followed by a space; views that are neither
     * text nor group add nothing.
     */
    private static String dump(android.view.View v) {
        if (v instanceof TextView) {
            return ((TextView) v).getText() + " ";
        }
        StringBuilder b = new StringBuilder();
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                b.append(dump(((android.view.ViewGroup) v).getChildAt(i)));
            }
        }
        return b.toString();
    }
}

