/*
 * Runs a list picker under a pull-to-refresh. onViewCreated wires up the title, list, empty view
 * and two header buttons and installs the adapter from createAdapter. A stack of opened folders
 * tracks depth: tapping a folder pushes it and tells the adapter and the subclass, while the left
 * button pops a level, or finishes the activity at the top, and reloads. Other rows toggle
 * selection when selectable, refusing items that are too large, and the right button passes the
 * selection to onItemsSelected.
 */
package com.belrazo.binder.ui.common;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.belrazo.binder.common.adapter.BaseListAdapter;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.R;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

/**
 * A browsable list under a pull-to-refresh: tapping a folder row opens it (the back button goes up
 * again), tapping another selectable row picks it, and the right button hands the picked rows on.
 */
public abstract class SwipeRefreshFragment<T> extends Fragment implements SwipeRefreshLayout.OnRefreshListener,
        View.OnClickListener, AdapterView.OnItemClickListener {

    protected BaseListAdapter<T> listAdapter;
    /**
     * Holds the folders opened from the top level down, newest first; when it is empty, the top
     * level is shown.
     */
    private final Deque<T> openedItems = new ArrayDeque<>();
    private SwipeRefreshLayout refreshLayout;
    private ListView listView;
    private TextView titleView;

    protected abstract BaseListAdapter<T> createAdapter(String userData);

    protected abstract boolean isFolder(T item);

    protected abstract boolean isSelectable(T item);

    protected abstract boolean isTooLarge(T item);

    /**
     * A folder row was tapped; the subclass lists it.
     */
    protected abstract void onItemClicked(T item);

    protected abstract void onItemsSelected(List<T> items);

    /**
     * The empty view was tapped.
     */
    protected abstract void onEmptyAction();

    protected abstract void updateTitle();

    protected int getLayoutMode() {
        return 0;
    }

    protected Activity getHostContext() {
        return getActivity();
    }

    protected ListView getListView() {
        return listView;
    }

    /**
     * These helpers do nothing until onViewCreated has set the views and the adapter.
     */
    protected void setTitle(String title) {
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    protected void setItems(List<T> items) {
        if (listAdapter != null) {
            listAdapter.setItems(items);
        }
    }

    protected void setRefreshing(boolean refreshing) {
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(refreshing);
        }
    }

    /**
     * Lists the shown level again, with the refresh indicator when asked.
     */
    protected void loadData(boolean showRefreshing) {
        // This only shows the indicator and calls onRefresh, which is empty here, so the listing
        // itself must come from a subclass's onRefresh.
        setRefreshing(showRefreshing);
        onRefresh();
    }

    /**
     * Redraws the rows already loaded.
     */
    protected void reload() {
        if (listAdapter != null) {
            listAdapter.notifyDataSetChanged();
        }
    }

    public void showDialog(FragmentManager fm, String tag) {
        Fragment dialog = fm.findFragmentByTag(tag);
        // Shows a dialog fragment the manager already holds under this tag, and only while it is
        // not added; otherwise nothing happens.
        if (dialog instanceof DialogFragment && !dialog.isAdded()) {
            ((DialogFragment) dialog).show(fm, tag);
        }
    }

    @Override
    public void onRefresh() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_swipe_refresh_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        titleView = view.findViewById(R.id.tv_title);
        refreshLayout = view.findViewById(R.id.swipe_refresh);
        refreshLayout.setOnRefreshListener(this);
        listView = view.findViewById(R.id.list);
        View emptyView = view.findViewById(R.id.empty_view);
        emptyView.setOnClickListener(this);
        // The list shows the empty view whenever the adapter has no rows, and a tap on the empty
        // view reaches onClick, which calls onEmptyAction.
        listView.setEmptyView(emptyView);
        listView.setOnItemClickListener(this);
        view.findViewById(R.id.btn_left_image).setOnClickListener(this);
        view.findViewById(R.id.btn_right_text).setOnClickListener(this);
        // The adapter is made after the list exists and before updateTitle, so it is in place when
        // a subclass's updateTitle runs.
        listAdapter = createAdapter(null);
        listView.setAdapter(listAdapter);
        updateTitle();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        T item = listAdapter.getItem(position);
        if (isFolder(item)) {
            openedItems.push(item);
            listAdapter.setCurrentItem(item);
            onItemClicked(item);
        } else if (isSelectable(item)) {
            // The size check applies only when selecting, so a selected item can always be
            // unselected.
            if (!listAdapter.isSelected(item) && isTooLarge(item)) {
                UiUtils.showToast(getActivity(), R.string.File_is_too_large);
                return;
            }
            listAdapter.toggleSelection(item);
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btn_left_image) {
            if (openedItems.isEmpty()) {
                UiUtils.finishActivity(getActivity());
                return;
            }
            openedItems.pop();
            // peek returns null once the stack is empty, which puts the adapter back at the top
            // level; only there is updateTitle called again.
            listAdapter.setCurrentItem(openedItems.peek());
            if (openedItems.isEmpty()) {
                updateTitle();
            }
            loadData(true);
        } else if (id == R.id.btn_right_text) {
            List<T> picked = listAdapter.getSelectedItems();
            // With nothing picked, the button does nothing.
            if (!picked.isEmpty()) {
                onItemsSelected(picked);
            }
        } else if (id == R.id.empty_view) {
            onEmptyAction();
        }
    }
}
