/*
 * Checks that a chat message beginning with @ and a user's current first and last names appears in
 * that user's mentions list. The test signs in as the sender and writes the message through
 * writeToAnn, then signs in as the named user. It opens menu item 6 from the main activity and
 * builds the started screen. The mentions list is relaid out and read through dump until the text
 * shows or the tries run out. Tapping the first row must finish the screen and start the chat
 * activity. into supplies the callbacks that store results in one-element arrays.
 */
package com.belrazo.mepsdk.mentions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrazo.binder.core.AccountProvider;
import com.belrazo.binder.model.entity.Binder;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.AuthInteractorImpl;
import com.belrazo.binder.model.interactor.BinderInteractor2Impl;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.isdk.LocalBinderSdk;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.sdk.common.impl.InteractorFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Collections;

/** Mentions from the conversations tab's menu: Dee writes "@<Ann's name> ..." in a chat with Ann, Ann sees it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h760dp-xhdpi")
public class MentionsFragmentTest {

    /**
     * Returns a callback that writes its result into box[0] and ignores errors, so after a failure
     * the slot stays at its previous value, null for a new array.
     */
    public static <T> Callback<T> into(final Object[] box) {
        return new Callback<T>() {
            @Override
            public void onCompleted(T result) {
                box[0] = result;
            }

            @Override
            public void onError(int errorCode, String message) {
            }
        };
    }

    private static void logIn(String email, String password) {
        // Logs out first so the sign-in that follows replaces whatever session is active; both
        // results go into arrays that are never read.
        MyProfileInteractorImpl.getInstance().logout(into(new Object[1]));
        new AuthInteractorImpl().setUserPrivacy(email, null, password, null, false, into(new Object[1]));
    }

    @Test
    public void aMessageNamingMeShowsInMyMentions() throws InterruptedException {
        logIn("dee@acme.example", "Dee-pass-4");
        // Ann's name as it is now (other tests may rename her)
        LocalBinderSdk store = (LocalBinderSdk) AccountProvider.getBinderSdk();
        // Reads both names for U1 from the local store at run time, so the text matches even if
        // another test has changed them.
        String text = "@" + store.queryString("U1", "", "first_name") + " " + store.queryString("U1", "", "last_name") + " can you check the venue?";
        writeToAnn(text);

        logIn("ann@acme.example", "Ann-pass-1");
        MainActivity home = Robolectric.setupActivity(MainActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(home).clickMenuItem(6);
        Intent next = shadowOf(home).getNextStartedActivity();
        MXStackActivity screen = Robolectric.buildActivity(MXStackActivity.class, next).setup().get();
        RecyclerView list = screen.findViewById(R.id.recyclerview_mentions_list);
        String rows = "";
        // At most 250 tries of 20 ms, about 5 s. Each pass runs the main looper, lays the list out
        // again so new rows get views, and dumps the rendered text.
        for (int tries = 0; tries < 250 && !rows.contains("check the venue"); tries++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            list.measure(0, 0);
            list.layout(0, 0, 400, 1000);
            rows = dump(list);
        }
        // The dumped rows are the assertion message, so a failure shows what the list actually
        // held.
        assertTrue(rows, rows.contains(text));
        // the mention opens its chat
        list.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The mentions screen finishes, and the chat start is read from the application's shadow,
        // not the screen's.
        assertTrue(screen.isFinishing());
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(OpenChat.ChatActivity.class.getName(), opened.getComponent().getClassName());
    }

    /** The signed-in user writes the text in their conversation with Ann (started if there is none); gives its board id. */
    public static String writeToAnn(String text) {
        InviteesVO ann = new InviteesVO();
        ann.setEmails(Collections.singletonList("ann@acme.example"));
        Object[] chat = new Object[1];
        // chat[0] is cast right after this call, so it must be set by the callback before
        // startConversation returns.
        InteractorFactory.getInstance().makeUserBindersInteractor().startConversation(ann, true, into(chat));
        Binder board = new Binder();
        board.setObjectId(((UserBinder) chat[0]).getBoardId());
        BinderInteractor2Impl messages = new BinderInteractor2Impl();
        // Binds the interactor to the conversation's board so the message is sent there.
        messages.setBinderListener(board, null);
        messages.sendTextMessage(text, null, null, into(new Object[1]));
        return board.getObjectId();
    }

    /**
     * Concatenates the text of every TextView under v depth-first, each followed by a space. Other
     * leaf views add nothing.
     */
    private static String dump(View v) {
        if (v instanceof TextView) {
            return ((TextView) v).getText() + " ";
        }
        StringBuilder b = new StringBuilder();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            b.append(dump(((ViewGroup) v).getChildAt(i)));
        }
        return b.toString();
    }
}
