package com.belrazo.binder.ui.chat;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.arch.lifecycle.ViewModelProviders;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.cpiz.android.bubbleview.BubblePopupWindow;
import com.cpiz.android.bubbleview.RelativePos;
import com.belrazo.binder.common.mvp.BaseFragment2;
import com.belrazo.binder.theme.BrandingManager;
import com.belrazo.binder.core.config.FeatureConfig;
import com.belrazo.binder.core.panel.ChatButtonsFragment;
import com.belrazo.binder.select.SelectBinderFragment;
import com.belrazo.binder.folder.view.FolderSelectFragment;
import com.belrazo.binder.model.entity.Attachment2;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.FeedItem;
import com.belrazo.binder.model.entity.FileEntity;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.PostEntity;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.app.AppResources;
import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import com.belrazo.binder.ui.branding.widget.BrandingImageButton;
import com.belrazo.binder.ui.common.ActivityRegistry;
import com.belrazo.binder.ui.common.AlertDialogBuilder;
import com.belrazo.binder.ui.common.CommonDialog;
import com.belrazo.binder.ui.emoji.EmojiGridFragment;
import com.belrazo.binder.ui.emoji.EmojiPanelFragment;
import com.belrazo.binder.ui.files.sign.ItemsListActivity;
import com.belrazo.binder.ui.flow.FlowPanel;
import com.belrazo.binder.ui.util.ChatMessageUtils;
import com.belrazo.binder.ui.util.CommonHelper;
import com.belrazo.binder.ui.util.ShareUtils;
import com.belrazo.binder.ui.util.SharedPrefUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.ChatItemVo;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.widget.CheckableImageButton;
import com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView;
import com.belrazo.binder.ui.widget.FteBubble;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.widget.MXActionBanner;
import com.belrazo.sdk.chat.controller.ChatConfig;
import com.belrazo.sdk.chat.impl.ChatControllerImpl;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.sdk.common.impl.UserImpl;
import com.belrazo.util.Log;
import java.util.List;
import org.parceler.Parcels;

public class ChatFragment extends BaseFragment2<ChatView> implements ChatView2, View.OnClickListener, View.OnFocusChangeListener, FeedListAdapter.OnFeedActionListener, View.OnTouchListener, FlowPanel.OnFlowListener, EmojiGridFragment.OnEmojiClickListener, EmojiPanelFragment.OnBackspaceClickListener, PendingClientViewHolder.PendingClientActionListener, AcdStatusController.RoutingListener {
    private LinearLayout bottomPanel;
    ChatFeedAdapter chatAdapter;
    private ChatControllerImpl chatController;
    private ChatConfig chatConfig;
    private LinearLayout chatButtonsLayout;
    private EmojiconAutoMentionedTextView messageInput;
    private PendingClientViewHolder attachmentPicker;
    private MXActionBanner actionBanner;
    private BrandingImageButton addFileButton;
    private CheckableImageButton attachButton;
    private ChatButtonsFragment chatButtonsFragment;
    private View bottomBar;
    private Button sendButton;
    private LinearLayout attachPanel;
    private View headerView;
    private TextView titleText;
    private ImageButton closeButton;
    private RelativeLayout animationContainer;
    private ImageView recordIcon;
    private AlphaAnimation fadeAnimation;
    private FlowPanel flowHelper;
    private TextView titleView;
    private ImageView avatarView;
    private ChatClientPendingViewModel pendingClientViewModel;
    private FlexibleRichTextView richTextView;
    private View footerView;
    private UserBinder currentBinder;
    ListView listView;
    private boolean recording;
    private int inputMode = 2;
    private BinderPage selectedPage = null;
    private FeedItem currentEntity = null;
    private String originalText = null;
    private boolean loaded = false;

    private enum PageMode {
        NORMAL_PAGE, COMMENT_PAGE, ANNOTATE_PAGE, RECORDING_PAGE, EDIT_PAGE
    }

    private void onMemberAvatarLongClick(ChatItemVo chatItemVo, View view) {
        // Long clicks are ignored for a null item and while a recording is in progress.
        if (chatItemVo == null || recording) {
            return;
        }
        // A listener registered on the controller takes over completely. No mention is inserted
        // and the bottom panel stays unchanged.
        if (chatController != null && chatController.getMemberAvatarLongClickedActionListener() != null) {
            Member member = chatItemVo.getFeed().getActor2();
            chatController.getMemberAvatarLongClickedActionListener().onAction(view, new UserImpl(member));
            return;
        }

        // Mentions are inserted only for messages from other members.
        if (!chatItemVo.isOwnMessage()) {
            insertMention(chatItemVo.getFeed());
        }

        bottomPanel.setVisibility(View.VISIBLE);
        // Send is made INVISIBLE rather than GONE, so it keeps its layout space while the record
        // icon shows on closeButton.
        if (!isDefaultStyle() && isVoiceMessageAllowed()) {
            bottomBar.setVisibility(View.VISIBLE);
            sendButton.setVisibility(View.INVISIBLE);
            closeButton.setImageResource(R.drawable.chat_action_record);
        }
    }

    private void openFeedItem(ChatItemVo chatItemVo, boolean smartBinderVisible) {
        // Pending items are not opened.
        if (chatItemVo != null && !chatItemVo.isPending()) {
            FeedItem feed = chatItemVo.getFeed();
            ActivityRegistry.openFeed(getHostActivity(), feed, smartBinderVisible);
        }
    }

    private void openDetailFragment() {
        Bundle args = super.getArguments();
        UiUtils.startFragment(getContext(), ActivityRegistry.getActivityClass(8), MemberRequestsFragment.class, args);
    }

    private void moveFileToFolder(FileEntity file) {
        if (file == null) {
            return;
        }
        Bundle prsntrArgs = new Bundle();
        prsntrArgs.putString("sourceBoardId", getBinderId());
        prsntrArgs.putBoolean("only_show_folders", true);
        prsntrArgs.putInt("action_module", 2);
        prsntrArgs.putString("action_type", "action_move_files");
        // The fragment must have been created with arguments, because they are dereferenced here
        // without a check.
        prsntrArgs.putParcelable("UserBinderVO", super.getArguments().getParcelable("UserBinderVO"));

        BinderFileVO binderFileVO = new BinderFileVO();
        binderFileVO.setItemId(file.getId());
        binderFileVO.setObjectId(file.getObjectId());
        prsntrArgs.putParcelable("entity", Parcels.wrap(binderFileVO));
        prsntrArgs.putInt("action_id", 126);
        prsntrArgs.putBoolean("arg_jump_to_select_folder_fragment", true);

        UiUtils.showFragment(getHostActivity(), ActivityRegistry.getActivityClass(8), FolderSelectFragment.class.getName(), prsntrArgs, FolderSelectFragment.CLASS_NAME);
    }

    private void copyFeedToBinder(FeedItem feedItem, List<FileEntity> files, List<BinderPage> pages) {
        if (feedItem == null) {
            return;
        }
        Bundle prsntrArgs = new Bundle();
        prsntrArgs.putString("sourceBoardId", getBinderId());
        prsntrArgs.putInt("action_module", 2);

        // The copy action type and id are set only when there are files. The presenter receives
        // the files before the picker opens.
        if (files != null && !files.isEmpty()) {
            prsntrArgs.putString("action_type", "action_copy_feed_resource");
            prsntrArgs.putInt("action_id", 124);
            if (presenter != null) {
                ((ChatView) presenter).prepareCopyFiles(files);
            }
        }

        prsntrArgs.putBoolean("only_show_folders", true);
        boolean showCreateBinder = FeatureConfig.getInstance().isEnabled(R.bool.enable_create_binder);
        prsntrArgs.putBoolean("show_create_binder", showCreateBinder);
        prsntrArgs.putBoolean("show_current_binder", isPresenterActive());
        prsntrArgs.putParcelable("UserBinderVO", super.getArguments().getParcelable("UserBinderVO"));

        // Without a presenter, or when it does not allow picking a binder, the flow goes straight
        // to folder selection in the current binder.
        if (presenter == null || !((ChatView) presenter).canSelectBinder()) { // go to folder selection
            prsntrArgs.putBoolean("arg_jump_to_select_folder_fragment", true);

            UiUtils.showFragment(getHostActivity(), ActivityRegistry.getActivityClass(8), FolderSelectFragment.class.getName(), prsntrArgs, FolderSelectFragment.CLASS_NAME);
        } else {
            UiUtils.showFragment(getHostActivity(), ActivityRegistry.getActivityClass(8), SelectBinderFragment.class.getName(), prsntrArgs, "select_binder_fragment");
        }
    }

    private void showMessagingDisabledDialog() {
        // currentBinder must be set. Inbox binders get the "no other members" text, all others the
        // "all users must be in the conversation" text.
        String title = AppResources.getString(currentBinder.isInbox() ? R.string.Messaging_disabled : R.string.Messaging_Inactive);
        String message = AppResources.getString(currentBinder.isInbox() ? R.string.There_are_no_other_members_in_this_conversation : R.string.You_can_only_send_messages_when_all_users_are_in_the_conversation);
        new AlertDialogBuilder(getContext()).setTitle(title).setMessage(message).setNegativeButton(AppResources.getString(R.string.Dismiss), null).show();
    }

    //update attach panel according current status
    private void updateAttachPanel() {
        // The attach panel and the extras panel are mutually exclusive. Opening one unchecks and
        // hides the other.
        if (attachPanel != null && attachButton != null) {
            if (attachButton.isChecked()) {
                //collapse the keyboard
                UiUtils.hideKeyboard(messageInput.getContext(), messageInput);
                // The input keeps focus while the keyboard is hidden, so the panel takes the
                // keyboard's place.
                messageInput.requestFocus();
                attachPanel.setVisibility(View.VISIBLE);
                //collapse others
                if (chatButtonsLayout != null && addFileButton != null && addFileButton.isSelected()) {
                    addFileButton.setSelected(false);
                    chatButtonsLayout.setVisibility(View.GONE);
                }
            } else {
                UiUtils.showKeyboard(messageInput.getContext(), messageInput);
                attachPanel.setVisibility(View.GONE);
            }
        }
    }

    private void updateExtrasPanel() {
        if (chatButtonsLayout == null || addFileButton == null) {
            return;
        }

        //collapse the keyboard
        UiUtils.hideKeyboard(messageInput.getContext(), messageInput);
        if (addFileButton.isSelected()) {
            messageInput.requestFocus();
            chatButtonsLayout.setVisibility(View.VISIBLE);
            if (attachPanel != null && attachButton != null && attachButton.isChecked()) {
                attachButton.setChecked(false);
                attachPanel.setVisibility(View.GONE);
            }
        } else {
            chatButtonsLayout.setVisibility(View.GONE);
            if (chatButtonsFragment != null) chatButtonsFragment.onCollapsed();
        }

    }

    private void showCallBackDialog(Member member) {
        if (member == null) {
            return;
        }
        // No call-back dialog is shown for the current user.
        if (member.isMyself()) {
            return;
        }
        CommonDialog.DialogBuilder builder = new CommonDialog.DialogBuilder(getHostActivity());

        String title = AppResources.getString(R.string.You_are_about_to_make_a_call);
        String name = ShareUtils.getDisplayName(member);
        String message = AppResources.getFormattedString(R.string.You_are_about_to_call_back, name);

        builder.setTitle(title);
        builder.setMessage(message);
        // Both buttons report to this fragment. The ids in the extras and the dialog tag let the
        // shared click handler tell which member and which dialog the click came from.
        Bundle bundle = new Bundle();
        bundle.putString("objectId", member.getObjectId());
        bundle.putString("itemId", member.getId());
        builder.setExtras(bundle);
        builder.setPositiveButton(R.string.Call, this);
        builder.setNegativeButton(R.string.Cancel, this);
        super.showDialog(builder.create(), "dial_missed_call_dlg");
    }

    private void openItemsList() {
        Intent intent = ItemsListActivity.createIntent(getContext(), getBinderId(), currentBinder, actionBanner.getPendingDocumentsNum(), actionBanner.getPendingTransactionsNum());
        startActivity(intent);
    }

    private void showRetryDialog(UserBinder binder, int error_code, boolean team) {
        AlertDialog.Builder builder = new AlertDialogBuilder(getHostActivity());
        // 3000: no network connection
        if (error_code == 3000) {
            builder.setTitle(R.string.No_Internet_Connection).setMessage(R.string.Please_try_again_once_you_have_a_network_connection);
        } else {
            builder.setTitle(R.string.Something_went_wrong).setMessage(R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue);
        }

        builder.setNegativeButton(R.string.Dismiss, null).setPositiveButton(R.string.Retry, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Retry repeats the action that failed: the avatar action when team is true, the
                // header action otherwise. Both pass attachmentPicker.resendView.
                if (team)
                    ((ChatView) presenter).onAvatarClicked(attachmentPicker.resendView);
                else
                    ((ChatView) presenter).onHeaderClicked(attachmentPicker.resendView);
            }
        }).show();
    }

    private void showFlowItem(ChatItemVo chatItemVo) {
        // The flow panel is created lazily. The second check covers initFlow leaving it null.
        if (flowHelper == null) {
            initFlow();
        }
        if (flowHelper != null) {
            flowHelper.show(chatItemVo);
        }
    }

    private void startRecordingPage(FeedItem item) {
        if (item == null) {
            return;
        }
        openRelatedAttachment(item, PageMode.RECORDING_PAGE);
    }

    private void setState(int state) {
        if (closeButton == null) {
            return;
        }

        // Codes 101 and 102 behave the same: a record icon with no background, tinted by the
        // enabled state. 103 puts the record icon on a circle tinted with the branding color. 104
        // shows the stop icon with no tint. Any other value changes nothing.
        switch (state) {
            case 101:
            case 102:
                closeButton.setBackgroundDrawable(null);
                // The tint reflects isEnabled() at call time, so setState must be called again
                // after the enabled state changes.
                if (closeButton.isEnabled()) {
                    closeButton.setColorFilter(BrandingManager.getInstance().getBrandingColorFilter2());
                } else {
                    closeButton.setColorFilter(BrandingManager.getInstance().getDisabledGreyFilter());
                }
                closeButton.setImageResource(R.drawable.chat_action_record);
                break;

            case 103:
                closeButton.setImageResource(R.drawable.chat_action_record);
                Drawable drawable = getResources().getDrawable(R.drawable.blue_circle_bg);
                drawable.setColorFilter(BrandingManager.getInstance().getBrandingColorFilter2());
                closeButton.setBackgroundDrawable(drawable);
                closeButton.setColorFilter(BrandingManager.getInstance().getBrandingFgColorFilter());
                break;

            case 104:
                closeButton.setImageResource(R.drawable.chat_record_stop);
                closeButton.setBackgroundDrawable(null);
                closeButton.setColorFilter(null);
                break;

            default:
                break;
        }
    }

    private void setPlaceholderVisible(boolean visible) {
        if (titleView != null) {
            // The title and the placeholder animation are always shown one at a time.
            titleView.setVisibility(visible ? View.GONE : View.VISIBLE);
        }
        if (animationContainer != null) {
            animationContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    private void startBlinking() {
        // Alpha goes from 1 to 0 in 500 ms and back again, repeating without end, so one full
        // blink takes 1000 ms. It runs until fadeAnimation is cancelled, which stopRecording does.
        fadeAnimation = new AlphaAnimation(1.0f, 0.0f);
        fadeAnimation.setDuration(500);
        fadeAnimation.setRepeatCount(Animation.INFINITE);
        fadeAnimation.setRepeatMode(Animation.REVERSE);
        avatarView.startAnimation(fadeAnimation);
    }

    private void editFeedItem(final ChatItemVo chatItemVo, final PostEntity postEntity) {
        // clear Reply mode
        clearReply();
        final FeedItem feedItem = chatItemVo.getFeed();
        currentEntity = feedItem;
        if (inputMode == 0) resetListMode();
        setRecordingMode(true);

        if (feedItem != null && messageInput != null && postEntity != null) {
            String content = ChatMessageUtils.toPlainText(postEntity);
            originalText = content;
            updateInputVisibility(true);

            messageInput.setText(content);
            // The cursor is placed at the end of the loaded text.
            messageInput.setSelection(content.length());

            // The 200 ms delay gives the input, just made visible, time to settle before it takes
            // focus and the keyboard is requested.
            messageInput.postDelayed(new Runnable() {
                @Override
                public void run() {
                    messageInput.requestFocus();
                    UiUtils.showKeyboard(messageInput.getContext(), messageInput);
                }
            }, 200);
        }
    }

    /**
     * The caller supplies the tag, so the shared click handler can tell which delete dialog was
     * confirmed.
     */
    private void showDeleteToDoDialog(FeedItem feedItem, final String dlgTag) {
        if (feedItem == null)
            return;

        CommonDialog.DialogBuilder builder = new CommonDialog.DialogBuilder(getHostActivity());
        String title = AppResources.getString(R.string.Confirm);
        String message = AppResources.getString(R.string.Do_you_want_to_delete_the_to_do_item);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.Delete, this);
        builder.setNegativeButton(R.string.Cancel, this);
        Bundle bundle = new Bundle();
        bundle.putString("objectId", feedItem.getObjectId());
        bundle.putString("itemId", feedItem.getId());
        builder.setExtras(bundle);
        super.showDialog(builder.create(), dlgTag);
    }

    private void showDeleteSignFileDialog(FeedItem feedItem) {
        if (feedItem == null)
            return;

        CommonDialog.DialogBuilder builder = new CommonDialog.DialogBuilder(getHostActivity());
        String title = AppResources.getString(R.string.Dlg_title_delete_file);
        String message = AppResources.getString(R.string.Msg_delete_sign_file);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.Delete, this);
        builder.setNegativeButton(R.string.Cancel, this);
        Bundle bundle = new Bundle();
        bundle.putString("objectId", feedItem.getObjectId());
        bundle.putString("itemId", feedItem.getId());
        builder.setExtras(bundle);
        super.showDialog(builder.create(), "delete_sign_file_dlg");
    }

    private void showShareTips(View view) {
        try {
            LayoutInflater layoutInflater = LayoutInflater.from(getContext());
            View bubbleContent = layoutInflater.inflate(R.layout.bubble_share_content, null);
            FteBubble bubbleView = (FteBubble) bubbleContent.findViewById(R.id.bubble_layout);
            BubblePopupWindow bubbleShown = new BubblePopupWindow(bubbleContent, bubbleView);
            bubbleShown.i(true);
            bubbleShown.j(true);
            bubbleShown.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    // Any dismissal writes false under the sharing_content_tips preference.
                    SharedPrefUtils.put(AppResources.getAppContext(), "sharing_content_tips", Boolean.FALSE);
                }
            });
            RelativePos direct = new RelativePos(2, 1);
            // Offsets are given in dp and converted to pixels. At density 2.0 they become -30 px
            // and -60 px.
            bubbleShown.showArrowTo(view, direct, -UiUtils.dpToPx(AppResources.getAppContext(), 15.0F), -UiUtils.dpToPx(AppResources.getAppContext(), 30.0F));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onEmailShareClick(FeedItem feedItem, int position) {
        if (feedItem == null) {
            Log.e("chat_fragment", "onEmailResourceShareClick(), feed is null");
            return;
        }

        // A null feed is logged. A feed without a target is ignored silently.
        if (feedItem.getFeedTarget() == null) {
            return;
        }
        Attachment2 attachment = getItemAt(feedItem, position);
        applyMessageAction(feedItem, attachment);
    }

    private void openResource(FeedItem feedItem, Integer position) {
        Attachment2 attachment = getItemAt(feedItem, position);
        // A missing attachment is logged. An attachment without a file does nothing.
        if (attachment == null) {
            Log.e("chat_fragment", "No resource");
            return;
        }

        FileEntity resource = attachment.getFile();
        if (resource != null) {
            ActivityRegistry.openFile(getHostActivity(), feedItem.getUserboardRef(), resource);
        }
    }

    private void forwardResource(FileEntity resource) {
        if (presenter != null) {
            ((ChatView) presenter).forwardFile(resource, null);
        }
    }

    private void animatePositions(float leftSlide, float rightSlide) {
        // Only the button is clamped to [0, screenWidth - buttonWidth]; the container is not.
        // Example: screen 1080, button 120, x 50, slide 80 gives -30, which becomes 0. The same
        // inputs with x 1000 and slide -80 give 1080, which becomes 960.
        float newCloseButtonX = closeButton.getX() - leftSlide;
        // keep the button inside the screen
        if (newCloseButtonX < 0) {
            newCloseButtonX = 0;
        } else if (newCloseButtonX > UiUtils.getScreenSize(getHostActivity()).width - closeButton.getWidth()) {
            newCloseButtonX = UiUtils.getScreenSize(getHostActivity()).width - closeButton.getWidth();
        }

        float newConRightX = animationContainer.getX() - rightSlide;
        ObjectAnimator conAnim = ObjectAnimator.ofFloat(animationContainer, "x", animationContainer.getX(), newConRightX);

        ObjectAnimator canAnim = ObjectAnimator.ofFloat(closeButton, "x", closeButton.getX(),
                newCloseButtonX);
        AnimatorSet animset = new AnimatorSet();
        animset.playTogether(canAnim, conAnim);
        // A zero duration makes the views jump straight to the new x, so repeated calls follow the
        // finger without queued animations.
        animset.setDuration(0);
        animset.start();

    }

    private void slideCancel(float slideX) {
        float newConRightX = animationContainer.getX() - slideX;
        ObjectAnimator conAnim = ObjectAnimator.ofFloat(animationContainer, "x", animationContainer.getX(),
                newConRightX);

        AnimatorSet animset = new AnimatorSet();
        animset.playTogether(conAnim);
        animset.setDuration(0);
        animset.start();
    }

    private void moveRecordButton(float slideX) {
        animatePositions(slideX, slideX);
        positionRecordIcon();
        recordIcon.setVisibility(View.VISIBLE);
    }

    private void stopRecording() {
        Log.d("chat_fragment", "stopRecording");
        // The recorder is stopped before the upload starts. Keep-screen-on is cleared only when a
        // flow panel exists and is hidden. With no flowHelper the flag is left as it is.
        VoiceRecorder.getInstance().stop2(false);

        if (flowHelper != null && !flowHelper.isShowing()) {
            CommonHelper.setKeepScreenOn(false, getHostActivity());
        }
        // The flag is cleared before the upload, because avatar long clicks are ignored while
        // recording is true.
        recording = false;

        uploadRecording2();
        setPlaceholderVisible(false);
        if (fadeAnimation != null) {
            fadeAnimation.cancel();
        }

        // The scroll is posted so it runs after the list has taken in the new item. An empty
        // adapter passes -1 here.
        listView.post(new Runnable() {
            @Override
            public void run() {
                if (chatAdapter != null) {
                    listView.setSelection(chatAdapter.getCount() - 1);
                }
            }
        });
    }

    private void switchToChatMode() {
        if (chatAdapter != null) {
            // The adapter is notified so that existing rows are redrawn in chat mode.
            chatAdapter.setListMode(FeedListAdapter.Mode.CHAT);
            chatAdapter.notifyDataSetChanged();
        }
    }

    // Replaces the presenter and view model with ones bound to the given binder
    private void switchToBinder(UserBinder binder) {
        // The old presenter is detached and cleaned up before a new one is created, so at most one
        // presenter is attached to this view.
        if (presenter != null) {
            ((ChatView) presenter).detachView();
            presenter.cleanup();
            presenter = null;
        }
        // The stored UserBinderVO is replaced so that later reads of that argument, such as in
        // move and copy, refer to the new binder.
        if (getArguments() != null) {
            getArguments().putParcelable("UserBinderVO", Parcels.wrap(UserBinderVO.fromUserBinder(binder)));
        }
        ((ChatView) (presenter = new ChatPresenterImpl())).initialize(binder);
        presenter.setActive(true);
        // The controller is looked up by binder id and may be null. In that case chatConfig keeps
        // its previous value.
        ChatControllerImpl controller = (ChatControllerImpl) ActionListenerManager.getInstance()
                .getObject(binder.getBinderId(), "ChatController");
        chatController = controller;
        if (controller != null) {
            chatConfig = controller.getChatConfig();
        }
        PendingViewModelFactory factory = new PendingViewModelFactory(ChatClientPendingViewModel.createRepository(binder.getBoard()));
        (pendingClientViewModel = ViewModelProviders.of(getHostActivity(), factory).get(ChatClientPendingViewModel.class)).load();
        ((ChatView) presenter).attachView(this);
    }

}
