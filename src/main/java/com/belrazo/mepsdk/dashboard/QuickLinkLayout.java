/*
 * Wraps a QuickLinkAdapter limited to two rows of four in a titled card and relays tile taps to
 * the action listener set from outside. Every mutator passes its change to the adapter and then
 * calls refresh. refresh redraws the grid and shows the card only while the adapter holds at least
 * one link. So the card starts hidden and hides again when the last link goes.
 */
package com.belrazo.mepsdk.dashboard;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrazo.binder.model.entity.FeedItem;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.mepsdk.R;

import java.util.Collection;
import java.util.List;

/**
 * The dashboard's quick links card: two rows of link tiles; taps go to the action listener.
 */
public class QuickLinkLayout extends LinearLayout implements QuickLinkAdapter.OnQuickLinkClickListener {
    private final QuickLinkAdapter adapter;
    private QuickLinkAdapter.OnQuickLinkClickListener actionListener;

    public QuickLinkLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        TextView title = new TextView(context);
        title.setText(R.string.Quick_Links);
        addView(title);
        // Two rows of four tiles: with a ninth link, the eighth tile becomes More.
        adapter = new QuickLinkAdapter(context, 2, this);
        RecyclerView grid = new RecyclerView(context);
        // The span count of 4 matches the adapter's COLUMNS, so the More tile lands at the end of
        // the second row.
        grid.setLayoutManager(new GridLayoutManager(context, 4));
        grid.setAdapter(adapter);
        addView(grid);
        setVisibility(GONE);
    }

    public void setOnActionClickListener(QuickLinkAdapter.OnQuickLinkClickListener listener) {
        this.actionListener = listener;
    }

    @Override
    public void onQuickLinkClick(QuickLinkData link) {
        // Taps that come before a listener is set are dropped.
        if (actionListener != null) {
            actionListener.onQuickLinkClick(link);
        }
    }

    /**
     * Counts every held link, including those hidden behind More.
     */
    public boolean hasData() {
        return adapter.getLinkCount() > 0;
    }

    public void setQuickLinksData(List<QuickLinkData> links) {
        adapter.setLinks(links);
        refresh();
    }

    public void appendQuickLinks(List<QuickLinkData> links) {
        adapter.addLinks(links);
        refresh();
    }

    public void updateQuickLinks(List<QuickLinkData> links) {
        // updateLinks already notifies. refresh notifies again and also sets the visibility.
        adapter.updateLinks(links);
        refresh();
    }

    /**
     * Drops the links of these deleted feeds.
     */
    public void setFeedItems(List<FeedItem> deletedFeeds) {
        adapter.removeDeletedLinks(deletedFeeds);
        refresh();
    }

    /**
     * Drops the links of these binders.
     */
    public void updateBinders(Collection<UserBinder> binders) {
        // Each binder's links are dropped in turn. Those removals do not notify, so the single
        // refresh after the loop redraws once.
        for (UserBinder binder : binders) {
            adapter.removeLinksForBinder(binder);
        }
        refresh();
    }

    private void refresh() {
        adapter.notifyDataSetChanged();
        // Visibility follows the link count after every change.
        setVisibility(hasData() ? VISIBLE : GONE);
    }
}
