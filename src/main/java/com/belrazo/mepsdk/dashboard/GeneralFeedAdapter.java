/*
 * Adapts the feeds list to one-line rows and adds one extra row at the end that stands for the
 * rest of the feed. Callers fill the live list returned by getFeeds and must notify the adapter
 * themselves. A tap on any row, including the extra one, passes that row's data to the listener if
 * one is set. The extra row passes MORE_FEED, which callers tell apart by identity.
 */
package com.belrazo.mepsdk.dashboard;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrazo.mepsdk.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The feed rows of the "your feed" card, followed by a "More" row (MORE_FEED).
 */
public class GeneralFeedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * A shared marker with no feed. Its getTitle returns null, so it is recognised by identity
     * only.
     */
    public static final GeneralFeedData MORE_FEED = new GeneralFeedData(null);

    public interface OnFeedClickListener {
        void openFeed(GeneralFeedData feedData);
    }

    private final List<GeneralFeedData> feeds = new ArrayList<>();
    private OnFeedClickListener listener;

    public void setListener(OnFeedClickListener listener) {
        this.listener = listener;
    }

    public List<GeneralFeedData> getFeeds() {
        return feeds;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Any position past the feeds, which can only be the last one, binds MORE_FEED. With three
        // feeds, position 3 is the More row.
        final GeneralFeedData feed = position < feeds.size() ? feeds.get(position) : MORE_FEED;
        TextView text = (TextView) holder.itemView.findViewById(android.R.id.text1);
        if (feed == MORE_FEED) {
            text.setText(R.string.More);
        } else {
            text.setText(feed.getTitle());
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.openFeed(feed);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // There is no More row when there are no feeds, so an empty card has no rows at all. Three
        // feeds give four rows.
        return feeds.isEmpty() ? 0 : feeds.size() + 1;
    }
}
