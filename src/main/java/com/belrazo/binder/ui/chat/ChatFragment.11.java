package com.belrazo.binder.ui.chat;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.bumptech.glide.Glide;
import com.belrazo.binder.config.AppConfig;
import com.belrazo.binder.theme.BrandingManager;
import com.belrazo.binder.core.config.FeatureConfig;
import com.belrazo.binder.common.mvp.BaseFragment2;
import com.belrazo.binder.model.entity.FileEntity;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.app.AppResources;
import com.belrazo.binder.ui.bbcode.BBCodeSpan;
import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import com.belrazo.binder.ui.branding.widget.BrandingImageButton;
import com.belrazo.binder.ui.branding.widget.BrandingImageView;
import com.belrazo.binder.ui.common.CommonDialog;
import com.belrazo.binder.ui.emoji.EmojiPanel;
import com.belrazo.binder.ui.emoji.EmojiSelector;
import com.belrazo.binder.ui.flow.FlowPanel;
import com.belrazo.binder.ui.util.CommonHelper;
import com.belrazo.binder.ui.util.DateUtils2;
import com.belrazo.binder.ui.util.ShareUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.widget.CheckableImageButton;
import com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView;
import com.belrazo.binder.ui.widget.HoldToTalkPopup;
import com.belrazo.binder.ui.vo.ChatItemVo;
import com.belrazo.core.SessionManager;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.widget.MXActionBanner;
import com.belrazo.sdk.chat.controller.ChatConfig;
import com.belrazo.util.Log;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A Fragment that presents Binder Chat.
 */
public class ChatFragment extends BaseFragment2<ChatView> implements ChatView2,
        View.OnClickListener, View.OnFocusChangeListener, FeedListAdapter.Listener, View.OnTouchListener, FlowPanel.Listener,
        EmojiSelector.OnEmojiSelectedListener, EmojiPanel.OnBackspaceListener , PendingClientViewHolder.PendingClientActionListener, AcdStatusController.RoutingListener {
    private View headerView;
    private View bannerView;
    private View chatControlLayout;
    ChatFeedAdapter chatAdapter;
    ListView listView;
    private BrandingImageView brandingImage;
    private View errorView;
    private View contentView;
    private LinearLayout chatButtonsLayout;
    private LinearLayout attachPanel;
    private LinearLayout bottomPanel;
    private RelativeLayout rootLayout;
    private EmojiconAutoMentionedTextView messageInput;
    private BrandingImageButton addFileButton;

    private BrandingImageButton brandingButton;
    private CheckableImageButton attachButton;

    private EmojiPanel emojiPanel;
    private View anchorView;
    private View composerView;
    private ImageButton closeButton;

    private ChatItemVo selectedItem = null;
    private FileEntity currentEntity = null;
    private boolean isEditing = false;
    private boolean recording;
    private boolean isRecording;
    private HoldToTalkPopup composeBar;

    private Button sendButton;
    private TextView dateText;
    private TextView dateText2;
    private CommonDialog commonDialog;
    private ProgressBar progressBar;
    private ChatItemVo chatItem;
    private float dragOffsetX = 0;
    private LinearLayout chatFragmentLayout;
    private ChatConfig chatConfig;
    private int unreadCount = 0;
    private TextView emptyText;
    private LinearLayout actionLayout;

    private TextView newMessageBadge;
    private LinearLayout bottomContainer;
    private LinearLayout replyContainer;
    private TextView titleText;
    private ImageView avatarView;
    private TextView countText;
    private LinearLayout inboxBanner;
    private TextView hintText;
    private TextView inboxContent;
    private Handler handler;
    private Map<Member, Long> timestampMap = new HashMap<>();
    private View overlayView;
    private int lastPadding = 0;
    private boolean pendingRefresh = false;
    private boolean bottomAnchored = false;
    private FlexibleRichTextView richTextView;
    private FlexibleRichTextView flexibleTextView;
    private ImageView closeNotificationButton;
    private PendingClientViewHolder attachmentPicker;
    private ChatClientPendingViewModel pendingViewModel;
    private View pendingClientView;
    private View acdStatusLayout;
    private AcdStatusController acdBanner;
    private UserBinder currentBinder2;
    private MXActionBanner actionBanner;
    private SwipeRefreshLayout swipeRefreshLayout;
    private TextView titleView;
    private TextView recordTimer;
    private RelativeLayout animationContainer;
    private boolean jumpedToUnread = false;
    private boolean jumpedToLatest = false;

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Theme set Chat Background Color
        chatFragmentLayout = view.findViewById(R.id.layout_chat_fragment);
        // A background color of 0 keeps the layout's own background.
        if (chatConfig != null && chatConfig.getChatBackgroundColor() != 0) {
            chatFragmentLayout.setBackgroundColor(chatConfig.getChatBackgroundColor());
        }
        ViewStub viewStub = view.findViewById(R.id.chat_input_style_view);
        // The stub must be inflated before any root.findViewById call below, because those views
        // exist only in the inflated layout.
        viewStub.setLayoutResource(getInputLayoutStyle() == ChatConfig.InputLayout.STYLE_CLASSIC ? R.layout.layout_chat_input_style_classic : R.layout.layout_chat_input_default_style);
        View root = viewStub.inflate();
        errorView = view.findViewById(R.id.layout_relation_inactived);
        countText = view.findViewById(R.id.tv_inactived_or_pending);
        brandingImage = view.findViewById(R.id.iv_pending_icon);
        brandingImage.setOnClickListener(this);

        rootLayout = root.findViewById(R.id.layout_voice_record_root);
        bottomPanel = root.findViewById(R.id.layout_send_text);
        //layout
        chatControlLayout = root.findViewById(R.id.layout_chat_control);
        // The control and edit layouts stay hidden until an edit starts.
        chatControlLayout.setVisibility(View.GONE);
        anchorView = root.findViewById(R.id.layout_edit_chat);
        anchorView.setVisibility(View.GONE);
        View cancelView = root.findViewById(R.id.tv_cancel);
        cancelView.setOnClickListener(this);
        dateText2 = root.findViewById(R.id.tv_save);
        dateText2.setOnClickListener(this);

        //listview
        listView = view.findViewById(R.id.lv_chat_content_list);
        listView.setOnTouchListener(this);
        listView.setRecyclerListener(new AbsListView.RecyclerListener() {
            @Override
            public void onMovedToScrapHeap(View view) {
                // Rows without a ChatItemHolder tag, such as the footer, are skipped.
                FeedListAdapter.ChatItemHolder chatItemHolder = (FeedListAdapter.ChatItemHolder) view.getTag();
                if (chatItemHolder != null && chatItemHolder.imageView != null) {
                    // Clearing the Glide request on scrapped rows stops an earlier load from
                    // landing in a recycled image view.
                    Glide.with(AppResources.getAppContext()).clear(chatItemHolder.imageView);
                }
            }
        });
        // The footer is added before setAdapter; on older platform versions adding a footer after
        // the adapter is set throws.
        listView.addFooterView(bannerView);
        contentView.setVisibility(View.GONE);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

                final int firstVisibleItem = listView.getFirstVisiblePosition();
                final int lastVisibleItem = listView.getLastVisiblePosition();

                // When the user starts dragging, the keyboard and any open add-file or emoji panel
                // are closed, and the floating date is shown.
                if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
                    hideInputKeyboard();
                    if (addFileButton != null && addFileButton.isSelected()) {
                        // collapse the add file panel
                        addFileButton.performClick();
                    }
                    dateText.setVisibility(View.VISIBLE);
                    if (attachButton != null && attachButton.isChecked()) {
                        attachButton.performClick();
                    }
                } else if (scrollState == SCROLL_STATE_IDLE) {
                    int position = chatAdapter.findNewMessageLinePosition();
                    // When the new-message line is on screen, the unread badge is no longer
                    // needed; pendingRefresh records that it was dismissed.
                    boolean showingUnread = (listView != null) && (position >= firstVisibleItem) && (position <= lastVisibleItem);
                    if (actionLayout != null && showingUnread) {
                        actionLayout.setVisibility(View.GONE);
                        pendingRefresh = true;
                    }
                    dateText.setVisibility(View.GONE);
                    // Reaching the last position is treated as being at the bottom: typing is
                    // turned off and the new-message badge is cleared.
                    if (lastVisibleItem == getTotalItemCount()) {
                        if (presenter != null) {
                            presenter.setTyping(false);
                        }
                        updateUnreadBadge(false, 0);
                    }
                }
                // The floating date follows the first visible row.
                ChatItemVo itemVo = (ChatItemVo) chatAdapter.getItem(firstVisibleItem);
                if (itemVo != null) {
                    dateText.setText(DateUtils2.formatSmartTime(itemVo.getFeedItem().getCreatedTime()));
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        listView.setDivider(null);

        // The presenter must also implement ChatDataSource, or this cast throws.
        chatAdapter = new ChatFeedAdapter(AppResources.getAppComponent().getAdapterContext(), (ChatDataSource) presenter);
        chatAdapter.setChatListener(this);
        listView.setAdapter(chatAdapter);

        listView.setOnCreateContextMenuListener(contextMenuListener);

        //buttons
        chatButtonsLayout = view.findViewById(R.id.layout_chat_buttons);

        //emojicon
        attachPanel = view.findViewById(R.id.layout_emojicon);

        attachButton = root.findViewById(R.id.iv_emoji);

        // the chat config, if any, decides whether emoji are enabled
        boolean isEmojiEnabled = FeatureConfig.getInstance().isEnabled(R.bool.enable_emoji);
        if (chatConfig != null) {
            isEmojiEnabled = chatConfig.isEmojiEnabled();
        }
        if (isEmojiEnabled) {
            attachButton.setVisibility(View.VISIBLE);
        }
        attachButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateAttachPanel();
            }
        });

        //buttons
        setupChatButtons(savedInstanceState);

        //special for emojicon fragment.
        setupEmojiconFragment(savedInstanceState);
        //edit text
        initInputView(root, savedInstanceState);

        isRecording = false;
        chatItem = null;
        if (CommonHelper.isPhone(getHostActivity())) {
            progressBar = view.findViewById(R.id.pb_binder_loading);
        }

        final CheckBox showChatBox = view.findViewById(R.id.show_chat);

        showChatBox.setVisibility(View.GONE);
        showChatBox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (showChatBox.isChecked()) {
                    switchToChatMode();
                } else {
                    clearMessageSelection();
                }
            }
        });

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                liveDataHandler.sendEmptyMessage(2);
            }
        });
        swipeRefreshLayout.setColorSchemeColors(BrandingManager.getInstance().getBrandingColor2());

        brandingButton = (BrandingImageButton) root.findViewById(R.id.btn_send);
        brandingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage(false);
            }
        });

        // Without voice messages, the send button is always shown, except in the classic layout
        // when add-file is also allowed, where visibility is left unchanged. A missing session
        // counts as chat enabled.
        if (!isVoiceMessageAllowed()) {
            boolean enableChat = SessionManager.getInstance().getSession() != null ? SessionManager.getInstance().getSession().isChatEnabled() : true;
            if (getInputLayoutStyle() != ChatConfig.InputLayout.STYLE_CLASSIC || (getInputLayoutStyle() == ChatConfig.InputLayout.STYLE_CLASSIC && !isAddFileAllowed())) {
                brandingButton.setVisibility(enableChat ? View.VISIBLE : View.GONE);
            }
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bottomPanel
                    .getLayoutParams();
            // The bottom panel's margins are zeroed because the voice button is not there to make
            // room for.
            params.setMargins(0, 0, 0, 0);
        }

        setupVoiceButton(root, true);

        // update hint text
        updateInputHint();

        // restore draft
        if (savedInstanceState == null) {
            restoreDraft();
        }

        actionLayout = (LinearLayout) view.findViewById(R.id.unread_badge_layout);
        GradientDrawable actionDrawable = (GradientDrawable) actionLayout.getBackground();
        // The badge uses the branding color only when bubble branding is on, otherwise the default
        // primary color.
        int panelChatColor = FeatureConfig.getInstance().isEnabled(R.bool.enable_chat_bubble_branding) ?
                BrandingManager.getInstance().getBrandingColor2() : AppResources.getColor(R.color.def_primary_color);
        actionDrawable.setColor(panelChatColor);
        emptyText = view.findViewById(R.id.unread_badge);
        actionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (chatAdapter != null) {
                    final int newMessagePosition = chatAdapter.findNewMessageLinePosition();
                    // A position of -1 means the new-message line is not among the loaded items.
                    if (newMessagePosition != -1) {
                        listView.post(new Runnable() {
                            @Override
                            public void run() {
                                listView.setSelectionFromTop(newMessagePosition, 50);
                            }
                        });
                    } else {
                        jumpedToUnread = true;
                        // ret compares unread messages with items already loaded. For example, 5
                        // unread and 20 loaded gives -15, so the jump goes straight to the top. A
                        // result of 0 or more asks the presenter for the notification state
                        // instead.
                        int ret = unreadCount - getTotalItemCount();
                        if (ret < 0) {
                            // the unread items are already loaded, jump to the top directly
                            listView.post(new Runnable() {
                                @Override
                                public void run() {
                                    listView.setSelectionFromTop(0, 50);
                                }
                            });
                        } else {
                            if (presenter != null) {
                                presenter.setNotification(true, null, false);
                            }
                        }
                    }
                }
                // The badge is dismissed on every tap, whether or not a jump happened.
                actionLayout.setVisibility(View.GONE);
                pendingRefresh = true;
            }
        });

        // new message badge
        newMessageBadge = (TextView) view.findViewById(R.id.new_message_badge);
        bottomContainer = view.findViewById(R.id.new_message_badge_layout);
        GradientDrawable messageDrawable = (GradientDrawable) bottomContainer.getBackground();
        int panelChatColor1 = FeatureConfig.getInstance().isEnabled(R.bool.enable_chat_bubble_branding) ?
                BrandingManager.getInstance().getBrandingColor2() : AppResources.getColor(R.color.def_primary_color);
        messageDrawable.setColor(panelChatColor1);
        bottomContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Jumping to the latest clears the unread state in the presenter and hides the
                // badge.
                jumpedToLatest = true;
                if (presenter != null) {
                    presenter.updateUnread(null, null);
                    presenter.finishLoading();
                }
                updateUnreadBadge(false, 0);
            }
        });

        // side padding on wide screens
        listView.setPadding(0, 0, 0, 48);
        listView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                int newPadding = 0;
                int viewWidth = right - left;
                // Lists wider than 600dp get 10% side padding on each side. For example, 1600 px
                // wide gives 160 px left and right; anything at or below 600dp resets the padding
                // to 0.
                if (viewWidth > UiUtils.dpToPx(getHostActivity(), 600)) {
                    newPadding = viewWidth * 10 / 100;
                }

                // Setting padding triggers another layout pass, which calls this listener again.
                // Comparing with lastPadding stops that from repeating once the value settles.
                if (lastPadding != newPadding) {

                    listView.setPadding(newPadding, listView.getPaddingTop(), newPadding, listView.getPaddingBottom());

                    // Rows are refreshed in a posted runnable, after the current layout pass, so
                    // they re-measure against the new padding.
                    listView.post(new Runnable() {
                        @Override
                        public void run() {
                            if (chatAdapter != null) {
                                chatAdapter.notifyDataSetChanged();
                            }
                        }
                    });
                    lastPadding = newPadding;
                }
            }
        });

        replyContainer = (LinearLayout) view.findViewById(R.id.typing_indicator_layout);
        titleText = (TextView) view.findViewById(R.id.typing_indicator_text);
        // message 1 updates the typing indicator, message 2 hides it
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        // msg.obj must be an ArrayList of Member, or this cast fails. An arg1 of 2
                        // means the members started typing; any other value removes them.
                        ArrayList<Member> membersTyping = (ArrayList<Member>) msg.obj;
                        // use the timestamp carried by the message when present
                        long timesStamp = System.currentTimeMillis();
                        Bundle data = msg.getData();
                        // The feed timestamp, when present, replaces the current time, so
                        // staleness is measured from when the event was produced.
                        if (data != null && data.containsKey("chat_feed_timestamp")) {
                            timesStamp = data.getLong("chat_feed_timestamp", System.currentTimeMillis());
                        }
                        boolean visible = (msg.arg1 == 2) ? true : false;
                        for (Member member : membersTyping) {
                            if (member == null || member.isMyself()) {
                                continue;
                            }
                            synchronized (ChatFragment.this) {
                                if (visible) {
                                    // A new typing event cancels the pending auto-hide so the
                                    // indicator is not hidden while someone is still typing.
                                    this.removeMessages(2);
                                }
                                // At most one entry is removed per typing member, either that
                                // member's own entry or one older than 7000 ms. The break right
                                // after the remove is needed because changing the map while
                                // iterating its key set would throw
                                // ConcurrentModificationException.
                                for (Member m : timestampMap.keySet()) {
                                    if (member.equals(m) || (System.currentTimeMillis() - timestampMap.get(m)) > 7000) {
                                        timestampMap.remove(m);
                                        break;
                                    }
                                }
                                if (visible) {
                                    timestampMap.put(member, timesStamp);
                                }
                            }
                        }
                        String str = "";
                        // At most the first two keys are named. HashMap order is undefined, so
                        // which two names appear is not fixed.
                        int size = timestampMap.keySet().size();
                        Object[] keys = timestampMap.keySet().toArray();
                        if (size == 1) {
                            String name = ShareUtils.getDisplayName((Member) keys[0]);
                            if (!TextUtils.isEmpty(name)) {
                                str = str + name;
                            }
                        } else if (size >= 2) {
                            for (int i = 0; i < 2; i++) {
                                Member member = (Member) keys[i];
                                if (i != 0) {
                                    str = str + ", ";
                                }
                                String name = ShareUtils.getDisplayName(member);
                                if (!TextUtils.isEmpty(name)) {
                                    str = str + name;
                                }
                            }
                        }
                        // With no typists, or no displayable names, the indicator is hidden
                        // through message 2. Earlier queued hides are removed first so only one
                        // stays pending. This path returns without calling super.
                        if (size == 0 || TextUtils.isEmpty(str)) {
                            this.removeMessages(2);
                            this.sendEmptyMessage(2);
                            return;
                        } else {
                            // One typist uses is_typing, two use are_typing, and three or more use
                            // and_others_are_typing with only two names listed.
                            if (size == 1) {
                                str = AppResources.getFormattedString(R.string.is_typing, str);
                            } else if (size == 2) {
                                str = AppResources.getFormattedString(R.string.are_typing, str);
                            } else {
                                str = AppResources.getFormattedString(R.string.and_others_are_typing, str);
                            }
                            if (titleText != null)
                                titleText.setText(str);
                            if (replyContainer != null)
                                replyContainer.setVisibility(View.VISIBLE);
                            // The indicator hides itself after 7000 ms without a new typing event,
                            // the same window used to drop stale entries.
                            if (visible)
                                sendEmptyMessageDelayed(2, 7000);
                        }
                        break;
                    // Hiding also clears every tracked typist, so the next event starts from an
                    // empty map.
                    case 2:
                        if (replyContainer != null)
                            replyContainer.setVisibility(View.GONE);
                        if (timestampMap != null) {
                            synchronized (ChatFragment.this) {
                                timestampMap.clear();
                            }
                        }
                        break;
                    default:
                        break;
                }
                super.handleMessage(msg);
            }

        };

        // inbox
        inboxBanner = (LinearLayout) view.findViewById(R.id.layout_inbox_warn);
        hintText = (TextView) view.findViewById(R.id.tv_inbox_title);
        inboxContent = (TextView) view.findViewById(R.id.tv_inbox_content);
        ImageView iv = (ImageView) view.findViewById(R.id.iv_inbox_warn_close);
        iv.setOnClickListener(this);
        // white close icon in night mode
        if (Build.VERSION.SDK_INT >= 29 && CommonHelper.isNightMode(getContext())) {
            iv.setColorFilter(Color.WHITE);
        } else {
            iv.setColorFilter(null);
        }

        // pending inviters
        overlayView = view.findViewById(R.id.pending_invites_holder);
        overlayView.setOnClickListener(this);

        actionBanner = view.findViewById(R.id.action_banner);
        actionBanner.setOnClickListener(this);

        richTextView = (FlexibleRichTextView) view.findViewById(R.id.tv_pending_invites);
        richTextView.setOnViewClickListener(new FlexibleRichTextView.OnViewClickListener() {
            @Override
            public void onSpanClick(BBCodeSpan span) {
            }

            @Override
            public void onImageClick(ImageView view) {

            }

            @Override
            public void onViewClick(View view) {
                openDetailFragment();
            }

            @Override public void onViewLongClick(View view) {}

            @Override
            public boolean onViewTouch(View view) {
                return false;
            }
        });
        closeNotificationButton = (ImageView) view.findViewById(R.id.btn_close_notification);
        if (FeatureConfig.getInstance().isEnabled(R.bool.enable_chat_close_invite_approve)) {
            closeNotificationButton.setVisibility(View.VISIBLE);
            closeNotificationButton.setOnClickListener(this);
        } else {
            // INVISIBLE rather than GONE keeps the button's space in the layout.
            closeNotificationButton.setVisibility(View.INVISIBLE);
        }

        // Voice recording
        titleView = (TextView) root.findViewById(R.id.tv_voice_record_hold_info);
        recordTimer = (TextView) root.findViewById(R.id.tv_record_timer);
        animationContainer = (RelativeLayout) root.findViewById(R.id.layout_voice_record);
        avatarView = (ImageView) root.findViewById(R.id.iv_record_indicator);

        dateText = (TextView) view.findViewById(R.id.tv_date);
        dateText.setVisibility(View.GONE);

        composerView = root.findViewById(R.id.input_text_layout);
        sendButton = (Button) root.findViewById(R.id.btn_hold_talk);
        composeBar = HoldToTalkPopup.create(getHostActivity());
        if (sendButton != null) {
            sendButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Recording starts only on a press while no recording is running. Returning
                    // false leaves the button's own touch handling in place, so the button keeps
                    // receiving the rest of the gesture.
                    if (event.getAction() == MotionEvent.ACTION_DOWN && !isRecording) {
                        // Without record-audio permission the press does nothing here.
                        if (!hasRecordAudioPermission()) {
                            return false;
                        }
                        composeBar.show();
                        sendButton.setText(R.string.Slide_up_to_cancel);
                        sendButton.setBackgroundResource(R.drawable.chat_action_holdtotalk_highlighted);
                        sendButton.setTextColor(getResources().getColor(R.color.chat_hold_to_talk_press_text_color));
                        recording = true;
                        preStartRecording();
                    } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                        composeBar.dismiss();
                        sendButton.setText(R.string.Hold_to_Talk);
                        sendButton.setBackgroundResource(R.drawable.chat_action_holdtotalk);
                        sendButton.setTextColor(getResources().getColor(R.color.chat_hold_to_talk_normal_text_color));
                        // The recording is finished only if it actually started.
                        if (isRecording) {
                            recording = false;
                            // sliding above the button cancels the recording
                            if (event.getY() < 0) {
                                discardRecording();
                            } else {
                                stopRecording();
                            }
                        }
                    }
                    return false;
                }
            });
        }

        // update the status
        boolean isSessionOK = true;
        boolean isChatAllowed = true;
        if (SessionManager.getInstance().getSession() != null) {
            isSessionOK = SessionManager.getInstance().getSession().isChatEnabled();
            if (!SessionManager.getInstance().getSession().isChatAllowed() || !AppConfig.isNewChatEnabled()) {
                isChatAllowed = false;
            }
        }
        // Send starts enabled only when chat is enabled and the input already holds text.
        brandingButton.setEnabled(isSessionOK && !TextUtils.isEmpty(messageInput.getText().toString()));

        closeButton.setEnabled(isChatAllowed);

        // The grey filter marks the button when chat is either disabled or not allowed.
        if (!isSessionOK || !isChatAllowed) {
            closeButton.setColorFilter(BrandingManager.getInstance().getDisabledGreyFilter());
        }

        pendingClientView = view.findViewById(R.id.layout_pending_client);
        attachmentPicker = new PendingClientViewHolder();

        acdStatusLayout = view.findViewById(R.id.acd_status_layout);
        // The ACD banner and office-status callback are set up only for ACD binders.
        if (currentBinder2 != null && currentBinder2.isAcd()) {
            Log.d("chat_fragment", "onViewCreated: initializing ACD banner...");
            acdBanner = new AcdStatusController();
            acdBanner.setEnabled(true);
            acdBanner.init(getHostActivity(), acdStatusLayout, this);
            AppResources.getAppComponent().getObservable().addOnPropertyChangedCallback(officeStatusCallback);
        }

        // The presenter is attached last, after every view above is bound.
        if (presenter != null) {
            attachmentPicker.bind(getHostActivity(), pendingViewModel, pendingClientView, presenter.getUnreadCount(), this);
            presenter.attachView(this);
        }
    }

}
