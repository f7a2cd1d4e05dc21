package com.belrazo.mepsdk.dashboard;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrazo.binder.model.entity.FeedItem;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.mepsdk.R;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * The dashboard's "your feed" card: the feeds of the binders the user subscribed to.
 */
public class YourFeedLayout extends LinearLayout {
    private final GeneralFeedAdapter adapter = new GeneralFeedAdapter();

    public YourFeedLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        TextView title = new TextView(context);
        title.setText(R.string.Your_Feed);
        addView(title);
        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        list.setAdapter(adapter);
        addView(list);
        setVisibility(GONE);
    }

    public void setListener(GeneralFeedAdapter.OnFeedClickListener listener) {
        adapter.setListener(listener);
    }

    public boolean hasData() {
        return !adapter.getFeeds().isEmpty();
    }

    public void setGeneralFeedsData(List<GeneralFeedData> feeds) {
        adapter.getFeeds().clear();
        addGeneralFeeds(feeds);
    }

    public void addGeneralFeeds(List<GeneralFeedData> feeds) {
        if (feeds != null) {
            adapter.getFeeds().addAll(feeds);
        }
        refresh();
    }

    /**
     * Replaces the entries of the same feeds.
     */
    public void updateGeneralFeeds(List<GeneralFeedData> feeds) {
        List<GeneralFeedData> shown = adapter.getFeeds();
        for (GeneralFeedData feed : feeds) {
            for (int i = 0; i < shown.size(); i++) {
                if (shown.get(i).getFeed().equals(feed.getFeed())) {
                    shown.set(i, feed);
                }
            }
        }
        refresh();
    }

    /**
     * Drops the entries of these deleted feeds.
     */
    public void setFeedItems(List<FeedItem> deletedFeeds) {
        for (Iterator<GeneralFeedData> it = adapter.getFeeds().iterator(); it.hasNext(); ) {
            if (deletedFeeds.contains(it.next().getFeed())) {
                it.remove();
            }
        }
        refresh();
    }

    /**
     * Drops the entries of these binders, which the user left or deleted.
     */
    public void updateBinders(Collection<UserBinder> binders) {
        for (Iterator<GeneralFeedData> it = adapter.getFeeds().iterator(); it.hasNext(); ) {
            String binderId = it.next().getBinderId();
            for (UserBinder binder : binders) {
                if (binder.getBoardId() != null && binder.getBoardId().equals(binderId)) {
                    it.remove();
                    break;
                }
            }
        }
        refresh();
    }

    private void refresh() {
        adapter.notifyDataSetChanged();
        setVisibility(hasData() ? VISIBLE : GONE);
    }
}
