/*
 * Logs a user in through the auth interactor, then enters the current and a new password on the
 * change-password screen and saves. It checks that the new password was stored by asking the
 * profile interactor to change it again with the new one passed first. A small counting callback
 * confirms that each interactor call completed, and idling waits for the screen's save to finish.
 */
package com.belrazo.mepsdk.profile.password;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.belrazo.binder.model.interactor.AuthInteractorImpl;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.mepsdk.R;
import com.belrazo.mepwl.login.LoginTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The profile's password row -> current and new password -> saved. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h760dp-xhdpi")
public class ChangePasswordTest {

    /**
     * Counts successful completions and ignores errors, so a failed call shows up only as a count
     * of zero in the assertions.
     */
    static class Done implements Callback<Void> {
        int completed;

        @Override
        public void onCompleted(Void result) {
            completed++;
        }

        @Override
        public void onError(int errorCode, String message) {
        }
    }

    @Test
    public void changingThePasswordSavesTheNewOne() throws Exception {
        Done login = new Done();
        new AuthInteractorImpl().setUserPrivacy("dee@acme.example", null, "Dee-pass-4", null, false, login);
        // The count is read straight after the call, so the login callback must have run before
        // setUserPrivacy returned; no looper is idled in between.
        assertEquals(1, login.completed);
        Activity screen = Robolectric.buildActivity(ChangePasswordActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ChangePasswordActivity.class)).setup().get();
        ((EditText) screen.findViewById(R.id.change_password_old)).setText("Dee-pass-4");
        ((EditText) screen.findViewById(R.id.change_password_new)).setText("Dee-new-pass-6");
        screen.findViewById(R.id.change_password_save).performClick();
        // Lets the save request and any work it posts run before the test checks whether the
        // screen finished itself.
        LoginTest.idle();
        assertTrue(screen.isFinishing());

        Done back = new Done();
        // The test treats a completed change, with the new password passed first and the old one
        // second, as proof that the screen's save stored it.
        MyProfileInteractorImpl.getInstance().changePassword("Dee-new-pass-6", "Dee-pass-4", back);
        assertEquals(1, back.completed);
    }
}
