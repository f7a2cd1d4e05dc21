package com.belrazo.mepsdk.invitation;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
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

    @Test
    public void theContactsCheckedComeBackToTheMeeting() {
        InviteActivity picker = Robolectric.buildActivity(InviteActivity.class,
                InviteActivity.createIntentWithCounts(RuntimeEnvironment.getApplication(), null, true, false, 22, 0)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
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
