/*
 * Backs a list view with a list of items that a subclass turns into rows: getView reuses a
 * recycled row or asks newView for a new one, then has bindView fill it for that position. The
 * adapter holds the caller's list itself rather than a copy, and setItems swaps that list and
 * refreshes the view.
 */
package com.belrazo.binder.ui.common;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A list adapter over a list of items: subclasses make and bind each row's view.
 */
public abstract class BaseItemAdapter<T> extends BaseAdapter {

    private final Context context;
    private List<T> items = new ArrayList<>();

    public BaseItemAdapter(Context context) {
        this.context = context;
    }

    protected abstract View newView(Context context, int position, ViewGroup parent, int viewType);

    protected abstract void bindView(View view, Context context, int position);

    public Context getContext() {
        return context;
    }

    public void setItems(List<T> items) {
        // A null list becomes an empty one so getCount never fails. Any other list is kept by
        // reference, so later changes made to it show only after the next notifyDataSetChanged.
        this.items = items == null ? new ArrayList<T>() : items;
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
        View view = convertView != null ? convertView : newView(context, position, parent, getItemViewType(position));
        bindView(view, context, position);
        return view;
    }
}
