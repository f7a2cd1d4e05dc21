/*
 * Holds the user's binders for a pick-list, orders them, and narrows them by a typed name.
 * sortItems orders the live list with binderComparator. BinderFilter copies the current list into
 * originalItems the first time it runs, then rebuilds items from that copy on each query, testing
 * every binder with matchesFilter. publishResults swaps in the new list and notifies
 * OnResultsPublishedListener only when the result is non-empty. Rows are built by subclasses,
 * which must override newView and bindView.
 */
package com.belrazo.binder.select;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.core.base.ArrayListAdapter;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.util.BinderUtils;
import com.belrazo.mepsdk.widget.MXCoverView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * A basic implementation of <code>ArrayListAdapter</code> to render list items.
 */
public class BinderListAdapter extends ArrayListAdapter<UserBinder> {

    /**
     * Board id of the binder pinned to the top by the comparator; null or empty turns pinning off
     * in isExcluded.
     */
    private String excludedBinderId;
    /**
     * When true, an empty query restores every item from the snapshot; when false, an empty query
     * yields an empty list.
     */
    private boolean showAllWhenEmpty = true;

    private OnResultsPublishedListener listener;

    /**
     * The excluded binder sorts first, then the most recent activity first. Activity is the last
     * feed time when it is positive, otherwise the updated time. Ties fall back to
     * case-insensitive name order, and count as equal when either name is null. E.g. feed times 0
     * and 500 with an updated time of 900 on the first: 900 > 500, so the first sorts ahead.
     */
    private Comparator<UserBinder> binderComparator = new Comparator<UserBinder>() {
        @Override
        public int compare(UserBinder ub1, UserBinder ub2) {
            if (isExcluded(ub1)) {
                return -1;
            } else if (isExcluded(ub2)) {
                return 1;
            }
            long ts1 = ub1.getLastFeedTimestamp() > 0 ? ub1.getLastFeedTimestamp() : ub1.getUpdatedTime();
            long ts2 = ub2.getLastFeedTimestamp() > 0 ? ub2.getLastFeedTimestamp() : ub2.getUpdatedTime();
            if (ts1 > ts2) {
                return -1;
            } else if (ts1 < ts2) {
                return 1;
            }

            String name1 = BinderUtils.getBinderName(ub1);
            String name2 = BinderUtils.getBinderName(ub2);
            return (name1 != null && name2 != null) ? name1.compareToIgnoreCase(name2) : 0;
        }
    };

    public BinderListAdapter(Context context) {
        super(context);
    }

    private boolean isExcluded(UserBinder ub) {
        if (TextUtils.isEmpty(excludedBinderId)) {
            return false;
        }
        return TextUtils.equals(excludedBinderId, ub.getBoardId());
    }

    protected boolean shouldShowAllWhenEmpty() {
        return showAllWhenEmpty;
    }

    /**
     * @param binder The binder checked against the filter text
     * @return <code>true</code> if its name matches; otherwise <code>false</code> returned.
     */
    @Override
    protected boolean matchesFilter(UserBinder binder) {
        // A binder without a name never matches, even on an empty query.
        String title = BinderUtils.getBinderName(binder);
        if (TextUtils.isEmpty(title)) {
            return false;
        }
        // constraint is the filter text held by the base adapter. The test is a case-insensitive
        // substring match, e.g. "pro" matches "Q3 Project".
        if (TextUtils.isEmpty(constraint)) {
            return true;
        } else {
            return (!TextUtils.isEmpty(title) && title.toLowerCase().contains(constraint.toString().toLowerCase()));
        }
    }

    public void setExcludedBinderId(String excludedBinderId) {
        this.excludedBinderId = excludedBinderId;
    }

    public void setShowAllWhenEmpty(boolean showAllWhenEmpty) {
        this.showAllWhenEmpty = showAllWhenEmpty;
    }

    public void setListener(OnResultsPublishedListener listener) {
        this.listener = listener;
    }

    public void setFastScrolling(boolean fastScrolling) {
    }

    public void sortItems() {
        super.sort(binderComparator);
    }

    /**
     * Setting originalItems to null makes the next filter pass take a fresh snapshot of whatever
     * is added after this call.
     */
    public void clear() {
        synchronized (lock) {
            items.clear();
            originalItems = null;
        }
    }

    @Override
    public Filter getFilter() {
        // Created on first request and reused, so the snapshot logic in BinderFilter persists
        // across queries.
        if (filter == null) {
            filter = new BinderFilter();
        }
        return filter;
    }

    @Override
    public int getViewTypeCount() {
        // There are two row types: 1 for conversations, and 0 for all other binders and for null
        // items.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        UserBinder ub = super.getItem(position);
        if (ub == null) {
            return 0;
        } else {
            return ub.isConversation() ? 1 : 0;
        }
    }

    public int positionOf(UserBinder ub) {
        return this.items.indexOf(ub);
    }

    /**
     * Subclasses must override this and bindView; the base versions throw.
     */
    protected View newView(android.content.Context context, int position, ViewGroup parent, int viewType) {
        throw new AbstractMethodError();
    }

    protected void bindView(View view, Context context, int position) {
        throw new AbstractMethodError();
    }

    public static class ViewHolder {
        public MXCoverView coverView;
        public TextView titleView;
        public ImageView accessoryView;
        public ImageView externalIndicator;
    }

    private class BinderFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            // The snapshot is taken once, under lock. Later passes filter from it rather than from
            // items, which publishResults replaces with each result.
            if (originalItems == null) {
                synchronized (lock) {
                    originalItems = new ArrayList<UserBinder>(items);
                }
            }

            if (constraint == null || constraint.length() == 0) {
                ArrayList<UserBinder> list;
                synchronized (lock) {
                    list = shouldShowAllWhenEmpty() ? new ArrayList<UserBinder>(originalItems) : new ArrayList<UserBinder>();
                }
                results.values = list;
                results.count = list.size();
            } else {
                ArrayList<UserBinder> list;
                // Original list
                synchronized (lock) {
                    // The snapshot is copied under lock so that matching runs without holding the
                    // lock.
                    list = new ArrayList<UserBinder>(originalItems);
                }

                final int count = list.size();
                final ArrayList<UserBinder> newValues = new ArrayList<UserBinder>();

                for (int i = 0; i < count; i++) {
                    final UserBinder value = list.get(i);
                    if (matchesFilter(value)) {
                        newValues.add(value);
                    }
                }

                results.values = newValues;
                results.count = newValues.size();
            }

            return results;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // noinspection unchecked
            items = (List<UserBinder>) results.values;
            // Let the adapter know about the updated list
            if (results.count > 0) {
                // The listener fires only when there is at least one result; an empty result
                // invalidates the list instead.
                notifyDataSetChanged();
                if (listener != null) {
                    listener.onResultsPublished();
                }
            } else {
                notifyDataSetInvalidated();
            }
        }
    }

    public interface OnResultsPublishedListener {
        void onResultsPublished();
    }
}
