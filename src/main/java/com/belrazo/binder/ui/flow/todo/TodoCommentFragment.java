package com.belrazo.binder.ui.flow.todo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.belrazo.binder.core.config.FeatureConfig;
import com.belrazo.binder.select.ForwardBinderFragment;
import com.belrazo.binder.model.entity.Binder;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.FeedItem;
import com.belrazo.binder.model.entity.PostEntity;
import com.belrazo.binder.model.entity.TodoReference;
import com.belrazo.binder.ui.app.AppResources;
import com.belrazo.binder.ui.common.ActivityRegistry;
import com.belrazo.binder.ui.common.CommonDialog;
import com.belrazo.binder.ui.flow.AbsFlowDetailsFragment;
import com.belrazo.binder.ui.flow.BinderHelper;
import com.belrazo.binder.ui.util.PostUtils;
import com.belrazo.mepsdk.util.ClipboardUtil;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderTodoVO;
import com.belrazo.binder.ui.vo.ChatItemVo;
import com.belrazo.mepsdk.R;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.sdk.chat.impl.ChatControllerImpl;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

import net.londatiga.android.ActionItem;

import org.parceler.Parcels;

public class TodoCommentFragment extends AbsFlowDetailsFragment<TodoDetailPresenter, BinderTodo, TodoItemView> implements TodoDetailView {

    public final static String TAG = TodoCommentFragment.class.getSimpleName();

    /**
     * Registered in onCreate and unregistered in onDestroy, so it only fires while this fragment
     * exists; on a matching action it finishes the whole host activity, not just this fragment.
     */
    BroadcastReceiver killReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("action_kill_activity")) {
                TodoCommentFragment.this.getActivity().finish();
            }
        }
    };

    /**
     * Left empty so this screen adds no entries of its own when the base class builds a context
     * menu.
     */
    @Override
    protected void onBuildContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // do nothing
    }

    @Override
    protected TodoItemView createFlowView() {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.layout_todo_details, null, false);
        return new TodoItemView(getContext(), view, this);
    }

    public void updateComment(String text) {
        // replyTarget is null for a plain new comment, or the feed item chosen by the edit action
        // (1021). It is cleared afterwards so the next send does not reuse it.
        presenter.updateTodoComment(replyTarget, text, parseMentions(text));
        replyTarget = null;
    }

    @Override
    protected long getDueDate() {
        // Prefers the base class value and falls back to the to-do's own due date only when that
        // value is 0. If the base returns 0 and flow is null, the result stays 0.
        long duDate = super.getDueDate();
        if (duDate == 0) {
            duDate = flow != null ? flow.getDueDate() : 0;
        }
        return duDate;
    }

    @Override
    protected FeedItem getBinderFeed() {
        // Reads flow without a null check, so flow must already be set by onCreate or showTodo.
        return flow.getBinderFeed();
    }

    @Override
    protected boolean isPriority() {
        return flow.isFlagged();
    }

    @Override
    protected long getRemindDate() {
        return flow.getRemindTime();
    }

    @Override
    protected boolean showBackButton() {
        // True only when a presenter exists, it reports canAddFile, and the chat config allows
        // adding files. addFileEnabled stays true when no ChatController is registered for this
        // binder id or it has no config. In that case the result depends only on the presenter.
        boolean addFileEnabled = true;
        ChatControllerImpl chatController = (ChatControllerImpl)ActionListenerManager.getInstance().getObject(getBinderId(), "ChatController");
        if(chatController != null && chatController.getChatConfig() != null) {
            addFileEnabled = chatController.getChatConfig().isAddFileEnabled();
        }
        return presenter != null && presenter.canAddFile() && addFileEnabled;
    }

    @Override
    public void refreshAttachments() {
        Log.i(TAG, "updateUI");
        // contentView is null before the view is created. Rebinding the whole flow redraws the
        // attachments with it.
        if (contentView != null) {
            contentView.bind(flow);
        }
    }

    @Override
    public void showDueDate(long time) {
        Log.i(TAG, "setDueDate: time={}", time);
        if (contentView != null) {
            contentView.setDueDate(time);
        }
    }

    @Override
    public void onMoveFinished() {
        Toast.makeText(getActivity(), R.string.Move_successfully, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onCopyFinished() {
        Toast.makeText(getActivity(), R.string.Forwarded_successfully, Toast.LENGTH_LONG).show();
    }

    @Override
    public void openFlowDetail() {
        // Request code 256 and this fragment as target let the picker reach back here. The to-do
        // is copied into a BinderTodoVO and wrapped with Parceler under "arg_todo".
        Fragment fragment = new BinderPickerFragment();
        fragment.setTargetFragment(this, 256);
        Bundle args = new Bundle();
        BinderTodoVO vo = new BinderTodoVO();
        vo.copyFrom(flow);
        Parcelable wrapped = Parcels.wrap(vo);
        args.putParcelable("arg_todo", wrapped);
        UiUtils.addFragment(getActivity(), fragment, args, true, BinderPickerFragment.TAG);
    }

    @Override
    public void refreshView() {
        Log.i(TAG, "closeView");
        // Closes the screen through the base class's onClose rather than redrawing it.
        super.onClose();
    }

    @Override
    protected void deleteReply(FeedItem replyFeedItem) {
        presenter.deleteComment(replyFeedItem);
    }

    @Override
    public void showTodo(BinderTodo todo) {
        // Replaces the shown to-do. When no Binder is set yet, a placeholder carrying only the
        // to-do's binder id is created so binder-based code has an id.
        this.flow = todo;
        if(binder == null) {
            binder = new Binder();
            binder.setId(todo.getBinderId());
        }
        if (contentView != null) {
            contentView.setFlow(flow);
            contentView.setEditable(isAllowed());
            contentView.setActivity(getActivity());
        }
        if (feedAdapter != null) {
            feedAdapter.notifyDataSetChanged();
        }
        updateInputBoxVisibility();
        // When editing is allowed and showKeyboard returns true, the refreshing indicator is
        // turned on after a 1000 ms delay on the main handler.
        if(isAllowed() && showKeyboard()) {
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setRefreshing(true);
                }
            }, 1000);
        }
    }

    @Override
    protected void onMoreMenu(View v) {
        List<ActionItem> actionItems = new ArrayList<>();

        // Copy stays allowed when there is no current user. Otherwise the user's isCopyAllowed
        // flag decides whether "Copy to" (1004) is offered; Delete (1002) is always offered.
        boolean isCopyAllowed = true;
        if (MyProfileInteractorImpl.getInstance().getCurrentUser() != null) {
            isCopyAllowed = MyProfileInteractorImpl.getInstance().getCurrentUser().isCopyAllowed();
        }
        if (isCopyAllowed) {
            actionItems.add(new ActionItem(1004, R.string.Copy_to));
        }
        actionItems.add(new ActionItem(1002, R.string.Delete));

        PopupMenu menu = new PopupMenu(getActivity(), v);
        // Items keep list order, all with group 0 and order 0. Their ids come back through
        // onMenuItemSelected.
        for (int i = 0; i < actionItems.size(); i++) {
            ActionItem item = actionItems.get(i);
            menu.getMenu().add(0, item.getActionId(), 0, item.getTitle());
        }
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                onMenuItemSelected(item.getItemId());
                // The click has already been handled above; returning false reports it as not
                // consumed.
                return false;
            }
        });
        menu.show();
    }

    @Override
    protected void onCustomContextItemSelected(MenuItem item, ChatItemVo vo) {
        // A null item is ignored. The comment post is read before the switch because copy (1020)
        // and edit (1021) both use it.
        if(vo == null) return;
        PostEntity postEntity = vo.getFeed().getTodoComment();
        switch (item.getItemId()) {
            case 1013:
                // remove attachment
                confirmDeleteAttachment(vo.getFeed().getTodoReference());
                break;
            case 1020:
                String copyContent = PostUtils.getCopyText(postEntity);
                ClipboardUtil.copyToClipboard(getActivity(), copyContent);
                break;
            case 1021:
                replyTarget = vo.getFeed();
                editingMessage = postEntity;
                // Stores the target, the post being edited and edit mode 5 before startEditing.
                // The next sendMessage passes replyTarget to updateComment.
                editMode = 5;
                startEditing();
                break;
            case 1022:
                // The feature flag decides between asking first and deleting the comment at once.
                if (FeatureConfig.getInstance().isEnabled(R.bool.enable_show_delete_message)) {
                    confirmDeleteReply(vo.getFeed());
                } else {
                    deleteReply(vo.getFeed());
                }
                break;
        }
    }

    @Override
    protected void sendMessage() {
        // Without an input field nothing is sent. Empty text is still passed on to updateComment.
        if (messageInput == null) {
            return;
        }
        String text = messageInput.getText().toString();
        updateComment(text);
    }

    @Override
    protected TodoDetailPresenter createController() {
        return new TodoDetailPresenter();
    }

    protected void confirmDeleteAttachment(TodoReference attachment) {
        // A null attachment is ignored. Only its objectId and id go into the dialog arguments,
        // because onClickPositive rebuilds the reference from those two values.
        if(attachment == null) return;
        // ask before deleting the attachment
        CommonDialog.DialogBuilder builder = new CommonDialog.DialogBuilder(getActivity());
        builder.setMessage(AppResources.getString(R.string.Are_you_sure_to_remove_this_attachment));
        // This fragment listens to both buttons; the dialog tag below tells its clicks apart from
        // other dialogs.
        builder.setPositiveButton(R.string.Delete, this);
        builder.setNegativeButton(R.string.Cancel, this);
        Bundle args = new Bundle();
        args.putString("objectId", attachment.getObjectId());
        args.putString("itemId", attachment.getId());
        builder.setArguments(args);
        super.showDialog(builder.build(), "delete_todo_attachment_dlg");
    }

    @Override
    protected String getBinderId() {
        // Returns "" when no to-do is loaded, so a ChatController lookup by this id then uses the
        // empty key.
        if(flow != null) {
            return flow.getBinderId();
        }
        return "";
    }

    public void deleteAttachment(TodoReference attachment) {
        if(presenter != null) {
            presenter.deleteTodoAttachment(attachment);
        }
    }

    private void onMenuItemSelected(int itemId) {
        switch (itemId) {
            case 1002:
                onDeleteClicked();
                break;
            case 1008:
                onMoveClicked();
                break;
            case 1004:
                onCopyToClicked();
                break;
        }
    }

    private void onMoveClicked() {
        Log.i(TAG, "clickOnMove");
        if(presenter != null) {
            presenter.copyOrMoveTo(true);
        }
    }

    private void onCopyToClicked() {
        Log.i(TAG, "clickOnCopyTo");
        if(presenter != null) {
            presenter.copyOrMoveTo(false);
        }
    }

    private void onDeleteClicked() {
        Log.i(TAG, "clickOnDelete");
        // Uses the application context. Only the positive button acts, by asking the presenter to
        // delete the whole to-do; cancel does nothing.
        MXAlertDialog.showConfirmDialog(AppResources.getAppContext(), null,
                AppResources.getString(R.string.Do_you_want_to_delete_the_to_do_item), R.string.Delete, R.string.Cancel, new MXAlertDialog.DialogActionCallback() {
                    @Override
                    public void onPositiveClick() {
                        if (presenter != null) {
                            presenter.deleteTodo();
                        }
                    }

                    @Override
                    public void onNegativeClick() {
                    }
                });
    }

    @Override
    public void showMoveMode(boolean forward) {
        Bundle args = new Bundle();
        args.putInt("action_id", 180);
        args.putInt("arg_start_from_tag", 3);
        // The current binder is listed only when forward is false. The source board id is added
        // only when a to-do is loaded.
        args.putBoolean("show_current_binder", !forward);
        if(this.flow != null) {
            args.putString("sourceBoardId", this.flow.getBinderId());
        }
        UiUtils.showFragment(getActivity(), ActivityRegistry.getActivityClass(8), ForwardBinderFragment.class.getName(), args, null);
    }

    @Override
    public void onClickPositive(CommonDialog dialog) {
        // Only the attachment-delete dialog is handled here; every other dialog goes to the base
        // class. The rebuilt reference carries only objectId and id.
        if ("delete_todo_attachment_dlg".equals(dialog.getTag())) {
            if(presenter != null) {
                Bundle args = dialog.getArguments();
                String objectId = args.getString("objectId");
                String itemId = args.getString("itemId");
                TodoReference attachment = new TodoReference();
                attachment.setObjectId(objectId);
                attachment.setId(itemId);
                deleteAttachment(attachment);
            }
        } else {
            super.onClickPositive(dialog);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The kill receiver is registered first, so it is active even if setup below stops early.
        IntentFilter killFilter = new IntentFilter("action_kill_activity");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(killReceiver, killFilter);

        // The to-do argument is optional. When it is absent, flow keeps its current value.
        if (super.getArguments().containsKey("BinderTodoVO")) {
            Parcelable wrapped = super.getArguments().getParcelable("BinderTodoVO");
            BinderTodoVO binderTodoVO = Parcels.unwrap(wrapped);
            this.flow = binderTodoVO.toBinderTodo();
        }

        // The binder helper, chat controller and chat config are set up only when a to-do is
        // available. onViewCreated checks for the helper for this reason.
        if(flow != null) {
            this.binderHelper = new BinderHelper(this, mPermissionHelper, this, this);
            binderHelper.setBinderId(flow.getBinderId());
            this.chatController = (ChatControllerImpl)ActionListenerManager.getInstance().getObject(flow.getBinderId(), "ChatController");
            if(chatController != null) {
               this.chatConfig = chatController.getChatConfig();
            }
        }
        // Runs even when flow is still null.
        presenter.initialize(flow);

        if (super.getArguments().containsKey("arg_start_from_tag")) {
           int startFrom = super.getArguments().getInt("arg_start_from_tag");
           // The presenter refreshes on show only when the start tag is 1. showMoveMode passes 3
           // to the next screen, which does not trigger this.
           presenter.setRefreshOnShow(startFrom == 1);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate, so no receiver outlives the fragment.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(killReceiver);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The helper is attached to the child fragment manager only if onCreate created it.
        if(binderHelper != null) binderHelper.attach(getChildFragmentManager());
    }

    @Override
    protected boolean isEditable() {
        // Editable only when a to-do is loaded, it is not completed, and the base permission check
        // passes.
        return flow != null && !flow.isCompleted() && super.isAllowed();
    }

    @Override
    protected void setBookmarked(boolean bookmarked) {
        // The bookmarked argument is ignored; the bookmark button is always hidden on this screen.
        if(bookmarkButton != null) {
           bookmarkButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected void hideMoreButton() {
        if(moreButton != null) {
           // The more button is shown only while the to-do is editable, so a completed to-do has
           // no more menu.
           moreButton.setVisibility(isEditable() ? View.VISIBLE : View.GONE);
        }
    }


}
