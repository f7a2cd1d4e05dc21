package com.belrazo.binder.ui.chat;

import android.databinding.Observable;
import android.os.Handler;
import android.support.design.card.MaterialCardView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.FeedItem;
import com.belrazo.binder.model.entity.FileEntity;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.app.AppResources;
import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import com.belrazo.binder.ui.branding.widget.BrandingImageButton;
import com.belrazo.binder.ui.branding.widget.BrandingImageView;
import com.belrazo.binder.ui.vo.ChatItemVo;
import com.belrazo.binder.ui.widget.CheckableImageButton;
import com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView;
import com.belrazo.mepsdk.widget.MXActionBanner;
import com.belrazo.sdk.chat.controller.ChatConfig;
import com.belrazo.sdk.chat.impl.ChatControllerImpl;
import com.belrazo.util.Log;
import java.util.HashMap;
import java.util.Map;

/**
 * Chat screen fragment. It registers itself as the listener for clicks, focus, touch, feed items,
 * flow, emoji panel, pending clients and ACD status, so all of those callbacks arrive on this one
 * instance.
 */
public class ChatFragment extends com.belrazo.binder.common.mvp.BaseFragment2<ChatView> implements ChatView2, View.OnClickListener, View.OnFocusChangeListener,
        FeedListAdapter.OnFeedItemListener, View.OnTouchListener, com.belrazo.binder.ui.flow.FlowPanel.OnFlowListener,
        com.belrazo.binder.ui.emoji.EmojiconGrid.OnEmojiconClickedListener,
        com.belrazo.binder.ui.emoji.EmojiconPanel.OnEmojiconPanelListener,
        PendingClientViewHolder.OnPendingClientListener, AcdStatusController.OnAcdStatusListener {
    /**
     * Static, so every ChatFragment instance shares this single value. Changing it from one
     * fragment changes it for all of them.
     */
    private static int pageSize = 20;
    private ChatConfig chatConfig;

    private Handler handler;
    private ChatControllerImpl chatController;
    private TextView dateText;
    private com.belrazo.binder.ui.flow.FlowPanel flowHelper;
    private com.belrazo.binder.ui.common.PingUserAlertsManager mentionAdapter;
    private com.belrazo.binder.ui.common.MentionedLayoutManager mentionedLayoutMgr;
    private BrandingImageView brandingImage;
    private LinearLayout inboxBanner;
    private TextView inboxContent;
    private TextView titleText;
    private TextView countText;
    private ImageView avatarView;
    private BrandingImageButton brandingButton;
    private ImageButton closeButton;
    private MaterialCardView cardView;

    private View overlayView;
    private View headerView;
    private LinearLayout chatFragmentLayout;
    private RelativeLayout animationContainer;
    private LinearLayout inputLayout;
    private View rootView;
    private View contentView;
    private FlexibleRichTextView richTextView;
    private FlexibleRichTextView richTextView2;

    private UserBinder userBinder;
    private View acdStatusLayout;

    private AcdStatusController acdBanner;

    private ImageView recordIcon;

    private AlphaAnimation fadeAnimation;
    private TextView recordTimer;

    private View bannerView;
    private TextView titleView;
    private TextView hintText;
    private CheckableImageButton attachButton;
    private View attachmentPanel;

    private com.belrazo.binder.ui.emoji.EmojiconPanel emojiPanel;
    private TextView recordingTime;

    private RelativeLayout recordingLayout;
    private ImageView btnSend;
    ListView listView;
    private View emptyHeaderView;
    private TextView emptyText;
    private TextView newMessageBadge;
    private LinearLayout actionLayout;
    private LinearLayout buttonBottomLayout;

    private MXActionBanner actionBanner;
    private ChatClientPendingViewModel pendingViewModel;
    com.belrazo.binder.ui.chat.ChatFeedAdapter chatAdapter;
    private EmojiconAutoMentionedTextView messageInput;
    private float downX;

    private Button sendButton;
    private boolean recording;
    private SwipeRefreshLayout swipeRefreshLayout;
    private int inputMode = 2;
    private PendingClientViewHolder pendingClientViewHolder;

    /**
     * Keyed by Member, so lookups rely on Member's equals and hashCode. The map starts empty for
     * each fragment instance.
     */
    private Map<Member, Long> timestampMap = new HashMap<>();
    private long lastUpdateTime = 0L;
    private LinearLayout inputContainer;
    private ChatItemVo selectedItem = null;
    private com.belrazo.binder.core.adapter.AutoCompleteAdapter autoCompleteAdapter;
    private com.belrazo.binder.ui.conversation.ConversationActionHelper actionHelper;
    private FileEntity currentEntity = null;
    private BinderPage selectedEntity = null;
    private LinearLayout replyContainer;
    private View errorView;
    private LinearLayout attachPanel;
    private View errorLayout;
    private FeedItem currentBinder = null;
    private String originalText = null;
    private com.belrazo.binder.core.options.ChatButtonsFragment chatButtonsFragment;
    private ChatItemVo chatItemVo;
    private LinearLayout chatButtonsLayout;
    private com.belrazo.binder.ui.widget.ComposeBar composeBar;
    private boolean isEditing = false;
    private float dragOffsetX = 0.0F;
    private float dragOffsetY = 0.0F;
    private float density;
    private View composerView;
    private int[] location = new int[2];
    private int lastPadding = 0;
    private int unreadCount = 0;
    private View progressLayout;
    private ProgressBar progressBar;
    private boolean headerAdded = false;
    private BrandingImageButton actionButton;
    private boolean loadingMore;
    private boolean viewCreated;


    private boolean addFileAllowed = true;

    /**
     * Starts false. Nothing in this callback sets it, so office status changes do not defer a
     * refresh through this flag.
     */
    private boolean pendingRefresh = false;


    // Refreshes the status banner and the feeds when the office status changes
    private Observable.OnPropertyChangedCallback officeStatusCallback = new Observable.OnPropertyChangedCallback() {
        @Override
        public void onPropertyChanged(Observable sender, int propertyId) {
            // Only the office status object that AppResources holds at this moment counts. Changes
            // from any other observable this callback is attached to are ignored. propertyId is
            // never checked, so any property change on that object triggers both refreshes.
            if (sender == AppResources.getInstance().getOfficeStatus()) {
                // The ACD banner may not exist. In that case only the feeds are refreshed and the
                // banner step is skipped.
                if (acdBanner != null)
                    acdBanner.refresh();
                Log.d("chat_fragment", "Office status changed");
                // presenter can be null here. The feed refresh is then dropped, and nothing in
                // this callback retries it later.
                if (presenter != null)
                    presenter.refreshFeeds();
            }
        }
    };


}
