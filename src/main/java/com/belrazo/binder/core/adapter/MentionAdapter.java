/*
 * Keeps two lists: allItems, the full set of candidates, and shownItems, the part whose name
 * starts with the query, case ignored. filter() narrows on the calling thread, while getFilter()
 * runs the same match through Android's Filter and publishes on the UI thread. Either way the view
 * is then refreshed with notifyDataSetChanged.
 */
package com.belrazo.binder.core.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.belrazo.binder.model.entity.BaseEntity;
import com.belrazo.binder.ui.util.MentionUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The people a text may mention, narrowed to those whose name starts with what follows the "@".
 * Picking one puts "@Name " into the text.
 */
public class MentionAdapter<T extends BaseEntity> extends BaseAdapter implements Filterable {
    private final Context context;
    /**
     * Same list object the constructor received, so addItems also grows the caller's list.
     */
    private final List<T> allItems;
    private List<T> shownItems;

    public MentionAdapter(Context context, List<T> items) {
        this.context = context;
        this.allItems = items;
        // Starts unfiltered; items added later by addItems stay hidden until the next filter call,
        // because only allItems grows.
        this.shownItems = new ArrayList<>(items);
    }

    public List<T> getAllItems() {
        return allItems;
    }

    /**
     * Adds the ones not listed yet.
     */
    public void addItems(List<? extends T> items) {
        if (items == null) {
            return;
        }
        for (T item : items) {
            // contains uses equals, so an item equal to one already listed is skipped, and null
            // entries are dropped.
            if (item != null && !allItems.contains(item)) {
                allItems.add(item);
            }
        }
    }

    public void setTeamMembers(List<? extends T> members) {
        addItems(members);
    }

    public void filter(String query) {
        shownItems = match(query);
        notifyDataSetChanged();
    }

    private List<T> match(CharSequence query) {
        List<T> result = new ArrayList<>();
        // A null query becomes the empty prefix, which every name starts with, so all items match;
        // for example "Jo" matches both "john" and "JOAN". Lowercasing with the English locale
        // keeps matches the same whatever the device locale.
        String prefix = query == null ? "" : query.toString().toLowerCase(Locale.ENGLISH);
        for (T item : allItems) {
            if (MentionUtils.nameOf(item).toLowerCase(Locale.ENGLISH).startsWith(prefix)) {
                result.add(item);
            }
        }
        return result;
    }

    @Override
    public int getCount() {
        return shownItems.size();
    }

    @Override
    public T getItem(int position) {
        return shownItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // The platform's one-line dropdown row has a TextView as its root, which the cast
            // below relies on.
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_dropdown_item_1line, parent, false);
        }
        ((TextView) convertView).setText(MentionUtils.nameOf(getItem(position)));
        return convertView;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                List<T> list = match(constraint);
                results.values = list;
                results.count = list.size();
                return results;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                shownItems = (List<T>) results.values;
                notifyDataSetChanged();
            }

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                return MentionUtils.nameOf((BaseEntity) resultValue);
            }
        };
    }
}
