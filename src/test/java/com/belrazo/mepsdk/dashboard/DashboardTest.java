package com.belrazo.mepsdk.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.widget.TextView;

import com.belrazo.binder.model.interactor.AuthInteractorImpl;
import com.belrazo.binder.model.interactor.Callback;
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
        new AuthInteractorImpl().setUserPrivacy("ann@acme.example", null, "Ann-pass-1", null, false, new Callback<Void>() {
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
        assertTrue(name.getText().toString().contains("Ann"));
    }
}
