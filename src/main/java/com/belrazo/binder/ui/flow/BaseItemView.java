/*
 * Binds a flow object's header row. initViews looks up optional widgets and routes their taps to
 * onClick, which turns each tap into one ItemListener request when the row is editable. The
 * setters push values from the flow into the widgets, skipping any input the user is editing.
 * editable and editorVisible together decide, in updateViews, whether inputs take input.
 * Subclasses supply the title, whether completion may change and what title focus changes do.
 * initViews must run before the setters show anything, since every widget field starts null and
 * each setter skips a null widget.
 */
package com.belrazo.binder.ui.flow;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.belrazo.binder.core.adapter.MentionAdapter;
import com.belrazo.binder.model.entity.BinderInfo;
import com.belrazo.binder.model.entity.UserEntity2;
import com.belrazo.binder.ui.util.ShareUtils;
import com.belrazo.binder.ui.widget.AutoMentionedTextView;
import com.belrazo.binder.ui.widget.BaseViewHolder;
import com.belrazo.mepsdk.R;

/**
 * The flow object shown as the first row of its feed: its title, whether it is done or flagged,
 * its due date, reminder, assignee, note and attachments. Taps on these ask the listener to
 * change them; the title reports its focus changes to the subclass.
 *
 * @param <T> the flow object
 */
public abstract class BaseItemView<T> extends BaseViewHolder implements View.OnClickListener {

    /**
     * What the user asks of the flow object.
     */
    public interface ItemListener {
        void onUpdateTodoName(String name);

        /**
         * Makes the flow a to-do with this name.
         */
        void onCreateTodo(String name);

        void onUpdateTodoDescription(String description);

        void openTodoPicker();

        void openFlowDetail();

        void onSetPriority();

        void onCompleteTodo(boolean isTodoComplete);

        void onDueDateSelect();

        void openRemindPicker();

        void onEditFlowClicked();

        void openLink(String link);

        void hideBinderInfo();
    }

    /**
     * The flow object shown; updateViews fills an empty title from it only once it is set.
     */
    protected T item;
    protected BinderInfo binderFlow;
    protected boolean editable;
    protected final Context context;
    /**
     * Set by both setActivity and setHost; whichever of them runs last wins.
     */
    protected Object host;
    /**
     * While null, onClick ignores every tap and the note's focus loss sends nothing.
     */
    public ItemListener listener;
    public EditText titleInput;
    public EditText todoNameInput;
    public View todoLayout;
    public boolean touchIntercepted;
    /**
     * While true, setTitle leaves the title input as it is, so an incoming title does not
     * overwrite what is being typed.
     */
    protected boolean focused;
    protected boolean validated;
    protected boolean showBinderName;
    /**
     * Starts true, so until setEditorVisible(false) is called only editable decides whether inputs
     * are enabled.
     */
    protected boolean editorVisible = true;
    protected View contentLayout;
    protected TextView createdTimeView;
    protected TextView creatorView;
    protected CompoundButton completeView;
    protected View flagView;
    protected TextView dueDateView;
    protected TextView reminderView;
    protected TextView assigneeView;
    protected EditText noteInput;
    protected TextView attachmentsView;

    public BaseItemView(Context context, View itemView, ItemListener listener, boolean editable) {
        super(itemView);
        this.context = context;
        this.listener = listener;
        this.editable = editable;
    }

    /**
     * Finds the views of the layout; a layout may leave any of them out.
     */
    protected void initViews(View view) {
        contentLayout = view.findViewById(R.id.layout_flow_content);
        titleInput = (EditText) view.findViewById(R.id.et_flow_title);
        todoNameInput = titleInput;
        todoLayout = view.findViewById(R.id.layout_flow_todo);
        createdTimeView = (TextView) view.findViewById(R.id.tv_flow_created_time);
        creatorView = (TextView) view.findViewById(R.id.tv_flow_creator);
        completeView = (CompoundButton) view.findViewById(R.id.chk_flow_complete);
        flagView = view.findViewById(R.id.iv_flow_flag);
        dueDateView = (TextView) view.findViewById(R.id.tv_flow_due_date);
        reminderView = (TextView) view.findViewById(R.id.tv_flow_reminder);
        assigneeView = (TextView) view.findViewById(R.id.tv_flow_assignee);
        noteInput = (EditText) view.findViewById(R.id.et_flow_note);
        attachmentsView = (TextView) view.findViewById(R.id.tv_flow_attachments);
        // Each of these views that the layout has sends its taps to onClick; missing ones are
        // skipped.
        for (View v : new View[]{completeView, flagView, dueDateView, reminderView, assigneeView, attachmentsView}) {
            if (v != null) {
                v.setOnClickListener(this);
            }
        }
        if (titleInput != null) {
            titleInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    onFocusChanged(v, hasFocus);
                }
            });
        }
        if (noteInput != null) {
            noteInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Leaving the note sends its whole text, changed or not; typing alone sends
                    // nothing.
                    if (!hasFocus && listener != null) {
                        listener.onUpdateTodoDescription(noteInput.getText().toString());
                    }
                }
            });
        }
    }

    /**
     * Whether a tap on the check box may change completion; when false, onClick puts the box back.
     */
    protected abstract boolean isCompletable();

    protected abstract String getTitle();

    protected abstract void onFocusChanged(View view, boolean hasFocus);

    @Override
    public void bind(int position) {
        // FlowAdapter calls onPositionChanged directly for the header row, so subclasses hook
        // rebinds there rather than here.
        onPositionChanged(position);
    }

    /**
     * The row is bound again at this position.
     */
    public void onPositionChanged(int position) {
    }

    @Override
    public void onClick(View v) {
        if (listener == null || !editable) {
            return;
        }
        if (v == completeView) {
            if (isCompletable()) {
                // The listener gets the state after the tap: checking an empty box passes true.
                listener.onCompleteTodo(completeView.isChecked());
            } else {
                // CompoundButton toggles itself before calling its click listener, so this undoes
                // the toggle: a checked box that the user taps stays checked.
                completeView.setChecked(!completeView.isChecked());
            }
        } else if (v == flagView) {
            listener.onSetPriority();
        } else if (v == dueDateView) {
            listener.onDueDateSelect();
        } else if (v == reminderView) {
            listener.openRemindPicker();
        } else if (v == assigneeView) {
            listener.openTodoPicker();
        } else if (v == attachmentsView) {
            listener.openFlowDetail();
        } else {
            // Any other view that routes its clicks here goes to onItemClick with the row's
            // adapter position.
            onItemClick(v, getAdapterPosition());
        }
    }

    public void setFlow(T item) {
        this.item = item;
    }

    public void setBinderFlow(BinderInfo binderFlow) {
        this.binderFlow = binderFlow;
    }

    public void setActivity(Activity activity) {
        this.host = activity;
    }

    public void setHost(Object host) {
        this.host = host;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
        // Reapplies the enabled state at once rather than on the next bind.
        updateViews();
    }

    public void setEditorVisible(boolean visible) {
        this.editorVisible = visible;
        updateViews();
    }

    public void setShowBinderName(boolean show) {
        this.showBinderName = show;
    }

    public void setMentionAdapter(MentionAdapter adapter) {
        // Ignored unless the title input is a mention-aware view.
        if (titleInput instanceof AutoMentionedTextView) {
            ((AutoMentionedTextView) titleInput).setAdapter(adapter);
        }
    }

    public void setCompleted(boolean completed) {
        if (completeView != null) {
            completeView.setChecked(completed);
        }
    }

    public void setFlagged(boolean flagged) {
        if (flagView != null) {
            flagView.setActivated(flagged);
        }
    }

    public void setTitle(String title) {
        if (titleInput != null && !focused) {
            titleInput.setText(title);
        }
    }

    public void setAssignee(UserEntity2 assignee) {
        if (assigneeView != null) {
            // A null assignee clears the text.
            assigneeView.setText(assignee == null ? "" : ShareUtils.getDisplayName(assignee));
        }
    }

    public void setDueDate(long time) {
        setDate(dueDateView, time);
    }

    public void setRemindTime(long time) {
        setDate(reminderView, time);
    }

    public void setNote(String note) {
        // Not replaced while focused, since the note is sent on focus loss and a refresh here
        // would erase the edit in progress.
        if (noteInput != null && !noteInput.hasFocus()) {
            noteInput.setText(note);
        }
    }

    public void setAttachmentCount(int count) {
        if (attachmentsView != null) {
            attachmentsView.setText(String.valueOf(count));
        }
    }

    private void setDate(TextView view, long time) {
        if (view != null) {
            // Zero or a negative time clears the view; any later time is shown with both its date
            // and clock time in the device's format.
            view.setText(time > 0 ? DateUtils.formatDateTime(context, time,
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME) : "");
        }
    }

    /**
     * Inputs are editable only when the flow is and the editor shows.
     */
    public void updateViews() {
        // Both must hold: an editable flow with the editor hidden still has every listed input
        // disabled.
        boolean enabled = editable && editorVisible;
        for (View v : new View[]{titleInput, noteInput, completeView, flagView, dueDateView, reminderView, assigneeView}) {
            if (v != null) {
                v.setEnabled(enabled);
            }
        }
        // The title is filled from the flow only when empty, so text set by setTitle or typed by
        // the user is kept.
        if (titleInput != null && TextUtils.isEmpty(titleInput.getText()) && item != null) {
            titleInput.setText(getTitle());
        }
    }
}
