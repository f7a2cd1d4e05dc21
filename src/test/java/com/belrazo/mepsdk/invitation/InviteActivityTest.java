package com.belrazo.mepsdk.invitation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrazo.binder.model.interactor.AuthInteractorImpl;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.mepsdk.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.List;

/** The contact picker the meeting screens open (invite type 22): the people checked come back as "contacts". */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h760dp-xhdpi")
public class InviteActivityTest {
    @Before
    public void logIn() {
        new AuthInteractorImpl().setUserPrivacy("ann@acme.example", null, "Ann-pass-1", null, false, new Callback<Void>() {
            @Override
            public void onCompleted(Void result) {
            }

            @Override
            public void onError(int errorCode, String message) {
            }
        });
    }

    private static InviteActivity open() {
        InviteActivity picker = Robolectric.buildActivity(InviteActivity.class,
                InviteActivity.createIntentWithCounts(RuntimeEnvironment.getApplication(), null, true, false, 22, 0)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return picker;
    }

    @Test
    public void anEmailTypedInTheSearchComesBackToo() {
        InviteActivity picker = open();
        SearchView search = find(picker.getWindow().getDecorView());
        search.setIconified(false);
        search.setQuery("zed.i6@outside", false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        View invite = picker.findViewById(R.id.invite_text);
        assertEquals(View.VISIBLE, picker.findViewById(R.id.layout_search_email).getVisibility());
        assertFalse(invite.isEnabled());
        search.setQuery("zed.i6@outside.example", false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        invite.performClick();
        List<ContactInfo> picked = shadowOf(picker).getResultIntent().getParcelableArrayListExtra("contacts");
        assertEquals("zed.i6@outside.example", picked.get(0).getEmail());
    }

    private static SearchView find(View v) {
        if (v instanceof SearchView) {
            return (SearchView) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            SearchView found = find(((ViewGroup) v).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void theContactsCheckedComeBackToTheMeeting() {
        InviteActivity picker = open();
        RecyclerView list = picker.findViewById(R.id.contact_recycleview);
        list.measure(0, 0);
        list.layout(0, 0, 400, 1000);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.contact_item_name);
            if (name.getText().toString().contains("bob@acme.example")) {
                list.getChildAt(i).performClick();
            }
        }
        shadowOf(picker).clickMenuItem(1);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        List<ContactInfo> picked = shadowOf(picker).getResultIntent().getParcelableArrayListExtra("contacts");
        assertEquals(1, picked.size());
        assertEquals("bob@acme.example", picked.get(0).getEmail());
    }
}
