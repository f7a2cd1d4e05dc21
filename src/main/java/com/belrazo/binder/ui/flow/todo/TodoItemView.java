package com.belrazo.binder.ui.flow.todo;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;

import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.ui.app.AppResources;
import com.belrazo.binder.ui.flow.BaseItemView;
import com.belrazo.binder.ui.util.CommonHelper;
import com.belrazo.binder.ui.util.DateUtils2;
import com.belrazo.binder.ui.util.FragmentUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.ShareUtils;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

public class TodoItemView extends BaseItemView<BinderTodo> implements View.OnClickListener {
    private static final String TAG = TodoItemView.class.getSimpleName();

    /**
     * Rows built with this constructor are not editable.
     */
    public TodoItemView(Context context, View itemView, ItemListener listener) {
        this(context, itemView, listener, false);
    }

    public TodoItemView(Context context, View itemView, ItemListener listener, boolean editable) {
        super(context, itemView, listener, editable);
        initViews(itemView);
        if (contentLayout != null) contentLayout.setVisibility(View.VISIBLE);
    }

    /**
     * An empty formatted date is shown as an empty string.
     */
    private void showCreatedTime(BinderTodo baseObject) {
        Log.i(TAG, "setCreatedTime");
        long createdTime = baseObject.getCreatedTime();
        String timeString = DateUtils2.formatDate(createdTime);
        if (createdTimeView != null) {
            createdTimeView.setText((TextUtils.isEmpty(timeString)) ? "" : timeString);
        }
    }

    /**
     * A null creator clears the text; otherwise the creator's display name is inserted into the
     * by_whom string.
     */
    private void showCreatorName(BinderTodo baseObject) {
        Log.i(TAG, "setCreatorName");
        Member creator = baseObject.getCreator();
        if (creator == null) {
            if (creatorView != null) {
                creatorView.setText("");
            }
        } else {
            if (creatorView != null) {
                creatorView.setText(AppResources.getString(R.string.by_whom, ShareUtils.getDisplayName(creator)));
            }
        }
    }

    public void bind(BinderTodo baseObject) {
        if (baseObject == null) {
            return;
        }
        setCompleted(baseObject.isCompleted());
        setFlagged(baseObject.isFlagged());
        setRemindTime(baseObject.getRemindTime());
        setTitle(baseObject.getName());
        setAssignee(baseObject.getAssignee());
        setDueDate(baseObject.getDueDate());
        showCreatedTime(baseObject);
        showCreatorName(baseObject);
        setNote(baseObject.getNote());
        setAttachmentCount(baseObject.getAttachments().size());
        updateViews();
    }

    @Override
    public void onPositionChanged(int position) {
        // Skip rebinding the first position while the title has focus
        if (focused && position == 0) {
            return;
        }
        super.onPositionChanged(position);
        bind(item);
    }

    @Override
    public void onItemClick(View v, int position) {

    }

    /**
     * True only for an editable row with an item that is not yet completed.
     */
    @Override
    protected boolean isCompletable() {
        if (editable && item != null && !item.isCompleted()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Requires item to be non-null.
     */
    @Override
    protected String getTitle() {
        return item.getName();
    }

    @Override
    protected void onFocusChanged(final View view, boolean hasFocus) {
        // The check runs only when focus is lost and the Activity is not finishing; context must
        // be an Activity for this cast to work.
        if (!hasFocus && !((Activity)context).isFinishing()) {
            String text = titleInput.getText().toString();
            // A title that is empty or only whitespace is never sent to the listener, and the
            // early return leaves focused unchanged.
            if (TextUtils.isEmpty(text.trim())) {
                // Posting defers the check until the current focus change has finished.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        // The alert appears only when validated was already true when this
                        // runnable runs; in every case validated becomes true afterwards.
                        if (validated) {
                            MXAlertDialog.showAlert(view.getContext(),
                                    AppResources.getString(R.string.To_Do_title_is_required),
                                    R.string.OK, new MXAlertDialog.AlertCallback() {

                                        @Override
                                        public void onPositiveClick() {
                                            // Focus returns to the title input, and the keyboard
                                            // is shown 300 ms later.
                                            titleInput.requestFocus();
                                            // Show the keyboard after a short delay
                                            new Handler().postDelayed(new Runnable() {

                                                @Override
                                                public void run() {
                                                    CommonHelper.showSoftKeyboard(view.getContext(), view);
                                                    // The comment fragment is looked up by its class's
                                                    // simple name as the tag, and only when host is a
                                                    // FragmentActivity.
                                                    if (host != null && host instanceof FragmentActivity) {
                                                        Fragment fragment = FragmentUtils.findFragmentByTag(((FragmentActivity)host).getSupportFragmentManager(), TodoCommentFragment.class.getSimpleName());
                                                        if (fragment != null && fragment instanceof TodoCommentFragment) {
                                                            // Scroll the comment list back to the top
                                                            ((TodoCommentFragment)fragment).recyclerView.scrollToPosition(0);
                                                        }
                                                    }

                                                }
                                            }, 300);
                                        }
                                    });
                        }
                        validated = true;
                    }
                });
                return;
            }

            // Only a title that differs from the item's name is sent, so blurring an unchanged
            // title sends nothing.
            if (!TextUtils.equals(text, getTitle())) {
                if (listener != null) {
                    listener.onUpdateTodoName(text);
                }
            }
        }
        if (hasFocus) {
            focused = true;
        } else {
            focused = false;
        }
        // Reached for a non-empty title, and on any focus gain or finishing-activity case.
        validated = true;
    }
}
