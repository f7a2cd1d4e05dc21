/*
 * Wraps a BinderManager for one kind of feed. Binder listeners pass straight through to it. Each
 * feed listener gets an adapter, registered with the manager, that forwards only the updates whose
 * kind the subclass accepts: 0 for link feeds, 1 for binder feeds and 2 for shortcut feeds.
 */
package com.belrazo.core;

import com.belrazo.binder.model.entity.FeedItem;
import com.belrazo.binder.model.entity.UserBinder;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The user's binders and one kind of their feeds (links or binder updates), as a source the
 * dashboard cards listen to.
 */
public abstract class BinderFeedRepo {

    /**
     * Feeds of this kind that changed.
     */
    public interface FeedListener {
        void onFeedsCreated(List<FeedItem> feeds);

        void onFeedsUpdated(List<FeedItem> feeds);

        void onFeedsDeleted(List<FeedItem> feeds);
    }

    private final BinderManager binders;
    /**
     * Lets removeFeedListener find the adapter made for a listener. Adding the same listener again
     * replaces the stored adapter, while the first adapter stays registered with the manager.
     */
    private final Map<FeedListener, BinderManager.FeedListener> adapters = new ConcurrentHashMap<>();

    BinderFeedRepo(BinderManager binders) {
        this.binders = binders;
    }

    /**
     * The feeds of this kind among those BinderManager reports.
     */
    abstract boolean isOfKind(int kind);

    public void addListener(EntityListener<UserBinder> listener) {
        binders.addListener(listener);
    }

    public void removeListener(EntityListener<UserBinder> listener) {
        binders.removeListener(listener);
    }

    public void addFeedListener(final FeedListener listener) {
        BinderManager.FeedListener adapter = new BinderManager.FeedListener() {
            @Override
            public void onLinkFeedsUpdated(List<FeedItem> feeds) {
                forward(0, feeds);
            }

            @Override
            public void onBinderFeedsUpdated(List<FeedItem> feeds) {
                forward(1, feeds);
            }

            @Override
            public void onShortcutFeedsUpdated(List<FeedItem> feeds) {
                forward(2, feeds);
            }

            private void forward(int kind, List<FeedItem> feeds) {
                // Only onFeedsUpdated is called here. For BoardFeedLoader, which accepts kind 1,
                // binder feed updates reach onFeedsUpdated, while link and shortcut updates are
                // dropped.
                if (isOfKind(kind)) {
                    listener.onFeedsUpdated(feeds);
                }
            }
        };
        adapters.put(listener, adapter);
        binders.addFeedListener(adapter);
    }

    public void removeFeedListener(FeedListener listener) {
        BinderManager.FeedListener adapter = adapters.remove(listener);
        if (adapter != null) {
            binders.removeFeedListener(adapter);
        }
    }
}
