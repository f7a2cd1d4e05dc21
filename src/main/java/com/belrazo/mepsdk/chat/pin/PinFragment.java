/*
 * Screen listing the pins of one binder. onCreate builds a PinPresenterImpl for the binderId
 * argument. onViewCreated sets up the toolbar and the list, creates the adapter, registers the
 * list for a context menu and attaches to the presenter, which at once delivers the current items
 * through showItems. Later presenter callbacks add, remove or redraw rows and switch between the
 * list and the empty view. Tapping a row, or choosing Jump in the context menu, navigates to the
 * pinned feed entry and finishes the activity. Unpin asks the presenter to delete the pin, and
 * onUnpinned shows a snackbar.
 */
package com.belrazo.mepsdk.chat.pin;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.belrazo.binder.common.mvp.BaseFragment2;
import com.belrazo.binder.model.entity.FeedItem;
import com.belrazo.binder.model.entity.PinItem;
import com.belrazo.binder.ui.util.ChatViewUtils;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.MeetSdk;

import java.util.Collection;
import java.util.List;

public class PinFragment extends BaseFragment2<PinPresenter> implements PinView, PinAdapter.Listener {

    /**
     * Item ids for the two context-menu entries, shared by onCreateContextMenu and
     * onContextItemSelected.
     */
    private static int MENU_UNPIN = 1;
    private static int MENU_JUMP = 2;

    private Toolbar toolbar;
    private RecyclerView recyclerView;
    private PinAdapter adapter;
    private View emptyView;

    /**
     * The empty view and the list are never shown together. With 0 items the empty view shows and
     * the list is gone; with any items it is the reverse.
     */
    private void updateEmptyState() {
        if (adapter != null) {
            int count = adapter.getItemCount();
            boolean empty = count == 0;
            if (emptyView != null)
                emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
            if (recyclerView != null)
                recyclerView.setVisibility(empty ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onItemsLoaded(Collection<PinItem> updated) {
        // An update does not change the item count, so the empty state is not recomputed here.
        if (adapter != null)
            adapter.onItemsUpdated(updated);
    }

    @Override
    public void onUnpinned() {
        ChatViewUtils.showSnackbar(mRootView, R.string.Pinned_item_removed, 0);
    }

    @Override
    public void onItemClick(PinItem item) {
        jumpToItem(item);
    }

    private void setupToolbar() {
        // Returns early when the fragment is not attached to an activity. The activity must be an
        // AppCompatActivity for the casts below.
        if (getActivity() == null) return;
        ((AppCompatActivity)getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onItemsAdded(Collection<PinItem> added) {
        if (adapter != null)
            adapter.addItems(added);

        updateEmptyState();
    }

    @Override
    public void showItems(List<PinItem> data) {
        if (adapter != null)
            adapter.setItems(data);

        updateEmptyState();
    }

    /**
     * Builds a FeedItem from the pin's feed id and binder id to get the feed sequence. When opened
     * from the timeline, the chat is opened at that sequence. Otherwise a local broadcast asks an
     * open chat to scroll there, carrying the sequence as a string extra. Both paths then
     * broadcast a close signal and finish the activity.
     */
    private void jumpToItem(PinItem item) {
        FeedItem feedItem = new FeedItem();
        feedItem.setId(item.getFeedId());
        feedItem.setBinderId(item.getBinderId());
        if (getArguments() != null && getArguments().getBoolean("extra_arg_is_from_timeline", false)) {
            MeetSdk.openChat(item.getBinderId(), feedItem.getFeedSequence(), null);
        } else {
            Intent intent = new Intent("com.belrazo.action.SCROLL_TO_FEED");
            intent.putExtra("feed_id", "" + feedItem.getFeedSequence());
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
        }
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("action_close_by_pin"));
        // Requires an attached activity; it is called from row taps and menu picks, which only
        // occur while the activity is shown.
        getActivity().finish();
    }

    @Override
    public void onItemsRemoved(Collection<PinItem> removed) {
        if (adapter != null)
            adapter.removeItems(removed);

        updateEmptyState();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // This is the item recorded by the adapter's most recent long press that was not consumed.
        PinItem pinItem = adapter.getSelectedItem();
        if (pinItem != null){
            if (item.getItemId() == MENU_UNPIN) {
                // Only sends the delete request; the row leaves the adapter when the presenter
                // reports it through onItemsRemoved.
                presenter.unpin(pinItem.getType(), pinItem.getItemId());
            } else if (item.getItemId() == MENU_JUMP) {
                jumpToItem(pinItem);
            }
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // When there are no arguments, the presenter receives an empty binder id.
        String binderId = getArguments() != null ? getArguments().getString("binderId") : "";
        presenter = new PinPresenterImpl();
        // Must run before attachView in onViewCreated, because attaching reads the pin list that
        // initialize creates.
        presenter.initialize(binderId);

    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.add(Menu.NONE, MENU_UNPIN, Menu.NONE, R.string.Unpin);
        menu.add(Menu.NONE, MENU_JUMP, Menu.NONE, R.string.Jump_to_conversation);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_pin_layout, container, false);
        return mRootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            getActivity().finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        toolbar = view.findViewById(R.id.toolbar);
        setupToolbar();
        recyclerView = view.findViewById(R.id.pin_recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
        // Long presses on rows that the adapter does not consume open the menu built in
        // onCreateContextMenu.
        registerForContextMenu(recyclerView);
        emptyView = view.findViewById(R.id.pin_empty_layout);
        // The adapter has to exist before attachView, because attachView calls showItems
        // synchronously and showItems skips the adapter when it is null.
        adapter = new PinAdapter();
        adapter.setListener(this);
        recyclerView.setAdapter(adapter);
        // Done last, so the first showItems call finds the list, the adapter and the empty view
        // ready.
        presenter.attachView(this);
    }


}
