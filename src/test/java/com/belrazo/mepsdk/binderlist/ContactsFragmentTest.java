package com.belrazo.mepsdk.binderlist;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.belrazo.binder.model.interactor.AuthInteractorImpl;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.internal.landing.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The contacts tab of the home window: Ann's colleagues. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h760dp-xhdpi")
public class ContactsFragmentTest {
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
    public void theContactsTabListsColleagues() {
        MainActivity home = Robolectric.setupActivity(MainActivity.class);
        TabLayout tabs = home.findViewById(R.id.main_tabs);
        tabs.getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = home.findViewById(R.id.contact_recycleview);
        list.measure(0, 0);
        list.layout(0, 0, 400, 1000);
        assertTrue(rows(list).contains("bob@acme.example"));
        assertTrue(rows(list).contains("cora@client.example"));
    }

    private static String rows(RecyclerView list) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            b.append(dump(list.getChildAt(i)));
        }
        return b.toString();
    }
    private static String dump(android.view.View v) {
        if (v instanceof TextView) {
            return ((TextView) v).getText() + " ";
        }
        StringBuilder b = new StringBuilder();
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                b.append(dump(((android.view.ViewGroup) v).getChildAt(i)));
            }
        }
        return b.toString();
    }
}

