/*
 * Tests picking a checklist of flow PFL1, once through the UI and once through the interactor
 * directly. Both tests log in the same way. The UI test opens ExistingChecklistFragment from a
 * Parcels-wrapped BinderFlowVO and narrows the list by typing in the search box. It then catches
 * the ActionEvent that a row click posts on the default EventBus through the onAction subscriber.
 * The second test passes the name filter straight to ChecklistInteractorImpl.init, covering the
 * filtering without any view.
 */
package com.belrazo.binder.ui.flow;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.belrazo.binder.core.event.ActionEvent;
import com.belrazo.binder.model.entity.Project;
import com.belrazo.binder.model.interactor.AuthInteractorImpl;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.ChecklistInteractorImpl;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.ui.common.ActivityRegistry;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.vo.BinderFlowVO;
import com.belrazo.mepsdk.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.parceler.Parcels;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** Picking one of the seeded flow PFL1's checklists (Move-in, Move-out) by searching its name. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h760dp-xhdpi")
public class ExistingChecklistTest {
    /**
     * Set only while this instance is registered on the bus; it stays null if no event arrives.
     */
    private ActionEvent picked;

    @Subscribe
    public void onAction(ActionEvent event) {
        picked = event;
    }

    @Test
    public void searchingAndPickingAChecklist() {
        MyProfileInteractorImpl.getInstance().release();
        new AuthInteractorImpl().setUserPrivacy("pia@acme.example", null, "Pia-pass-1", null, false, new Callback<Void>() {
            public void onCompleted(Void result) { }
            public void onError(int errorCode, String message) { }
        });
        Application app = RuntimeEnvironment.getApplication();
        BinderFlowVO flow = new BinderFlowVO();
        flow.setObjectId("PB1");
        flow.setItemId("PFL1");
        Bundle args = new Bundle();
        // The fragment reads the flow under the BinderFlowVO key.
        args.putParcelable("BinderFlowVO", Parcels.wrap(flow));
        ActivityRegistry.showFragment(app, ExistingChecklistFragment.class, args);
        MXStackActivity screen = Robolectric.buildActivity(MXStackActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        // Both checklists show before any filter is applied.
        assertEquals(2, list.getAdapter().getItemCount());

        ((TextView) screen.findViewById(R.id.search_query)).setText("move-o");
        // Idling lets the filtered list reach the adapter.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getAdapter().getItemCount());
        // Robolectric does no layout pass of its own; without this measure and layout, the
        // RecyclerView has no child views and getChildAt(0) would be null.
        list.measure(0, 0);
        list.layout(0, 0, 800, 1400);
        // The test subscribes only around the click and unsubscribes in finally, so it never stays
        // registered, even when the click throws.
        EventBus.getDefault().register(this);
        try {
            list.getChildAt(0).performClick();
        } finally {
            EventBus.getDefault().unregister(this);
        }
        assertEquals(196, picked.getType());
        // The event carries the picked Project as its data.
        assertEquals("Move-out", ((Project) picked.getData()).getName());
    }

    @Test
    public void aNameFilterKeepsTheChecklistsWhoseNameStartsWithIt() {
        MyProfileInteractorImpl.getInstance().release();
        new AuthInteractorImpl().setUserPrivacy("pia@acme.example", null, "Pia-pass-1", null, false, new Callback<Void>() {
            public void onCompleted(Void result) { }
            public void onError(int errorCode, String message) { }
        });
        BinderFlowVO flow = new BinderFlowVO();
        flow.setObjectId("PB1");
        flow.setItemId("PFL1");
        final List<Project> got = new ArrayList<>();
        // The filter string goes in the last argument. The result reaches the callback before the
        // asserts, so init must complete it synchronously.
        new ChecklistInteractorImpl().init(flow.toBinderFlow(), null, new Callback<List<Project>>() {
            public void onCompleted(List<Project> result) { got.addAll(result); }
            public void onError(int errorCode, String message) { }
        }, null, "Move-o");
        assertEquals(1, got.size());
        assertEquals("Move-out", got.get(0).getName());
    }
}
