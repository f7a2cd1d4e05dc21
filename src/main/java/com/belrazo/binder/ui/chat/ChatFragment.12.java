package com.belrazo.binder.ui.chat;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import com.belrazo.binder.core.config.FeatureConfig;
import com.belrazo.binder.core.event.BinderEvent;
import com.belrazo.binder.core.mvp.MvpFragment;
import com.belrazo.binder.select.ForwardBinderFragment;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.FeedItem;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.app.AppResources;
import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import com.belrazo.binder.ui.branding.widget.BrandingImageButton;
import com.belrazo.binder.ui.common.ActivityRegistry;
import com.belrazo.binder.ui.conversation.ConversationCallback;
import com.belrazo.binder.ui.emoji.EmojiPanel;
import com.belrazo.binder.ui.emoji.EmojiPicker;
import com.belrazo.binder.ui.flow.FlowController;
import com.belrazo.binder.ui.util.SnackbarUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.ChatItemVo;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.widget.MXActionBanner;
import com.belrazo.sdk.chat.impl.ChatControllerImpl;
import com.belrazo.sdk.chat.impl.ChatImpl;
import com.belrazo.util.Log;
import java.util.ArrayList;
import java.util.List;
import org.greenrobot.eventbus.Subscribe;

/**
 * The chat screen.
 */
public class ChatFragment extends MvpFragment<ChatView>
        implements ChatView2, View.OnClickListener, View.OnFocusChangeListener,
        FeedListAdapter.Listener, View.OnTouchListener,
        FlowController.Callback, EmojiPanel.Listener,
        EmojiPicker.Listener, PendingClientViewHolder.PendingClientActionListener,
        AcdStatusController.RoutingListener {

    private ConversationCallback callbacks;
    private PendingClientViewHolder attachmentPicker;

    private Handler handler2;
    private SwipeRefreshLayout swipeRefreshLayout;

    ChatFeedAdapter chatAdapter;

    private ChatItemVo selectedItem = null;
    private FeedItem currentBinder = null;
    private float dragOffsetY = 0.f;
    private float density;

    private boolean headerAdded = false;

    // chat vo
    private ChatItemVo chatItem;

    private View emptyHeaderView;


    private View headerProgressView;
    ListView listView;

    private ImageView avatarView;
    private FlexibleRichTextView richTextView;
    private UserBinder currentBinder2;
    private View composerView;
    private BrandingImageButton addFileButton;
    private BrandingImageButton brandingButton;
    private View headerView;
    private View contentView;
    private MXActionBanner actionBanner;
    private ChatControllerImpl chatController;

    private boolean addFileAllowed = true;
    private boolean pendingRefresh = false;
    private boolean isRecording;
    private boolean cancelled = false;

    private ChatClientPendingViewModel pendingViewModel;
    private FeedItem selectedFeed = null;
    private boolean jumpedToLatest = false;

    /**
     * Every binder event rebinds the screen, on whatever thread posted it.
     */
    @Subscribe
    public void processEvents(BinderEvent e) {
        bindBinder(e.getBinder());
    }

    @Override
    public void updateBinderMember(UserBinder binder, boolean isAppReview) {
        // The toast is shown whether or not this is an app review.
        UiUtils.showToast(AppResources.getAppContext(), R.string.Copied_Successfully);
        if (!isAppReview) {
            // A registered copy-file listener takes precedence; the jump happens only without one,
            // with callbacks present and the feature enabled.
            if (chatController != null && chatController.getCopyFileEventListener() != null) {
                chatController.getCopyFileEventListener().onEvent(new ChatImpl(binder));
            } else {
                if (callbacks != null
                        && FeatureConfig.getInstance().isEnabled(R.bool.enable_jump_after_copy_resource)) {
                    callbacks.jumpToBinder(binder);
                }
            }
        }
    }

    public void showForwardBinder(BinderTodo todo) {
        if (todo != null && this.presenter != null) {
            presenter.setTodoToForward(todo);
            Bundle bundle = new Bundle();
            bundle.putInt("page_choice_mode", 1);
            bundle.putBoolean("show_create_binder", FeatureConfig.getInstance()
                    .getBoolean(R.bool.enable_create_binder));
            bundle.putBoolean("show_current_binder", false);
            bundle.putInt("action_id", 115);
            UiUtils.startFragment(this.getHostContext(), ActivityRegistry.getActivityClass(8),
                    ForwardBinderFragment.class.getName(), bundle,
                    "forward_binder_fragment");
        }
    }

    @Override
    public void finishView() {
        addFileButton.setSelected(false);
        updateExtrasPanel();
    }

    @Override
    public void clearSelection() {
        if (contentView != null) {
            contentView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setLoadingVisible(boolean show) {
        SnackbarUtils.show(mRootView,
                show ? R.string.Pinned_item_added : R.string.Pinned_item_removed,
                0);
    }

    @Override
    public void setTimestamp(long timeMillis) {
        if (chatAdapter != null) {
            this.chatAdapter.setTimestamp(timeMillis);
        }
    }

    private void clearPendingState() {
    }

    @Override
    public void setTitleRes(int res) {
        Log.d("chat_fragment",
                "showPendingTransactions(), pendingTransCount = {}",
                res);
        if (actionBanner != null) {
            actionBanner.setPendingTransactionsNum(res);
        }
    }

    @Override
    public void setListItems(List<FeedItem> chatList) {
        swipeRefreshLayout.setRefreshing(false);
        if (chatAdapter != null) {
            UserBinder b = getUserBinder();
            if (b != null) {
                long lastReadMills = b.getLastReadTimestamp();
                // without a read time, fall back to the binder's creation time
                if (lastReadMills <= 0) {
                    lastReadMills = b.getCreatedTime();
                }
                // Feeds are only replaced when a user binder exists, but the adapter is notified
                // either way.
                this.chatAdapter.setFeeds(chatList, lastReadMills);
            }
            this.chatAdapter.notifyDataSetChanged();
        }
        // The unread indicator is refreshed one second later instead of inline, after the new
        // feeds have reached the adapter.
        listView.postDelayed(new Runnable() {

            @Override
            public void run() {
                updateUnreadIndicator2();
            }
        }, 1000);

        // A selected feed takes precedence over the jump flag. The flag is one-shot and is cleared
        // once the empty state is shown.
        if (selectedFeed != null) {
            updateMemberState(selectedFeed, false);
        } else if (jumpedToLatest) {
            showEmptyState();
            jumpedToLatest = false;
        }
        handleOpenInArguments();
    }

    @Override
    public void showTitle(String title) {

    }

    @Override
    public void showProgressMessage(int percentDone, String text) {
    }

    @Override
    public void showRequests(List<FeedItem> feeds, boolean refresh) {
        Log.i("chat_fragment", "notifyItemsAdded {}", feeds);
        // Returning here leaves chatItem set, so a later batch can still match it.
        if (chatAdapter == null) {
            return;
        }

        if (feeds == null || feeds.isEmpty()) {
            return;
        }

        // The pending chat item is matched by reference, not by id. It is cleared on the first
        // match, so the restart is posted at most once. The recording flags are read when the
        // runnable runs, not when it is posted.
        for (FeedItem u : feeds) {
            if (chatItem != null && chatItem.getFeedItem() == u) {
                if ((handler != null)) {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            if (isRecording || cancelled) {
                                preStartRecording();
                            }
                        }
                    });
                }
                chatItem = null;
            }
        }

        // Without refresh the adapter is left as is and only the actor list below is dispatched.
        // While the presenter is absent or still loading, the batch goes through addAllFeeds;
        // otherwise it is appended.
        if (refresh) {
            if (presenter == null || presenter.isLoading()) {
                chatAdapter.addAllFeeds(feeds);
            } else {
                chatAdapter.appendFeeds(feeds);
            }
            chatAdapter.notifyDataSetChanged();
        }

        List<Object> binderFeedUsers = new ArrayList<Object>();
        for (FeedItem f : feeds) {
            binderFeedUsers.add(f.getActor2());
        }

        if (!binderFeedUsers.isEmpty()) {
            // Sent only when there is no presenter or it cannot send. The message uses what 1 and
            // arg1 1, carries the actors as obj, and has an empty data bundle.
            if (presenter == null || !presenter.canSend()) {
                Message message = handler2.obtainMessage(1,
                        1, 0, binderFeedUsers);
                Bundle bundle = new Bundle();
                message.setData(bundle);
                handler2.sendMessage(message);
            }
        }
    }


    public void updateProgress(FeedItem feedItem) {
        final ProgressBar progressBar;

        if (listView == null) {
            progressBar = null;
        } else if (chatAdapter != null) {
            final int index = chatAdapter.findPositionById(feedItem.getId());
            // Only visible rows have a child view. An id the adapter cannot find gives a negative
            // index, which falls below the first visible position and lands here too.
            if (index < listView.getFirstVisiblePosition()
                    || index > listView.getLastVisiblePosition()) {
                progressBar = null;
            } else {
                // getChildAt counts from the first visible row. For example, item 12 with row 10
                // first on screen is child 2.
                View view = listView.getChildAt(index - listView.getFirstVisiblePosition());
                final Object tag = view.getTag(R.id.tag_key_2);
                if (tag != null){
                    FeedListAdapter.ChatItemHolder holder = (FeedListAdapter.ChatItemHolder) tag;
                    progressBar = holder.progressBar;
                }else {
                    progressBar = null;
                }

            }
        } else {
            progressBar = null;
        }

        // Rows are recycled, so the bar found at this position may belong to another item; only
        // the bar whose tag still holds this feed item is updated.
        if (progressBar == null || ((ChatItemVo) progressBar.getTag()).getFeedItem() != feedItem) {
            return;
        }

        // The completion percent is truncated to an int before it is shown.
        progressBar.setProgress((int) feedItem.getCompletionPercent());
    }

    public void setPinnedVisible(boolean visible) {
        this.addFileAllowed = visible;
        if (addFileButton != null) {
            // Visibility comes from isAddFileAllowed(), not from the argument directly.
            addFileButton.setVisibility(isAddFileAllowed() ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void setBusy(final boolean busy) {
        if (composerView != null) {
            boolean canShow = this.presenter.isChatActive();
            Log.i("chat_fragment", "onUserRelationPending: canShow={}", canShow);
            // The composer shows only while busy and the chat is active.
            composerView.setVisibility(busy && canShow ? View.VISIBLE : View.GONE);
        }

        if (busy) {
            if (!presenter.hasUnread()) {
                // The empty header is inflated once and reused. headerAdded keeps it from being
                // added to the list twice.
                if (emptyHeaderView == null) {
                    emptyHeaderView = LayoutInflater.from(this.getHostContext()).inflate(R.layout.layout_chat_header_empty_view, null);
                }
                if (!headerAdded) {
                    listView.addHeaderView(emptyHeaderView);
                    headerAdded = true;
                }
            } else if (headerProgressView != null) {
                headerProgressView.setVisibility(View.VISIBLE);
            }
        } else {
            if (!presenter.hasUnread()) {
                if (emptyHeaderView != null) {
                    // Clearing the flag lets a later busy call add the header again.
                    listView.removeHeaderView(emptyHeaderView);
                    headerAdded = false;
                }
            } else {
                // For ACD binders the progress header stays visible.
                if (headerProgressView != null && (!currentBinder2.isAcd())) {
                    headerProgressView.setVisibility(View.GONE);
                }
            }
        }

        if (busy) {
            if (attachmentPicker != null) {
                attachmentPicker.refreshView();
            }
        } else {
            // Leaving the busy state resets the pending count to zero.
            pendingViewModel.getPendingCount().update(0);
        }
    }

    @Override
    public void dismiss() {
        UiUtils.showToast(AppResources.getAppContext(), R.string.Failed_to_move);
    }

    private enum PageMode {
        NORMAL_PAGE,
        COMMENT_PAGE,
        ANNOTATE_PAGE,
        RECORDING_PAGE,
        EDIT_PAGE
    }
}
