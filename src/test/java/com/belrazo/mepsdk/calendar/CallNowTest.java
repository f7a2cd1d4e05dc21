package com.belrazo.mepsdk.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;

import com.belrazo.binder.model.interactor.AuthInteractorImpl;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Call now: Nia names a call and starts it at once. */
@RunWith(RobolectricTestRunner.class)
public class CallNowTest {

    @Before
    public void logIn() {
        MyProfileInteractorImpl.getInstance().release();
        new AuthInteractorImpl().setUserPrivacy("nia@acme.example", null, "Nia-pass-5", null, false, new Callback<Void>() {
            @Override
            public void onCompleted(Void result) {
            }

            @Override
            public void onError(int errorCode, String message) {
            }
        });
    }

    @After
    public void leave() {
        LiveMeetManager.getInstance().leaveOrEndMeet(true, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void callNowStartsAMeetWithTheTopicAndAudio() {
        Bundle args = new Bundle();
        args.putBoolean("is_show_call_topic", true);
        UiUtils.showFragment(RuntimeEnvironment.getApplication(), MXStackActivity.class, CallNowFragment.class.getName(), args, null);
        FragmentActivity call = MeetingsTabTest.start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        String topic = "Quick call " + System.nanoTime();
        ((EditText) call.findViewById(R.id.et_meet_number)).setText(topic);
        shadowOf(call).clickMenuItem(R.id.menu_start);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(LiveMeetManager.isMeetInProgress());
        assertEquals(topic, LiveMeetManager.getInstance().getMeetTopic());
        assertTrue(LiveMeetManager.getInstance().isAudioEnabled());
    }
}
