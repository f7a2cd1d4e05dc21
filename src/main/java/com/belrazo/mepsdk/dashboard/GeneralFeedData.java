package com.belrazo.mepsdk.dashboard;

import android.text.TextUtils;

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

    /**
     * The feed's title, or else the text of the message it posted.
     */
    public String getTitle() {
        if (feed == null) {
            return null;
        }
        if (TextUtils.isEmpty(feed.getTitle()) && feed.getBoardComment() != null) {
            return feed.getBoardComment().getText();
        }
        return feed.getTitle();
    }

    public String getBinderId() {
        return feed != null ? feed.getBinderId() : null;
    }
}
