package com.belrazo.binder.ui.chat;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrazo.binder.core.config.FeatureConfig;
import com.belrazo.binder.common.mvp.BaseFragment2;
import com.belrazo.binder.core.share.ShareManager;
import com.belrazo.binder.model.entity.Attachment;
import com.belrazo.binder.model.entity.Attachment2;
import com.belrazo.binder.model.entity.BaseEntity;
import com.belrazo.binder.model.entity.Binder;
import com.belrazo.binder.model.entity.BinderInfo;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.FeedItem;
import com.belrazo.binder.model.entity.FileEntity;
import com.belrazo.binder.model.entity.FlowReference;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.PageAnnotation;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.app.ActivityCode;
import com.belrazo.binder.ui.app.AppResources;
import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import com.belrazo.binder.ui.common.ActivityRegistry;
import com.belrazo.binder.ui.common.PingUserAlertsManager;
import com.belrazo.binder.ui.conversation.ConversationTodoCallback;
import com.belrazo.binder.ui.emoji.EmojiGridFragment;
import com.belrazo.binder.ui.emoji.EmojiPanel;
import com.belrazo.binder.ui.files.FileActionHandler;
import com.belrazo.binder.ui.flow.FlowPanel;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.CommonHelper;
import com.belrazo.binder.ui.util.FileUriUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.util.permission.PermissionHelper;
import com.belrazo.binder.ui.vo.BinderMemberVO;
import com.belrazo.binder.ui.vo.ChatItemStatus;
import com.belrazo.binder.ui.vo.ChatItemVo;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.widget.CheckableImageButton;
import com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import org.parceler.Parcels;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;

public class ChatFragment extends BaseFragment2<ChatPresenter> implements ChatView2, View.OnClickListener,View.OnFocusChangeListener, FeedListAdapter.OnItemActionListener, View.OnTouchListener, FlowPanel.Listener, EmojiPanel.OnEmojiSelectedListener, EmojiGridFragment.OnEmojiClickedListener, PendingClientViewHolder.PendingClientActionListener, AcdStatusController.RoutingListener{

    private ConversationTodoCallback callbacks;

    // 0: to-do input, 1: silent message input, 2: normal message input
    private int inputMode = 2;

    private FlexibleRichTextView richTextView2;
    private int count = 0;

    ChatListAdapter chatAdapter;
    ListView listView;
    private View anchorView;
    private TextView emptyText;
    private View contentView;
    private Button sendButton;
    private View bottomBar;
    private ImageButton closeButton;
    private View emptyHeaderView;
    private ImageView recordIcon;
    private float dragOffsetX = 0.0f;
    private float dragOffsetY = 0.0f;
    private RelativeLayout animationContainer;
    private TextView titleView;
    private LinearLayout actionLayout;
    private TextView newMessageBadge;
    private LinearLayout bottomContainer;
    private LinearLayout bottomPanel;
    private LinearLayout attachPanel;
    private ChatItemVo chatItem;
    private BinderPage selectedEntity = null;
    private PingUserAlertsManager mentionAdapter;
    private UserBinder currentBinder2;
    private ImageView avatarView;
    private CheckableImageButton attachButton;
    private EmojiconAutoMentionedTextView messageInput;
    private FlowPanel flowHelper;
    private LinearLayout chatFragmentLayout;
    private int unreadCount = 0;
    private boolean headerAdded = false;
    private boolean pendingRefresh = false;
    private boolean busy = false;
    private boolean bottomAnchored = false;

    private boolean recording;

    private void clearMessageSelection()
    {
        if (null != chatAdapter) {
            chatAdapter.setSelectMode(FeedListAdapter.SelectMode.NONE);
            chatAdapter.notifyDataSetChanged();
        }
    }

    private enum PageMode {
        NORMAL_PAGE,
        COMMENT_PAGE,
        ANNOTATE_PAGE,
        RECORDING_PAGE,
        EDIT_PAGE
    }

    private void openContentAttachment(FeedItem feedItem, PageMode mode) {
        if (feedItem == null) {
            return;
        }
        FlowReference ref = feedItem.getFlowReference();
        if (ref == null || ref.isDeleted()) {
            return;
        }
        BinderPage pageEntity = null;
        FileEntity fileEntity = null;
        List<BaseEntity> related = ref.getRelatedObjects();
        if (related == null || related.isEmpty()) {
            return ;
        }
        for (BaseEntity entity : related) {
            if (entity instanceof BinderPage) {
                pageEntity = (BinderPage) entity;
                if (pageEntity.isDeleted()) {
                    continue;
                }
                openPage(feedItem, mode, pageEntity);
                return;
            }  else if (entity instanceof FileEntity) {
                fileEntity = (FileEntity) entity;
                openPage(feedItem, mode, fileEntity);
                return;
            }
        }
    }

    private void toggleFavorite(FeedItem feedItem) {
        if (presenter != null) {
            presenter.setFeedStarred(feedItem, !feedItem.isFavorite());
        }
    }

    private void openMessageAttachment(FeedItem feedItem, PageMode mode) {
        if (feedItem == null) {
            return;
        }
        BinderInfo info = feedItem.getFlow();
        if(info == null) {
            return;
        }
        BaseEntity attachment = info.getBaseObject();
        if (attachment == null) {
            return;
        }

        if (attachment instanceof BinderPage) {
            BinderPage page = (BinderPage)attachment;
            if (!page.isDeleted()) {
                openPage(feedItem, mode, page);
            }
        } else if (attachment instanceof SignatureFile) {
            SignatureFile file = (SignatureFile)attachment;
            if (file.isDeleted()) return;
            Binder binder = feedItem.getUserboardRef();
            ActivityRegistry.openSignature(getContext(), binder, file, false);
        } else if (attachment instanceof FileEntity) {
            FileEntity file = (FileEntity)attachment;
            openPage(feedItem, mode, file);
        }
    }

    private void refreshMessageItem(ChatItemVo item) {
        ChatItemVo exitingItem = chatAdapter.findItem(item);
        if (exitingItem == null || item == null) {
            if (!recording) CommonHelper.lockOrientation(false, getActivity());
            return;
        }

        FeedItem exitingFeed = exitingItem.getFeedItem();
        FeedItem newFeed = item.getFeedItem();
        if (!TextUtils.equals(exitingFeed.getActorId(), newFeed.getActorId())) {
            if (!recording) CommonHelper.lockOrientation(false, getActivity());
            return;
        }

        showFlowItem(exitingItem);
    }

    private void dismissPopups() {
        if (flowHelper != null) {
            flowHelper.dismiss();
        }
        CommonHelper.lockOrientation(false, getActivity());
    }

    private void openRelatedAttachment(FeedItem feedItem, PageMode mode) {
        if (feedItem == null) {
            return;
        }
        // check the Page Comment related info
        if (feedItem.getPageComment() != null) {
            BinderPage related = feedItem.getPageComment().getPage();
            if (related != null) {
                openPage(feedItem, mode, related);
                return;
            }
        }
        if (feedItem.getFlow() != null && feedItem.getFlow().getBaseObject() != null && feedItem.getFlow().getBaseObject() instanceof PageAnnotation) {
            BinderPage related = ((PageAnnotation)feedItem.getFlow().getBaseObject()).getPage();
            if (related != null) {
                openPage(feedItem, mode, related);
                return;
            }
        }

        if(feedItem.getFirstPage() == null) {
            openPage(feedItem, mode, feedItem.getFile());
            return;
        }
        List<BinderPage> pages = feedItem.getPages();
        BinderPage pageEntity = null;
        if(pages != null) {
            for(int i = 0; i <pages.size(); i ++) {
                pageEntity = pages.get(i);
                if(pageEntity != null && !pageEntity.isDeleted()) {
                    break;
                }
            }
        }
        openPage(feedItem, mode, pageEntity);
    }

    private void setItemStatus(ChatItemVo item, ChatItemStatus status) {
        if (item != null && item.getState() != null) {
            item.getState().setStatus(status);
        } else {
            return;
        }

        if (chatAdapter != null) {
            chatAdapter.notifyDataSetChanged();
        }
    }

    private void applyMessageAction(FeedItem messageItem, Attachment2 attachment) {
        if (presenter != null) {
            presenter.attachFile(messageItem, attachment);
        }
    }

    private void updateInputHint() {
        switch(inputMode) {
            case 0:
                if (messageInput != null) {
                    messageInput.setHint(R.string.Add_a_To_Do_item_);
                    messageInput.setCompoundDrawablesWithIntrinsicBounds(AppResources.getDrawable(R.drawable.chat_todo_indicator), null, null, null);
                    messageInput.setCompoundDrawablePadding(UiUtils.dpToPx(getActivity(), 4.0f));
                }
                break;
            case 2:
                if (messageInput != null) {
                    messageInput.setHint(R.string.Send_message);
                    messageInput.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                    messageInput.setCompoundDrawablePadding(0);
                }
                break;
            case 1:
                if (messageInput != null) {
                    messageInput.setHint(R.string.Send_a_silent_message_);
                    messageInput.setCompoundDrawablesWithIntrinsicBounds(AppResources.getDrawable(R.drawable.chat_silent_indicator), null, null, null);
                }
                break;
        }
    }

    private void onModeToggled(boolean toggle) {
        Log.d("chat_fragment", "onTextOrVoiceButtonClicked isClicked = "+toggle);
        if (closeButton == null) {
            return;
        } else if (!toggle) {
            // Configure to normal input mode
            bottomAnchored = false;
            if (isDefaultStyle()){
                bottomPanel.setVisibility(View.VISIBLE);
                handler.removeMessages(3);
                configControlChanged(101);
            }else{
                bottomBar.setVisibility(View.VISIBLE);
                sendButton.setVisibility(View.INVISIBLE);
                closeButton.setImageResource(R.drawable.chat_action_record);
            }
        } else {
            if(LiveMeetManager.isMeetInProgress() && LiveMeetManager.getInstance().isPresentingAudio()) {
                MXAlertDialog.showAlert(AppResources.getAppContext(),
                        AppResources.getString(R.string.Concurrent_Audio_Device), null);
                busy = false;
                return;
            }
            // Configure to record mode
            bottomAnchored = true;
            if (isDefaultStyle()){
                bottomPanel.setVisibility(View.INVISIBLE);
                configControlChanged(102);
                if (busy){
                    handler.sendEmptyMessageDelayed(3, 1000 * 3);
                }
            }else{
                bottomBar.setVisibility(View.INVISIBLE);
                sendButton.setVisibility(View.VISIBLE);
                closeButton.setImageResource(R.drawable.keyboard_emoji);
            }

            if (titleView!=null){
                titleView.setVisibility(busy?View.VISIBLE:View.GONE);
            }

            if (attachPanel != null && attachButton != null && attachButton.isChecked()) {
                attachButton.performClick();
            }
        }
    }

    private void dispatchConversationItem(Object entity) {
        if (callbacks != null) {
            callbacks.onTodoItemClick((BinderTodo) entity);
        }
    }

    private void updateUnreadIndicator2() {
        if (presenter != null && !presenter.canShowUnreadIndicator()) {
            return;
        }

        if (listView == null || actionLayout == null || chatAdapter == null) {
            Log.e("chat_fragment", "updateUnreadIndicator(), no instances");
            return;
        }

        boolean isVisible = false;
        int index = chatAdapter.getFirstUnreadPosition();
        int visibleFirst = listView.getFirstVisiblePosition();
        int visibleLast = listView.getLastVisiblePosition();

        if (index >= visibleFirst && index <= visibleLast) {
            isVisible = true;
        }

        if (!isVisible && (listView.getFirstVisiblePosition() != 0)){
            if (unreadCount > 0 && !pendingRefresh) {
                actionLayout.setVisibility(View.VISIBLE);
                emptyText.setText(getString(R.string._Unread_Messages, unreadCount));
                emptyText.setTag(unreadCount);
            } else {
                actionLayout.setVisibility(View.GONE);
            }
        } else {
            actionLayout.setVisibility(View.GONE);
        }
    }

    private void openPageAttachment(FeedItem feedItem, PageMode mode) {
        if (feedItem == null) {
            return;
        }
        Attachment related = feedItem.getTodoReference();
        if (related == null || related.isDeleted()) {
            return;
        }
        BinderPage pageEntity = null;
        FileEntity fileEntity = null;
        List<BaseEntity> relatedItems = related.getRelatedObjects();
        if (relatedItems == null || relatedItems.isEmpty()) {
            return;
        }
        for (BaseEntity entity : relatedItems) {
            if (entity instanceof BinderPage) {
                pageEntity = (BinderPage) entity;
                if (pageEntity.isDeleted()) {
                    continue;
                }
                openPage(feedItem, mode, pageEntity);
                return;
            } else if (entity instanceof FileEntity) {
                fileEntity = (FileEntity)entity;
                openPage(feedItem, mode, fileEntity);
                return;
            }
        }
    }

    private void uploadRecording2() {
        String absPath = VoiceRecorder.getInstance().getOutputPath();
        if (TextUtils.isEmpty(absPath) || chatItem == null || getActivity() == null) {
            return;
        }

        long duration = 0;
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(absPath);
            mmr.setDataSource(fis.getFD());
            String stringDuration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);

            if (!c.a.a.a.a.e_2.d(stringDuration)) {
                duration = Long.parseLong(stringDuration);
            }
        } catch (Throwable e) {
            Log.e("chat_fragment", "uploadRecording()", e);
            return;
        } finally {
            j.a.b.b.e_2.b(fis);
            mmr.release();
        }

        if ((duration / 1000) > 0.8) {
            if (presenter != null) {
                presenter.uploadVoiceClip(chatItem.getFeedItem(), absPath, duration, getActivity().getString(R.string.Audio));
            }
            setItemStatus(chatItem, ChatItemStatus.NORMAL);
        }else{
            discardRecording();
        }
    }

    private void onTodoItemSelected(Object entity) {
        if (callbacks != null) {
            callbacks.onTodoSelected((BinderObject) entity, true);
        }
    }

    private void setEmptyHeaderVisible(boolean visible) {
        if (visible) {
            if (emptyHeaderView == null) {
                emptyHeaderView = LayoutInflater.from(getActivity())
                        .inflate(R.layout.layout_chat_header_empty_view, null);
            }

            if (!headerAdded) {
                listView.addHeaderView(emptyHeaderView);
                headerAdded = true;
            }
        } else {
            if (emptyHeaderView != null) {
                listView.removeHeaderView(emptyHeaderView);
                headerAdded = false;
            }
        }
    }

    private void openMessageFile(FeedItem feedItem) {
        if (feedItem == null || !hasAudioContent(feedItem)
                || feedItem.getFeedType() != 200) {
            return;
        }

        BinderPage seletedItem = findFirstValidItem(feedItem);
        if (seletedItem == null) {
            return;
        }


        String absPath = seletedItem.getLocalPath();
        Uri uri = null;
        if (TextUtils.isEmpty(absPath)) {
            absPath = seletedItem.getDownloadUrl();
            uri = android.net.Uri.parse(absPath);
        } else {
            File file2Open = new File(absPath);
            if (file2Open.exists()) {
                uri = FileUriUtils.getUriForFile(AppResources.getAppContext(),
                        file2Open);
            }
        }

        if (TextUtils.isEmpty(absPath)) {
            return;
        }

        dismissPopups();
        int type = seletedItem.getPageType();

        switch (type) {
            case 30:
            case 70:
                UiUtils.playMedia(AppResources.getAppContext(), uri);
                break;
            case 40:
                UiUtils.viewImage(AppResources.getAppContext(), uri);
                break;
        }
    }

    private void resetRecordButton() {
        animatePositions(closeButton.getX() - dragOffsetX, animationContainer.getX() - dragOffsetY);

        ObjectAnimator animScaleX = ObjectAnimator.ofFloat(closeButton, "scaleX", 1f, 1f);
        ObjectAnimator animScaleY = ObjectAnimator.ofFloat(closeButton, "scaleY", 1f, 1f);

        AnimatorSet animSet1 = new AnimatorSet();
        animSet1.playTogether(animScaleX, animScaleY);
        animSet1.setDuration(500);
        animSet1.start();

        resetRecordIconPosition();
        recordIcon.setVisibility(View.GONE);
    }

    /**
     * Opens the profile page of the clicked member.
     * @param item the clicked chat item
     */
    private void openMemberProfile(ChatItemVo item) {
        if (item == null) {
            return;
        }

        Member member = item.getFeedItem().getActor2();
        if (member == null || member.isMyself() || member.isRemoved() || member.isDisabled()) {
            Log.w("chat_fragment", "openMemberProfile: invalid member!");
            return;
        }

        if(!FeatureConfig.getInstance().isEnabled(R.bool.enable_user_profile_page)) return;

        if(presenter != null && presenter.onMemberClicked(member)) return;
        Intent intent = new Intent(ActivityCode.ACTION_MEMBER_PROFILE);
        BinderMemberVO v = new BinderMemberVO();
        v.copyFrom(member);
        intent.putExtra("BinderMemberVO", Parcels.wrap(v));
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    private boolean isPresenterActive() {
        return presenter != null ? presenter.isActive() : false;
    }

    private void preStartRecording() {
        Log.d("chat_fragment", "preStartRecording");
        VoiceRecorder.getInstance().prepareOutputFile();
        String absPath = VoiceRecorder.getInstance().getOutputPath();
        if (absPath == null) {
            Log.e("chat_fragment", "getRecordAbsPath() returns null");
        }

        setPlaceholderVisible(true);

        if (presenter != null) {
            presenter.showError(absPath);
        }
    }

    @Override
    public void showMembers(final List<String> prefixes, final List<Member> members) {
        if (mentionAdapter == null) {
            mentionAdapter = new PingUserAlertsManager(getActivity(), chatFragmentLayout);
        }
        mentionAdapter.show(currentBinder2, prefixes, members);
    }

    @Override
    public void showBinderDetails(UserBinder binder) {
        UiUtils.showToast(AppResources.getAppContext(), R.string.Move_successfully);
    }

    @Override
    public void showInviteRequest(FeedItem item, String code, String binderId, String emails) {
        if(presenter != null && !presenter.handleInvite(code, binderId, emails)) {
            ShareManager.getInstance().reset();
            ShareManager.getInstance().setHandler((FileActionHandler) presenter);
            ShareManager.getInstance().setActivity(getActivity());
            ShareManager.getInstance().setResource(item.getResource());
            ShareManager.getInstance().start(!item.isMeetFeed(), false, code, 2);
        }
    }

    @Override
    public void updateUnreadBadge(boolean hasBadge, int amount) {
        if (bottomContainer != null) {
            bottomContainer.setVisibility(hasBadge ? View.VISIBLE : View.GONE);
        }
        if (newMessageBadge != null) {
            if(!hasBadge) {
                count = 0;
            } else {
                count += amount;
                newMessageBadge.setText(getString(R.string._New_Messages, count));
            }
        }
    }

    public void handleOpenInArguments() {
        if(isDetached()) return;

        FragmentActivity activity = getActivity();
        if(activity == null) return;

        // share text in other apps
        if(getArguments().containsKey("extra_open_in_share_text")) {
            String text = getArguments().getString("extra_open_in_share_text", "");
            messageInput.setText(text);
            getArguments().remove("extra_open_in_share_text");
        }

        mPermissionHelper.requestPermission(activity, 20150, new PermissionHelper.Callback() {
            @Override
            public void onGranted(int requestCode) {
                UserBinder userBinder = null;
                if (getArguments().containsKey("extra_open_in_binder")) {
                    userBinder = ((UserBinderVO) Parcels.unwrap(getArguments().getParcelable("extra_open_in_binder"))).toUserBinder();
                    getArguments().remove("extra_open_in_binder");
                }
                if(presenter != null && userBinder != null) {
                    presenter.onItemChanged(userBinder);
                }
            }
        });
    }

}
