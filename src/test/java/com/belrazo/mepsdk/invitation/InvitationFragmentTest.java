/*
 * Drives the invitation flows in Robolectric from a signed-in account. invite opens the main
 * activity, selects the tab at index 1 and clicks the given menu item id. It takes the Intent that
 * click recorded and builds the matching activity from it. The tests fill the form fields through
 * type, tap the invite button, and check the result: a confirmation card and then a conversation
 * lookup by e-mail, or the last message in the local server's outbox.
 */
package com.belrazo.mepsdk.invitation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.widget.EditText;
import android.widget.TextView;

import com.belrazo.binder.core.AccountProvider;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.AuthInteractorImpl;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.isdk.LocalBinderSdk;
import com.belrazo.isdk.LocalServer;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.sdk.common.impl.InteractorFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Inviting from the contacts tab's menu: a client by e-mail (then a conversation with them), a colleague. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h760dp-xhdpi")
public class InvitationFragmentTest {
    @Before
    public void logIn() {
        // Both callbacks are empty, so a failed sign-in is not reported here; later assertions
        // fail instead.
        new AuthInteractorImpl().setUserPrivacy("ann@acme.example", null, "Ann-pass-1", null, false, new Callback<Void>() {
            @Override
            public void onCompleted(Void result) {
            }

            @Override
            public void onError(int errorCode, String message) {
            }
        });
    }

    /** Opens the contacts tab, picks a menu entry; returns the invitation screen it opens. */
    private static Activity invite(int entry) {
        MainActivity home = Robolectric.setupActivity(MainActivity.class);
        TabLayout tabs = home.findViewById(R.id.main_tabs);
        tabs.getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric records a started activity instead of launching it, so the Intent is read
        // back and the target is built and set up by hand.
        shadowOf(home).clickMenuItem(entry);
        Intent next = shadowOf(home).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(activityClass(next), next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            // The component's class name is resolved to a Class for buildActivity. A
            // ClassNotFoundException becomes an AssertionError, so the test fails without
            // declaring a checked exception.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * setText goes through the field's text watchers, so input checks such as the invite button's
     * enabled state react as they would to typing.
     */
    private static void type(Activity screen, int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
    }

    @Test
    public void aClientInvitedByEmailCanBeTalkedToAtOnce() {
        Activity screen = invite(7);
        type(screen, R.id.et_invite_first_name, "Ivy");
        type(screen, R.id.et_invite_last_name, "Stone");
        // An address whose domain has no dot must leave the invite button disabled; the full
        // address typed next is the one that gets sent.
        type(screen, R.id.et_invite_email, "ivy.i7@client");
        assertFalse(screen.findViewById(R.id.btn_invite).isEnabled());
        type(screen, R.id.et_invite_email, "ivy.i7@client.example");
        screen.findViewById(R.id.btn_invite).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TextView card = screen.findViewById(R.id.profile_detail_content);
        assertTrue(card.getText().toString().startsWith("Ivy Stone has been added to your team"));
        screen.findViewById(R.id.btn_start_conversation).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        InviteesVO ivy = new InviteesVO();
        ivy.setEmails(Collections.singletonList("ivy.i7@client.example"));
        final List<UserBinder> found = new ArrayList<>();
        // Looks up conversations with the invited e-mail. The callback fills found, and exactly
        // one conversation must exist after the start-conversation tap.
        InteractorFactory.getInstance().makeUserBindersInteractor().retrieveConversations(ivy, new Callback<List<UserBinder>>() {
            @Override
            public void onCompleted(List<UserBinder> result) {
                found.addAll(result);
            }

            @Override
            public void onError(int errorCode, String message) {
            }
        });
        assertEquals(1, found.size());
    }

    @Test
    public void aColleagueInvitedGetsTheOrgsInvitation() {
        Activity screen = invite(8);
        type(screen, R.id.et_invite_email, "jon.i7@acme.example");
        screen.findViewById(R.id.btn_invite).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Casting to LocalBinderSdk exposes the in-memory server; the newest outbox message must
        // be addressed to the colleague.
        List<LocalServer.Message> outbox = ((LocalBinderSdk) AccountProvider.getBinderSdk()).getServer().getOutbox();
        assertEquals("jon.i7@acme.example", outbox.get(outbox.size() - 1).to);
        assertTrue(screen.isFinishing());
    }
}
