/*
 * Logs Ann in, starts a conversation with Bob and opens it on the chat screen. The test then
 * checks that the options-menu item with id 2 is titled Call. Clicking that item must start an
 * activity that hosts CallNowFragment, and the fragment's arguments must carry Bob as the only
 * invitee.
 */
package com.belrazo.mepsdk.chat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.AuthInteractorImpl;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.interactor.UserBindersInteractorImpl;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.calendar.CallNowFragment;
import com.belrazo.mepsdk.domain.OpenChat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.parceler.Parcels;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;

import java.util.Collections;
import java.util.List;

/** The call button of a chat. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h760dp-xhdpi")
public class ChatCallTest {

    @Test
    public void callingFromAChatWithBobCallsBob() {
        MyProfileInteractorImpl.getInstance().release();
        // A one-element array, because the anonymous callback can only write to an effectively
        // final local; chat[0] is read right after startConversation returns, so the callback must
        // already have run by then or the chat screen gets null.
        final UserBinder[] chat = new UserBinder[1];
        // Logs Ann in. The callback is null, so a failed login surfaces only later, as a missing
        // chat or a wrong invitee.
        new AuthInteractorImpl().setUserPrivacy("ann@acme.example", null, "Ann-pass-1", null, false, null);
        InviteesVO bob = new InviteesVO();
        bob.setEmails(Collections.singletonList("bob@acme.example"));
        new UserBindersInteractorImpl().startConversation(bob, true, new Callback<UserBinder>() {
            @Override
            public void onCompleted(UserBinder result) {
                chat[0] = result;
            }

            @Override
            public void onError(int errorCode, String message) {
            }
        });
        Activity chatScreen = Robolectric.buildActivity(OpenChat.ChatActivity.class,
                OpenChat.ChatActivity.getStartIntentWithFeed(RuntimeEnvironment.getApplication(), chat[0], "0", false)).setup().get();
        // Runs the work the chat screen posted to the main looper during setup, so the menu is
        // built against a fully loaded chat.
        shadowOf(Looper.getMainLooper()).idle();
        RoboMenu menu = new RoboMenu(chatScreen);
        // The menu is built by hand on a RoboMenu so its items can be looked up by id; the click
        // below uses the same id 2.
        chatScreen.onCreateOptionsMenu(menu);
        assertEquals(chatScreen.getString(R.string.Call), menu.findItem(2).getTitle().toString());
        shadowOf(chatScreen).clickMenuItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        Intent call = shadowOf(chatScreen).getNextStartedActivity();
        assertEquals(CallNowFragment.class.getName(), call.getStringExtra("primary_fragment_clazz"));
        // The invitees travel as a Parceler-wrapped list inside the fragment-args bundle, so they
        // are unwrapped before counting.
        List<UserObjectVO> invitees = Parcels.unwrap(call.getBundleExtra("primary_fragment_args").getParcelable("invitees"));
        assertEquals(1, invitees.size());
        assertEquals("Bob", invitees.get(0).toUserObject().getFirstName());
    }
}
