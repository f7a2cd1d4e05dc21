package com.belrazo.sdk.common;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of entities kept up to date, telling one listener what was created, updated or deleted.
 */
public abstract class BaseRepo<T> {

    public interface OnRepoChangedListener<T> {
        void onCreated(List<T> items);

        void onUpdated(List<T> items);

        void onDeleted(List<T> items);
    }

    protected final List<T> items = new ArrayList<>();
    protected OnRepoChangedListener<T> listener;

    public void setOnChangedListener(OnRepoChangedListener<T> listener) {
        this.listener = listener;
    }

    public List<T> getList() {
        return new ArrayList<>(items);
    }

    public void cleanup() {
        listener = null;
        items.clear();
    }
}
