package com.belrazo.core;

import java.util.Collection;

/**
 * Hears entities of one kind being created, updated or deleted.
 */
public interface EntityListener<T> {
    void onCreated(Collection<T> entities);

    void onUpdated(Collection<T> entities);

    void onDeleted(Collection<T> entities);
}
