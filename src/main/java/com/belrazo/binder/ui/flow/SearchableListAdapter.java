/*
 * RecyclerView adapter that lists projects and narrows them by a case-insensitive name prefix.
 * setItems supplies the list, setQuery stores the search text and applyFilter runs an
 * android.widget.Filter. Matching runs off the main thread against a saved full copy, and
 * publishResults swaps in the matched list on the main thread. A shared lock guards the saved
 * copy. Although generic, matching and binding cast each item to Project.
 */
package com.belrazo.binder.ui.flow;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.TextView;

import com.belrazo.binder.model.entity.Project;
import com.belrazo.binder.ui.app.AppResources;
import com.belrazo.binder.ui.widget.BaseViewHolder;
import com.belrazo.mepsdk.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SearchableListAdapter<T> extends RecyclerView.Adapter<BaseViewHolder> {

    public interface OnItemSelectedListener {
        void onItemSelected(Project item);
    }

    /**
     * Full unfiltered list, captured lazily by the filter and reset to null by setItems.
     */
    private List<T> originalItems;
    /**
     * The list currently shown; after filtering this is the matched subset.
     */
    private List<T> items;
    /**
     * Guards originalItems, which the filter's worker thread and setItems on the main thread both
     * touch.
     */
    protected final Object lock = new Object();
    private OnItemSelectedListener selectionListener;
    protected CharSequence query;

    protected Filter filter;

    public SearchableListAdapter(OnItemSelectedListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    /**
     * One ItemFilter is created on first use and reused for every later query.
     */
    public Filter getFilter() {
        if (filter == null) {
            filter = new ItemFilter();
        }

        return filter;
    }

    private class ItemFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults result = new FilterResults();

            // The full list is captured once after each setItems, so filtering does not shrink it. items
            // must already be non-null here.
            if (originalItems == null) {
                synchronized (lock) {
                    originalItems = new ArrayList<>(items);
                }
            }

            if (constraint != null && constraint.length() != 0) {

                // Iterates a copy taken under the lock, so a concurrent setItems cannot alter the
                // list during the loop.
                ArrayList<T> snapshot;
                synchronized (lock) {
                    snapshot = new ArrayList<>(originalItems);
                }

                final int count = snapshot.size();
                final ArrayList<T> newValues = new ArrayList<>();

                for (int i = 0; i < count; i++) {
                    final T value = snapshot.get(i);
                    value.toString();

                    if (matchesQuery(value)) {
                        newValues.add(value);
                    }
                }

                result.values = newValues;
                result.count = newValues.size();
            } else {
                // An empty or null query restores the whole saved list.
                ArrayList<T> list;
                synchronized (lock) {
                    list = new ArrayList<>(originalItems);
                }
                result.values = list;
                result.count = list.size();
            }

            return result;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the main thread; the adapter now shows the matched list while originalItems
            // keeps the full one.
            items = (List)results.values;
            notifyDataSetChanged();
        }
    }

    public void applyFilter() {
        final Filter filter = getFilter();
        if (null != filter) {
            filter.filter(query);
        }
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    /**
     * Case-insensitive prefix match on the project name using English lower-casing, e.g. query
     * "ma" keeps "Marketing" but drops "Summary". A value whose toString is empty never matches.
     */
    protected boolean matchesQuery(T value) {
        if (TextUtils.isEmpty(query)) {
            // if query is empty then return everything
            return true;
        }

        if (TextUtils.isEmpty(value.toString())) {
            // if value is empty return nothing
            return false;
        }

        return ((Project) value).getName().toString().toLowerCase(Locale.ENGLISH).startsWith(query.toString().toLowerCase(Locale.ENGLISH));
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        holder.bind(position);
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_item_flow_exist_check_list, parent, false);
        return new ItemViewHolder(itemView);
    }

    /**
     * Clearing originalItems makes the next filter run copy this new list as its full list.
     */
    public void setItems(List<T> items) {
        synchronized (lock) {
            originalItems = null;
        }
        this.items = items;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    class ItemViewHolder extends BaseViewHolder {
        private TextView nameText;
        private TextView subTaskCountText;

        public ItemViewHolder(View view) {
            super(view);
            nameText = (TextView) view.findViewById(R.id.tv_checklist_name);
            subTaskCountText = (TextView) view.findViewById(R.id.tv_sub_task_count);
        }

        @Override
        public void bind(int position) {
            // Reads the currently shown list, so positions follow the filtered order.
            Project item = (Project) items.get(position);
            if (item == null)
                return;

            if (nameText != null)
                nameText.setText(item.getName());

            // The subtask count is passed twice, once to choose the plural form and once as the
            // format argument, e.g. 3 selects the form for 3 and fills 3 into it.
            if (subTaskCountText != null)
                subTaskCountText.setText(AppResources.getQuantityString(R.plurals.x_subtasks, item.getTasks().size(), item.getTasks().size()));
        }

        /**
         * Hands the project at this position of the shown list to the listener.
         */
        @Override
        public void onItemClick(View v, int position) {
            if (selectionListener != null)
                selectionListener.onItemSelected((Project) items.get(position));

        }
    }
}
