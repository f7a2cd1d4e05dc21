package com.belrazo.binder.ui.chat;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import com.belrazo.binder.common.adapter.AutoCompleteAdapter;
import com.belrazo.binder.theme.BrandingManager;
import com.belrazo.binder.common.mvp.BaseFragment2;
import com.belrazo.binder.model.entity.Attachment2;
import com.belrazo.binder.model.entity.BaseEntity;
import com.belrazo.binder.model.entity.BinderInfo;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.FeedItem;
import com.belrazo.binder.model.entity.FileEntity;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.Bot;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.ui.app.AppResources;
import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import com.belrazo.binder.ui.branding.widget.BrandingImageButton;
import com.belrazo.binder.ui.common.AlertDialogBuilder;
import com.belrazo.binder.ui.common.CommonDialog;
import com.belrazo.binder.ui.emoji.EmojiHelper;
import com.belrazo.binder.ui.emoji.EmojiPanel;
import com.belrazo.binder.ui.files.FilesView;
import com.belrazo.binder.ui.flow.FlowPanel;
import com.belrazo.binder.ui.util.ChatUiUtils;
import com.belrazo.binder.ui.util.CommonHelper;
import com.belrazo.binder.ui.util.DownloadUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.util.TodoHelper;
import com.belrazo.binder.ui.util.permission.PermissionHelper;
import com.belrazo.binder.ui.vo.ChatItemVo;
import com.belrazo.binder.ui.widget.CheckableImageButton;
import com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView;
import com.belrazo.core.SessionManager;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.widget.MXActionBanner;
import com.belrazo.sdk.chat.impl.ChatControllerImpl;
import com.belrazo.sdk.meet.impl.MeetImpl;
import com.belrazo.util.Log;
import java.util.ArrayList;
import java.util.List;

// One section of the chat fragment class. Members used here and declared in other
// sections:
//   private Handler handler
//   private void clearReply()
//   private void updateInputVisibility(boolean z)
//   private void scrollToPosition(int i)
//   private void sendMessage(boolean z)
//   private void setRecordingMode(boolean z)
//   private UserBinder getUserBinder()
//   private void hideOverlay()
//   private boolean isDefaultStyle()
//   private void showRetryDialog(UserBinder binder, int index, boolean flag)
//   private void openItemsList()
//   private void openDetailFragment()
//   private void showMessagingDisabledDialog()
//   private void startBlinking()
//   private void refreshMessageItem(ChatItemVo item)
//   private void dismissPopups()
//   private void updateInputHint()
//   private void setEmptyHeaderVisible(boolean z)
//   public void updateProgress(FeedItem feedItem)
//   public void showProgressMessage(int code, String message)
public class ChatFragment extends BaseFragment2<ChatView>
                          implements ChatView2,
                                     View.OnClickListener,
                                     View.OnFocusChangeListener,
                                     FeedListAdapter.Listener,
                                     View.OnTouchListener,
                                     FlowPanel.Listener,
                                     EmojiPanel.Listener,
                                     EmojiHelper.Listener,
                                     PendingClientViewHolder.PendingClientActionListener, AcdStatusController.RoutingListener {

    private ChatControllerImpl chatController;
    private ChatClientPendingViewModel pendingViewModel;
    ChatFeedAdapter chatAdapter;
    private AutoCompleteAdapter autoCompleteAdapter;
    private LinearLayout chatButtonsLayout;

    private View bannerView;
    private View contentView;
    private View headerView;
    private CheckableImageButton attachButton;
    private LinearLayout attachPanel;
    private BrandingImageButton brandingButton;
    private TextView hintText;
    private TextView inboxContent;
    private EmojiconAutoMentionedTextView messageInput;
    private BrandingImageButton addFileButton;
    private MXActionBanner actionBanner;
    private View overlayView;
    private FlexibleRichTextView richTextView;
    private FlexibleRichTextView richTextView2;
    private ImageView avatarView;
    private TextView titleView;
    private PendingClientViewHolder attachmentPicker;
    private FlowPanel flowHelper;
    private CommonDialog actionHelper;
    private Handler typingHandler;
    /**
     * Starts at 2; resetListMode puts it back to this value.
     */
    private int inputMode = 2;
    private long lastUpdateTime = 0;

    ListView listView;
    private ChatItemVo chatItem;
    private ChatItemVo selectedItem = null;
    private FileEntity currentEntity = null;
    private BinderPage selectedEntity = null;
    private FeedItem currentBinder = null;
    private LinearLayout inboxBanner;

    private String originalText = null;
    private UserBinder currentBinder2;
    private boolean recording;
    private boolean pendingRefresh = false;
    private FeedItem selectedFeed = null;
    private long recordStartTime = 0L;

    @Override
    public void updateMemberState(BaseEntity item, boolean isWelcomeItem) {
        if (item == null) {
            return;
        } else {
            int index = 0;
            String bid = "";
            if (item instanceof FeedItem) {
                FeedItem feedItem = (FeedItem) item;
                bid = feedItem.getBinderId();
                index = chatAdapter.findReverseIndexById(feedItem.getId());
            }

            // Items from another binder are dropped before any scrolling or state change, so a
            // feed opened elsewhere never moves this list.
            if (!bid.equals(getUserBinder().getBoardId())) {
                Log.w("chat_fragment", "scrollToFeed: not this binder, skip!");
                return;
            }

            // When the feed is already loaded, the list scrolls to it and the pending selection is
            // cleared. For a welcome item not yet loaded, it is kept in selectedFeed while unread
            // state is updated and more items load.
            if (index != -1) {
                if (chatAdapter != null) {
                    chatAdapter.updateItem(item);
                }
                scrollToPosition(index);
                selectedFeed = null;
                Intent intent = new Intent("action_open_binder_file");
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);

            } else if (isWelcomeItem) {
                selectedFeed = (FeedItem) item;
                presenter.updateUnread(null, selectedFeed.getFeedSequence());
                presenter.showLoadingMore();

            }
        }
    }

    @Override
    public void showMessageTime(Member member, long time) {
        // Only members other than the current user are queued, and only when there is no presenter
        // or it cannot send. The handler gets what=1 and arg1=2 with a one-member list, and the
        // time is carried under "chat_feed_timestamp".
        if (member != null && !member.isMyself() && (presenter == null || !presenter.canSend())) {
            List<Member> members = new ArrayList<>();
            members.add(member);
            Message msg = typingHandler.obtainMessage(1, 2, 0, members);
            Bundle bundle = new Bundle();
            bundle.putLong("chat_feed_timestamp", time);
            msg.setData(bundle);
            typingHandler.sendMessage(msg);
        }
    }

    @Override
    public void updateBinderItem(int reverseIndex, UserBinder userBinder, boolean canDismiss) {
        showRetryDialog(userBinder, reverseIndex, canDismiss);
    }

    @Override
    public void reloadItems() {
        if (chatAdapter != null) {
            // Hidden items are removed only when the presenter can send. The adapter is notified
            // either way.
            if (presenter.canSend()) {
                chatAdapter.removeHiddenItems();
            }
            chatAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onInviteClicked(View v) {
        // While the presenter reports a selection, the click is only logged. Otherwise the picker
        // shows its sending state before the presenter handles the avatar click.
        if (presenter != null && presenter.isSelected()) {
            Log.i("chat_fragment", "onSendInvitation: notify callback");
        } else {
            if (attachmentPicker != null) {
                attachmentPicker.showSending();
            }
            if (presenter != null) {
                presenter.onAvatarClicked(v);
            }
        }

    }

    @Override
    public boolean isEditing() {
        if (listView == null || chatAdapter == null) {
            return true;
        }
        int count = listView.getChildCount();
        if (count <= 0) {
            return true;
        }
        // Returns true when the list or adapter is absent or has no children. Otherwise it is true
        // only when bannerView is the last visible child.
        return listView.getChildAt(count - 1) == bannerView;
    }

    public boolean dismissPanels() {
        // At most one panel is closed per call. performClick runs the button's own click handling
        // instead of hiding the panel directly. A true result means a panel was closed.
        if ((chatButtonsLayout != null) && (chatButtonsLayout.getVisibility() == View.VISIBLE) &&
                (addFileButton != null) && addFileButton.isSelected()) {
            addFileButton.performClick();
            return true;
        }
        if ((attachPanel != null) && (attachPanel.getVisibility() == View.VISIBLE) &&
                (attachButton != null) && attachButton.isChecked()) {
            attachButton.performClick();
            return true;
        }
        return false;
    }


    @Override
    public void showItems(List<FeedItem> items) {
        Log.i("chat_fragment", "notifyItemsUpdated {}", items);
        if (chatAdapter == null) {
            return;
        }

        boolean shouldRefresh = false;
        for (FeedItem item : items) {
            // dismiss the dialog opened for this feed
            if (actionHelper != null && actionHelper.isAdded()) {
                Bundle args = actionHelper.getArguments();
                String boardId = args.getString("objectId");
                String feedId = args.getString("itemId");
                if (item.isServerFeed() && (item.getBinderId().equals(boardId)) && item.getId().equals(feedId)) {
                    actionHelper.dismiss();
                    actionHelper = null;
                }
            }

            // if the feed is progress update feed, don't refresh view but update progress
            if (!item.isServerFeed() && (item.getStage() == 10)) {
                updateProgress(item);
                continue;
            }
            shouldRefresh = true;
        }
        // The reset and notify run once per batch, not once per item.
        if (shouldRefresh) {
            chatAdapter.resetDecoratedFeedType(items);
            if (chatAdapter.hadOfflineFeeds) {
                chatAdapter.removeHiddenItems();
            }
            chatAdapter.notifyDataSetChanged();
        }
    }

    public void showFileActions() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        PermissionHelper.Callback callback = new PermissionHelper.Callback() {
            @Override
            public void onPermissionGranted(int requestCode) {
                if (selectedItem != null) {
                    DownloadUtils.saveFiles(getActivity(), (FilesView) presenter, selectedItem.getFeed(), new DownloadUtils.Callback() {
                        @Override
                        public void onAttachmentReady(String path, Attachment2 item) {
                            if (presenter != null) {
                                presenter.onAttachmentReady(path, item);
                            }
                            selectedItem = null;
                        }

                        @Override
                        public void onPagesSelected(String s, List<BinderPage> pages, boolean b) {
                            if (presenter != null) {
                                presenter.showParticipants(s, pages, b);
                            }
                            selectedItem = null;
                        }
                    });
                } else if (currentEntity != null) {
                    DownloadUtils.saveFileEntity(getActivity(), (FilesView) presenter, currentEntity, new DownloadUtils.Callback() {
                        @Override
                        public void onAttachmentReady(String path, Attachment2 item) {
                            if (presenter != null) {
                                presenter.onAttachmentReady(path, item);
                            }
                            currentEntity = null;
                        }

                        @Override
                        public void onPagesSelected(String s, List<BinderPage> pages, boolean b) {
                            if (presenter != null) {
                                presenter.showParticipants(s, pages, b);
                            }
                            currentEntity = null;
                        }
                    });
                } else if (selectedEntity != null) {
                    DownloadUtils.saveBinderPage(getActivity(), (FilesView) presenter, selectedEntity, new DownloadUtils.Callback() {
                        @Override
                        public void onAttachmentReady(String path, Attachment2 item) {
                            if (presenter != null) {
                                presenter.onAttachmentReady(path, item);
                            }
                            selectedEntity = null;
                        }

                        @Override
                        public void onPagesSelected(String s, List<BinderPage> pages, boolean b) {
                            if (presenter != null) {
                                presenter.showParticipants(s, pages, b);
                            }
                            selectedEntity = null;
                        }
                    });
                }
            }
        };

        // Request code 20160 ties this permission request to the callback. Only the first non-null
        // of selectedItem, currentEntity and selectedEntity is saved. Each callback clears its own
        // field, so a later grant does not save the same object again.
        mPermissionHelper.requestPermission(activity, 20160, callback);
    }

    @Override
    public void openEmojiPicker(View anchor) {
        if (messageInput != null)
            EmojiHelper.showEmojiPicker(messageInput);
    }

    @Override
    public void sharePages(final int menuId, final String text) {
        // A toast is shown only when a presenter exists and reports the menu item as not handled.
        if (presenter != null && !presenter.onMenuItemSelected(menuId, text)) {
            UiUtils.showToast(AppResources.getAppContext(), R.string.Pages_are_not_ready_for_sharing_Please_try_again);
        }
    }

    @Override
    public void setUnreadCount(int count) {
        Log.d("chat_fragment", "showPendingDocuments(), pendingDocumentsCount = {}", count);
        if (actionBanner != null) {
            actionBanner.setPendingDocumentsNum(count);
        }
    }

    public void startMeetAction(FeedItem feedItem) {
        if (feedItem == null) {
            return;
        }

        BinderInfo binder = feedItem.getFlow();
        if (binder == null) {
            return;
        }

        BaseEntity be = binder.getEntity();
        // Only a flow whose entity is a UserBinder starts the meet action, and only when the
        // controller has an edit-meet listener.
        if (be instanceof UserBinder) {
            if (chatController != null && chatController.getEditMeetActionListener() != null) {
                chatController.getEditMeetActionListener().onAction(null, new MeetImpl((UserBinder) be));
            }
        }
    }

    public void resetListMode() {
        // Mode 2 is also the field's initial value, so this restores the starting input mode
        // before the hint is refreshed.
        inputMode = 2;
        updateInputHint();
    }

    @Override
    public void showAttachments(List<Bot> attachments) {
        ChatUiUtils.updateBots(autoCompleteAdapter, attachments);
    }

    @Override
    public void setRefreshing(boolean enable) {
        if (pendingViewModel != null) {
            pendingViewModel.setRefreshing(enable);
        }
    }

    @Override
    public void showMessage(FeedItem message) {
        Log.d("chat_fragment", "startRecording");
        if (message == null) {
            Log.e("chat_fragment", "startRecording recordingFeed = null");
            return;
        }

        chatItem = ChatItemVo.fromFeedItem(message);
        if (chatItem != null) {
            // recording is set only when the feed converts to a ChatItemVo. A null conversion
            // leaves the recorder untouched.
            recording = true;
            if (flowHelper != null) {
                flowHelper.hide();
            }
            CommonHelper.lockOrientation(true, getActivity());
            VoiceRecorder.getInstance().start();
            // The recording clock restarts from 0 and message 0 on the handler drives it.
            // Orientation stays locked for the rest of the recording.
            recordStartTime = 0L;
            handler.sendEmptyMessage(0);
            if (isDefaultStyle()) {
                startBlinking();
            }
        }
    }

    @Override
    public void showSharePrompt(String title, String message, FileEntity entity) {
        DownloadUtils.downloadFile(getActivity(), Uri.parse(title.toString()), message);
        TodoHelper.handleFileEntity(entity);
    }


    @Override
    public void setPageIndex(int index) {
        if (overlayView != null) {
            // The overlay shows only for a positive count. At zero or below it hides, and the rich
            // text keeps its previous content.
            overlayView.setVisibility(index > 0 ? View.VISIBLE : View.GONE);
        }

        if (richTextView != null && index > 0) {
            if (index == 1) {
                // Integer.toHexString includes the alpha byte, so 0xFF1A73E8 becomes "#ff1a73e8".
                // With one invite only the colour is formatted; with more, the count is passed as
                // the second argument.
                richTextView.setText(String.format(getResources().getString(R.string.you_have_one_pending_invites_to_approve), "#" + Integer.toHexString(BrandingManager.getInstance().getBrandingColor2())));
            } else {
                String text = String.format(getResources().getString(R.string.you_have_number_pending_invites_to_approve), "#" + Integer.toHexString(BrandingManager.getInstance().getBrandingColor2()), index);
                richTextView.setText(text);
            }
        }
    }

    @Override
    public void setActionsEnabled(boolean enabled) {
        if (inboxBanner != null) {
            // currentBinder2 must be non-null whenever inboxBanner exists. The banner and empty
            // header both appear only for an inbox binder with actions enabled.
            inboxBanner.setVisibility(currentBinder2.isInbox() && enabled ? View.VISIBLE : View.GONE);
            setEmptyHeaderVisible(currentBinder2.isInbox() && enabled);
        }

        if (enabled) {
            boolean inboxEnabled = MyProfileInteractorImpl.getInstance().getCurrentUser().isInboxEnabled();
            if (hintText != null) {
                // With inbox disabled, the hint names the session user ("Inbox from" plus the
                // name). Otherwise a generic help line is shown.
                hintText.setText(!inboxEnabled ? AppResources.getFormattedString(R.string.Inbox_from_x, SessionManager.getInstance().getSession().getUser().getName()) : AppResources.getString(R.string.Need_help_on_something_shared_here));
            }
            if (inboxContent != null) {
                inboxContent.setText(AppResources.getString(inboxEnabled ? R.string.Forward_content_to_your_conversations_using_the_Copy_To_feature_on_each_object : R.string.Things_like_statements_reports_invoices_etc_created_by_the_org_are_sent_to_these_inboxes));
            }
        }
    }

    @Override
    public void showStatusCode(int code) {
        AlertDialog.Builder builder = new AlertDialogBuilder(getActivity());
        // Only code 3000 sets a title and message. Any other code shows a dialog with just Dismiss
        // and Retry.
        if (code == 3000) {
            builder.setTitle(R.string.No_Internet_Connection).setMessage(R.string.Please_try_again_once_you_have_a_network_connection);
        }
        builder.setNegativeButton(R.string.Dismiss, null).setPositiveButton(R.string.Retry, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Retry only calls scrollToBottom on the presenter. Dismiss has no listener.
                if (presenter != null) {
                    presenter.scrollToBottom();
                }
            }
        }).show();
    }


    @Override
    public void appendItems(List<FeedItem> items) {
        Log.i("chat_fragment", "notifyItemsDeleted {}", items);
        if (chatAdapter == null) {
            return;
        }

        if (items == null || items.isEmpty()) {
            return;
        }

        // the update should be reflect on the list
        for (FeedItem feedItem : items) {
            // Popups are dismissed before the feed leaves the adapter, while the flow panel still
            // holds it. The list is notified once after all removals.
            if (flowHelper != null && flowHelper.containsFeed(feedItem)) {
                dismissPopups();
            }
            chatAdapter.removeFeed(feedItem);
        }

        chatAdapter.notifyDataSetChanged();

    }

    @Override
    public void showUserList(List<Member> users) {
        ChatUiUtils.updateMembers(autoCompleteAdapter, users);
    }

    @Override
    public void showErrorCode(int menuId, final String message) {
        if (presenter != null && !presenter.onMenuItemSelected(menuId, message)) {
            UiUtils.showToast(AppResources.getAppContext(), R.string.Resource_are_not_ready_for_sharing_Please_try_again);
        }
    }

    public void toggleEmojiPanel() {
        if (addFileButton != null) {
            // Only the selected state flips. Showing or hiding the panel is left to whatever
            // reacts to that state.
            addFileButton.setSelected(!addFileButton.isSelected());
        }
    }

    @Override
    public void onPlayCompleted(ChatItemVo feed) {
        Log.i("chat_fragment", "onPlayCompleted: feed={}");
        refreshMessageItem(feed);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // An EditDescriptionDialog still registered as "descriptionEditor", for example after the
        // activity is recreated, gets the presenter as its listener again.
        Fragment dialog = getFragmentManager().findFragmentByTag("descriptionEditor");
        if (dialog instanceof EditDescriptionDialog) {
            EditDescriptionDialog dialogFragment = (EditDescriptionDialog) dialog;
            dialogFragment.setListener(presenter);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result for request 141 is handled. data is read without a null check.
        // isSuccess maps to status 200 and its absence or false maps to 0.
        if (requestCode == 141 && resultCode == Activity.RESULT_OK) {
            if (attachmentPicker != null) {
                attachmentPicker.showStatus(data.getBooleanExtra("isSuccess", false) ? 200 : 0);
                attachmentPicker.refreshView();
            }
        }
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.tv_cancel) {
            clearReply();
        } else if (id == R.id.tv_save) {
            String text = (messageInput != null) ? messageInput.getText().toString() : "";
            // Empty or whitespace-only input is ignored and leaves the reply state as it is.
            if (TextUtils.isEmpty(text.trim())) {
                return;
            }

            // When this check on the typed text and originalText holds, the reply is dropped and
            // nothing is sent.
            if ((messageInput != null) && c.a.a.a.a.e_2.c(text, originalText)) {
                clearReply();
                return;
            }

            // currentBinder and originalText are cleared only after sendMessage(true), so both are
            // still set while it runs.
            sendMessage(true);
            setRecordingMode(false);
            updateInputVisibility(false);
            currentBinder = null;
            originalText = null;

            // The keyboard is hidden through the window token of the activity's content view, not
            // the input field.
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getActivity().findViewById(android.R.id.content).getWindowToken(), 0);
        } else if (id == R.id.btn_close_notification) {
            hideOverlay();
        } else if (id == R.id.pending_invites_holder) {
            openDetailFragment();
        } else if (id == R.id.action_banner) {
            openItemsList();
        } else if (id == R.id.et_input) {
            // Tapping the input closes the attach panel and the button row if either is open.
            if ((attachPanel != null) && (attachButton != null) && attachButton.isChecked()) {
                attachButton.setChecked(false);
                attachPanel.setVisibility(View.GONE);
            }
            if (addFileButton.isSelected()) {
                addFileButton.setSelected(false);
                chatButtonsLayout.setVisibility(View.GONE);
            }
        } else if (id == R.id.iv_pending_icon) {
            showMessagingDisabledDialog();
        } else if (id == R.id.iv_inbox_warn_close) {
            // Closing the inbox warning also turns off swipe on the presenter and hides the empty
            // header.
            if (inboxBanner != null) {
                inboxBanner.setVisibility(View.GONE);
            }
            presenter.setSwipeEnabled(false);
            setEmptyHeaderVisible(false);
        }

    }

}
