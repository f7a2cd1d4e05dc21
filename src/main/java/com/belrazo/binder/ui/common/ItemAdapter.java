/*
 * Backs a list view with the adapter's own copy of the items. setItems, add, addAll, clear and
 * sort change that copy and refresh the list, and getView reuses a recycled row or asks newView
 * for one before bindView fills it. The refresh after add and addAll can be held back with
 * setNotifyOnChange so several changes end in a single notifyDataSetChanged.
 */
package com.belrazo.binder.ui.common;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A list adapter over a plain list of items: subclasses make a row view and bind an item to it.
 */
public abstract class ItemAdapter<T> extends BaseAdapter {
    private final Context context;
    private final List<T> items = new ArrayList<>();
    private boolean notifyOnChange = true;

    public ItemAdapter(Context context) {
        this.context = context;
    }

    protected abstract View newView(Context context, int position, ViewGroup parent, int viewType);

    protected abstract void bindView(View root, Context context, int position);

    public Context getContext() {
        return context;
    }

    /**
     * Copies the caller's items, so later changes to that list don't reach the adapter; null
     * leaves the adapter empty.
     */
    public void setItems(List<T> list) {
        items.clear();
        if (list != null) {
            items.addAll(list);
        }
        notifyDataSetChanged();
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    /**
     * While off, add and addAll leave notifying to the caller.
     */
    public void setNotifyOnChange(boolean notifyOnChange) {
        this.notifyOnChange = notifyOnChange;
    }

    public void add(T item) {
        items.add(item);
        if (notifyOnChange) {
            notifyDataSetChanged();
        }
    }

    /**
     * Unlike setItems, this takes no null, because ArrayList.addAll throws on it.
     */
    public void addAll(List<T> list) {
        items.addAll(list);
        if (notifyOnChange) {
            notifyDataSetChanged();
        }
    }

    /**
     * Like clear and setItems, this always refreshes, whatever setNotifyOnChange says.
     */
    public void sort(Comparator<T> comparator) {
        Collections.sort(items, comparator);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View root = convertView != null ? convertView : newView(context, position, parent, getItemViewType(position));
        bindView(root, context, position);
        return root;
    }
}
