package com.belrazo.binder.ui.flow;

import android.support.v7.widget.RecyclerView;

/**
 * A feed row of a flow's feed.
 */
public class FeedViewHolder extends RecyclerView.ViewHolder {
    public final FeedItemView feedItemView;

    public FeedViewHolder(FeedItemView feedItemView) {
        super(feedItemView.itemView);
        this.feedItemView = feedItemView;
    }
}
