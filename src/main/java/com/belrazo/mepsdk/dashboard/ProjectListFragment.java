/*
 * Lists the user's project binders. Each view creation starts a fresh read of all binders, keeps
 * those whose isProject is true and passes them to the adapter. The fragment owns one interactor
 * at a time. It cleans up the previous interactor before starting a new read, and cleans up the
 * last one in onDestroy.
 */
package com.belrazo.mepsdk.dashboard;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.UserBindersInteractorImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * All the user's group conversations (projects), newest activity first.
 */
public class ProjectListFragment extends Fragment {
    public static final String TAG = ProjectListFragment.class.getSimpleName();
    /**
     * Kept as a field so that a later view creation, or onDestroy, can clean up the read that is
     * in flight.
     */
    private UserBindersInteractorImpl interactor;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView list = new RecyclerView(inflater.getContext());
        list.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        final ProjectsAdapter adapter = new ProjectsAdapter(inflater.getContext());
        list.setAdapter(adapter);
        // The view can be created again while the fragment lives, and without this the earlier
        // interactor would keep running alongside the new one.
        if (interactor != null) {
            interactor.cleanup();
        }
        interactor = new UserBindersInteractorImpl();
        interactor.retrieveBinders(true, new Callback<Collection<UserBinder>>() {
            @Override
            public void onCompleted(Collection<UserBinder> binders) {
                List<UserBinder> projects = new ArrayList<>();
                for (UserBinder binder : binders) {
                    if (binder.isProject()) {
                        projects.add(binder);
                    }
                }
                adapter.setProjects(projects);
            }

            // Errors are dropped, and the list stays as it was.
            @Override
            public void onError(int errorCode, String message) {
            }
        });
        return list;
    }

    @Override
    public void onDestroy() {
        // Done in onDestroy rather than when the view goes, so the interactor's life follows the
        // fragment's.
        if (interactor != null) {
            interactor.cleanup();
        }
        super.onDestroy();
    }
}
