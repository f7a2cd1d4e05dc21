package com.belrazo.core;

import java.util.Collection;

/**
 * Hears binders added to, changed in and removed from the signed-in user's list.
 */
public interface DataChangeListener<T> {
    void onBindersAdded(Collection<T> items);

    void onBindersUpdated(Collection<T> items);

    void onBindersRemoved(Collection<T> items);
}
