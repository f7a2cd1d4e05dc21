package com.belrazo.binder.ui.chat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.card.MaterialCardView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belrazo.binder.theme.BrandingManager;
import com.belrazo.binder.base.contact.ContactDetailsFragment;
import com.belrazo.binder.common.mvp.BaseFragment2;
import com.belrazo.binder.base.transfer.FileTransferManager;
import com.belrazo.binder.model.entity.Binder;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.FeedItem;
import com.belrazo.binder.model.entity.FileEntity;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.BinderInteractorContract;
import com.belrazo.binder.ui.app.AppResources;
import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import com.belrazo.binder.ui.branding.widget.BrandingImageButton;
import com.belrazo.binder.ui.branding.widget.BrandingImageView;
import com.belrazo.binder.ui.common.ActivityRegistry;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.conversation.ConversationTodoCallback;
import com.belrazo.binder.ui.emoji.Emojicon;
import com.belrazo.binder.ui.emoji.EmojiKeyboard;
import com.belrazo.binder.ui.emoji.EmojiUtils;
import com.belrazo.binder.ui.files.FilePresenter;
import com.belrazo.binder.ui.flow.FlowPanel;
import com.belrazo.binder.ui.flow.FlowView;
import com.belrazo.binder.ui.util.ContactUtils;
import com.belrazo.binder.ui.util.FileHelper;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.ChatItemVo;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView;
import com.belrazo.core.FeatureFlags;
import com.belrazo.core.SessionManager;
import com.belrazo.mepsdk.R;
import com.belrazo.sdk.chat.controller.ChatConfig;
import com.belrazo.sdk.chat.impl.ChatControllerImpl;
import com.belrazo.sdk.chat.impl.ChatImpl;
import com.belrazo.sdk.common.impl.UserImpl;
import com.belrazo.sdk.meet.impl.MeetImpl;
import com.belrazo.util.Log;

import ezvcard.VCard;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import org.parceler.Parcels;

/**
 * Fragment showing a chat conversation.
 */
public class ChatFragment extends BaseFragment2<ChatView>
        implements ChatView2, View.OnClickListener, View.OnFocusChangeListener, FeedListAdapter.Listener,
        View.OnTouchListener, FlowPanel.FlowListener, EmojiKeyboard.Listener, EmojiUtils.BackspaceListener,
        PendingClientViewHolder.PendingClientActionListener, AcdStatusController.RoutingListener {


    private enum PageMode {
        NORMAL_PAGE,
        COMMENT_PAGE,
        ANNOTATE_PAGE,
        RECORDING_PAGE,
        EDIT_PAGE
    }

    private ConversationTodoCallback callbacks;
    private View contentView;
    ListView listView;
    ChatFeedAdapter chatAdapter;
    private BrandingImageButton addFileButton;
    private EmojiconAutoMentionedTextView messageInput;
    private LinearLayout chatButtonsLayout;

    private View chatControlLayout;
    private View errorView;
    private AcdStatusController acdBanner;
    private View acdStatusLayout;
    private ImageView avatarView;
    private TextView countText;
    private BrandingImageView brandingImage;

    private boolean isEditing = false;
    private PendingClientViewHolder attachmentPicker;
    private View headerView;
    private MaterialCardView cardView;
    private FlexibleRichTextView richTextView2;
    private SwipeRefreshLayout swipeRefreshLayout;
    private View headerProgressView;

    private View emptyHeaderView;

    private UserBinder currentBinder2;
    private ChatControllerImpl chatController;
    private boolean pendingRefresh = false;
    private ChatConfig chatConfig;
    private boolean bottomAnchored = false;
    private FeedItem selectedFeed = null;
    private boolean isSharing = false;
    private AlphaAnimation fadeAnimation;

    private Handler handler2;

    @Override
    public void showFeedItem(FeedItem feedItem) {
        this.selectedFeed = feedItem;
    }

    @Override
    public void showPopupMenu(View anchorView) {
        // The arguments must hold a wrapped "UserBinderVO". The anchor carries this fragment as
        // its tag when it is handed to the listener.
        if (chatController != null&& chatController.getResendInvitationActionListener()!=null) {
            UserBinderVO vo = (UserBinderVO) Parcels.unwrap(getArguments().getParcelable("UserBinderVO"));

            anchorView.setTag(this);
            chatController.getResendInvitationActionListener().onAction(anchorView,vo.toUserBinder());
        }
    }

    @Override
    public void onResendClicked(View anchorView) {
        if (attachmentPicker != null) {
            attachmentPicker.hide();
        }
        if (presenter != null) {
            presenter.resendInvitation(anchorView);
        }
    }

    public void showDescriptionEditor(String description) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // Any dialog already under the "descriptionEditor" tag is passed to ft.p before the new
        // one is shown under that same tag.
        Fragment prev = getFragmentManager().findFragmentByTag("descriptionEditor");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        EditDescriptionDialog newFragment = EditDescriptionDialog.newInstance(description);
        newFragment.setListener(presenter);
        newFragment.show(ft, "descriptionEditor");
    }

    @Override
    public void updateBinder(UserBinder binder, boolean changingParent) {
        if (attachmentPicker != null) {
            // Status 200 is shown while the parent is changing, 0 otherwise.
            attachmentPicker.showStatus(changingParent ? 200 : 0);
            attachmentPicker.refreshView();
        }
    }

    @Override
    public void dismissDialog() {

        swipeRefreshLayout.setRefreshing(false);

        // The unread indicator is refreshed one second later, after the refresh spinner has been
        // stopped.
        listView.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateUnreadIndicator2();
            }
        }, 1000L);

        updateMemberState(selectedFeed, false);
    }

    @Override
    public void refreshFeedItem(ChatItemVo chatItem) {
        FlowView flowView = null;

        // Feed items carry the item being rebound, so a null item or a list or adapter not yet set
        // up returns before any lookup.
        if (listView == null || chatAdapter == null || chatItem.getFeedItem() == null) {
            return;
        }
        // The adapter position is shifted by one when the list has a header, to match list
        // positions. With a header, adapter position 4 becomes list position 5.
        int position = chatAdapter.findPositionById(chatItem.getFeedItem().getId());
        if (listView.getHeaderViewsCount() > 0) {
            position = position + 1;
        }
        // Only rows currently on screen are rebound; off-screen rows pick up the change when they
        // are next drawn.
        if (position < listView.getFirstVisiblePosition() || position > listView.getLastVisiblePosition()) {
            return;
        }

        // Child indexes are relative to the first visible row. With list position 5 and first
        // visible 3, the child index is 2.
        View view = listView.getChildAt(position - listView.getFirstVisiblePosition());
        FeedListAdapter.ChatItemHolder holder = (FeedListAdapter.ChatItemHolder) view.getTag(R.id.tag_key_2);
        if (holder != null) {
            flowView = holder.flowView;
        }

        // Row views are recycled, so the flow view is rebound only if its root is still tagged
        // with this exact item.
        if (flowView == null || flowView.rootView.getTag() != chatItem) {
            return;
        }

        if (chatItem.getFeedItem() != null) {
            flowView.bind(chatItem);
        }
    }

    @Override
    public void showUserDetails(Binder board) {
        // The description header is added only when there is unread content.
        if (presenter.hasUnread()) {
            headerView = LayoutInflater.from(getHostActivity()).inflate(R.layout.mx_chat_header_view, null);
            listView.addHeaderView(headerView);
            headerProgressView = headerView.findViewById(R.id.pending_space);
            cardView = (MaterialCardView) headerView.findViewById(R.id.card_mx_chat_header);
            richTextView2 = (FlexibleRichTextView) headerView.findViewById(R.id.tv_chat_header_description);
            // A configured colour of 0 counts as unset: the background falls back to the branding
            // colour, and the text colour is left as is.
            cardView.setCardBackgroundColor(chatConfig.getIncomingChatMessageBackgroundColor() == 0 ?
                    BrandingManager.getInstance().getIncomingBgColor() : chatConfig.getIncomingChatMessageBackgroundColor());
            if (chatConfig.getIncomingChatMessageTextColor() != 0) {
                richTextView2.setTextColor(chatConfig.getIncomingChatMessageTextColor());
            }
            richTextView2.setText(board.getDescription());
        }
    }

    @Override
    public void onFeedAction(FeedListAdapter.FeedAction action, ChatItemVo chatItem, View view, Object data) {
        switch (action) {
            case FLOW:
                openFeedItem(chatItem, false);
                break;
            case FLOW_SHOW_KEYBOARD:
                openFeedItem(chatItem, true);
                break;
            case VIDEO:
                openMessageFile(chatItem.getFeedItem());
                break;
            case FLOW_ATTACHMENT:
                openContentAttachment(chatItem.getFeedItem(), PageMode.NORMAL_PAGE);
                break;
            case TODO_ATTACHMENT:
                openPageAttachment(chatItem.getFeedItem(), PageMode.NORMAL_PAGE);
                break;
            case FLOW_BASE_OBJECT_PAGE:
                openMessageAttachment(chatItem.getFeedItem(), PageMode.NORMAL_PAGE);
                break;
            case PAGE:
                openRelatedAttachment(chatItem.getFeedItem(), PageMode.NORMAL_PAGE);
                break;
            case EDIT_PAGE:
                openRelatedAttachment(chatItem.getFeedItem(), PageMode.EDIT_PAGE);
                break;
            case EMAIL_RESOURCE:
                openResource(chatItem.getFeedItem(), (Integer) data);
                break;
            case EMAIL_RESOURCE_SHARE:
                onEmailShareClick(chatItem.getFeedItem(), (Integer) data);
                break;
            case AVATAR:
                openMemberProfile(chatItem);
                break;
            case AVATAR_LONG:
                onMemberAvatarLongClick(chatItem, view);
                break;
            case SHOW_CONTACT_DETAILS:
                FileEntity fileEntity = chatItem.getFeedItem().getFile();
                // A feed item without a file opens nothing.
                if (fileEntity != null) {
                    Bundle b = new Bundle();
                    BinderFileVO fileVO = new BinderFileVO();
                    fileVO.copyFrom(fileEntity);
                    b.putParcelable("BinderFileVO", Parcels.wrap(fileVO));
                    UiUtils.startStackActivity(getContext(), MXStackActivity.class,
                            ContactDetailsFragment.class.getName(), b);
                }
                break;
            case NOTE:
                startRecordingPage(chatItem.getFeedItem());
                break;
            case TODO:
                onTodoItemSelected(data);
                break;
            case TODO_ACTIVITIES:
                dispatchConversationItem(data);
                break;
            case CONTAINER_LONG:
                checkBeforeShowContextMenu(chatItem, view);
                break;
            case AUDIO:
                showFlowItem(chatItem);
                break;
            case SIGN:
                SignatureFile signatureFile = chatItem.getFeedItem().getOriginalSignatureFile();
                // An already signed file opens no dialog.
                if (signatureFile.isSigned()) {
                    return;
                }
                Binder binder = chatItem.getFeedItem().getUserboardRef();
                ActivityRegistry.showSignDialog(getContext(), binder, signatureFile, false);
                break;
            case BEGINNING_EMAIL_TO_BINDER:
                if (presenter != null) {
                    presenter.emailToBinder();
                }
                break;
            case BEGINNING_ADD_MEMBERS:
                if (callbacks != null) {
                    UserBinderVO vo = (UserBinderVO) Parcels.unwrap(getArguments().getParcelable("UserBinderVO"));
                    callbacks.addMembers(vo.toUserBinder().getInnerBoard());
                }
                break;
            case JOIN_MEET:
                // Missing item or feed for a meet join is logged and treated as no action.
                if (chatItem == null) {
                    Log.e("chat_fragment", "JOIN_MEET, feed is null");
                    break;
                }
                FeedItem originalFeed = chatItem.getFeedItem();
                if (originalFeed == null) {
                    Log.e("chat_fragment", "JOIN_MEET, originalFeed is null");
                    break;
                }
                UserBinder meet = originalFeed.getMeet();
                // When a join listener is set, it takes over the meet join and the method returns
                // without hiding the keyboard.
                if (chatController != null && chatController.getJoinMeetActionListener() != null) {
                    chatController.getJoinMeetActionListener().onAction(null, new MeetImpl(meet));
                    return;
                }
                break;
            case PLAY_MEET_RECORDING:
                String uri = chatItem.getFeedItem().getSessionRecordingUrl();
                if (uri != null) {
                    UiUtils.playUri(AppResources.getAppContext(), uri);
                } else {
                    Log.e("chat_fragment", "PLAY_MEET_RECORDING, uri is null");
                }
                break;
            case BEGINNING_ADD_SERVICE:
                // If the URL fails to parse, url stays null and null is passed to openUrl.
                URL url = null;
                try {
                    url = new URL("http://www.vendor.example");
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
                UiUtils.openUrl(AppResources.getAppContext(), url);
                break;
            case BEGINNING_EDIT:
                showDescriptionEditor((String) data);
                break;
            case ALL_PINNED_ITEMS:
                clearPendingState();
                break;
            case CANCEL_UPLOADING:
                if (chatItem == null) {
                    break;
                }
                showCancelUploadDialog(chatItem.getFeedItem());
                break;
            case MXBUTTON:
                if (chatItem == null) {
                    break;
                }
                Log.e("chat_fragment", "MxButton:" + view.getTag(R.id.tag_key_1) + " -- " + view.getTag(R.id.tag_key_2));
                // Button tags 1 to 4 hold action type, user id, action name and action data. Any
                // other type, including "callback", does nothing here.
                String actionType = (String) view.getTag(R.id.tag_key_1);
                String userId = (String) view.getTag(R.id.tag_key_2);
                String actionName = (String) view.getTag(R.id.tag_key_3);
                String actionData = (String) view.getTag(R.id.tag_key_4);
                if ("bot_account_link".equals(actionType)) {
                    if (presenter != null) {
                        presenter.deleteFeed(chatItem.getFeedItem());
                    }
                } else if ("bot_postback".equals(actionType)) {
                    if (presenter != null) {
                        presenter.updateFeedInfo(chatItem.getFeedItem(), actionName, userId, actionData, AppResources.getSession().getUserId());
                    }
                } else if ("callback".equals(actionType)) {
                    // callback buttons take no action here
                }
                break;
            case SAVE_CONTACT:
                ContactUtils.saveContact(getHostActivity(), (VCard) view.getTag(R.id.tag_key_2));
                break;
            case INITIATE_AUDIO_CALL:
                if (chatItem.getFeedItem().getUserboardRef().isAllowed()) {
                    return;
                }
                Member host = chatItem.getFeedItem().getMeet().getMeetHost();
                // notify external listener
                boolean notify = false;
                if (chatController != null && chatController.getOnMissedCallClickedListener() != null) {
                    notify = true;
                    chatController.getOnMissedCallClickedListener().onAction(view, new UserImpl(host));
                } else if (chatController != null && chatController.getCallButtonListener() != null) {
                    Log.i("chat_fragment", "click miss call button: notify callback");
                    notify = chatController.getCallButtonListener().onCallTapped(view, new ChatImpl(currentBinder2));
                }
                // The call-back dialog appears only when the session may present and no listener
                // handled the tap.
                if (SessionManager.getInstance().getFeatureFlags().canPresent() && !notify) {
                    showCallBackDialog(host);
                }
                break;
        }
        // Every case that breaks ends here and hides the keyboard. The cases that return early
        // skip it: an already signed file, a meet join handed to the listener, and an allowed call
        // item.
        UiUtils.hideKeyboard(getHostActivity(), messageInput);
    }

    @Override
    public void showEmptyState() {
        if (listView != null && chatAdapter != null) {
            // Scrolls to the last row, counting any header rows.
            listView.smoothScrollToPosition(getTotalItemCount() - 1);
        }
    }

    @Override
    public void hideEmptyState() {
        if (contentView != null) {
            contentView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onRouteRequest(long time) {
        if (presenter != null) {
            presenter.scrollToTime(time);
        }
    }

    @Override
    public void showReadReceipt(BinderInteractorContract.SyncState readReceipt) {
        if (chatAdapter != null) {
            chatAdapter.setSyncState(readReceipt);
        }
    }

    @Override
    public void showErrorMessage(String subTitle) {
        // A null or empty subtitle opens nothing. Otherwise the subtitle is treated as a URL; if
        // it fails to parse, openUrl gets null.
        if (!TextUtils.isEmpty(subTitle)) {
            URL url = null;
            try {
                url = new URL(subTitle);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            UiUtils.openUrl(getHostActivity(), url);
        }
    }

    public void setDelegate(ConversationTodoCallback delegate) {
        Log.i("chat_fragment", "setDelegate delegate={}", delegate);
        this.callbacks = delegate;
    }

    @Override
    public void updateToolbarState(boolean canWrite, boolean inactive, boolean isPending, boolean isInbox) {
        Log.d("chat_fragment", "refreshSendChatUI: canWrite={}, inactive={}, isPending={}", canWrite, inactive, isPending);

        boolean addFileMode = false;
        // An active, non-pending conversation hides the error view. The chat controls show only
        // for writers whose session flags allow sync or are frozen.
        if (!inactive && !isPending) {
            if (errorView != null) {
                errorView.setVisibility(View.GONE);
            }
            if (chatControlLayout != null) {
                FeatureFlags flags = SessionManager.getInstance().getFeatureFlags();
                boolean shouldShowChatControl = canWrite && (flags.isSyncEnabled() || flags.isFrozen());
                chatControlLayout.setVisibility(shouldShowChatControl ? View.VISIBLE : View.GONE);
            }
        } else {
            if (errorView != null) {
                errorView.setVisibility(View.VISIBLE);
            }
            // Deactivation takes precedence over the pending state for the banner text, and it
            // also hides the branding image.
            if (inactive) {
                if (countText != null) {
                    countText.setGravity(Gravity.CENTER);
                    countText.setText(AppResources.getString(R.string.This_conversation_was_deactivated));
                }
                if (brandingImage != null) {
                    brandingImage.setVisibility(View.GONE);
                }
            } else {
                if (countText != null) {
                    countText.setGravity(Gravity.CENTER_VERTICAL);
                    countText.setText(AppResources.getString(currentBinder2.isMessagingDisabled() ?
                            R.string.Messaging_disabled_x : R.string.Messaging_temporarily_inactive));
                }
                if (brandingImage != null) {
                    brandingImage.setVisibility(isInbox ? View.GONE : View.VISIBLE);
                }
            }
            if (chatControlLayout != null) {
                chatControlLayout.setVisibility(View.GONE);
            }
        }

        if (chatButtonsLayout != null) {
            // addFileMode is true only if the buttons are already showing. Only then does write
            // access decide whether they stay visible, and the add-file button's selected state
            // mirrors this.
            addFileMode |= chatButtonsLayout.getVisibility() == View.VISIBLE;
            if (addFileMode) {
                chatButtonsLayout.setVisibility(canWrite ? View.VISIBLE : View.GONE);
            }
        }

        if (addFileButton != null) {
            addFileButton.setEnabled(true);
            addFileButton.setSelected(addFileMode);
        }

        // Without write access any reply in progress is cleared, so a reply cannot outlive the
        // permission to send it.
        if (!canWrite) {
            clearReply();
        }
        updateInputVisibility(false);
    }

    @Override
    public void showFeedList(List<FeedItem> feedItems, boolean prepend, boolean updateItem) {
        // A null or empty page only stops the refresh spinner, so a load that returns nothing
        // still ends the pull-to-refresh.
        if (feedItems == null || feedItems.isEmpty()) {
            swipeRefreshLayout.setRefreshing(false);
            return;
        }

        if (chatAdapter != null) {
            if (prepend) {
                // The count before prepending includes headers, as does the count after, so their
                // difference is the number of rows added. With 20 rows before and 30 after,
                // selection moves to 10 and the row that was on top stays on top.
                int cnt = listView.getCount();
                chatAdapter.prependFeeds(feedItems);
                chatAdapter.notifyDataSetChanged();
                swipeRefreshLayout.setRefreshing(false);
                // While pendingRefresh is set, the list jumps to the new-message line instead of
                // keeping its place. The flag is cleared only once that line is found; otherwise
                // the presenter is asked via setNotification.
                if (pendingRefresh) {
                    final int position = chatAdapter.findNewMessageLinePosition();
                    if (position != -1)  {
                        pendingRefresh = false;
                        listView.post(new Runnable() {
                            @Override
                            public void run() {
                                listView.setSelectionFromTop(position, 50);
                            }
                        });
                    } else  {
                        presenter.setNotification(true,null,false);
                    }
                } else {
                    listView.setSelection(listView.getCount() - cnt);
                }
            } else {
                if (!updateItem) {
                    // scrollListBy exists only from API 19, so on older devices appending skips
                    // this nudge. Item updates never take it.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        listView.scrollListBy(-1);
                    }
                }
                chatAdapter.appendFeeds(feedItems);
                chatAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void showAcceptDialog(FileEntity file, List<BinderPage> pageList, String date, String checkId, String replyId) {
        // Publishing runs only when checkPermission returns false. The presenter must also be a
        // FilePresenter. The transfer manager is reset before it gets its listener and context.
        if (presenter != null && !presenter.checkPermission(date, checkId, replyId)) {
            FileTransferManager.getInstance().reset();
            FileTransferManager.getInstance().setListener((FilePresenter) presenter);
            FileTransferManager.getInstance().attachContext(getHostActivity());
            FileHelper.publishEntity((FilePresenter) presenter, file, date);
        }
    }

    @Override
    public void onEmojiconInput(Emojicon emojicon) {
        if (messageInput != null) {
            EmojiUtils.insertEmojicon(messageInput, emojicon);
        }
    }

    @Override
    public void updateUserRole(Binder binder, boolean isClient) {
        if (binder != null) {
            // The routing status layout is shown only for allowed binders. A binder that is not
            // allowed returns here, skipping the banner update and the feed refresh.
            if (acdStatusLayout != null) {
                acdStatusLayout.setVisibility(binder.isAllowed() ? View.VISIBLE : View.GONE);
            }
            if (!binder.isAllowed()) {
                return;
            }
            if (!presenter.hasUnread()) {
                // The empty header is inflated once and reused, and it is added only when the list
                // has no header yet.
                if (listView != null && listView.getHeaderViewsCount() < 1) {
                    if (emptyHeaderView == null) {
                        emptyHeaderView = LayoutInflater.from(getHostActivity()).inflate(R.layout.layout_chat_header_empty_view, null);
                    }
                    listView.addHeaderView(emptyHeaderView);
                }
            } else {
                if (headerProgressView != null && headerProgressView.getVisibility() != View.VISIBLE) {
                    headerProgressView.setVisibility(View.VISIBLE);
                }
            }
        }
        // A null binder skips the header handling but still updates the banner and refreshes the
        // feeds.
        if (acdBanner != null) {
            acdBanner.updateStatus(binder, isClient);
        }
        if (presenter != null) {
            presenter.refreshFeeds();
        }
    }

    @Override
    public void showNoNetwork() {
        UiUtils.showToast(AppResources.getAppContext(), R.string.Failed_to_copy);
    }
}
