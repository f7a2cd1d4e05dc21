package com.belrazo.core;

import java.util.Collection;

/**
 * Changes of a subscribed list (SubscriptionRepository); a listener overrides those it needs.
 */
public interface CollectionListener<T> {
    default void onItemsLoaded(Collection<T> items) {
    }

    default void onItemsAdded(Collection<T> items) {
    }

    default void onItemsUpdated(Collection<T> items) {
    }

    default void onItemsRemoved(Collection<T> items) {
    }

    default void onDataCleared() {
    }
}
