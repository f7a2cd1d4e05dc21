package com.belrazo.mepsdk.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrazo.binder.model.interactor.AuthInteractorImpl;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.MeetInteractorImpl;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.internal.dashboard.DashboardActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

/** The home dashboard of a seeded user, opened as the home window opens it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h760dp-xhdpi")
public class DashboardTest {

    @Before
    public void logIn() {
        final boolean[] done = new boolean[1];
        new AuthInteractorImpl().setUserPrivacy("hana@acme.example", null, "Hana-pass-4", null, false, new Callback<Void>() {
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

    private DashboardActivity open() {
        DashboardActivity screen = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    @Test
    public void theDashboardGreetsTheUser() {
        DashboardActivity screen = open();
        TextView name = screen.findViewById(R.id.tv_user_name);
        assertTrue(((TextView) screen.findViewById(R.id.tv_welcome)).getText().length() > 0);
        assertTrue(name.getText().toString().contains("Hana"));
    }

    @Test
    public void theTeamCardListsTheRelations() {
        DashboardActivity screen = open();
        RecyclerView team = screen.findViewById(R.id.recyclerView_team_members);
        assertEquals(View.VISIBLE, team.getVisibility());
        assertEquals(1, team.getAdapter().getItemCount());
        team.measure(0, 0);
        team.layout(0, 0, 400, 800);
        TextView name = (TextView) ((ViewGroup) team.getChildAt(0)).getChildAt(0);
        assertEquals("Bob Ray", name.getText().toString());
    }

    @Test
    public void theProjectsCardListsGroupConversations() {
        DashboardActivity screen = open();
        RecyclerView projects = screen.findViewById(R.id.recyclerView_projects);
        assertEquals(View.VISIBLE, projects.getVisibility());
        assertEquals(1, projects.getAdapter().getItemCount());
        projects.measure(0, 0);
        projects.layout(0, 0, 400, 800);
        assertTrue(texts(projects.getChildAt(0)).contains("Design crew"));
    }

    @Test
    public void theActionItemsCardCountsOpenTransactions() {
        DashboardActivity screen = open();
        assertEquals("1", ((TextView) screen.findViewById(R.id.tv_count_1)).getText().toString());
        assertEquals("1", ((TextView) screen.findViewById(R.id.tv_count_2)).getText().toString());
        assertEquals(screen.getString(R.string.Transaction), ((TextView) screen.findViewById(R.id.tv_item_1)).getText().toString());
    }

    @Test
    public void losingTheNetworkShowsTheStatusBar() {
        DashboardActivity screen = open();
        String connecting = screen.getString(R.string.Connecting);
        assertTrue(!texts(screen.getWindow().getDecorView()).contains(connecting));
        ConnectivityManager manager = (ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (ConnectivityManager.NetworkCallback callback : Shadows.shadowOf(manager).getNetworkCallbacks()) {
            callback.onLost(null);
        }
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertTrue(texts(screen.getWindow().getDecorView()).contains(connecting));
    }

    @Test
    public void aScheduledMeetShowsInUpcomingMeetings() {
        long start = System.currentTimeMillis() + 3600000;
        final boolean[] made = new boolean[1];
        new MeetInteractorImpl().createMeet("Roadmap review", start, start + 3600000, "UTC", null, null, false, null, null, new Callback<UserBinder>() {
            @Override
            public void onCompleted(UserBinder result) {
                made[0] = true;
            }

            @Override
            public void onError(int errorCode, String message) {
            }
        });
        assertTrue(made[0]);
        DashboardActivity screen = open();
        RecyclerView meets = screen.findViewById(R.id.recyclerView_meets);
        meets.measure(0, 0);
        meets.layout(0, 0, 400, 800);
        assertTrue(texts(meets).contains("Roadmap review"));
    }

    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder all = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            all.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }
}
