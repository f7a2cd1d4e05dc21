/*
 * Adapter of to-do rows built on ArrayListAdapter, sharing its items, originalItems, lock,
 * constraint and filter. Three lists matter: items holds the rows shown, originalItems is the
 * unfiltered copy taken on the first filter, and binderOrder keeps the binder's own order whatever
 * the sorting or filtering. A SortType other than CUSTOMIZE sorts with a comparator, while
 * CUSTOMIZE sorts back to binderOrder. Dragging is allowed only in CUSTOMIZE on an editable list,
 * and moveItem updates items and binderOrder before reporting the move. Taps on a row's check box
 * or flag only report to ActionListener2 and leave the to-do unchanged.
 */
package com.belrazo.binder.ui.todo.list;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.TextView;

import com.belrazo.binder.core.base.ArrayListAdapter;
import com.belrazo.binder.model.entity.BinderInfo;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.ui.util.ShareUtils;
import com.belrazo.mepsdk.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * The to-dos of a binder: in the binder's own order, or sorted by priority, due date, name or
 * assignee; narrowed by a search text. Checking a row completes it, its flag flags it, and rows
 * dragged in the binder's own order are moved there.
 */
public class TodoListAdapter extends ArrayListAdapter<BinderObject> {

    /**
     * Row actions go out through these calls; the adapter never changes a to-do itself.
     */
    public interface ActionListener2 {
        void onTodoStatusChanged(BinderObject todo, boolean isCompleted);

        void onTodoImportanceChanged(BinderObject todo, boolean isImportant);

        /**
         * todo now stands before anchor (null: at the end).
         */
        void onTodoReordered(BinderObject todo, BinderObject anchor);

        void scrollToPosition(int position);
    }

    private final ActionListener2 listener;
    /**
     * The to-dos in the binder's order.
     */
    private final List<BinderObject> binderOrder = new ArrayList<>();
    /**
     * Starts in the binder's order, so a new editable adapter allows dragging at once.
     */
    private TodoListFragment.SortType sortType = TodoListFragment.SortType.CUSTOMIZE;
    private boolean editable;
    private boolean headerEnabled;
    /**
     * -1 means no selected row; bindView activates the row whose position equals it.
     */
    private int selectedPosition = -1;
    /**
     * -1 until a drag starts; isDraggable and moveItem set it to the dragged row's position.
     */
    private int draggedPosition = -1;

    public TodoListAdapter(Context context, boolean editable, int selectedPosition, ActionListener2 listener) {
        super(context);
        this.editable = editable;
        this.selectedPosition = selectedPosition;
        this.listener = listener;
    }

    public void setHeaderEnabled(boolean enabled) {
        this.headerEnabled = enabled;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
    }

    public List<BinderObject> getItems() {
        // While a filter is active, originalItems holds the full list, so callers get every to-do
        // and not just the matching ones.
        return originalItems != null ? originalItems : items;
    }

    public int getItemCount() {
        return getCount();
    }

    public void clear() {
        // All three lists are cleared under the lock; nulling originalItems means the next filter
        // takes a fresh copy of items.
        synchronized (lock) {
            items.clear();
            originalItems = null;
            binderOrder.clear();
        }
    }

    /**
     * New to-dos are appended to binderOrder in the collection's order, so they come last in the
     * binder's order.
     */
    public void addItems(Collection<BinderObject> todos) {
        addAll(todos);
        binderOrder.addAll(todos);
    }

    public void removeTodo(BinderObject todo) {
        synchronized (lock) {
            items.remove(todo);
            binderOrder.remove(todo);
            if (originalItems != null) {
                originalItems.remove(todo);
            }
        }
    }

    public void setSortType(TodoListFragment.SortType sortType) {
        this.sortType = sortType;
        if (sortType == TodoListFragment.SortType.CUSTOMIZE) {
            resetOrder();
        } else {
            sort(comparator(sortType));
        }
        notifyDataSetChanged();
    }

    /**
     * Back to the binder's order.
     */
    public void resetOrder() {
        // The comparator reads a snapshot. With binderOrder [A, B, C], rows [C, A] get indexes 2
        // and 0 and end as [A, C]; a row missing from binderOrder gets -1 and sorts first.
        final List<BinderObject> order = new ArrayList<>(binderOrder);
        sort(new Comparator<BinderObject>() {
            @Override
            public int compare(BinderObject a, BinderObject b) {
                // indexOf scans the snapshot, so each comparison is linear in the list size.
                return order.indexOf(a) - order.indexOf(b);
            }
        });
    }

    public void filterTodos(String text) {
        setFilterText(text);
        applyFilter();
    }

    /**
     * Moves a row in the binder's order and reports it.
     */
    public void moveItem(int from, int to) {
        // A null row is ignored, and nothing is moved or reported.
        BinderObject todo = getItem(from);
        if (todo == null) {
            return;
        }
        synchronized (lock) {
            // The row is moved by index. With [A, B, C, D], from 0 to 2 gives [B, C, A, D].
            items.remove(from);
            items.add(to, todo);
            binderOrder.remove(todo);
            // The anchor is the row now just after the moved one, or null when it landed last. In
            // the example the anchor is D, so binderOrder [A, B, C, D] loses A, and A goes back in
            // at indexOf(D) = 2, giving [B, C, A, D].
            BinderObject anchor = to + 1 < items.size() ? items.get(to + 1) : null;
            binderOrder.add(anchor == null ? binderOrder.size() : binderOrder.indexOf(anchor), todo);
            // The dragged position follows the row to its new slot.
            draggedPosition = to;
            // The listener is called while the lock is still held.
            if (listener != null) {
                listener.onTodoReordered(todo, anchor);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Rows move only in the binder's own order of an editable list.
     */
    public boolean isDraggable(int position) {
        // A null row is never draggable, even in an editable CUSTOMIZE list.
        boolean draggable = editable && sortType == TodoListFragment.SortType.CUSTOMIZE && getItem(position) != null;
        if (draggable) {
            // Records where a drag begins, but only when dragging is allowed.
            draggedPosition = position;
        }
        return draggable;
    }

    public int getDraggedPosition() {
        return draggedPosition;
    }

    private static Comparator<BinderObject> comparator(final TodoListFragment.SortType sortType) {
        return new Comparator<BinderObject>() {
            @Override
            public int compare(BinderObject a, BinderObject b) {
                switch (sortType) {
                    case PRIORITY:
                        // b and a are swapped so flagged rows come first: a flagged and b not
                        // gives compare(false, true) = -1, putting a first.
                        return Boolean.compare(isFlagged(b), isFlagged(a));
                    case DUE_DATE:
                        // Ascending by due date; missing dates map to Long.MAX_VALUE, so they go
                        // last and compare equal to each other.
                        return Long.compare(dueKey(a), dueKey(b));
                    case ASSIGNEE:
                        // Unassigned rows compare as "", which sorts before every name.
                        return assignee(a).compareToIgnoreCase(assignee(b));
                    default:
                        // Sorting by name, and any type without its own case, compares names
                        // without regard to case.
                        return name(a).compareToIgnoreCase(name(b));
                }
            }
        };
    }

    private static String name(BinderObject todo) {
        // A null name becomes "", so sorting, filtering and binding never see null.
        return todo.getName() == null ? "" : todo.getName();
    }

    private static boolean isFlagged(BinderObject todo) {
        // BinderTodo uses its flag and BinderInfo its priority; any other type counts as not
        // flagged.
        return todo instanceof BinderTodo ? ((BinderTodo) todo).isFlagged()
                : todo instanceof BinderInfo && ((BinderInfo) todo).isPriority();
    }

    private static boolean isCompleted(BinderObject todo) {
        return todo instanceof BinderTodo ? ((BinderTodo) todo).isCompleted()
                : todo instanceof BinderInfo && ((BinderInfo) todo).isCompleted();
    }

    /**
     * To-dos without a due date come last.
     */
    private static long dueKey(BinderObject todo) {
        // Other types get 0, and any value of 0 or below maps to Long.MAX_VALUE, which bindView
        // shows as an empty due date.
        long due = todo instanceof BinderTodo ? ((BinderTodo) todo).getDueDate()
                : todo instanceof BinderInfo ? ((BinderInfo) todo).getDueDate() : 0;
        return due > 0 ? due : Long.MAX_VALUE;
    }

    private static String assignee(BinderObject todo) {
        // Only a BinderTodo carries an assignee here; a BinderInfo row counts as unassigned.
        return todo instanceof BinderTodo && ((BinderTodo) todo).getAssignee() != null
                ? ShareUtils.getDisplayName(((BinderTodo) todo).getAssignee()) : "";
    }

    @Override
    protected boolean matchesFilter(BinderObject item) {
        // A case-insensitive substring match on the name with English lowercasing: "call" matches
        // "RECALL". A null constraint matches every row, and so does "".
        return constraint == null || name(item).toLowerCase(Locale.ENGLISH)
                .contains(constraint.toString().toLowerCase(Locale.ENGLISH));
    }

    @Override
    public Filter getFilter() {
        // Built once and reused for every filtering pass.
        if (filter == null) {
            filter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence text) {
                    synchronized (lock) {
                        // The first pass keeps a copy of the full list and later passes filter
                        // that copy, so shortening the search text brings rows back.
                        if (originalItems == null) {
                            originalItems = new ArrayList<>(items);
                        }
                    }
                    // Set before matchesFilter runs, because matchesFilter reads it.
                    constraint = text;
                    List<BinderObject> result = new ArrayList<>();
                    // performFiltering runs on a worker thread, so it loops over a copy in case
                    // removeTodo changes originalItems meanwhile.
                    for (BinderObject todo : new ArrayList<>(originalItems)) {
                        if (matchesFilter(todo)) {
                            result.add(todo);
                        }
                    }
                    FilterResults results = new FilterResults();
                    results.values = result;
                    results.count = result.size();
                    return results;
                }

                @SuppressWarnings("unchecked")
                @Override
                protected void publishResults(CharSequence text, FilterResults results) {
                    // Runs on the UI thread; items becomes the filtered list, so a later sort or
                    // move works only on the matching rows.
                    items = (List<BinderObject>) results.values;
                    notifyDataSetChanged();
                }
            };
        }
        return filter;
    }

    @Override
    protected View newView(Context context, int position, ViewGroup parent, int viewType) {
        return LayoutInflater.from(context).inflate(R.layout.item_todo_list, parent, false);
    }

    @Override
    protected void bindView(View view, Context context, int position) {
        final BinderObject todo = getItem(position);
        // Only the row at selectedPosition is activated; -1 activates none.
        view.setActivated(position == selectedPosition);
        ((TextView) view.findViewById(R.id.tv_todo_name)).setText(name(todo));
        long due = dueKey(todo);
        ((TextView) view.findViewById(R.id.tv_todo_due)).setText(due == Long.MAX_VALUE ? ""
                : DateUtils.formatDateTime(context, due, DateUtils.FORMAT_SHOW_DATE));
        final CheckBox completeView = (CheckBox) view.findViewById(R.id.chk_todo_complete);
        // The check box shows the stored state and can be tapped only when the list is editable.
        completeView.setChecked(isCompleted(todo));
        completeView.setEnabled(editable);
        completeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The click has already toggled the box, so isChecked gives the new state
                    // requested.
                    listener.onTodoStatusChanged(todo, completeView.isChecked());
                }
            }
        });
        final View flagView = view.findViewById(R.id.iv_todo_flag);
        flagView.setActivated(isFlagged(todo));
        flagView.setEnabled(editable);
        flagView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // Reports the opposite of the stored flag; the flag view is left as it is
                    // until the row is bound again.
                    listener.onTodoImportanceChanged(todo, !isFlagged(todo));
                }
            }
        });
    }
}
