/*
 * Subclasses make the rows and fill them; getView reuses a recycled view when one is given,
 * otherwise calls newView with the row's view type, then always calls bindView. Changes to items
 * and originalItems go through lock, so both lists change under the same lock.
 */
package com.belrazo.binder.core.base;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A list adapter over an ArrayList whose rows subclasses make (newView) and fill (bindView). The
 * filter text narrows the shown items; originalItems keeps the full list once a filter ran.
 */
public abstract class ArrayListAdapter<T> extends BaseAdapter implements Filterable {
    protected final Context context;
    protected final Object lock = new Object();
    protected List<T> items = new ArrayList<>();
    /**
     * While null, addAll and sort touch only items; once set, they update it as well, so the full
     * list keeps the new values and the same order as the shown one.
     */
    protected List<T> originalItems;
    /**
     * Held until applyFilter hands it to the filter; setFilterText on its own narrows nothing.
     */
    protected CharSequence constraint;
    protected Filter filter;
    /**
     * Starts true; stopLoading is the only place that clears it.
     */
    private boolean loading = true;

    public ArrayListAdapter(Context context) {
        this.context = context;
    }

    protected abstract View newView(Context context, int position, ViewGroup parent, int viewType);

    protected abstract void bindView(View view, Context context, int position);

    protected boolean matchesFilter(T item) {
        return true;
    }

    public void addAll(Collection<T> values) {
        synchronized (lock) {
            if (originalItems != null) {
                originalItems.addAll(values);
            }
            items.addAll(values);
        }
    }

    public void sort(Comparator<T> comparator) {
        synchronized (lock) {
            if (originalItems != null) {
                Collections.sort(originalItems, comparator);
            }
            Collections.sort(items, comparator);
        }
    }

    public void setFilterText(String text) {
        constraint = text;
    }

    public void applyFilter() {
        getFilter().filter(constraint);
    }

    public void stopLoading() {
        loading = false;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T getItem(int position) {
        // Out-of-range positions, -1 included, give null instead of throwing.
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : newView(context, position, parent, getItemViewType(position));
        bindView(view, context, position);
        return view;
    }
}
