/*
 * Sends a message from the signed-out landing screen's contact form and checks what the local
 * server recorded. The path runs from the splash screen to the landing screen, then to the form,
 * then to the server's outbox.
 */
package com.belrazo.mepwl.contactus;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.EditText;

import com.belrazo.binder.core.AccountProvider;
import com.belrazo.isdk.LocalBinderSdk;
import com.belrazo.isdk.LocalServer;
import com.belrazo.mepsdk.MeetSdk;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.login.LoginTest;
import com.belrazo.mepwl.splash.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/** Landing "Contact us" -> name, e-mail, message -> the org's support gets it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h760dp-xhdpi")
public class ContactUsTest {

    @Test
    public void aMessageReachesSupport() throws Exception {
        // Logging out first makes the splash screen start the signed-out landing screen.
        MeetSdk.logoutAccount(null);
        // The landing screen is the screen the splash screen starts next, and the form is the
        // screen started after the button click.
        Activity landing = LoginTest.next(Robolectric.setupActivity(SplashActivity.class));
        landing.findViewById(R.id.btn_contact_us).performClick();
        Activity form = LoginTest.next(landing);
        ((EditText) form.findViewById(R.id.et_contact_us_name)).setText("Zed Park");
        ((EditText) form.findViewById(R.id.et_contact_us_email)).setText("zed@else.example");
        ((EditText) form.findViewById(R.id.et_contact_us_message)).setText("I cannot log in");
        form.findViewById(R.id.btn_contact_us_send).performClick();
        // Idling lets the send reach the server before the outbox is read.
        LoginTest.idle();
        // The newest outbox entry is the one this send produced. Its subject is "Contact us from "
        // followed by the typed name, and its text is the typed e-mail, then ": ", then the
        // message.
        List<LocalServer.Message> outbox = ((LocalBinderSdk) AccountProvider.getBinderSdk()).getServer().getOutbox();
        LocalServer.Message sent = outbox.get(outbox.size() - 1);
        assertEquals("Contact us from Zed Park", sent.subject);
        assertEquals("zed@else.example: I cannot log in", sent.text);
    }
}
