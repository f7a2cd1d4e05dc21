package com.belrazo.mepsdk.dashboard;

import com.belrazo.binder.model.entity.FeedItem;

/**
 * One entry of the dashboard's "your feed" card: a feed of a subscribed binder.
 */
public class GeneralFeedData {
    private final FeedItem feed;

    public GeneralFeedData(FeedItem feed) {
        this.feed = feed;
    }

    public FeedItem getFeed() {
        return feed;
    }

    public String getTitle() {
        return feed != null ? feed.getTitle() : null;
    }

    public String getBinderId() {
        return feed != null ? feed.getBoardId() : null;
    }
}
