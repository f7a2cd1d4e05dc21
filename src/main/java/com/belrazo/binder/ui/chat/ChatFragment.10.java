package com.belrazo.binder.ui.chat;

import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import com.belrazo.binder.base.adapter.BinderAdapter;
import com.belrazo.binder.common.mvp.BaseFragment2;
import com.belrazo.binder.base.sync.SyncManager;
import com.belrazo.binder.model.entity.Binder;
import com.belrazo.binder.model.entity.FeedItem;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.ui.app.AppResources;
import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import com.belrazo.binder.ui.branding.widget.BrandingImageButton;
import com.belrazo.binder.ui.common.CommonDialog;
import com.belrazo.binder.ui.common.PingUserAlertsManager;
import com.belrazo.binder.ui.emoji.EmojiSelector;
import com.belrazo.binder.ui.emoji.EmojiView;
import com.belrazo.binder.ui.flow.FlowPanel;
import com.belrazo.binder.ui.util.ViewRecycler;
import com.belrazo.binder.ui.vo.BinderFeedVO;
import com.belrazo.binder.ui.vo.BinderMemberVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.core.CoreService;
import com.belrazo.mepsdk.R;
import com.belrazo.sdk.chat.controller.ChatConfig;
import com.belrazo.sdk.chat.impl.ChatControllerImpl;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.util.Log;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.greenrobot.eventbus.EventBus;
import org.parceler.Parcels;

public class ChatFragment extends BaseFragment2<ChatView>
        implements ChatView2, View.OnClickListener, View.OnFocusChangeListener, FeedListAdapter.FeedActionListener,
        View.OnTouchListener, FlowPanel.FlowListener, EmojiView.Listener, EmojiSelector.Callback,
        PendingClientViewHolder.PendingClientActionListener, AcdStatusController.RoutingListener {
    /**
     * Besides any paging use, this is the drag threshold in pixels in onTouch.
     */
    private static int pageSize = 20;

    private UserBinder currentBinder;

    private AcdStatusController acdBanner;

    private BrandingImageButton addFileButton;

    private ImageView avatarView;

    private TextView titleText;

    private FlexibleRichTextView richTextView;

    private TextView titleView;

    private float density;

    private float downX;

    private boolean isRefreshing;

    private Handler handler2;

    private View bannerView;

    // keep current input mode
    private int inputMode = 2;

    private CommonDialog actionHelper;

    ChatListAdapter chatAdapter;

    private BinderAdapter autoCompleteAdapter;

    private FlowPanel flowHelper;

    private ChatControllerImpl chatController;

    private ChatConfig chatConfig;

    private ChatClientPendingViewModel pendingViewModel;

    private View contentView;

    ListView listView;

    private boolean recording;

    private Map<Member, Long> timestampMap = new HashMap<>();

    private int unreadCount = 0;

    private boolean stateFlag = false;

    private FeedItem selectedFeed = null;

    /**
     * Dispatches on the dialog tag. Most branches rebuild a bare FeedItem or Member carrying only
     * objectId and itemId from the dialog arguments, so the presenter identifies the item by those
     * ids alone.
     */
    @Override
    public void onClickPositive(CommonDialog dialog) {
        super.onClickPositive(dialog);
        String tag = dialog.getTag();
        if ("delete_todo_dlg".equals(tag)) {
            if (null != presenter) {
                // confirmed to delete todo
                Bundle args = dialog.getArguments();
                String objectId = args.getString("objectId");
                String itemId = args.getString("itemId");

                FeedItem todo = new FeedItem();
                todo.setObjectId(objectId);
                todo.setItemId(itemId);
                presenter.deleteChatMessage(todo, false);
                // If the removed feed is the one shown in the flow panel, the panel is closed so
                // it does not keep showing a deleted item.
                if (flowHelper != null && flowHelper.isShowingFeed(todo)) {
                    dismissPopups();
                }
            }
        } else if ("delete_pages_dlg".equals(tag)) {
            if (null != presenter) {
                // confirmed to delete pages
                Bundle args = dialog.getArguments();
                String objectId = args.getString("objectId");
                String itemId = args.getString("itemId");

                FeedItem todo = new FeedItem();
                todo.setObjectId(objectId);
                todo.setItemId(itemId);
                presenter.confirmDelete(todo);
            }
        } else if ("delete_flow_attachment_dlg".equals(tag)) {
            if (null != presenter) {
                // confirmed to delete the flow attachment
                Bundle args = dialog.getArguments();
                String objectId = args.getString("objectId");
                String itemId = args.getString("itemId");

                FeedItem flow = new FeedItem();
                flow.setObjectId(objectId);
                flow.setItemId(itemId);
                presenter.removeFeedView(flow);
            }
        } else if ("delete_todo_attachment_dlg".equals(tag)) {
            if (null != presenter) {
                // confirmed to delete the todo attachment
                Bundle args = dialog.getArguments();
                String objectId = args.getString("objectId");
                String itemId = args.getString("itemId");

                FeedItem todo = new FeedItem();
                todo.setObjectId(objectId);
                todo.setItemId(itemId);

                presenter.showFeedDetails(todo);
            }
        } else if ("delete_chat_message_dlg".equals(tag)) {
            if (null != presenter) {
                // call presenter to delete the chat message
                Bundle args = dialog.getArguments();
                String objectId = args.getString("objectId");
                String itemId = args.getString("itemId");

                FeedItem feed = new FeedItem();
                feed.setObjectId(objectId);
                feed.setItemId(itemId);
                presenter.deleteChatMessage(feed, false);
                if (flowHelper != null && flowHelper.isShowingFeed(feed)) {
                    dismissPopups();
                }
            }
        } else if ("delete_chat_reply_dlg".equals(tag)) {
            if (null != presenter) {
                // confirmed to delete item
                Bundle args = dialog.getArguments();
                String objectId = args.getString("objectId");
                String itemId = args.getString("itemId");

                FeedItem feed = new FeedItem();
                feed.setObjectId(objectId);
                feed.setItemId(itemId);
                presenter.markFeedRead(feed);
            }
        } else if ("delete_page_reply_dlg".equals(tag)) {
            if (null != presenter) {
                // confirmed to delete item
                Bundle args = dialog.getArguments();
                String objectId = args.getString("objectId");
                String itemId = args.getString("itemId");

                FeedItem feed = new FeedItem();
                feed.setObjectId(objectId);
                feed.setItemId(itemId);
                presenter.onFeedUpdated(feed);
            }
        } else if ("delete_todo_reply_dlg".equals(tag)) {
            if (null != presenter) {
                // confirmed to delete item
                Bundle args = dialog.getArguments();
                String objectId = args.getString("objectId");
                String itemId = args.getString("itemId");

                FeedItem feed = new FeedItem();
                feed.setObjectId(objectId);
                feed.setItemId(itemId);
                presenter.showFeedMenu(feed);
            }
        } else if ("delete_pure_todo_dlg".equals(tag)) {
            if (null != presenter) {
                // confirmed to delete item
                Bundle args = dialog.getArguments();
                String objectId = args.getString("objectId");
                String itemId = args.getString("itemId");

                FeedItem feed = new FeedItem();
                feed.setObjectId(objectId);
                feed.setItemId(itemId);
                presenter.openFeedAttachments(feed);
            }
        } else if ("cancel_uploading_dlg".equals(tag)) {
            if (null != presenter) {
                // confirmed to cancel uploading
                Bundle args = dialog.getArguments();
                String objectId = args.getString("objectId");
                String itemId = args.getString("itemId");

                FeedItem feed = new FeedItem();
                feed.setObjectId(objectId);
                feed.setItemId(itemId);
                presenter.onFeedLiked(feed);
            }
        } else if ("tag_delete_position_comment".equals(tag)) {
            // This dialog carries the whole feed as a parceled BinderFeedVO instead of the two
            // ids.
            if (null != presenter) {
                Bundle args = dialog.getArguments();
                Parcelable p = args.getParcelable("BinderFeedVO");
                BinderFeedVO feedVO = Parcels.unwrap(p);

                presenter.onFeedUpdated(feedVO.toBinderFeed());
            }
        } else if ("delete_sign_file_dlg".equals(tag)) {
            // confirmed to delete item
            Bundle args = dialog.getArguments();
            String objectId = args.getString("objectId");
            String itemId = args.getString("itemId");

            FeedItem feed = new FeedItem();
            feed.setObjectId(objectId);
            feed.setItemId(itemId);

            if (null != presenter) {
                ((ChatView) presenter).onFeedRemoved(feed);
            }
        } else if ("dial_missed_call_dlg".equals(tag)) {
            // call back the missed call
            Bundle args = dialog.getArguments();
            String objectId = args.getString("objectId");
            String itemId = args.getString("itemId");

            Member member = new Member();
            member.setObjectId(objectId);
            member.setItemId(itemId);
            // A call starts only when the current user is not restricted, calling is enabled, and
            // no call is already running. Otherwise the member's profile is shown instead.
            if (!MyProfileInteractorImpl.getInstance().getCurrentUser().isRestricted()
                    && CoreService.getInstance().getUser().isCallEnabled()
                    && !AppResources.getInstance().isInCall()) {
                final Context context = getContext();
                Intent intent = new Intent("com.belrazo.action.ACTION_CALL_NOW");
                final Bundle b = new Bundle();
                List<EntityVO> invitees = new ArrayList<EntityVO>();
                BinderMemberVO memberVO = new BinderMemberVO();
                memberVO.setObjectId(member.getObjectId());
                memberVO.setItemId(member.getId());
                invitees.add(memberVO);
                b.putParcelable("invitees", Parcels.wrap(invitees));
                b.putBoolean("is_show_call_topic", true);
                UserBinderVO userBinderVO = new UserBinderVO();
                userBinderVO.copyFrom(currentBinder);
                b.putParcelable("UserBinderVO", Parcels.wrap(userBinderVO));
                intent.putExtras(b);
                // Sent through the local broadcast manager, so only receivers inside this app
                // process get the call request.
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            } else if (null != presenter) {
                ((ChatView) presenter).showUserProfile(member);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Only group 1 items are handled here. Every item is still passed to super, and super's
        // result is returned.
        if (item.getGroupId() == 1) {
            handleContextMenu(item);
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d("chat_fragment", "onCreate()");
        super.onCreate(savedInstanceState);

        // clear the cached value
        PingUserAlertsManager.sCacheValue = "";

        Bundle args = super.getArguments();
        UserBinderVO vo = Parcels.unwrap(args.getParcelable("UserBinderVO"));
        presenter = new ChatPresenter();
        currentBinder = vo.toUserBinder();
        ((ChatView) presenter).init(currentBinder);
        Binder board = new Binder();
        board.setObjectId(currentBinder.getBoardId());
        ChatViewModelFactory factory = new ChatViewModelFactory(
                ChatClientPendingViewModel.forBinder(board));
        // Scoped to the activity, so the pending view model outlives this fragment's recreation
        // and is shared with other fragments of the same activity.
        pendingViewModel =
                ViewModelProviders.of(getActivity(), factory).get(ChatClientPendingViewModel.class);
        pendingViewModel.load();
        pendingViewModel.getPendingCount().t(0);

        // Must read the same "chat_option" key that onSaveInstanceState writes, and falls back to
        // 2 when nothing was saved.
        if (savedInstanceState != null) {
            Bundle mSavedState = savedInstanceState;
            inputMode = mSavedState.getInt("chat_option", 2);
        } else {
            inputMode = 2;
        }

        autoCompleteAdapter = new BinderAdapter<>(getActivity(), new ArrayList<>());
        autoCompleteAdapter.setUserBinder(currentBinder);

        // May be null when no controller is registered for this binder. chatConfig then stays
        // null, and onCreateView retries the lookup.
        chatController = (ChatControllerImpl) ActionListenerManager.getInstance()
                .getObject(getBinderId(), "ChatController");
        if (chatController != null) {
            chatConfig = chatController.getChatConfig();
        }

        // Unread position priority: an explicit feed first, then a sequence type and value (both
        // keys required), otherwise the binder's unread feed count.
        if (args.containsKey("BinderFeedVO")) {
            BinderFeedVO feed = Parcels.unwrap(args.getParcelable("BinderFeedVO"));
            selectedFeed = feed.toBinderFeed();
            presenter.updateUnread(null, selectedFeed.getFeedSequence());
        } else if (args.containsKey("sequence_type")
                && args.containsKey("entity_sequence")) {
            String seqType = args.getString("sequence_type");
            long seqValue = args.getLong("entity_sequence");
            presenter.updateUnread(seqType, seqValue);
        } else {
            unreadCount = getUserBinder().getUnreadFeedCount();
        }

        // Paired with the unregister in onDestroy. Registering twice or skipping the unregister
        // would keep this fragment receiving events.
        EventBus.getDefault().register(this);
        Log.d("chat_fragment", "onCreate() done");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(chatController==null) {
            chatController = (ChatControllerImpl) ActionListenerManager.getInstance()
                    .getObject(getBinderId(), "ChatController");
            if (chatController != null) {
                chatConfig = chatController.getChatConfig();
            }
        }
        mRootView = inflater.inflate(R.layout.fragment_chat, container, false);
        // Inflated without a parent, so it is not attached here and gets no layout params from a
        // container.
        bannerView = inflater.inflate(R.layout.mx_chat_load_more, null);
        contentView = bannerView.findViewById(R.id.progress_load_more);
        return mRootView;
    }

    @Override
    public void onDestroy() {
        // Views are recycled before the adapter is released and cleared, while its items still
        // exist.
        if (null != chatAdapter) {
            ViewRecycler.recycleViews(chatAdapter);
            chatAdapter.release();
            chatAdapter.clear();
            chatAdapter = null;
        }
        selectedFeed = null;
        SyncManager.getInstance().cancel();
        if (flowHelper != null) {
            flowHelper.release();
            flowHelper = null;
        }
        // The handler callbacks and the timestamp map are cleared under the fragment's lock.
        synchronized (this) {
            if (handler2 != null) {
                handler2.removeCallbacksAndMessages(null);
            }
            if (timestampMap != null) {
                timestampMap.clear();
            }
        }
        actionHelper = null;
        EventBus.getDefault().unregister(this);

        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        if (null != presenter) {
            if (null != currentBinder) {
                ((ChatView)presenter).setEmptyState(currentBinder.getFirstUnreadFeedTimestamp() > 0);
            }
        }
        AppResources.getInstance().getSettings().removeOnPropertyChangedCallback(officeStatusCallback);
        if (acdBanner != null) {
            acdBanner.release();
        }
        super.onDestroyView();
        // Message 2 is removed after super.onDestroyView, and the draft is saved last.
        if (null != handler) {
            handler.removeMessages(2);
        }
        saveDraft();
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (v.getId() == R.id.et_input && hasFocus) {
            // Posted so the jump to the last row runs after the current message is handled rather
            // than during the focus change.
            listView.post(new Runnable() {
                @Override
                public void run() {
                    if (chatAdapter != null) {
                        listView.setSelection(chatAdapter.getCount() - 1);
                    }
                }
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (null != presenter) {
            ((ChatView)presenter).setRefreshing(false);
        }

        // Popups and an in-progress recording are not kept across a pause. The recording is
        // discarded, and handler message 0 is removed with it.
        if (flowHelper != null && flowHelper.isShowing()) {
            dismissPopups();
        }

        if (recording) {
            discardRecording();
            if (null != handler) {
                handler.removeMessages(0);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The extras panel is updated before refreshing is turned back on. onPause turned
        // refreshing off.
        updateExtrasPanel();
        if (null != presenter) {
            ((ChatView)presenter).setRefreshing(true);
        }

        Log.d("chat_fragment", "onResume()");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // "ToolbarState" is written only once the add-file button exists, while "chat_option" is
        // always saved.
        if (addFileButton != null) {
            outState.putBoolean("ToolbarState", addFileButton.isSelected());
        }
        outState.putInt("chat_option", inputMode);
        super.onSaveInstanceState(outState);
    }

    /**
     * Tracks whether the current gesture has become a drag. The down point is kept in downX and
     * density (the Y value), and pageSize (20) is the threshold in pixels on either axis. For
     * example, a down at (100, 200) and a move to (100, 225) gives moveY 25 > 20, so the flag is
     * set. The flag stays set until ACTION_UP or the next ACTION_DOWN.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            isRefreshing = false;
            downX = event.getX();
            density = event.getY();
        }
        if (event.getAction() == MotionEvent.ACTION_MOVE
                && !isRefreshing) {
            float moveX = Math.abs(event.getX() - downX);
            float moveY = Math.abs(event.getY() - density);
            if (moveX > pageSize || moveY > pageSize) {
                isRefreshing = true;
            }
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            isRefreshing = false;
        }
        // The view still gets every event, so this listener only observes the gesture and never
        // consumes it.
        return v.onTouchEvent(event);
    }

}
