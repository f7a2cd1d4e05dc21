/*
 * Shows user relation entries in a RecyclerView and narrows them with an Android Filter. Callers
 * hand in the full list, or a query plus a search flag. Each call stores that state and restarts
 * the filter. The filter builds a new result list off the main thread, then on the main thread
 * copies it into the shown list, redraws the rows and reports the count and a no-match flag to the
 * callback. Row action clicks hand the bound entry to the same callback.
 */
package com.belrazo.mepsdk.profile.inbox;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.TextView;

import com.belrazo.binder.model.entity.UserRelation;
import com.belrazo.binder.ui.app.AppResources;
import com.belrazo.binder.ui.branding.widget.BrandingImageButton;
import com.belrazo.binder.ui.branding.widget.BrandingTextView;
import com.belrazo.binder.ui.util.DateUtils3;
import com.belrazo.mepsdk.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class InboxAdapter extends RecyclerView.Adapter<InboxAdapter.EntryViewHolder> {
    /**
     * Created on first use by getFilter and then reused, so every search runs through one
     * InboxFilter instance.
     */
    protected Filter filter;
    /**
     * Guards the read of the full list when the empty-query branch copies it.
     */
    protected final Object lock = new Object();
    /**
     * True while the search UI is open. With an empty query it makes the filter show no rows
     * instead of all of them.
     */
    private boolean searching;
    private List<UserRelation> entries = new ArrayList<>();
    /**
     * Backing list for the rows. In this class only publishResults changes its contents, so the
     * row count follows the last finished filter run.
     */
    private List<UserRelation> filteredEntries = new ArrayList<>();
    private InboxFragment.EntryActionListener callback;
    /**
     * Last query given to search. matchesQuery reads this field rather than the filter constraint,
     * and publishResults uses it for the no-match flag.
     */
    private String query;

    public void setListener(InboxListener inboxListener) {
        // InboxListener declares no callbacks, so nothing is kept
    }

    interface InboxListener {

    }

    /**
     * Re-runs the last query in the current mode, so an empty query shows every entry only
     * outside a search.
     */
    public void setEntries(List<UserRelation> entries) {
        this.entries = entries;
        search(query, searching);
    }

    public Filter getFilter() {
        if (filter == null) {
            filter = new InboxFilter();
        }
        return filter;
    }

    @Override
    public int getItemCount() {
        // Counts shown rows, not the full list, and gives 0 if that list is null.
        return filteredEntries != null ? filteredEntries.size() : 0;
    }

    public List<UserRelation> getFilteredEntries() {
        return filteredEntries;
    }

    /**
     * Case-insensitive substring test on the name, lower-casing both sides with the English
     * locale. For example, query "AN" matches "Daniel". An empty query matches every entry, and an
     * entry with an empty name matches only an empty query.
     */
    protected boolean matchesQuery(UserRelation relation) {

        if (TextUtils.isEmpty(query)) {
            return true;
        }
        final String val = relation.getName();
        if (TextUtils.isEmpty(val)) {
            return false;
        }
        return val.toLowerCase(Locale.ENGLISH).contains(query.toLowerCase(Locale.ENGLISH));
    }

    @Override
    public void onBindViewHolder(EntryViewHolder holder, int position) {
        final UserRelation entry = filteredEntries.get(position);

        holder.titleView.setText(AppResources.getFormattedString(R.string.x_has_been_added_to_your_contacts, entry.getName()));
        holder.subtitleView.setText(AppResources.getFormattedString(R.string.Added_on_x, DateUtils3.formatDate(entry.getCreatedTime())));
        // A new listener is set on each bind, so a recycled holder reports the entry it shows now.
        // The callback is looked up when the click happens.
        holder.actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (callback != null) {
                    callback.onEntrySelected(entry);
                }
            }
        });

    }

    @Override
    public EntryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_item_inbox_entry, parent, false);
        return new EntryViewHolder(view);

    }

    /**
     * Both fields are stored before filtering because the filter run reads them. Filtering runs
     * asynchronously, so the rows change only when publishResults runs later.
     */
    public void search(String query, boolean searching) {
        this.query = query;
        this.searching = searching;
        final Filter filter = getFilter();
        if (filter != null) {
            filter.filter(this.query);
        }
    }

    public void setCallback(InboxFragment.EntryActionListener callback) {
        this.callback = callback;
    }

    class EntryViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView;
        private TextView subtitleView;
        private BrandingImageButton moreButton;
        private BrandingTextView actionButton;

        public EntryViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.new_client_title);
            subtitleView = (TextView) itemView.findViewById(R.id.new_client_subtitle);
            actionButton = (BrandingTextView) itemView.findViewById(R.id.new_client_button);
            moreButton = (BrandingImageButton) itemView.findViewById(R.id.updates_more);
        }

    }


    class InboxFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            final FilterResults results = new FilterResults();

            // An empty constraint never reaches matchesQuery. Outside a search it copies every
            // entry; during a search it yields an empty list, so opening search with nothing typed
            // blanks the rows.
            if (constraint == null || constraint.length() == 0) {
                final List<UserRelation> shown = new ArrayList<>();
                synchronized (lock) {
                    if (!searching) {
                        shown.addAll(entries);
                    }

                }
                // The results hold a new list, which publishResults copies into the adapter's own
                // list, and the count is its size at this point.
                results.values = shown;
                results.count = shown.size();
                return results;
            }

            // For a non-empty query, matching entries are kept in their given order; for example,
            // "ma" keeps both "Mark" and "Emma".
            final List<UserRelation> matched = new ArrayList<>();

            for (int i = 0; i < entries.size(); i++) {
                final UserRelation relation = entries.get(i);
                if (matchesQuery(relation)) {
                    matched.add(relation);
                }
            }
            results.values = matched;
            results.count = matched.size();

            return results;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the main thread. The list is refilled in place, so callers of
            // getFilteredEntries keep holding the same list object.
            filteredEntries.clear();
            filteredEntries.addAll((List<UserRelation>) results.values);
            InboxAdapter.this.notifyDataSetChanged();
            if (callback != null) {
                // The second argument is true only when a non-empty query matched nothing. A
                // search with an empty query and no rows reports false.
                callback.onCountUpdated(results.count, results.count == 0 && !TextUtils.isEmpty(query));
            }
        }
    }
}
