/*
 * Shows a list of string labels as single-choice rows and remembers the one that was tapped.
 * setItems replaces the labels and clears the selection. Each tap stores the holder's adapter
 * position, redraws every row so only that row is checked, then notifies the listener. The
 * listener gets no argument, so it reads the label through getSelectedItem.
 */
package com.belrazo.mepsdk.meetedit;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Single-choice rows of the recurring meet dialogs ("This meeting", "This and following
 * meetings", "All meetings"). Nothing is selected until a row is tapped.
 */
public class RecurringScopeAdapter extends RecyclerView.Adapter<RecurringScopeAdapter.ScopeHolder> {

    public interface OnScopeSelectedListener {
        void onScopeSelected();
    }

    private final List<String> items = new ArrayList<>();
    /**
     * Index into items, where -1 means no selection. setItems resets it, so an index from an old
     * list never points into a new one.
     */
    private int selected = -1;
    private OnScopeSelectedListener listener;

    public void setItems(List<String> items) {
        this.items.clear();
        if (items != null) {
            this.items.addAll(items);
        }
        selected = -1;
        notifyDataSetChanged();
    }

    /**
     * The label of the tapped row, or null before any tap.
     */
    public String getSelectedItem() {
        // The range check returns null for -1, which is also what getAdapterPosition gives for a
        // row that is no longer laid out.
        return selected >= 0 && selected < items.size() ? items.get(selected) : null;
    }

    public void setOnScopeSelectedListener(OnScopeSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public ScopeHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_single_choice, parent, false);
        return new ScopeHolder(view);
    }

    @Override
    public void onBindViewHolder(final ScopeHolder holder, int position) {
        holder.text.setText(items.get(position));
        holder.text.setChecked(position == selected);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read from the holder at click time rather than captured from the
                // bind position, because a bound row can move.
                selected = holder.getAdapterPosition();
                // A full refresh is needed to uncheck the previously selected row as well as check
                // the new one.
                notifyDataSetChanged();
                if (listener != null) {
                    listener.onScopeSelected();
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ScopeHolder extends RecyclerView.ViewHolder {
        final CheckedTextView text;

        ScopeHolder(View itemView) {
            super(itemView);
            // The cast relies on the framework's simple_list_item_single_choice layout holding a
            // CheckedTextView with id text1.
            text = (CheckedTextView) itemView.findViewById(android.R.id.text1);
        }
    }
}
