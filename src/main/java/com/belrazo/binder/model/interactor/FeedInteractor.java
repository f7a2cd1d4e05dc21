/*
 * Contract for an entity-bound feed source: setEntity binds the entity and a listener, subscribe
 * starts delivery, unfavoriteFeed acts on one item, and cleanup releases it. The listener receives
 * batches of added, updated and removed items.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.BaseEntity;
import com.belrazo.binder.model.entity.FeedItem;

import java.util.List;

public interface FeedInteractor {
    void subscribe(Callback<List<FeedItem>> callback);
    void unfavoriteFeed(FeedItem feedItem, Callback<Void> callback);

    <T extends BaseEntity>void setEntity(T entity, FeedListener listener);
    void cleanup();

    interface FeedListener {
        void onFeedsAdded(List<FeedItem> added);
        void onFeedsUpdated(List<FeedItem> updated);
        void onFeedsRemoved(List<FeedItem> removed);
    }
}
