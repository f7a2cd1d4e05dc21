/*
 * Flattens a list of groups into RecyclerView positions. Each group that has items takes one
 * header row and then its child rows, and a group without items takes no rows. Positions are
 * mapped back by walking the groups in order, so each lookup costs time in proportion to the
 * number of groups. Header view types are stored as negative numbers, which lets
 * onCreateViewHolder tell headers from children and pick the group or child layout. The holder
 * caches its view lookups by id.
 */
package com.belrazo.binder.ui.meet.participant;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A list of groups, each a header row followed by its child rows; a group without items shows no
 * rows. Subclasses give the groups, their layouts and how rows are bound.
 */
public abstract class BaseParticipantAdapter extends RecyclerView.Adapter<BaseParticipantAdapter.ViewHolder> {

    /**
     * Header view types are negative: -1 - the group type.
     */
    private static final int HEADER = -1;

    protected final Context context;

    public BaseParticipantAdapter(Context context) {
        this.context = context;
    }

    public abstract int getGroupCount();

    public abstract int getGroupLayoutId(int viewType);

    public abstract void bindHeader(ViewHolder holder, int groupPosition);

    public abstract boolean hasItems(int groupPosition);

    public abstract int getGroupType(int groupPosition);

    public abstract int getChildLayoutId(int viewType);

    /**
     * Child view types must not be negative, since onCreateViewHolder treats any type of -1 or
     * below as a header.
     */
    public int getChildType(int groupPosition, int childPosition) {
        return 0;
    }

    public abstract int getChildCount(int groupPosition);

    public abstract boolean isChildSelectable(int groupPosition);

    public abstract void bindChild(ViewHolder holder, int groupPosition, int childPosition);

    public abstract void bindFooter(ViewHolder holder, int groupPosition);

    public void notifyChanged() {
        notifyDataSetChanged();
    }

    /**
     * For example, a group with 2 children takes 3 rows: its header plus the 2 children.
     */
    private int rowsOf(int groupPosition) {
        return hasItems(groupPosition) ? 1 + getChildCount(groupPosition) : 0;
    }

    @Override
    public int getItemCount() {
        int count = 0;
        // getItemCount is recomputed from the subclass on every call, so it always matches the
        // current group data.
        for (int group = 0; group < getGroupCount(); group++) {
            count += rowsOf(group);
        }
        return count;
    }

    /**
     * Example: with rows of 3, 0 and 2 for groups 0, 1 and 2, position 3 passes group 0 (3 is not
     * below 3, leaving 0), skips empty group 1 (0 is not below 0), and lands in group 2. A
     * position past the last row gives -1.
     */
    public int getGroupPosition(int position) {
        for (int group = 0; group < getGroupCount(); group++) {
            int rows = rowsOf(group);
            if (position < rows) {
                return group;
            }
            position -= rows;
        }
        return -1;
    }

    /**
     * The child index of the row at position within its group, or -1 for the group's header.
     */
    public int getChildPosition(int groupPosition, int position) {
        for (int group = 0; group < groupPosition; group++) {
            // Continuing the example, for group 2 position 3 minus 3 leaves 0, so the result is
            // -1, which is the header.
            position -= rowsOf(group);
        }
        return position - 1;
    }

    public int getViewType(int position) {
        int group = getGroupPosition(position);
        int child = getChildPosition(group, position);
        // A group type of 0 gives -1 and a type of 2 gives -3, so group types must be 0 or more to
        // stay at -1 or below.
        return child < 0 ? HEADER - getGroupType(group) : getChildType(group, child);
    }

    @Override
    public int getItemViewType(int position) {
        return getViewType(position);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // This reverses the encoding: view type -3 gives group type -1 - (-3) = 2.
        int layout = viewType <= HEADER ? getGroupLayoutId(HEADER - viewType) : getChildLayoutId(viewType);
        return new ViewHolder(LayoutInflater.from(context).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        int group = getGroupPosition(position);
        int child = getChildPosition(group, position);
        if (child < 0) {
            bindHeader(holder, group);
        } else {
            bindChild(holder, group, child);
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Keyed by view id; the first getView for an id searches itemView and later calls reuse
         * the view it found.
         */
        private final SparseArray<View> views = new SparseArray<>();

        public ViewHolder(View itemView) {
            super(itemView);
        }

        @SuppressWarnings("unchecked")
        public <T extends View> T getView(int id) {
            View view = views.get(id);
            if (view == null) {
                view = itemView.findViewById(id);
                views.put(id, view);
            }
            // The cast is not checked: if the caller's T does not match the real view class, a
            // ClassCastException is thrown where the result is assigned.
            return (T) view;
        }

        public void setText(int id, CharSequence text) {
            // The id must name a TextView or one of its subclasses.
            TextView view = getView(id);
            view.setText(text);
        }
    }
}
