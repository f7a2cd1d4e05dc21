package com.belrazo.binder.common.adapter;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of one level of a browsable tree: the item the level belongs to, the rows that pass the
 * filter, and the rows the user picked.
 */
public abstract class BaseListAdapter<T> extends BaseAdapter {
    protected final Context context;
    private final List<T> allItems = new ArrayList<>();
    private final List<T> shown = new ArrayList<>();
    private final List<T> selected = new ArrayList<>();
    private T currentItem;
    private String filter;

    public BaseListAdapter(Context context) {
        this.context = context;
    }

    /**
     * Whether item passes filter; a null filter passes everything.
     */
    protected abstract boolean matches(T item, String filter);

    public void setItems(List<T> items) {
        allItems.clear();
        if (items != null) {
            allItems.addAll(items);
        }
        selected.retainAll(allItems);
        applyFilter();
    }

    public void setFilter(String filter) {
        this.filter = filter;
        applyFilter();
    }

    private void applyFilter() {
        shown.clear();
        for (T item : allItems) {
            if (filter == null || matches(item, filter)) {
                shown.add(item);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * The item whose children are listed; null at the root.
     */
    public T getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(T item) {
        currentItem = item;
    }

    public boolean isSelected(T item) {
        return selected.contains(item);
    }

    public void toggleSelection(T item) {
        if (!selected.remove(item)) {
            selected.add(item);
        }
        notifyDataSetChanged();
    }

    public List<T> getSelectedItems() {
        return new ArrayList<>(selected);
    }

    public void clearSelection() {
        selected.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return shown.size();
    }

    @Override
    public T getItem(int position) {
        return shown.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
