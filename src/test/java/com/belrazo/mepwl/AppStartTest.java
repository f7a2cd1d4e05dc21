package com.belrazo.mepwl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.view.View;

import com.belrazo.binder.model.interactor.AuthInteractorImpl;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.mepsdk.MeetSdk;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The app's start: the landing screen when no one is logged in, the home window when someone is. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h760dp-xhdpi")
public class AppStartTest {

    @Test
    public void noOneLoggedInShowsTheLandingScreenWithLogIn() {
        MeetSdk.logoutAccount(null);
        Activity screen = StartApp.open();
        assertEquals(OnBoardingActivity.class, screen.getClass());
        View logIn = screen.findViewById(R.id.btn_login);
        assertNotNull(logIn);
        assertEquals(View.VISIBLE, logIn.getVisibility());
    }

    @Test
    public void aLoggedInUserGetsTheHomeWindow() {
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
        assertEquals(true, done[0]);
        Activity screen = StartApp.open();
        assertEquals(MainActivity.class, screen.getClass());
    }
}
