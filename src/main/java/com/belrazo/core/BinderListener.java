package com.belrazo.core;

import java.util.Collection;

/**
 * Hears a cached list: its first full load, then the items created, updated and deleted.
 */
public interface BinderListener<T> {
    void onLoaded(Collection<T> items);

    void onCreated(Collection<T> items);

    void onUpdated(Collection<T> items);

    void onDeleted(Collection<T> items);
}
