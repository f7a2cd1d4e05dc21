/*
 * RecyclerView adapter for the task rows of a checklist. The TaskItemVO list is supplied or grown
 * through setTasks, addTask and addTasks and shrunk through the remove methods, none of which
 * notify the RecyclerView, so callers must trigger redraws themselves. Each row shows a checkbox
 * and the task name, either as a mention-aware edit field or as plain text, and reports check
 * changes and renamed titles to a TaskActionListener. In indicator mode the checkbox is replaced
 * by a status icon and renames are not reported.
 */
package com.belrazo.binder.ui.flow;

import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.binder.core.adapter.MentionAdapter;
import com.belrazo.binder.theme.BrandingManager;
import com.belrazo.binder.model.entity.Task;
import com.belrazo.binder.ui.util.MentionUtils;
import com.belrazo.binder.ui.vo.TaskItemVO;
import com.belrazo.binder.ui.widget.AutoMentionedTextView;
import com.belrazo.binder.ui.widget.BaseViewHolder;
import com.belrazo.mepsdk.R;

import java.util.ArrayList;
import java.util.List;

public class TaskListAdapter extends RecyclerView.Adapter<BaseViewHolder> {
    /**
     * When true, rows show a status icon instead of a checkbox; changed through
     * setIndicatorVisible.
     */
    private boolean indicatorVisible = false;
    private List<TaskItemVO> tasks;
    private TaskActionListener actionListener;
    private MentionAdapter mentionAdapter;
    /**
     * Enables the checkbox and lets unfinished tasks be renamed; takes effect only when rows are
     * next bound.
     */
    private boolean editable;

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public interface TaskActionListener {
        void onCheckChanged(TaskItemVO item, boolean curState);

        void onTitleChanged(TaskItemVO item, String title);
    }

    public TaskListAdapter(TaskActionListener actionListener, MentionAdapter mentionAdapter) {
        this.actionListener = actionListener;
        this.mentionAdapter = mentionAdapter;
    }

    /**
     * Matches by object identity, updates only the first row holding this exact instance and does
     * not notify, so the row redraws only when the caller notifies.
     */
    public void updateTaskEntity(Task task) {
        if (tasks == null || tasks.isEmpty())
            return;

        if (task == null)
            return;

        for (TaskItemVO item : tasks) {
            if (item.getTask() == task) {
                item.setTask(task);
                return;
            }
        }
    }

    @Override
    public int getItemCount() {
        return getTaskCount();
    }

    /**
     * The list is created on first add.
     */
    public void addTask(TaskItemVO item) {
        if (tasks == null)
            tasks = new ArrayList<>();

        tasks.add(item);
    }

    /**
     * When no list exists yet, the caller's list itself is adopted, so later additions and
     * removals here also change that list.
     */
    public void addTasks(List<TaskItemVO> newTasks) {
        if (tasks == null)
            tasks = newTasks;
        else
            tasks.addAll(newTasks);
    }

    /**
     * Collects rows of type 1 that have a non-empty name, in list order; never returns null.
     */
    public List<TaskItemVO> getNamedTasks() {
        List<TaskItemVO> namedTasks = new ArrayList<>();

        if (tasks != null) {
            for (TaskItemVO t : tasks) {
                if (t.getType() == 1 && !TextUtils.isEmpty(t.getName()))
                    namedTasks.add(t);
            }
        }

        return namedTasks;
    }

    protected int getTaskCount() {
        return tasks != null ? tasks.size() : 0;
    }

    /**
     * Skips rows of type 1 and 2 and keeps the rest that are flagged as subtasks; an empty list
     * comes back when there are no tasks.
     */
    public List<TaskItemVO> getSubTasks() {
        List<TaskItemVO> subtasks = new ArrayList<>();
        if (tasks != null) {
            for (TaskItemVO t : tasks) {
                if (t.getType() != 1 && t.getType() != 2) {
                    if (t.isSubTask())
                        subtasks.add(t);
                }
            }
        }
        return subtasks;
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        holder.bind(position);
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_item_flow_check_list, parent, false);
        return new TaskViewHolder(itemView);
    }

    /**
     * Requires the list to exist. Out-of-range positions remove nothing and return null; a type 1
     * row is still removed but null is returned, so callers get back only rows of other types.
     */
    public TaskItemVO removeTaskAt(int position) {
        if (position < 0 || position >= tasks.size())
            return null;

        TaskItemVO item = tasks.remove(position);
        if (item.getType() == 1)
            return null;

        return item;
    }

    public boolean removeTaskByEntity(Task entity) {
        if (tasks == null || tasks.isEmpty())
            return false;

        if (entity == null)
            return false;

        // Returning right after the removal ends the for-each loop before it would step over the
        // modified list, which would otherwise throw ConcurrentModificationException.
        for (TaskItemVO item : tasks) {
            if (item.getTask() == entity) {
                tasks.remove(item);
                return true;
            }
        }

        return false;
    }

    public boolean removeTask(TaskItemVO item) {
        if (tasks == null || tasks.isEmpty())
            return false;

        if (item == null)
            return false;

        // Compares by reference; the loop likewise exits immediately after removing.
        for (TaskItemVO it : tasks) {
            if (it == item) {
                tasks.remove(item);
                return true;
            }
        }

        return false;
    }

    /**
     * Keeps the given list by reference without notifying.
     */
    public void setTasks(List<TaskItemVO> tasks) {
        this.tasks = tasks;
    }

    class TaskViewHolder extends BaseViewHolder {
        private AutoMentionedTextView nameEdit;
        private CheckBox checkBox;
        private TextView nameText;
        private final ImageView indicatorView;

        public TaskViewHolder(View view) {
            super(view);
            nameEdit = (AutoMentionedTextView) view.findViewById(R.id.ed_task_name);
            checkBox = (CheckBox) view.findViewById(R.id.chk_task);
            nameText = (TextView) view.findViewById(R.id.tv_task_name);
            indicatorView = (ImageView) view.findViewById(R.id.iv_task_indication);
            // Hidden until bind decides, based on indicator mode.
            indicatorView.setVisibility(View.GONE);
        }

        @Override
        public void bind(int position) {
            // Listeners are reattached on every bind because holders are recycled; each closure
            // captures the TaskItemVO of this binding.
            final TaskItemVO taskItem = tasks.get(position);

            // Indicator mode hides the checkbox and shows the icon: one drawable with the disabled
            // grey filter for done tasks, another with the branding filter otherwise.
            checkBox.setVisibility(indicatorVisible ? View.GONE : View.VISIBLE);
            checkBox.setEnabled(editable);

            indicatorView.setVisibility(indicatorVisible ? View.VISIBLE : View.GONE);
            if (taskItem.isDone()) {
                indicatorView.setImageResource(R.drawable.ic_todo_xs);
                indicatorView.setColorFilter(BrandingManager.getInstance().getDisabledGreyFilter());
            } else {
                indicatorView.setImageResource(R.drawable.ic_cb_inactive);
                indicatorView.setColorFilter(BrandingManager.getInstance().getBrandingColorFilter());
            }

            // Only editable, unfinished tasks get the edit field; done tasks and read-only lists
            // show plain, non-focusable text.
            if (editable && !taskItem.isDone()) {
                nameEdit.setVisibility(View.VISIBLE);
                nameText.setVisibility(View.GONE);
                nameText.setFocusableInTouchMode(true);
            } else {
                nameEdit.setVisibility(View.GONE);
                nameText.setVisibility(View.VISIBLE);
                nameText.setFocusable(false);
            }

            nameText.setText(taskItem.getName());
            nameEdit.setText(taskItem.getName());

            // Done tasks are checked and struck through; the flag is cleared otherwise so a
            // recycled row loses the strike from its previous task.
            checkBox.setChecked(taskItem.isDone());
            if (taskItem.isDone()) {
                nameEdit.setPaintFlags(nameEdit.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                nameText.setPaintFlags(nameEdit.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            } else {
                nameEdit.setPaintFlags(nameEdit.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
                nameText.setPaintFlags(nameEdit.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
            }

            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TaskItemVO item = tasks.get(position);

                    if (actionListener != null && !indicatorVisible) {
                        actionListener.onCheckChanged(item, !checkBox.isChecked());
                    }
                }
            });

            // Reports the state after the click has toggled the box, e.g. ticking an open task
            // sends true.
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (actionListener != null) {
                        actionListener.onCheckChanged(taskItem, checkBox.isChecked());
                    }
                }
            });

            // The tag records indicator mode at bind time; the focus listener reads it to suppress
            // title reports in that mode.
            nameEdit.setTag(indicatorVisible);
            nameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // On losing focus an emptied name is restored from the task, and a changed one
                    // is saved into the item and mirrored into the plain text view; an unchanged
                    // name does nothing.
                    if (!hasFocus) {
                        String realValue = nameEdit.getText().toString();
                        String oldValue = taskItem.getName();

                        if (TextUtils.isEmpty(realValue)) {
                            nameEdit.setText(oldValue);
                            nameText.setText(oldValue);
                        } else if (!TextUtils.equals(realValue, oldValue)) {
                            taskItem.setName(realValue);
                            if (!((Boolean) nameEdit.getTag()) && actionListener != null)
                                actionListener.onTitleChanged(taskItem, realValue);
                            nameText.setText(realValue);
                        }
                    }
                }
            });

            // Long presses on either name view are passed to the whole row, so row-level
            // long-click handling still fires when the press lands on the text; returning true
            // consumes the original event.
            nameText.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    itemView.performLongClick();
                    return true;
                }
            });
            nameEdit.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    itemView.performLongClick();
                    return true;
                }
            });
            // Typing a mention filters the shared mention adapter; dismissing the popup clears
            // that filter.
            nameEdit.setAdapter(mentionAdapter);
            nameEdit.setOnAutoMentionedListener(new AutoMentionedTextView.OnAutoMentionedListener() {
                @Override
                public void onMentionChanged(CharSequence text) {
                    if (mentionAdapter != null) {
                        mentionAdapter.filter(text.toString());
                    }
                }

                @Override
                public void onMentionDismissed() {
                    if (mentionAdapter != null) {
                        MentionUtils.clearFilter(mentionAdapter);
                    }

                }
            });
        }

        /**
         * Row clicks are not handled; interaction goes through the checkbox and name field.
         */
        @Override
        public void onItemClick(View v, int position) {

        }
    }

    /**
     * Redraws all rows so every checkbox and icon switches mode at once.
     */
    public void setIndicatorVisible(boolean indicatorVisible) {
        this.indicatorVisible = indicatorVisible;
        notifyDataSetChanged();
    }
}
