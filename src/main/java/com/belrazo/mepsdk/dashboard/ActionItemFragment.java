/*
 * Builds a plain vertical list of the action items held by the activity-scoped
 * ActionItemViewModel, so every fragment of that activity sees the same binders. The observer
 * hands each new list to the adapter and redraws the whole list.
 */
package com.belrazo.mepsdk.dashboard;

import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.binder.model.entity.UserBinder;

import java.util.List;

/**
 * All the user's action items, from the activity's ActionItemViewModel.
 */
public class ActionItemFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView list = new RecyclerView(inflater.getContext());
        list.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        final ActionItemsAdapter adapter = new ActionItemsAdapter(inflater.getContext());
        list.setAdapter(adapter);
        // Scoped to getActivity() rather than this fragment, so the model and its list are shared
        // with the activity's other screens and outlive this view.
        ActionItemViewModel model = ViewModelProviders.of(getActivity()).get(ActionItemViewModel.class);
        // With this fragment as the lifecycle owner, updates stop once the fragment is destroyed.
        model.getActionItems().observe(this, new Observer<List<UserBinder>>() {
            @Override
            public void onChanged(@Nullable List<UserBinder> items) {
                adapter.setActionItems(items);
                adapter.notifyDataSetChanged();
            }
        });
        // Starts a fresh read each time the view is created, even when the model already holds a
        // list.
        model.reload(null);
        return list;
    }
}
