/*
 * Parceler carrier of a feed item's ids; toBinderFeed rebuilds a FeedItem holding only those two
 * ids.
 */
package com.belrazo.binder.ui.vo;

import com.belrazo.binder.model.entity.FeedItem;

import org.parceler.Parcel;

/**
 * A feed item passed between screens.
 */
@Parcel
public class BinderFeedVO extends EntityVO {

    public FeedItem toBinderFeed() {
        FeedItem feed = new FeedItem();
        feed.setObjectId(objectId);
        feed.setItemId(itemId);
        return feed;
    }
}
