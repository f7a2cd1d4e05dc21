/*
 * Runs the chat screen of one binder, using a ChatPresenter that onCreate builds from the binder
 * in the arguments. The view methods overridden here, such as setListItems, showFeedList,
 * showRequests, showItems and appendItems, take feed lists and push them into a ChatFeedAdapter on
 * the ListView. User input goes the other way. Composer text goes through sendMessage to the
 * presenter. Long presses build a context menu whose item ids handleContextMenu dispatches.
 * Confirm dialogs carry objectId and itemId to onClickPositive, and their tag picks the action
 * there. Voice recording is a gesture-driven state machine spread over several boolean fields and
 * the timed messages of handler, while handler2 keeps the typing indicator from timestampMap. The
 * presenter is attached at the end of onViewCreated, after the adapter and views exist, and
 * switchToBinder replaces presenter, view model and adapter when a UserBinderEvent arrives.
 */
package com.belrazo.binder.ui.chat;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.arch.lifecycle.ViewModelProviders;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.databinding.Observable;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.design.card.MaterialCardView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.belrazo.binder.base.contact.ContactDetailsFragment;
import com.belrazo.mepsdk.chat.EmailSettingFragment;
import com.belrazo.binder.account.sync.BoardSyncService;
import com.belrazo.binder.common.mvp.BaseFragment2;
import com.belrazo.binder.common.util.ListUtils;
import com.belrazo.binder.config.AppConfig;
import com.belrazo.binder.core.adapter.MentionAdapter;
import com.belrazo.binder.core.config.FeatureConfig;
import com.belrazo.binder.core.event.UserBinderEvent;
import com.belrazo.binder.core.options.ChatButtonsFragment;
import com.belrazo.binder.service.publish.FilePublishHelper;
import com.belrazo.binder.folder.view.FolderSelectFragment;
import com.belrazo.binder.model.entity.Attachment2;
import com.belrazo.binder.model.entity.Attachment;
import com.belrazo.binder.model.entity.BaseEntity;
import com.belrazo.binder.model.entity.Binder;
import com.belrazo.binder.model.entity.BinderComment;
import com.belrazo.binder.model.entity.BinderInfo;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.Bot;
import com.belrazo.binder.model.entity.FeedItem;
import com.belrazo.binder.model.entity.FileEntity;
import com.belrazo.binder.model.entity.FlowReference;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.PageAnnotation;
import com.belrazo.binder.model.entity.PostEntity;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.TransactionEntity;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.BinderInteractorContract;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.select.ForwardBinderFragment;
import com.belrazo.binder.select.SelectBinderFragment;
import com.belrazo.binder.theme.BrandingManager;
import com.belrazo.binder.ui.app.AppActions;
import com.belrazo.binder.ui.app.AppResources;
import com.belrazo.binder.ui.bbcode.BBCodeSpan;
import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import com.belrazo.binder.ui.branding.widget.BrandingImageButton;
import com.belrazo.binder.ui.branding.widget.BrandingImageView;
import com.belrazo.binder.ui.common.ActivityRegistry;
import com.belrazo.binder.ui.common.AlertDialogBuilder;
import com.belrazo.binder.ui.common.CommonDialog;
import com.belrazo.binder.ui.common.DraftStore;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.common.PingUserAlertsManager;
import com.belrazo.binder.ui.conversation.ConversationTodoCallback;
import com.belrazo.binder.ui.emoji.EmojiHelper;
import com.belrazo.binder.ui.emoji.EmojiUtils;
import com.belrazo.binder.ui.emoji.Emojicon;
import com.belrazo.binder.ui.emoji.EmojiconFragment;
import com.belrazo.binder.ui.files.FilesCallback;
import com.belrazo.binder.ui.files.sign.ItemsListActivity;
import com.belrazo.binder.ui.flow.FlowPanel;
import com.belrazo.binder.ui.flow.FlowView;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.pageview.EditableByActivity;
import com.belrazo.binder.ui.util.AttachmentUtils;
import com.belrazo.binder.ui.util.BinderUtils;
import com.belrazo.binder.ui.util.ChatItemUtils;
import com.belrazo.binder.ui.util.ChatLinkUtils;
import com.belrazo.binder.ui.util.ChatMenuPermissions;
import com.belrazo.binder.ui.util.ChatMessageUtils;
import com.belrazo.binder.ui.util.CommonHelper;
import com.belrazo.binder.ui.util.ContactUtils;
import com.belrazo.binder.ui.util.DateUtils2;
import com.belrazo.binder.ui.util.DownloadUtils;
import com.belrazo.binder.ui.util.FileHelper;
import com.belrazo.binder.ui.util.FileUriUtils;
import com.belrazo.binder.ui.util.FragmentUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.MentionUtils;
import com.belrazo.binder.ui.util.ShareUtils;
import com.belrazo.binder.ui.util.PreferenceHelper;
import com.belrazo.binder.ui.util.FeedUtils;
import com.belrazo.binder.ui.util.PostUtils;
import com.belrazo.binder.ui.util.ChatViewUtils;
import com.belrazo.binder.ui.util.TodoHelper;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.util.ViewRecycler;
import com.belrazo.binder.ui.util.permission.PermissionHelper;
import com.belrazo.binder.ui.vo.BinderFeedVO;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderMemberVO;
import com.belrazo.binder.ui.vo.ChatItemStatus;
import com.belrazo.binder.ui.vo.ChatItemVo;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.widget.CheckableImageButton;
import com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView;
import com.belrazo.binder.ui.widget.FteBubble;
import com.belrazo.binder.ui.widget.HoldToTalkPopup;
import com.belrazo.binder.sdk.MeetSdkConfig;
import com.belrazo.core.FeatureFlags;
import com.belrazo.core.SessionManager;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.util.ClipboardUtil;
import com.belrazo.mepsdk.widget.MXActionBanner;
import com.belrazo.sdk.chat.controller.ChatConfig;
import com.belrazo.sdk.chat.impl.ChatControllerImpl;
import com.belrazo.sdk.chat.impl.ChatImpl;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.sdk.common.impl.UserImpl;
import com.belrazo.sdk.meet.impl.MeetImpl;
import com.belrazo.util.Log;
import com.bumptech.glide.Glide;
import com.cpiz.android.bubbleview.BubblePopupWindow;
import com.cpiz.android.bubbleview.RelativePos;
import ezvcard.VCard;
import java.io.File;
import java.io.FileInputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DurationFormatUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.parceler.Parcels;

/**
 * Chat screen fragment. It registers itself as the listener for clicks, focus, touch, feed items,
 * flow, emoji panel, pending clients and ACD status, so all of those callbacks arrive on this one
 * instance.
 * <p>
 * It holds the feed list, text input with mentions and emoji, voice recording, add-file
 * button and chat buttons. Its state is tied to one binder, read from the "UserBinderVO" argument.
 * Long-press menus for feed rows are built by contextMenuListener.
 */
public class ChatFragment extends BaseFragment2<ChatView>
        implements ChatView2, View.OnClickListener, View.OnFocusChangeListener, FeedListAdapter.Listener,
        View.OnTouchListener, FlowPanel.Listener, EmojiconFragment.Listener, EmojiHelper.Listener,
        PendingClientViewHolder.PendingClientActionListener, AcdStatusController.RoutingListener {
    /**
     * Static, so every ChatFragment instance shares this single value. Changing it from one
     * fragment changes it for all of them. Besides any paging use, this is the drag threshold in
     * pixels in onTouch.
     */
    private static int pageSize = 20;
    /**
     * Per-binder chat settings taken from the ChatControllerImpl registered for this binder. It
     * stays null when no controller is registered, and then each getter below falls back to a
     * feature flag or a built-in default: the default input style, add file allowed, emoji from
     * FeatureConfig, and so on.
     */
    private ChatConfig chatConfig;
    /**
     * Found in ActionListenerManager under this binder id and the "ChatController" key. Each
     * listener it exposes (add files, 2FA, join meet, avatar long click, copy file, missed call
     * and more) takes over that action from the built-in handling when it is set. The code below
     * checks it for null before use.
     */
    private ChatControllerImpl chatController;
    private TextView dateText;
    /**
     * Created lazily by initFlow. It shows a single chat item in a floating panel. Whether the
     * panel exists and is visible decides, in several places, whether the screen orientation lock
     * is released.
     */
    private com.belrazo.binder.ui.flow.FlowPanel flowHelper;
    /**
     * Created by the first showMembers call and anchored to chatFragmentLayout. Later calls only
     * update it with the current binder, prefixes and members.
     */
    private com.belrazo.binder.ui.common.PingUserAlertsManager mentionAdapter;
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

    /**
     * Blinking animation on avatarView while a recording runs in the default input style.
     * startBlinking creates it, and it is cancelled when the recording is stopped or discarded.
     */
    private AlphaAnimation fadeAnimation;
    private TextView recordTimer;

    private View bannerView;
    private TextView titleView;
    private TextView hintText;
    private CheckableImageButton attachButton;
    private View attachmentPanel;
    private TextView recordingTime;

    private RelativeLayout recordingLayout;
    private ImageView btnSend;
    /**
     * The feed list. Besides chatAdapter it has bannerView as a footer and, at times,
     * emptyHeaderView or headerView as a header, so list positions are adapter positions shifted
     * by getHeaderViewsCount().
     */
    ListView listView;
    private View emptyHeaderView;
    private TextView emptyText;
    private TextView newMessageBadge;
    private LinearLayout actionLayout;
    private LinearLayout buttonBottomLayout;

    private MXActionBanner actionBanner;
    private ChatClientPendingViewModel pendingViewModel;
    /**
     * Adapter over the presenter, which is cast to ChatDataSource. It is rebuilt in switchToBinder
     * and released and nulled in onDestroy, which is why many callbacks check it for null.
     */
    com.belrazo.binder.ui.chat.ChatFeedAdapter chatAdapter;
    /**
     * Composer text field with mention and emoji support. Its text is the message source in
     * sendMessage, the edit buffer while currentBinder is set, and the draft saved in
     * onDestroyView.
     */
    private EmojiconAutoMentionedTextView messageInput;
    /**
     * X of the last ACTION_DOWN on the list. onTouch compares it with later moves to tell a drag
     * from a long press.
     */
    private float downX;

    private Button sendButton;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Members currently shown as typing, each mapped to the time they were last seen typing.
     * handler2 changes it inside synchronized(ChatFragment.this) blocks and onDestroy clears it
     * the same way. Entries older than 7000 ms are dropped as new typing messages come in.
     */
    private Map<Member, Long> timestampMap = new HashMap<>();
    /**
     * Time of the last presenter.showEmptyView call from the text watcher. sendMessage resets it
     * to 0 so the next keystroke after a send notifies at once.
     */
    private long lastUpdateTime = 0L;
    private LinearLayout inputContainer;
    /**
     * selectedItem, currentEntity and selectedEntity are the three possible download targets.
     * showFileActions uses the first non-null one in that order, and each download callback clears
     * the field it used.
     */
    private ChatItemVo selectedItem = null;
    private MentionAdapter<BaseEntity> autoCompleteAdapter;
    private FileEntity currentEntity = null;
    private BinderPage selectedEntity = null;
    private LinearLayout replyContainer;
    private View errorView;
    private LinearLayout attachPanel;
    private View errorLayout;
    /**
     * The feed whose text is being edited in the composer. When it is non-null, the composer saves
     * an edit (sendMessage(true)) instead of posting, the send and add-file buttons are hidden,
     * and saveDraft keeps no draft.
     */
    private FeedItem currentBinder = null;
    /**
     * Composer text at the start of an edit. Pressing save with the text unchanged only leaves
     * edit mode and sends nothing.
     */
    private String originalText = null;
    private com.belrazo.binder.core.options.ChatButtonsFragment chatButtonsFragment;
    private ChatItemVo chatItemVo;
    private LinearLayout chatButtonsLayout;
    /**
     * Set once an "@" appears in the composer, so presenter.loadMembers runs once. It is cleared
     * when the composer becomes empty, and the next "@" loads the members again.
     */
    private boolean isEditing = false;
    /**
     * dragOffsetX and dragOffsetY hold the resting X of closeButton and of animationContainer.
     * They are captured on the first closeButton touch, while still 0, so resetRecordButton can
     * slide both views back after a drag.
     */
    private float dragOffsetX = 0.0F;
    private float dragOffsetY = 0.0F;
    /**
     * Holds the Y of the last ACTION_DOWN on the list. onTouch uses it together with downX.
     */
    private float density;
    private View composerView;
    /**
     * Side padding last applied by the list's layout listener. Comparing against it keeps the
     * listener from re-padding and re-notifying the adapter on every layout pass.
     */
    private int lastPadding = 0;
    /**
     * Unread feed count of the binder, read in onCreate only when the fragment opens with no start
     * position. It is shown in the unread banner, and the banner's click handler compares it with
     * the number of loaded rows.
     */
    private int unreadCount = 0;
    private View progressLayout;
    private ProgressBar progressBar;
    /**
     * Tracks whether emptyHeaderView is currently added to the list, so setEmptyHeaderVisible and
     * setBusy never add it twice.
     */
    private boolean headerAdded = false;
    private BrandingImageButton actionButton;
    private boolean loadingMore;
    private boolean viewCreated;


    /**
     * Switched by setPinnedVisible. It is one of the four conditions that isAddFileAllowed
     * requires.
     */
    private boolean addFileAllowed = true;

    /**
     * Set once the new-message line has been shown or jumped to, or after Mark as Unread. While
     * set, updateUnreadIndicator keeps the unread banner hidden, and a prepend in showFeedList
     * tries to scroll to the new-message line.
     */
    private boolean pendingRefresh = false;


    // Refreshes the status banner and the feeds when the office status changes
    private Observable.OnPropertyChangedCallback officeStatusCallback = new Observable.OnPropertyChangedCallback() {
        @Override
        public void onPropertyChanged(Observable sender, int propertyId) {
            // The callback is added to the office-hour status only for ACD binders, in
            // onViewCreated, and removed in onDestroyView. The banner and the feeds are refreshed
            // only when the change comes from that status.
            if (sender == AppResources.getInstance().getOfficeHourStatus()) {
                if (acdBanner != null)
                    acdBanner.refresh();
                Log.d("chat_fragment", "Office status changed");
                if (presenter != null)
                    presenter.refreshFeeds();
            }
        }
    };

    /**
     * Edit bar (tv_cancel and tv_save). setRecordingMode(true) shows it, and
     * setRecordingMode(false) hides it.
     */
    private View anchorView;
    /**
     * Text panel whose margins leave 44 dp for the voice button on one side. The margin is set in
     * setRecordingMode and in the text watcher.
     */
    private LinearLayout bottomPanel;
    /**
     * Set by onTouch once a finger on the list has moved more than pageSize pixels, and cleared on
     * the next down or up. While it is set, contextMenuListener builds no menu.
     */
    private boolean isRefreshing;
    private View bottomBar;
    /**
     * The edit bar's save button (tv_save). onClick routes it to saving the edited message.
     */
    private TextView dateText2;
    /**
     * The last cancel-upload confirm dialog. It is kept so that showItems can dismiss it when the
     * feed it names is updated.
     */
    private CommonDialog actionHelper;
    private BinderPage selectedPage = null;
    /**
     * Feed to scroll to after loading. It comes from the BinderFeedVO argument, from showFeedItem
     * or from a welcome item in updateMemberState, and is cleared once updateMemberState has
     * scrolled to it.
     */
    private FeedItem selectedFeed = null;
    private boolean isSharing;
    private boolean hasPendingUpdate = false;
    /**
     * Builds the long-press menu for a feed row. Every entry goes into group 1, which
     * onContextItemSelected requires before it calls handleContextMenu, and there the item id, not
     * the title, picks the action. One id can carry two titles: 110 is Bookmark or Remove
     * bookmark, and 143 is Pin or Unpin. The entries depend on the row's view type, its feed type,
     * the time limits from chatConfig and ChatMenuPermissions built from the board and the
     * board-owner delegate.
     */
    private View.OnCreateContextMenuListener contextMenuListener = new View.OnCreateContextMenuListener() {
        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

            // A drag that turns into a long press leaves isRefreshing set, so a scroll gesture
            // opens no menu.
            if (isRefreshing) {
                return;
            }
            // The base class call runs before any entries are added. Every entry below is then
            // appended after whatever it created.
            ChatFragment.super.onCreateContextMenu(menu, v, menuInfo);
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            // Header and footer rows added in this class carry no data object, so they give null
            // here and get no menu.
            ChatItemVo item = (ChatItemVo) listView.getItemAtPosition(info.position);
            if (item == null) return;

            // clear quick reply because we now have selected a feed entry.
            clearReply();

            final int viewType = item.getViewType();
            FeedItem feedItem = item.getFeedItem();
            final int feedType = feedItem.getFeedType();
            // isBMed follows the flow's bookmark flag and chooses between Remove bookmark (116)
            // and Bookmark (112) for rows that have a flow. isBookmarked follows the feed's
            // favorite flag and only picks the title of entry 110.
            boolean isBMed = false;
            BinderInfo binderInfo = feedItem.getFlow();
            if (binderInfo != null && binderInfo.isBookmarked()) {
                isBMed = true;
            }

            boolean isBookmarked = feedItem.isFavorite();
            // Permission checks are computed once per menu and asked once per entry. The
            // board-owner delegate flag from the presenter takes part in them.
            ChatMenuPermissions permissions = new ChatMenuPermissions(feedItem.getUserboardRef(), presenter.hasBoardOwnerDelegate());
            // Edit, delete and file delete each have their own time limit read from chatConfig, so
            // a message may be past its edit limit and still be deletable, or the other way round.
            boolean hasEditPerm = ChatItemUtils.isWithinTimeLimit(feedItem, BinderUtils.getEditTimeLimit(chatConfig));
            boolean hasDeletePerm = ChatItemUtils.isWithinTimeLimit(feedItem, BinderUtils.getDeleteTimeLimit(chatConfig));
            boolean hasFileDeletePerm = ChatItemUtils.isWithinTimeLimit(feedItem, BinderUtils.getFileDeleteTimeLimit(chatConfig));
            // When a chat config exists it replaces the feature flag outright. A config can
            // therefore hide the menus of view types 1 and 0 even when the flag is on.
            boolean enableShowMenu = FeatureConfig.getInstance().isEnabled(R.bool.enable_show_menu_for_text_audio_massage);
            if (chatConfig != null) enableShowMenu = chatConfig.isMessageFeedMenuEnabled();
            // Entries for view type 1 appear in menu order. Reply and flow bookmark appear only
            // when the feed has a flow, and mark as unread appears only on other people's
            // messages.
            if (viewType == 1) {
                if (enableShowMenu) {
                    if (binderInfo != null) {
                        if (permissions.canReplyMessage()) {
                            menu.add(1, 102, 0, getString(R.string.Reply));
                        }
                        if (permissions.canBookmark()) {
                            if (isBMed) {
                                menu.add(1, 116, 0, getString(R.string.Remove_bookmark));
                            } else {
                                menu.add(1, 112, 0, getString(R.string.Bookmark));
                            }
                        }
                    }
                    if (permissions.canFavorite()) {
                        menu.add(1, 110, 0, getString(isBookmarked ? R.string.Remove_bookmark : R.string.Bookmark));
                    }
                    if (permissions.canCopyMessageTo()) {
                        menu.add(1, 103, 0, getString(R.string.Copy_to));
                    }
                    if (permissions.canCopy()) {
                        menu.add(1, 100, 0, getString(R.string.Copy));
                    }
                    // Edit needs all three: the feed is still inside the edit limit, ChatItemUtils
                    // says the feed is editable, and the permission allows it.
                    if (hasEditPerm && ChatItemUtils.isEditable(feedItem) && permissions.canEdit()) {
                        menu.add(1, 111, 0, getString(R.string.Edit));
                    }
                    if (permissions.canAddTodo()) {
                        menu.add(1, 104, 0, getString(R.string.Add_a_To_Do));
                    }
                    if (permissions.canPin()) {
                        // Pin or Unpin is chosen by whether the board comment already has a pin
                        // string. This assumes view type 1 rows always carry a board comment.
                        menu.add(1, 143, 0, getString(TextUtils.isEmpty(feedItem.getBoardComment().getPin()) ? R.string.Pin : R.string.Unpin));
                    }
                    if (hasDeletePerm && ChatItemUtils.isDeletable(feedItem) && permissions.canDelete()) {
                        // With enable_recall on, the title reads Recall, but the id stays 101, so
                        // handleContextMenu treats recall and delete the same way.
                        menu.add(1, 101, 0, getString(FeatureConfig.getInstance().isEnabled(R.bool.enable_recall) ? R.string.Recall : R.string.Delete));
                    }
                    if (!feedItem.isActorMyself()) {
                        menu.add(1, 141, 0, getString(R.string.Mark_as_Unread));
                    }
                }

            } else if (viewType == 0) {
                // View type 0 shares the reply, bookmark and favorite entries with type 1, but its
                // delete uses id 105. That handler also dismisses the flow panel when the panel
                // shows this row.
                if (enableShowMenu) {
                    if (binderInfo != null) {
                        if (permissions.canReplyMessage()) {
                            menu.add(1, 102, 0, getString(R.string.Reply));
                        }
                        if (permissions.canBookmark()) {
                            if (isBMed) {
                                menu.add(1, 116, 0, getString(R.string.Remove_bookmark));
                            } else {
                                menu.add(1, 112, 0, getString(R.string.Bookmark));
                            }
                        }
                    }
                    if (permissions.canFavorite()) {
                        menu.add(1, 110, 0, getString(isBookmarked ? R.string.Remove_bookmark : R.string.Bookmark));
                    }
                    if (hasDeletePerm && ChatItemUtils.isDeletable(feedItem) && permissions.canDelete()) {
                        menu.add(1, 105, 0, getString(FeatureConfig.getInstance().isEnabled(R.bool.enable_recall) ? R.string.Recall : R.string.Delete));
                    }
                    if (!feedItem.isActorMyself()) {
                        menu.add(1, 141, 0, getString(R.string.Mark_as_Unread));
                    }
                }

            } else if (viewType == 24) {
                // An image post, as judged by ChatMessageUtils on the feed's post, gets no copy or
                // edit. Feed types 102 and 260 use different delete ids, 119 and 124, so the
                // handler calls deleteComment or onAttachmentRemoved respectively.
                boolean isImage = false;
                if (ChatMessageUtils.isImage(FeedUtils.getPost(feedItem)))
                    isImage = true;
                if (feedType == 102) {
                    if (permissions.canFavorite()) {
                        // For feed type 102, favorite is left out when the flow's type equals
                        // "80". This dereferences the flow, so such rows are expected to have one.
                        if (!"80".equals(binderInfo.getType()))
                            menu.add(1, 110, 0, getString(isBookmarked ? R.string.Remove_bookmark : R.string.Bookmark));
                    }
                    if (!isImage && permissions.canCopy()) {
                        menu.add(1, 100, 0, getString(R.string.Copy));
                    }
                    if (!isImage && hasEditPerm && ChatItemUtils.isEditable(feedItem) && permissions.canEdit()) {
                        menu.add(1, 121, 0, getString(R.string.Edit));
                    }
                    if (hasDeletePerm && ChatItemUtils.isDeletable(feedItem) && permissions.canDelete()) {
                        menu.add(1, 119, 0, getString(R.string.Delete));
                    }
                } else if (feedType == 260 && !item.isPending()) {
                    // A type 260 row that is still pending gets none of these entries, only the
                    // mark-as-unread entry added after this block.
                    if (permissions.canFavorite()) {
                        menu.add(1, 110, 0, getString(isBookmarked ? R.string.Remove_bookmark : R.string.Bookmark));
                    }
                    if (!isImage && permissions.canCopy()) {
                        menu.add(1, 100, 0, getString(R.string.Copy));
                    }
                    if (!isImage && hasEditPerm && ChatItemUtils.isEditable(feedItem) && permissions.canEdit()) {
                        menu.add(1, 121, 0, getString(R.string.Edit));
                    }
                    if (hasDeletePerm && ChatItemUtils.isDeletable(feedItem) && permissions.canDelete()) {
                        menu.add(1, 124, 0, getString(R.string.Delete));
                    }
                }
                // Mark as unread applies to every view type 24 row not sent by the current user,
                // whatever its feed type or pending state.
                if (!feedItem.isActorMyself()) {
                    menu.add(1, 141, 0, getString(R.string.Mark_as_Unread));
                }
            } else if (viewType == 11) {
                // Pending rows get no entries. Rows without a to-do get none either.
                if (!item.isPending()) {

                    // A view type 11 row whose feed has no to-do gets an empty menu.
                    BinderTodo transactionEntity = feedItem.getTodo();
                    if (transactionEntity != null) {
                        if (permissions.canReply()) {
                            menu.add(1, 138, 0, getString(R.string.Reply));
                        }

                        // Favorite is offered only for feed types 600 and 601, and pin further
                        // below only for 600.
                        if (feedType == 600
                                || feedType == 601) {

                            if (permissions.canFavorite()) {
                                menu.add(1, 110, 0, getString(isBookmarked ? R.string.Remove_bookmark : R.string.Bookmark));
                            }
                        }

                        // Copy to (107) and delete (108) disappear once the to-do is completed.
                        if (!transactionEntity.isCompleted()) {
                            if (permissions.canCopyTo()) {
                                menu.add(1, 107, 0, getString(R.string.Copy_to));
                            }
                        }

                        if (permissions.canPin() && feedType == 600) {
                            menu.add(1, 143, 0, getString(TextUtils.isEmpty(transactionEntity.getPin()) ? R.string.Pin : R.string.Unpin));
                        }

                        if (!transactionEntity.isCompleted()) {
                            if (permissions.canDelete()) {
                                menu.add(1, 108, 0, getString(R.string.Delete));
                            }
                        }
                        if (feedType == 600 || feedType == 601) {
                            if (!feedItem.isActorMyself()) {
                                menu.add(1, 141, 0, getString(R.string.Mark_as_Unread));
                            }
                        }
                    }
                }
            } else if (viewType == 8 ||
                    viewType == 5 ||
                    viewType == 10 ||
                    viewType == 7 ||
                    viewType == 12 ||
                    viewType == 28) {
                // View types 8, 5, 10, 7, 12 and 28 share one file menu. A feed that is not yet a
                // server feed gets no entries at all.
                if (!feedItem.isServerFeed()) return;

                // Read-only rows skip Editable by, Reply and flow Bookmark, but keep favorite,
                // copy, move, share, download, pin and delete below.
                if (!item.isReadOnly()) {
                    // Try to set this feed be editable by at users
                    if (viewType == 12
                            && MyProfileInteractorImpl.getInstance().getCurrentUser().isStandardUser()) {
                        menu.add(1, 142, 0, getString(R.string.Editable_by));
                    }

                    if (binderInfo != null) {

                        // A file with no first page counts as non-previewable. Reply is then
                        // offered only when the enable_comment_on_non_preview_file flag is on.
                        boolean isNonPreviewFile = feedItem.getFirstPage() == null;
                        Log.d("chat_fragment", "onCreateContextMenu: feedType={}, isNonPreviewFile={}", viewType, isNonPreviewFile);
                        if (FeatureConfig.getInstance().isEnabled(R.bool.enable_comment_on_non_preview_file) || !isNonPreviewFile) {
                            if (permissions.canReply()) {
                                menu.add(1, 102, 0, getString(R.string.Reply));
                            }
                        }

                        if (permissions.canBookmark()) {
                            if (isBMed) {
                                menu.add(1, 116, 0, getString(R.string.Remove_bookmark));
                            } else {
                                menu.add(1, 112, 0, getString(R.string.Bookmark));
                            }
                        }
                    }
                }
                if (permissions.canFavorite()) {
                    menu.add(1, 110, 0, getString(isBookmarked ? R.string.Remove_bookmark : R.string.Bookmark));
                }

                // Only the first page decides whether the row is a web link. A link gains Copy
                // address (115) and loses Download (114).
                BinderPage binderPage = null;
                if (feedItem.getPages().size() > 0) {
                    binderPage = feedItem.getPages().get(0);
                }
                if (ChatLinkUtils.isWebLink(binderPage) && permissions.canCopyAddress()) {
                    menu.add(1, 115, 0, getString(R.string.copy_address));
                }
                if (viewType == 7) {
                    if (permissions.canCopy()) {
                        menu.add(1, 100, 0, getString(R.string.Copy));
                    }
                }
                if (permissions.canMoveTo()) {
                    menu.add(1, 140, 0, getString(R.string.Move_to));
                }
                if (permissions.canCopyTo()) {
                    menu.add(1, 117, 0, getString(R.string.Copy_to));
                }
                if (permissions.canShare()) {
                    menu.add(1, 113, 0, getString(R.string.Share));
                }
                if (permissions.canAddTodo()) {
                    menu.add(1, 139, 0, getString(R.string.Add_a_To_Do));
                }
                if (!ChatLinkUtils.isWebLink(binderPage) && permissions.canDownload()) {
                    menu.add(1, 114, 0, getString(R.string.Download));
                }
                if (permissions.canPin()) {
                    menu.add(1, 143, 0, getString(TextUtils.isEmpty(feedItem.getFile().getPin()) ? R.string.Pin : R.string.Unpin));
                }
                // File deletion uses FileHelper's check on the file and the separate file delete
                // time limit, not the message delete limit.
                if (hasFileDeletePerm && FileHelper.isDeletable(feedItem.getFile())) {
                    if (permissions.canDeleteFile()) {
                        menu.add(1, 136, 0, getString(R.string.Delete));
                    }
                }
                if (!feedItem.isActorMyself()) {
                    menu.add(1, 141, 0, getString(R.string.Mark_as_Unread));
                }
            } else if (viewType == 22) {
                // A signature row without a signature file gets no menu. Status 40 offers only
                // Reply. Statuses 0 and 20, and 30 for a self-sign feed, get the fuller set below,
                // and mark as unread appears only for 20 and 30.
                SignatureFile file = feedItem.getSignatureFile();
                if (file == null) {
                    return;
                }
                int status = file.getStatus();
                if (status == 40) {
                    if (binderInfo != null) {
                        if (permissions.canReplySignFile()) {
                            menu.add(1, 102, 0, getString(R.string.Reply));
                        }
                    }
                }
                if (status == 0
                        || status == 20
                        || (status == 30 && feedItem.isFeedSelfSign())) {
                    if (binderInfo != null) {
                        if (permissions.canReplySignFile()) {
                            menu.add(1, 102, 0, getString(R.string.Reply));
                        }
                        if (permissions.canBookmark()) {
                            if (isBMed) {
                                menu.add(1, 116, 0, getString(R.string.Remove_bookmark));
                            } else {
                                menu.add(1, 112, 0, getString(R.string.Bookmark));
                            }
                        }
                    }
                    // A signature file in status 0 gets no favorite entry, though it still gets
                    // reply, bookmark, pin and delete.
                    if (status != 0) {
                        if (permissions.canFavorite()) {
                            menu.add(1, 110, 0, getString(isBookmarked ? R.string.Remove_bookmark : R.string.Bookmark));
                        }
                    }
                    if (permissions.canPin()) {
                        if (feedItem.isFeedSelfSign() || status == 20) {
                            menu.add(1, 143, 0, getString(TextUtils.isEmpty(file.getPin()) ? R.string.Pin : R.string.Unpin));
                        }
                    }

                    // Deletability is judged on the original signature file, and it also needs the
                    // file delete time limit and the sign-file permission.
                    if (FileHelper.isSignFileDeletable(feedItem.getOriginalSignatureFile())) {
                        if (permissions.canDeleteSignFile() && hasFileDeletePerm) {
                            menu.add(1, 135, 0, getString(R.string.Delete));
                        }
                    }
                }
                if (status == 20 || status == 30) {
                    if (!feedItem.isActorMyself()) {
                        menu.add(1, 141, 0, getString(R.string.Mark_as_Unread));
                    }
                }

            } else if (viewType == 9) {
                // A deleted meet gets no menu. Reply needs a flow, and feed type 804 rows get no
                // Share entry.
                if (feedItem.isMeetDeleted()) return;

                if (binderInfo != null) {
                    if (permissions.canReply()) {
                        menu.add(1, 102, 0, getString(R.string.Reply));
                    }
                }

                if (feedItem.getFeedType() == 804) {
                    Log.w("chat_fragment", "onCreateContextMenu: ignore to share meet record resource!");
                } else {
                    if (permissions.canShareMeet()) {
                        menu.add(1, 113, 0, getString(R.string.Share));
                    }
                }

                UserBinder meet = feedItem.getMeet();
                // Edit (118) needs all of: the current user organizes the meet, edit permission,
                // and BinderUtils.isFileHidden returning true for the meet.
                boolean isFileHidden = BinderUtils.isFileHidden(meet);

                boolean isOrganizer = BinderUtils.isOrganizer(meet);
                if (isOrganizer && permissions.canEdit() && isFileHidden) {
                    menu.add(1, 118, 0, getString(R.string.Edit));
                }

                if (!feedItem.isActorMyself()) {
                    if (feedType == 804) {
                        menu.add(1, 141, 0, getString(R.string.Mark_as_Unread));
                    }
                }
            } else if (viewType == 15) {
                // View type 15 edits through id 122, which edits the to-do comment, and deletes
                // through 134, which opens the delete conversation dialog.
                if (permissions.canReply()) {
                    menu.add(1, 102, 0, getString(R.string.Reply));
                }
                if (permissions.canFavorite()) {
                    menu.add(1, 110, 0, getString(isBookmarked ? R.string.Remove_bookmark : R.string.Bookmark));
                }
                if (binderInfo != null && !ChatMessageUtils.isImage(binderInfo.getContent())
                        && ChatItemUtils.isEditable(feedItem) && permissions.canEdit() && hasEditPerm) {
                    menu.add(1, 122, 0, getString(R.string.Edit));
                }
                if (ChatItemUtils.isDeletable(feedItem) && permissions.canDelete() && hasDeletePerm) {
                    menu.add(1, 134, 0, getString(R.string.Delete));
                }
                if (!feedItem.isActorMyself()) {
                    menu.add(1, 141, 0, getString(R.string.Mark_as_Unread));
                }
            } else if (viewType == 2) {
                // View type 2 rows that are still pending get no entries. Edit uses id 123, which
                // edits the signature comment, and delete uses 124.
                if (!item.isPending()) {
                    boolean isImage = ChatMessageUtils.isImage(FeedUtils.getPost(feedItem));
                    if (permissions.canFavorite()) {
                        menu.add(1, 110, 0, getString(isBookmarked ? R.string.Remove_bookmark : R.string.Bookmark));
                    }
                    if (!isImage && permissions.canCopy()) {
                        menu.add(1, 100, 0, getString(R.string.Copy));
                    }
                    if (!isImage && ChatItemUtils.isEditable(feedItem) && permissions.canEdit() && hasEditPerm) {
                        menu.add(1, 123, 0, getString(R.string.Edit));
                    }
                    if (ChatItemUtils.isDeletable(feedItem) && permissions.canDelete() && hasDeletePerm) {
                        menu.add(1, 124, 0, getString(R.string.Delete));
                    }
                    if (!feedItem.isActorMyself()) {
                        menu.add(1, 141, 0, getString(R.string.Mark_as_Unread));
                    }
                }
            } else if (viewType == 25) {
                // Feed type 605 is handled like a comment. Any other type acts on the flow
                // reference, and a deleted reference ends the menu after the favorite entry was
                // already added.
                if (!item.isPending()) {
                    if (permissions.canFavorite()) {
                        menu.add(1, 110, 0, getString(item.getFeedItem().isFavorite() ? R.string.Remove_bookmark : R.string.Bookmark));
                    }
                    if (feedItem.getFeedType() == 605) {
                        boolean isImage = ChatMessageUtils.isImage(FeedUtils.getPost(feedItem));
                        if (!isImage && permissions.canCopy()) {
                            menu.add(1, 100, 0, getString(R.string.Copy));
                        }
                        if (!isImage && ChatItemUtils.isEditable(feedItem) && permissions.canEdit() && hasEditPerm) {
                            menu.add(1, 125, 0, getString(R.string.Edit));
                        }
                        if (ChatItemUtils.isDeletable(feedItem) && permissions.canDelete() && hasDeletePerm) {
                            menu.add(1, 126, 0, getString(R.string.Delete));
                        }
                        if (!feedItem.isActorMyself()) {
                            menu.add(1, 141, 0, getString(R.string.Mark_as_Unread));
                        }
                    } else {
                        Attachment attachment = feedItem.getFlowReference();
                        if (attachment.isDeleted()) {
                            return;
                        }
                        if (permissions.canCopyTo()) {
                            menu.add(1, 128, 0, getString(R.string.Copy_to));
                        }
                        if (permissions.canShare()) {
                            menu.add(1, 130, 0, getString(R.string.Share));
                        }
                        if (AttachmentUtils.isDownloadable(attachment) && permissions.canDownload()) {
                            menu.add(1, 132, 0, getString(R.string.Download));
                        }
                        List<BaseEntity> entities = attachment.getItems();
                        // Example: with two items, a FileEntity created inside the limit and a
                        // BinderPage whose file is older, the loop stops at the page and Delete
                        // (127) is left out. A null item list counts as deletable. An item of
                        // another type maps to a null file, and isEntityCreatedWithin decides for
                        // it.
                        long deleteTimeLimit = BinderUtils.getFileDeleteTimeLimit(chatConfig);
                        // every attached file must still be inside the delete time limit
                        boolean allFilesDeletable = true;
                        if (entities != null) {
                            for (BaseEntity entity : entities) {
                                FileEntity fileEntity = entity instanceof FileEntity
                                        ? (FileEntity) entity
                                        : entity instanceof BinderPage ? ((BinderPage) entity).getFile() : null;
                                if (!FileHelper.isEntityCreatedWithin(fileEntity, deleteTimeLimit)) {
                                    allFilesDeletable = false;
                                    break;
                                }
                            }
                        }
                        // Delete also needs the flow's transaction to be uncompleted and the
                        // attachment itself to be deletable.
                        if (!feedItem.getTransaction().isCompleted() && allFilesDeletable
                                && AttachmentUtils.isDeletable(attachment) && permissions.canDelete()) {
                            menu.add(1, 127, 0, getString(R.string.Delete));
                        }
                        if (!feedItem.isActorMyself()) {
                            menu.add(1, 141, 0, getString(R.string.Mark_as_Unread));
                        }
                    }
                }
            } else if (viewType == 29) {
                // View type 29 offers Reply and Pin or Unpin, judged by the transaction's pin.
                // Mark as unread appears only for feed type 1220.
                if (permissions.canReply()) {
                    menu.add(1, 102, 0, getString(R.string.Reply));
                }

                if (!feedItem.isActorMyself()) {
                    if (feedType == 1220) {
                        menu.add(1, 141, 0, getString(R.string.Mark_as_Unread));
                    }
                }

                if (permissions.canPin() && viewType == 29) {
                    menu.add(1, 143, 0, getString(TextUtils.isEmpty(feedItem.getTransaction().getPin()) ? R.string.Pin : R.string.Unpin));
                }

            } else if (viewType == 6) {
                // View type 6 rows get only mark as unread, and only for other people's messages.
                if (!feedItem.isActorMyself()) {
                    menu.add(1, 141, 0, getString(R.string.Mark_as_Unread));
                }
            }
        }
    };

    /**
     * True from a long press on closeButton until the press-and-hold ends or is cancelled. While
     * it is set, moving the finger drags the record button and lifting it posts message 4.
     */
    private boolean isRecording;
    /**
     * True while VoiceRecorder is capturing. showMessage and the hold-to-talk button set it, and
     * stopRecording and discardRecording clear it.
     */
    private boolean recording;
    /**
     * The binder this fragment shows, unwrapped from the arguments in onCreate. Inbox, ACD and
     * messaging-disabled checks read it.
     */
    private UserBinder currentBinder2;
    /**
     * Set only by a double tap on closeButton, which starts a recording that keeps going after the
     * finger lifts. Message 4 leaves that recording alone, the slide view can discard it, and a
     * single tap or a second double tap stops and uploads it.
     */
    private boolean cancelled = false;

    /**
     * Guards onSingleTapConfirmed against repeats. When it is set as record mode starts,
     * onModeToggled shows the hold hint and posts message 3, which returns to text mode after 3 s
     * and clears it.
     */
    private boolean busy = false;
    /**
     * True while the input row is in record mode, meaning onModeToggled(true) was applied. The
     * non-default style's voice button toggles on it.
     */
    private boolean bottomAnchored = false;
    
    /**
     * Start time of the recording timer. showMessage sets it to 0, and the first message 0 stores
     * the current time.
     */
    private long recordStartTime = 0;
    /**
     * Running count of new messages shown on the badge. updateUnreadBadge adds to it and resets it
     * to 0 when the badge hides.
     */
    private int count = 0;
    /**
     * Set by a tap on the new-message badge. The next setListItems scrolls to the bottom once and
     * then clears it.
     */
    private boolean jumpedToLatest = false;

    /**
     * Message 0 ticks the recording timer every 200 ms and stops the recording near one minute.
     * Message 2 loads older feeds for pull-to-refresh. Message 3 returns to text mode 3 s after a
     * single tap entered record mode. Message 4 ends a press-and-hold recording 300 ms after the
     * finger lifts.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            long now;
            switch (message.what) {
            case 0:
                now = System.currentTimeMillis();
                // showMessage resets recordStartTime to 0, so the first tick anchors the start and
                // later ticks measure the duration from it.
                if (recordStartTime == 0) {
                    recordStartTime = now;
                }
                long duration = now - recordStartTime;
                // The limit is checked on 200 ms ticks. With ticks at 0, 200, …, 59800 ms, the
                // recording stops on the 300th tick and never reaches 60000 ms.
                if (duration >= 59800) {
                    if (!isDefaultStyle()) {
                        composeBar.dismiss();
                    }
                    stopRecording();
                } else {
                    // Only a running recording schedules the next tick, so stopping or discarding
                    // ends the loop by itself. The m:ss label is shown only in the default style:
                    // 7500 ms reads 0:07.
                    if (recording) {
                        if (isDefaultStyle()) {
                            if (recordTimer != null) {
                                recordTimer.setText(DurationFormatUtils.formatDuration(
                                        duration, "m:ss"));
                            }
                        }

                        handler.sendMessageDelayed(handler
                                .obtainMessage(0), 200);
                    }
                }
                break;
            case 2:
                // Posted by the swipe-refresh listener. loadMore(true) asks the presenter for
                // older feeds.
                presenter.loadMore(true);
                break;
            case 3:
                // The flags are cleared first, so the following check always passes and message 3
                // always ends in text mode.
                handler.removeMessages(3);
                isRecording = false;
                cancelled = false;
                busy = false;
                if (!isRecording && !cancelled) {
                    onModeToggled(false);
                }
                break;
            case 4:
                handler.removeMessages(4);
                // A double-tap recording is not stopped by lifting the finger. It waits for a tap,
                // so this message then does nothing.
                if (cancelled) {
                    return;
                }

                if (recording) {
                    stopRecording();
                }

                isRecording = false;
                cancelled = false;
                busy = false;
                onModeToggled(false);

                break;
            default:
                break;
            }
        }
    };

    /**
     * Leaves edit mode. It returns at once unless currentBinder is set. Otherwise it restores the
     * normal input row, forgets the edited feed and its original text, empties the composer and
     * hides the keyboard. Mentions, new edits and the context menu call it before reusing the
     * composer.
     */
    private void clearReply() {
        if (currentBinder == null) {
            return;
        }

        // setRecordingMode(false) restores the buttons hidden during the edit, and
        // updateInputVisibility then recomputes the input row from the feature flags.
        setRecordingMode(false);
        updateInputVisibility(false);

        currentBinder = null;
        originalText = null;

        // clear all text
        if (messageInput != null) {
            messageInput.setText("");
        }

        InputMethodManager imm = (InputMethodManager) getHostActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getHostActivity().findViewById(
                android.R.id.content).getWindowToken(), 0);
    }

    /**
     * Inserts a "@" followed by the display name of @param feedItem into the EditText control
     * and shows the keyboard.
     */
    private void insertMention(FeedItem feedItem) {
        // Nothing is inserted when the composer is missing or the feed has no display name.
        if (messageInput == null || feedItem == null || TextUtils.isEmpty(ChatItemUtils.getDisplayName(feedItem)))
            return;
        // clear reply data before insert mention text
        clearReply();
        // make string of mention-username
        boolean isMyMessage = (feedItem.getActor() != null) && currentBinder2.isInbox() && feedItem.getActor().isOwner();
        String mentionName = String.format("@%s", isMyMessage ? SessionManager.getInstance().getUserManager().getSettings().getName() : ChatItemUtils.getDisplayName(feedItem).trim());
        // insert mention-username in right place
        int positionStart = messageInput.getSelectionStart();
        Editable editable = messageInput.getText();
        // A leading space is added only when the cursor is not at the start. Example: composer
        // "hi" with the cursor at 2 and the name Ann becomes "hi @Ann ".
        editable.insert(positionStart, positionStart > 0 ? String.format(" %s ", mentionName) : String.format("%s ", mentionName));
        // update cursor position after insertion
        if (!TextUtils.isEmpty(editable)) {
            // The cursor moves to the end of the whole text, not just past the mention.
            Selection.setSelection(editable, editable.length());
        }
        // Show keyboard after delay, it require anyway some time to open keyboard and if immediately focus then keyboard may not show
        messageInput.postDelayed(new Runnable() {
            @Override
            public void run() {
                messageInput.requestFocus();
                UiUtils.showKeyboardDelayed(messageInput, messageInput.getContext(), 0);
            }
        }, 200);
    }

    /**
     * Runs the action chosen from the menu built by contextMenuListener. The row is looked up
     * again from the menu info position, and the item id picks the case. Several cases only open a
     * confirm dialog, whose positive button is handled later in onClickPositive by its tag.
     */
    private void handleContextMenu(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info;
        info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // getTotalItemCount counts adapter rows plus headers but not footers, so the load-more
        // footer position is rejected here before getItemAtPosition.
        if (info.position < 0 || info.position >= getTotalItemCount()) {
            Log.i("chat_fragment",
                    "java.lang.IndexOutOfBoundsException  return");
            return;
        }
        ChatItemVo item2 = (ChatItemVo) listView.getItemAtPosition(info.position);
        if (item2 == null) {
            return;
        }
        FeedItem feedItem = item2.getFeed();
        switch (item.getItemId()) {
        // For view type 7 the copied text is the meet information. Every other row copies the copy
        // text of the feed's comment.
        case 100: {
            String content;
            if (item2.getViewType() == 7) {
                content = ChatItemUtils.getMeetInfo(feedItem);
            } else {
                content = PostUtils.getCopyText(ChatItemUtils.getFeedComment(feedItem));
            }
            ClipboardUtil.copyToClipboard(getHostActivity(), content);
            break;
        }
        case 101: {
            // With the delete-message feature on, deletion always asks first. Otherwise it asks
            // only when the message has replies, and a message without replies is removed at once.
            if (FeatureConfig.getInstance().isEnabled(R.bool.enable_show_delete_message)) {
                showDeleteMessageDialog(feedItem);
            } else {
                //if this chat message is reply,which means there has some chat comments attached.
                if (ChatItemUtils.getCommentCount(feedItem) > 0) {
                    showDeleteCommentDialog(feedItem);
                } else {
                    if (presenter != null) {
                        presenter.removeFeed(feedItem, false);
                    }
                }
            }
            break;
        }
        case 102:
            openFeedItem(item2, true);
            break;
        // Forwards the message text, rich text first and plain text otherwise, to
        // ForwardBinderFragment with action id 114. The current binder is not offered as a target.
        case 103: {
            PostEntity comment = feedItem.getBoardComment();
            if (comment == null) {
                break;
            }
            String content = !TextUtils.isEmpty(comment.getRichText()) ? comment.getRichText() : comment.getText();
            Bundle b = new Bundle();
            b.putBoolean("show_create_binder",
                    FeatureConfig.getInstance()
                            .isEnabled(R.bool.enable_create_binder));
            b.putBoolean("show_current_binder",
                    false);
            b.putString("data", content);
            b.putInt("action_id", 114);
            UiUtils.showFragment(getHostActivity(), ActivityRegistry.getActivityClass(8),
                    ForwardBinderFragment.class.getName(), b,
                    "forward_binder_fragment");
            break;
        }
        // Creates a to-do from the plain text of the board comment, with mentions parsed against
        // the members known to autoCompleteAdapter. Blank text creates nothing.
        case 104: {
            PostEntity comment = feedItem.getBoardComment();
            if (comment == null) {
                break;
            }
            String text = comment.getText();
            if (!TextUtils.isEmpty(text)) {
                if (presenter != null) {
                    presenter.createTodo(text, null,
                            MentionUtils.parseMentions(text, autoCompleteAdapter.getAllItems()));
                }
            }
            break;
        }
        case 105: {
            if (FeatureConfig.getInstance().isEnabled(R.bool.enable_show_delete_message)) {
                showDeleteMessageDialog(feedItem);
                break;
            }
            if (feedItem != null && presenter != null) {
                presenter.removeFeed(feedItem, false);
            }
            // The flow panel is dismissed only when it is showing this very row.
            if (flowHelper != null && flowHelper.isShowingItem(item2)) {
                dismissPopups();
            }
            break;
        }
        case 106: {
            if (feedItem == null) {
                break;
            }
            BinderTodo todo = feedItem.getTodo();
            if (todo == null) {
                break;
            }
            ClipboardUtil.copyToClipboard(getHostActivity(), todo.getName());
            break;
        }
        case 107: {
            if (feedItem == null) {
                break;
            }
            final BinderTodo todoItem = feedItem.getTodo();
            if (todoItem == null) {
                break;
            }
            showForwardBinder(todoItem);
            break;
        }
        case 108:
            showDeleteToDoDialog(feedItem, "delete_todo_dlg");
            break;
        case 110: {
            if (feedItem == null) {
                break;
            }
            toggleFavorite(feedItem);
            break;
        }
        case 111:
            editFeedItem(item2, feedItem.getBoardComment());
            break;
        // Ids 112 and 116, the flow bookmark entries, pass the feed's reminder to
        // presenter.setReminderDone with true and false respectively.
        case 112: {
            if (presenter != null) {
                presenter.setReminderDone(feedItem.getReminder(), true);
            }
            break;
        }
        case 113: {
            // For meet rows of feed type 804 the presenter gets the meet and its session. Other
            // meets copy the meet URL to the clipboard when there is one. Attachment rows go
            // through applyMessageAction, and every other row forwards its file.
            if (item2.getViewType() == 9) {
                UserBinder meet = feedItem.getMeet();
                if (item2.getFeed().getFeedType() == 804) {
                    presenter.onFeedUpdated(item2.getFeed(), meet, feedItem.getMeetSession());
                } else if (meet != null) {
                    String meetUrl = meet.getMeetUrl();
                    if (!TextUtils.isEmpty(meetUrl)) {
                        ClipboardUtil.copyToClipboard(getContext(), meetUrl);
                    }
                }
            } else if (item2.isAttachment()) {
                applyMessageAction(feedItem, feedItem.getResource());
            } else {
                forwardResource(feedItem.getFile());
            }
            break;
        }
        case 114:
            // Only selectedItem is set, so showFileActions saves the whole feed. The two other
            // targets are cleared so that an earlier choice cannot take precedence.
            selectedItem = item2;
            currentEntity = null;
            selectedEntity = null;
            showFileActions();
            break;
        case 115: {
            ChatLinkUtils.openLink(feedItem.getFirstPage());
            break;
        }
        case 116: {
            if (presenter != null) {
                presenter.setReminderDone(feedItem.getReminder(), false);
            }
            break;
        }
        case 117: {
            // The source of the copy is the first page's file when the feed has pages, else the
            // resource's file, else all of the feed's files.
            List<FileEntity> files = new ArrayList<>();
            List<BinderPage> pages = feedItem.getPages();
            if (ListUtils.isEmpty(pages)) {
                Attachment2 attach = feedItem.getResource();
                if (attach != null) {
                    files.add(attach.getFile());
                } else {
                    files.addAll(feedItem.getFiles());
                }
            } else {
                files.add(pages.get(0)
                        .getFile());
            }
            copyFeedToBinder(feedItem, files, pages);
            break;
        }
        case 118:
            startMeetAction(feedItem);
            break;
        case 119: {
            // With delete messages enabled, this asks before deleting the chat reply. Otherwise,
            // the reply is deleted at once.
            if (FeatureConfig.getInstance().isEnabled(R.bool.enable_show_delete_message)) {
                showDeleteReplyDialog(feedItem, "delete_chat_reply_dlg");
            } else {
                if (feedItem != null && presenter != null) {
                    presenter.deleteComment(feedItem);
                }
            }
            break;
        }
        case 120:
            showDeleteFileDialog(feedItem, "delete_flow_attachment_dlg");
            break;
        case 121:
            editFeedItem(item2, ChatItemUtils.getFeedComment(feedItem));
            break;
        case 122:
            editFeedItem(item2, feedItem.getTodoComment());
            break;
        case 123:
            editFeedItem(item2, feedItem.getSignatureComment());
            break;
        case 124: {
            // With delete messages enabled, this asks before deleting the page reply. Otherwise,
            // the reply is deleted at once.
            if (FeatureConfig.getInstance().isEnabled(R.bool.enable_show_delete_message)) {
                showDeleteReplyDialog(feedItem, "delete_page_reply_dlg");
            } else {
                if (feedItem != null && presenter != null) {
                    presenter.onAttachmentRemoved(feedItem);
                }
            }
            break;
        }
        case 125:
            editFeedItem(item2, feedItem.getMeetComment());
            break;
        case 126: {
            if (FeatureConfig.getInstance().isEnabled(R.bool.enable_show_delete_message)) {
                showDeleteReplyDialog(feedItem, "delete_todo_reply_dlg");
            } else {
                if (feedItem != null && presenter != null) {
                    presenter.showFeedMenu(feedItem);
                }
            }
            break;
        }
        case 127: {
            showDeleteFileDialog(feedItem, "delete_todo_attachment_dlg");
            break;
        }
        case 128: {
            List<FileEntity> files = new ArrayList<>();
            ArrayList<BinderPage> pages = new ArrayList<>();
            // Pages in the flow reference are reduced to their files here. pages stays empty, so
            // copyFeedToBinder receives files only.
            for (BaseEntity entity : feedItem.getFlowReference().getItems()) {
                if (entity instanceof FileEntity) {
                    files.add((FileEntity) entity);
                } else if (entity instanceof BinderPage) {
                    files.add(((BinderPage) entity).getFile());
                }
            }
            copyFeedToBinder(feedItem, files, pages);
            break;
        }
        case 129: {
            List<FileEntity> files = new ArrayList<>();
            List<BinderPage> pages = new ArrayList<>();
            // Unlike 128, pages in the to-do reference are kept as pages and not converted to
            // files.
            for (BaseEntity entity : feedItem.getTodoReference().getItems()) {
                if (entity instanceof FileEntity) {
                    files.add((FileEntity) entity);
                } else if (entity instanceof BinderPage) {
                    pages.add((BinderPage) entity);
                }
            }
            copyFeedToBinder(feedItem, files, pages);
            break;
        }
        case 130: {
            List<FileEntity> files = new ArrayList<>();
            // Pages are reduced to their files, and only the first collected file is forwarded.
            for (BaseEntity entity : feedItem.getFlowReference().getItems()) {
                if (entity instanceof FileEntity) {
                    files.add((FileEntity) entity);
                } else if (entity instanceof BinderPage) {
                    files.add(((BinderPage) entity).getFile());
                }
            }
            forwardResource(files.get(0));
            break;
        }
        case 131: {
            List<FileEntity> files = new ArrayList<>();
            for (BaseEntity entity : feedItem.getTodoReference().getItems()) {
                if (entity instanceof FileEntity) {
                    files.add((FileEntity) entity);
                }
            }
            forwardResource(files.get(0));
            break;
        }
        case 132: {
            List<FileEntity> files = new ArrayList<>();
            List<BinderPage> pages = new ArrayList<>();
            for (BaseEntity entity : feedItem.getFlowReference().getItems()) {
                if (entity instanceof FileEntity) {
                    files.add((FileEntity) entity);
                } else if (entity instanceof BinderPage) {
                    pages.add((BinderPage) entity);
                }
            }
            // A FileEntity is preferred over a page. selectedItem is cleared so that
            // showFileActions downloads this single entity and not the whole feed.
            if (!files.isEmpty()) {
                currentEntity = files.get(0);
            } else if (!pages.isEmpty()) {
                selectedEntity = pages.get(0);
            }
            selectedItem = null;
            showFileActions();
            break;
        }
        case 133: {
            List<FileEntity> files = new ArrayList<>();
            List<BinderPage> pages = new ArrayList<>();
            for (BaseEntity entity : feedItem.getTodoReference().getItems()) {
                if (entity instanceof FileEntity) {
                    files.add((FileEntity) entity);
                } else if (entity instanceof BinderPage) {
                    pages.add((BinderPage) entity);
                }
            }
            if (!files.isEmpty()) {
                currentEntity = files.get(0);
            } else if (!pages.isEmpty()) {
                selectedEntity = pages.get(0);
            }
            selectedItem = null;
            showFileActions();
            break;
        }
        case 134:
            showDeleteConversationDialog(feedItem);
            break;
        case 135: {
            showDeleteSignFileDialog(feedItem);
            break;
        }
        case 136:
            showDeleteFileDialog(feedItem, "delete_pages_dlg");
            break;
        case 137:
            showDeleteToDoDialog(feedItem, "delete_pure_todo_dlg");
            break;
        case 138:
            onTodoItemSelected(feedItem.getTodo());
            break;
        case 139:
            showAddTodoDialog(feedItem);
            break;
        case 140: {
            // Picks the same source as 117 but moves a single file: the first page's file, else
            // the resource's file, else the first of the feed's files.
            List<BinderPage> pages = feedItem.getPages();
            FileEntity file;
            if (ListUtils.isEmpty(pages)) {
                Attachment2 attach = feedItem.getResource();
                if (attach != null) {
                    file = attach.getFile();
                } else {
                    file = feedItem.getFiles()
                            .get(0);
                }
            } else {
                file = pages.get(0)
                        .getFile();
            }

            moveFileToFolder(file);
            break;
        }
        case 141: {
            if (feedItem == null) {
                break;
            }
            // Hiding the unread banner and setting pendingRefresh keeps the banner from
            // reappearing for the old unread position.
            if (actionLayout != null) {
                actionLayout.setVisibility(View.GONE);
                pendingRefresh = true;
            }
            if (presenter != null) {
                presenter.onFeedSelected(feedItem);
            }
            break;
        }
        case 142:
            if (feedItem != null) {
                BinderPage page = feedItem.getFirstPage();
                if (page != null) {
                    Log.d("chat_fragment", "MENU_ID_EDITABLE_BY: open editable by page");
                    startActivity(EditableByActivity.createIntent(getContext(), page));
                } else {
                    Log.w("chat_fragment", "MENU_ID_EDITABLE_BY: invalid page!");
                }
            }
            break;
        case 143: {
            boolean empty = true;
            String type = "";
            String id;
            int viewType = item2.getViewType();
            // Each view type maps to the object that is pinned or unpinned; empty means not pinned
            // yet. Types 8, 5, 10, 7, 12 and 28 all pin the feed's file.
            if (viewType == 1) {
                empty = TextUtils.isEmpty(feedItem.getBoardComment().getPin());
                id = feedItem.getBoardComment().getId();
                type = "comment";
            } else if (viewType == 8 ||
                    viewType == 5 ||
                    viewType == 10 ||
                    viewType == 7 ||
                    viewType == 12 ||
                    viewType == 28) {
                empty = TextUtils.isEmpty(feedItem.getFile().getPin());
                id = feedItem.getFile().getId();
                type = "file";
            } else if (viewType == 11) {
                empty = TextUtils.isEmpty(feedItem.getTodo().getPin());
                id = feedItem.getTodo().getId();
                type = "todo";
            } else if (viewType == 29) {
                empty = TextUtils.isEmpty(feedItem.getTransaction().getPin());
                id = feedItem.getTransaction().getId();
                type = "transaction";
            } else if (viewType == 22) {
                empty = TextUtils.isEmpty(feedItem.getSignatureFile().getPin());
                id = feedItem.getSignatureFile().getId();
                type = "signature";
            } else {
                id = "";
            }
            presenter.setPinned(type, id, empty);

            break;
        }
        default:
            break;
        }
    }

    private ChatItemVo chatItem;
    private RelativeLayout rootLayout;
    /**
     * The add-file toggle. Its selected state means the chat buttons panel is open. It starts
     * disabled, and updateToolbarState enables it.
     */
    private BrandingImageButton addFileButton;
    private TextView labelText;
    private TextView infoText;
    private ImageView iconView;
    private FlexibleRichTextView detailRichTextView;
    private EmojiconFragment emojiPanel;
    private FileEntity fileEntity = null;
    private boolean initialized = false;

    private void hideInputKeyboard() {
        messageInput.clearFocus();
        UiUtils.hideKeyboard(getActivity(), messageInput);
    }

    /**
     * Opens the row's context menu. For a row whose type is 200, 201 or 606, and when the row's
     * binder has a 2FA listener, the menu opens only if that listener completes with true. Errors
     * are only logged. A null row opens the menu at once.
     */
    private void checkBeforeShowContextMenu(ChatItemVo feed, final View view) {
        Log.i("chat_fragment", "check2FABeforeShowContextMenu() called with: feed = {}, view = {}", feed, view);
        if (feed == null) {
            getActivity().openContextMenu(view);
            return;
        }
        String binderId = feed.getFeedItem().getBoardId();
        // The controller is looked up by the feed's own board id, not by this fragment's binder
        // id.
        final ChatControllerImpl chatController = (ChatControllerImpl) (ActionListenerManager.getInstance().getObject(binderId, "ChatController"));
        if (chatController != null && chatController.get2FAActionListener() != null && isSuccessResponse(feed)) {
            chatController.get2FAActionListener().onAction(view, new ApiCallback<Boolean>() {
                @Override
                public void onCompleted(Boolean aBoolean) {
                    Log.i("chat_fragment", "check2FABeforeShowContextMenu: onCompleted() called with: result = {}", aBoolean);
                    if (aBoolean) {
                        getActivity().openContextMenu(view);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e("chat_fragment", "check2FABeforeShowContextMenu: onError() called with: errorCode = {}, errorMsg = {}", errorCode, message);
                }
            });
        } else {
            Log.i("chat_fragment", "check2FABeforeShowContextMenu: No 2FA required");
            getActivity().openContextMenu(view);
        }
    }

    /**
     * Drafts are keyed by "C_" plus the binder id, for example "C_b42". The key is removed after
     * reading even when there is no composer, so a draft is restored at most once.
     */
    private void restoreDraft() {
        String binderId = getBinderId();
        if (!TextUtils.isEmpty(binderId)) {
            String key = String.format("C_%s",binderId);
            String draft = DraftStore.get(key, null);
            if (messageInput != null && !TextUtils.isEmpty(draft)) {
                messageInput.setText(draft);
            }
            DraftStore.remove(key);
        }
    }

    /**
     * When the permission is not granted yet, the request (code 20190, no callback) is shown and
     * false is returned. The gesture that asked then does nothing, and the user presses again
     * after granting.
     */
    private boolean hasRecordAudioPermission() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return false;
        }
        mPermissionHelper.requestPermission(activity, 20190, null);
        return PermissionHelper.isGranted(activity, "android.permission.RECORD_AUDIO");
    }

    /**
     * Called from onDestroyView. Only a non-empty composer outside edit mode is saved, so the text
     * of a message being edited never becomes a draft.
     */
    private void saveDraft() {
        String binderId = getBinderId();
        if (!TextUtils.isEmpty(binderId)) {
            if (messageInput != null) {
                if (!TextUtils.isEmpty(messageInput.getText()) && currentBinder ==null) {
                    DraftStore.put(String.format("C_%s",binderId), messageInput.getText().toString());
                }
            }
        }
    }

    /**
     * true forces the composer and input row visible, as used while editing. false makes them
     * follow FeatureFlags.isFrozen() and shows the voice button only when streaming is allowed and
     * voice messages are supported. The false branch does nothing without a presenter, and with no
     * feature flags everything is shown.
     */
    private void updateInputVisibility(boolean isKeyBoardHidden) {
        if (isKeyBoardHidden) {
            if (messageInput != null) {
                messageInput.setVisibility(View.VISIBLE);
            }
            if (inputLayout != null) {
                inputLayout.setVisibility(View.VISIBLE);
            }
        } else if (!(presenter == null)) {
            boolean flag = true;
            if (SessionManager.getInstance().getFeatureFlags() !=null) {
                flag = SessionManager.getInstance().getFeatureFlags().isFrozen();
            }
            if (messageInput != null) {
                messageInput.setVisibility(flag ? View.VISIBLE : View.GONE);
            }
            if (bottomBar != null) {
                bottomBar.setVisibility(flag ? View.VISIBLE : View.GONE);
            }
            if (inputLayout != null) {
                inputLayout.setVisibility(flag ? View.VISIBLE : View.GONE);
            }
            // flag is reused here. With feature flags present it is recomputed for the voice
            // button; without them it keeps its earlier value of true.
            if (closeButton != null) {
                if (SessionManager.getInstance().getFeatureFlags() !=null) {
                    flag = SessionManager.getInstance().getFeatureFlags().canStream() && FeatureConfig.isVoiceMessageSupported();
                }
                closeButton.setVisibility(flag ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * index is a reverse index, counted from the end of the list. Example: 50 adapter rows and 1
     * header give 51, so reverse index 3 becomes list position 48. The scroll runs in
     * ScrollOnLayoutListener after the layout that the data change triggers.
     */
    private void scrollToPosition(int index) {
        if (index < 0) {
            return;
        }
        final int headerIndex = getTotalItemCount() - index;
        listView.getViewTreeObserver().addOnGlobalLayoutListener(new ScrollOnLayoutListener(this, headerIndex));
        chatAdapter.notifyDataSetChanged();
    }

    /**
     * isText true saves an edit of currentBinder, so currentBinder must be set then. Otherwise the
     * composer text is posted according to inputMode: 1 and 2 send a message and 0 adds a to-do.
     * Text that is blank after trimming is dropped before the controller's message filter runs.
     */
    private void sendMessage(boolean isText) {
        if (messageInput == null) {
            return;
        }
        String text = messageInput.getText().toString();
        if (TextUtils.isEmpty(text.trim())) {
            return;
        }
        // The controller's filter may rewrite the text before it reaches the presenter and the
        // mention parser.
        if (chatController != null && chatController.getChatMessageFilter() != null) {
            text = chatController.getChatMessageFilter().filter(text);
        }

        if (presenter != null) {
            // The edit is routed by the edited feed's type: 260 updates a page comment, 605
            // updates a to-do comment, and any other type goes through shareFeed.
            if (isText) {
                if (currentBinder.getFeedType() == 260) {
                    presenter.updatePageComment(currentBinder, text, MentionUtils.parseMentions(text, autoCompleteAdapter.getAllItems()));
                } else if (currentBinder.getFeedType() == 605) {
                    presenter.updateTodoComment(currentBinder, text, MentionUtils.parseMentions(text, autoCompleteAdapter.getAllItems()));
                } else {
                    presenter.shareFeed(currentBinder, text, MentionUtils.parseMentions(text, autoCompleteAdapter.getAllItems()));
                }
            } else {
                switch (inputMode) {
                    case 1:
                    case 2:
                        presenter.sendMessage(text, null, 0L, null, MentionUtils.parseMentions(text, autoCompleteAdapter.getAllItems()));
                        break;
                    case 0:
                        presenter.onAttachmentsAdded(text, MentionUtils.parseMentions(text, autoCompleteAdapter.getAllItems()));
                        break;
                }
                // Clears the presenter's loading flag after a new post. Saved edits skip this
                // call.
                setPresenterVoice(false);
            }
        }
        if (messageInput != null) {
            messageInput.setText("");
        }
        // After any send the composer returns to normal message mode and its hint. lastUpdateTime
        // is reset so the next keystroke notifies the presenter at once.
        inputMode = 2;
        updateInputHint();
        lastUpdateTime = 0;
        // Posted so the selection runs after the list has handled the change, leaving the newest
        // row in view.
        listView.post(new Runnable() {
            @Override
            public void run() {
                if (chatAdapter != null) {
                    listView.setSelection(chatAdapter.getCount() - 1);
                }
            }
        });
    }

    /**
     * Drops the current recording without uploading it. It resets every gesture flag and returns
     * the input row to text mode.
     */
    private void discardRecording() {
        Log.d("chat_fragment", "discardRecording");
        // stop(true) is used here and stop(false) in stopRecording. Only stopRecording goes on to
        // upload.
        VoiceRecorder.getInstance().stop(true);
        // The orientation lock is released only when a flow panel exists and is not visible.
        if (flowHelper != null && !flowHelper.isVisible()) {
            CommonHelper.lockOrientation(false, getActivity());
        }
        recording = false;
        chatItem = null;
        isRecording = false;
        cancelled = false;
        busy = false;
        onModeToggled(false);
        setPlaceholderVisible(false);
        if (fadeAnimation != null) {
            fadeAnimation.cancel();
        }
    }

    /**
     * Disabled here, and updateToolbarState enables it. The selected state restored from
     * "ToolbarState" reopens the chat buttons panel through updateExtrasPanel.
     */
    private void setupAddButton(final View parent, boolean isHidden) {
        addFileButton = (BrandingImageButton) parent.findViewById(R.id.iv_addbutton);
        addFileButton.setEnabled(false);
        addFileButton.setSelected(isHidden);
        addFileButton.setVisibility(!isAddFileAllowed() ? View.GONE : View.VISIBLE);
        // The share tips bubble shows 100 ms later while the "sharing_content_tips" preference is
        // true. Dismissing the bubble stores false, so it appears once.
        if (FeatureConfig.getInstance().isEnabled(R.bool.enable_show_tips_view) && isAddFileAllowed()
                && (Boolean) PreferenceHelper.get(AppResources.getAppContext(), "sharing_content_tips", Boolean.TRUE)) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showShareTips(addFileButton);
                }
            }, 100);
        }
        View.OnClickListener listener;
        // When presenter.canEdit() is true, a click only notifies the controller's add-files
        // listener and the panel is not toggled here. Otherwise the click toggles the chat buttons
        // panel.
        if (presenter.canEdit()) {
            listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (chatController != null && chatController.getAddFilesActionListener() != null) {
                        chatController.getAddFilesActionListener().onAction(v, null);
                    }
                }
            };
        } else {
            listener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Closing an open panel, that is a selected button, skips the 2FA check.
                    // Opening it waits for the listener to return true.
                    if (chatController != null && chatController.get2FAActionListener() != null && !addFileButton.isSelected()) {
                        chatController.get2FAActionListener().onAction(addFileButton, new ApiCallback<Boolean>() {
                            @Override
                            public void onCompleted(Boolean aBoolean) {
                                Log.i("chat_fragment", "ChatFragment add file 2FA: onCompleted() called with: result = {}", aBoolean);
                                if (aBoolean) {
                                    toggleEmojiPanel();
                                    updateExtrasPanel();
                                }
                            }

                            @Override
                            public void onError(int errorCode, String message) {
                                Log.e("chat_fragment", "ChatFragment add file 2FA: onError() called with: errorCode = {}, errorMsg = {}", errorCode, message);
                            }
                        });
                    } else {
                        Log.i("chat_fragment", "ChatFragment add file 2FA: no 2FA required");
                        toggleEmojiPanel();
                        updateExtrasPanel();
                    }
                }
            };
            // Applies the initial selected state to the panel right away in this branch.
            updateExtrasPanel();
        }
        addFileButton.setOnClickListener(listener);
    }

    /**
     * Three cases. After state restore, the restored child fragment is replaced with a new one so
     * it gets its host. On a first creation, a new one is added. When the view is recreated with
     * the instance kept, the existing one only has its host set again. The parent fragment must
     * implement ChatButtonsFragment.Host, or the cast fails.
     */
    private void setupChatButtons(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            chatButtonsFragment = (ChatButtonsFragment) FragmentUtils.findFragment(getChildFragmentManager(), R.id.layout_chat_buttons);
            if (chatButtonsFragment != null) {
                FragmentUtils.removeFragment(getChildFragmentManager(), R.id.layout_chat_buttons);
            }
            chatButtonsFragment = ChatButtonsFragment.newInstance((ChatButtonsFragment.Host) getParentFragment(), getBinderId(), false);
            Bundle bundle = chatButtonsFragment.getArguments();
            bundle.putString("REQUEST_FROM", "CHAT");
            FragmentUtils.addFragment(getChildFragmentManager(), chatButtonsFragment, bundle, null, R.id.layout_chat_buttons);
        } else if (chatButtonsFragment == null) {
            // The "REQUEST_FROM" argument is set to "CHAT" on the same bundle that is passed to
            // addFragment.
            chatButtonsFragment = ChatButtonsFragment.newInstance((ChatButtonsFragment.Host) getParentFragment(), getBinderId(), false);
            Bundle bundle = chatButtonsFragment.getArguments();
            bundle.putString("REQUEST_FROM", "CHAT");
            FragmentUtils.addFragment(getChildFragmentManager(), chatButtonsFragment, bundle, null, R.id.layout_chat_buttons);
        } else {
            // chatButtonsFragment is looked up again in the child fragment manager, so a fragment
            // that is no longer attached there ends up as null.
            chatButtonsFragment = (ChatButtonsFragment) FragmentUtils.findFragment(getChildFragmentManager(), R.id.layout_chat_buttons);
            if (chatButtonsFragment != null) {
                chatButtonsFragment.setHost((ChatButtonsFragment.Host) getParentFragment());
            }
        }
    }

    /**
     * Unwraps the UserBinderVO argument on each call. switchToBinder rewrites that argument, so
     * this follows a binder switch.
     */
    private String getBinderId() {
        if (this.getArguments() == null) {
            return null;
        }
        UserBinderVO vo = Parcels.unwrap(super.getArguments().getParcelable("UserBinderVO"));
        if (vo != null) {
            return vo.toUserBinder().getBoardId();
        }
        return null;
    }

    /**
     * true shows the edit bar and hides the send button, the add-file button, the voice root and
     * the voice button. false reverses that: add-file is hidden with INVISIBLE rather than GONE
     * when it is not allowed. It also resets the text panel margin to 44 dp, on the right in the
     * default style and on the left otherwise.
     */
    private void setRecordingMode(boolean isRecording) {
        if (isRecording) {
            onModeToggled(false);
            anchorView.setVisibility(View.VISIBLE);
            brandingButton.setVisibility(View.INVISIBLE);
            addFileButton.setVisibility(View.INVISIBLE);
            if (rootLayout != null) {
                rootLayout.setVisibility(View.INVISIBLE);
            }
            closeButton.setVisibility(View.INVISIBLE);
        } else {
            anchorView.setVisibility(View.GONE);
            addFileButton.setVisibility(isAddFileAllowed() ? View.VISIBLE : View.INVISIBLE);
            if (rootLayout != null) {
                rootLayout.setVisibility(View.VISIBLE);
            }
            closeButton.setVisibility(View.VISIBLE);
            // set margin of text layout
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) bottomPanel.getLayoutParams();
            // The default style leaves the voice button room on the right, every other style on
            // the left. The text watcher mirrors this when voice is allowed.
            if (getInputLayoutStyle() == ChatConfig.InputLayout.STYLE_DEFAULT) {
                layoutParams.setMargins(0, 0, UiUtils.dpToPx(getActivity(), 44), 0);
            } else {
                layoutParams.setMargins(UiUtils.dpToPx(getActivity(), 44), 0, 0, 0);
            }
            bottomPanel.setLayoutParams(layoutParams);
        }
    }

    /**
     * Adapter rows plus header views, without footers. It is 0 before the list and adapter exist.
     */
    private int getTotalItemCount() {
        if (chatAdapter == null || listView == null) {
            return 0;
        }
        return chatAdapter.getCount() + listView.getHeaderViewsCount();
    }

    /**
     * Mention suggestions are attached to the composer only when presenter.canSend() is false. The
     * watcher and listeners below keep the send, voice and add-file buttons in step with the text.
     */
    private void initInputView(View rootView, Bundle savedInstanceState) {
        inputLayout = (LinearLayout) rootView.findViewById(R.id.layout_et_input);
        messageInput = (EmojiconAutoMentionedTextView) rootView.findViewById(R.id.et_input);
        // autoCompleteAdapter is still used for parsing mentions when sending, even when it is not
        // attached here.
        if (!presenter.canSend()) {
            messageInput.setAdapter(autoCompleteAdapter);
        }
        // Typing after "@" filters the suggestions, and dismissing the suggestion popup clears the
        // filter.
        messageInput.setOnAutoMentionedListener(new EmojiconAutoMentionedTextView.OnAutoMentionedListener() {
            @Override
            public void onMentionChanged(CharSequence text) {
                if (autoCompleteAdapter != null) {
                    autoCompleteAdapter.filter(text.toString());
                }
            }

            @Override
            public void onMentionDismissed() {
                if (autoCompleteAdapter != null) {
                    MentionUtils.clearFilter(autoCompleteAdapter);
                }
            }
        });
        messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                boolean isEmpty = TextUtils.isEmpty(s);
                if (brandingButton != null) {
                    boolean flag = true;
                    if (SessionManager.getInstance().getFeatureFlags() != null) {
                        flag = SessionManager.getInstance().getFeatureFlags().isFrozen();
                    }
                    // The send button shows only outside edit mode, with text present, or when
                    // voice is off. With voice off in the classic style, it also needs add file to
                    // be off. Example: default style, voice allowed, empty text gives flag2 false,
                    // so the send button hides and the voice button shows.
                    boolean flag2 = currentBinder == null
                        && (!isEmpty || (!isVoiceMessageAllowed() && getInputLayoutStyle() != ChatConfig.InputLayout.STYLE_CLASSIC)
                            || (!isVoiceMessageAllowed() && getInputLayoutStyle() == ChatConfig.InputLayout.STYLE_CLASSIC && !isAddFileAllowed()));
                    brandingButton.setVisibility((!flag2 || !flag) ? View.GONE : View.VISIBLE);
                    brandingButton.setEnabled(flag && !TextUtils.isEmpty(s));
                    // set margin of text layout
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) bottomPanel.getLayoutParams();
                    // An empty composer outside edit mode reserves 44 dp for the voice button.
                    // Typing removes the margin so the text panel takes the full width.
                    if (isEmpty && currentBinder == null && isVoiceMessageAllowed()) {
                        if (getInputLayoutStyle() == ChatConfig.InputLayout.STYLE_CLASSIC) {
                            layoutParams.setMargins(UiUtils.dpToPx(getActivity(), 44), 0, 0, 0);
                        } else {
                            layoutParams.setMargins(0, 0, UiUtils.dpToPx(getActivity(), 44), 0);
                        }
                    } else {
                        layoutParams.setMargins(0, 0, 0, 0);
                    }
                    bottomPanel.setLayoutParams(layoutParams);
                }
                if (isEmpty) {
                    isEditing = false;
                }

                // With voice allowed, the voice button is visible only while the composer is
                // empty.
                if (closeButton != null) {
                    if (isVoiceMessageAllowed()) {
                        closeButton.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
                    }
                }

                // The add-file button shows only for an empty composer outside edit mode, and only
                // when add file is allowed.
                if (addFileButton != null) {
                    if (isAddFileAllowed()) {
                        addFileButton.setVisibility(currentBinder == null && isEmpty ? View.VISIBLE : View.GONE);
                    }
                }

                // notify the presenter at most once every 4 seconds while typing
                long now = System.currentTimeMillis();
                // Example: keystrokes at t, t+1000 and t+4500 ms notify at t and t+4500, because
                // each must come more than 4000 ms after the last notice.
                if (now - 4000 > lastUpdateTime) {
                    lastUpdateTime = now;
                    if (presenter != null) {
                        presenter.showEmptyView();
                    }
                }
                // The first "@" asks the presenter for members once. isEditing is cleared when the
                // text becomes empty, so a later "@" asks again.
                if (!isEditing && s.toString().contains("@") && presenter != null) {
                    isEditing = true;
                    presenter.loadMembers();
                }
                // titleText is enabled only while the composer holds non-blank text.
                if (titleText != null) {
                    boolean enable = !TextUtils.isEmpty(s.toString().trim());
                    titleText.setEnabled(enable);
                }
            }
        });

        messageInput.setOnFocusChangeListener(this);
        messageInput.setOnClickListener(this);
        // A long press also opens the keyboard. Returning false lets the field's own long-press
        // handling, such as selection, run as well.
        messageInput.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                UiUtils.showKeyboardDelayed(messageInput, messageInput.getContext(), 0);
                return false;
            }
        });

        // In to-do mode (0), Delete on an empty composer returns to normal message mode.
        messageInput.setDelKeyEventListener(new EmojiconAutoMentionedTextView.OnDelKeyEventListener() {
            @Override
            public void onDelKeyPressed() {
                if (inputMode == 0) {
                    if (TextUtils.isEmpty(messageInput.getText().toString())) {
                        resetListMode();
                    }
                }
            }
        });

        // After recreation the add-file selected state comes back from "ToolbarState", so an open
        // chat buttons panel stays open.
        if (savedInstanceState != null) {
            setupAddButton(rootView, savedInstanceState.getBoolean("ToolbarState"));
        } else {
            setupAddButton(rootView, false);
        }
    }

    private UserBinder getUserBinder() {
        if (getArguments() == null) {
            return null;
        }
        UserBinderVO binderVO = Parcels.unwrap(super.getArguments().getParcelable("UserBinderVO"));
        if (binderVO != null) {
            return binderVO.toUserBinder();
        }
        return null;
    }

    /**
     * The default style is used when there is no chat config.
     */
    private ChatConfig.InputLayout getInputLayoutStyle() {
        ChatConfig.InputLayout style = ChatConfig.InputLayout.STYLE_DEFAULT;
        if (chatConfig != null) {
            style = chatConfig.getInputLayout();
        }
        return style;
    }

    /**
     * On a first creation the emoji fragment is added. After a restore, the fragment the manager
     * kept is looked up instead.
     */
    private void setupEmojiconFragment(Bundle savedInstanceState) {
        if (savedInstanceState == null && emojiPanel == null) {
            emojiPanel = EmojiconFragment.newInstance();
            FragmentUtils.addFragment(getChildFragmentManager(), emojiPanel, null, null, R.id.layout_emojicon);
            return;
        }

        emojiPanel = (EmojiconFragment) FragmentUtils.findFragment(getChildFragmentManager(), R.id.layout_emojicon);
    }

    /**
     * Only feed type 200 is searched. The first non-null valid page wins, and other types or no
     * valid page give null.
     */
    private BinderPage findFirstValidItem(FeedItem feed) {
        if (feed == null) {
            return null;
        }
        if (feed.getFeedType() == 200) {
            List<BinderPage> pages = feed.getPages();
            if (pages != null) {
                for (BinderPage p : pages) {
                    if (p != null && p.isValid()) {
                        return p;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Reused buffer for getLocationInWindow in positionRecordIcon.
     */
    private int[] location = new int[2];

    /**
     * Chooses which ActivityRegistry screen openPage opens for a page or file.
     */
    private enum PageMode {
        NORMAL_PAGE, COMMENT_PAGE, ANNOTATE_PAGE, RECORDING_PAGE, EDIT_PAGE,
    }

    /**
     * Centres the floating record icon, which lives in the decor view, over closeButton in window
     * coordinates. Example: button at (900, 1700) with size 120×120 has its centre at (960, 1760).
     * An 88 dp icon of 264 px at density 3 is then translated to (828, 1628).
     */
    private void positionRecordIcon() {
        closeButton.getLocationInWindow(location);
        int x = location[0] + closeButton.getWidth() / 2;
        int y = location[1] + closeButton.getHeight() / 2;
        float tx = x - recordIcon.getWidth() / 2f;
        float ty = y - recordIcon.getHeight() / 2f;
        recordIcon.setTranslationX(tx);
        recordIcon.setTranslationY(ty);
    }

    /**
     * Position into the feed's email attachment files. A null feed, a negative position or a
     * position past the end gives null.
     */
    private Attachment2 getItemAt(FeedItem feed, int position) {
        if (feed == null || position < 0) {
            return null;
        }

        List<Attachment2> items = feed.getEmailAttachmentFiles();
        if (position >= items.size()) return null;
        return items.get(position);
    }


    /**
     * Passes the flag to presenter.setLoading. sendMessage calls it with false after a post.
     */
    private void setPresenterVoice(boolean enabled) {
        if (presenter != null) {
            presenter.setLoading(enabled);
        }
    }

    /**
     * Add file needs all four: a presenter, presenter.isFeedVisible(), the chat config's add-file
     * switch when a config exists, and the addFileAllowed field.
     */
    private boolean isAddFileAllowed() {
        boolean addFileConfigured = true;
        if (chatConfig != null) {
            addFileConfigured = chatConfig.isAddFileEnabled();
        }
        return presenter != null && presenter.isFeedVisible()
                && addFileConfigured && addFileAllowed;
    }

    /**
     * Non-default styles only toggle between text and hold-to-talk on each tap. The default style
     * wires the slide-to-cancel view, a gesture detector and a touch listener to closeButton for
     * tap, double tap and press-and-hold recording, and every style ends by adding the floating
     * record icon.
     */
    private void setupVoiceButton(View view, boolean hide) {
        closeButton = view.findViewById(R.id.iv_voice);
        if (!isVoiceMessageAllowed()) {
            closeButton.setVisibility(View.GONE);
        }
        // The early return also skips building the floating record icon, so non-default styles
        // never get one.
        if (!isDefaultStyle()) {
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onModeToggled(!bottomAnchored);
                }
            });
            return;
        }

        // Resets to text mode first, so the default style starts with the normal input row.
        TextView slideView = view.findViewById(R.id.tv_slide_to_cancel);
        onModeToggled(false);
        if (slideView != null) {
            // On Android 10 and later the arrow is tinted white in night mode and untinted
            // otherwise.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (CommonHelper.isNightMode(AppResources.getAppContext())) {
                    slideView.setCompoundDrawableTintList(ColorStateList.valueOf(Color.WHITE));
                } else {
                    slideView.setCompoundDrawableTintList(null);
                }
            }
            // Only a double-tap recording (recording and cancelled both set) reacts to sliding
            // here. startRawX lives in the listener and is set on the first down after each reset,
            // so the cancel distance is measured from where the slide began.
            slideView.setOnTouchListener(new View.OnTouchListener() {
                float lastRawX = 0;
                float startRawX = 0;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int action = event.getAction();
                    if (action == MotionEvent.ACTION_DOWN) {
                        lastRawX = event.getRawX();
                        if (startRawX == 0)
                            startRawX = lastRawX;
                    } else if (action == MotionEvent.ACTION_MOVE) {
                        boolean cancel = false;
                        // The container follows the finger by the change since the last event, not
                        // by the total distance.
                        if (recording && cancelled) {
                            // Track horizontal movement since the last event.
                            float translate = lastRawX - event.getRawX();
                            slideCancel(translate);
                            lastRawX = event.getRawX();

                            // Sliding a third of the screen toward the cancel side discards the recording.
                            if (getInputLayoutStyle() == ChatConfig.InputLayout.STYLE_CLASSIC) {
                                // Example: on a 1080 px wide screen, a slide of more than 360 px,
                                // rightward in the classic style and leftward otherwise, discards
                                // the recording.
                                cancel = event.getRawX() - startRawX > (UiUtils.getScreenSize(getActivity()).width / 3f);
                            } else {
                                cancel = event.getRawX() - startRawX < -(UiUtils.getScreenSize(getActivity()).width / 3f);
                            }

                            if (cancel) {
                                discardRecording();
                                // Resetting startRawX and the button here keeps a later move from
                                // discarding twice.
                                if (startRawX != 0) {
                                    startRawX = 0;
                                    resetRecordButton();
                                }
                            }
                        }

                    } else if (action == MotionEvent.ACTION_UP) {
                        // Lifting the finger only puts the views back. The double-tap recording
                        // keeps running.
                        if (startRawX != 0) {
                            startRawX = 0;
                            resetRecordButton();
                        }
                    }
                    return true;
                }
            });
        }

        if (closeButton != null) {
            // The detector turns closeButton touches into gestures. A long press starts a
            // press-and-hold recording, a single tap shows the hold hint, and a double tap starts
            // or stops a recording that continues after lifting.
            final GestureDetectorCompat gestureDetector = new GestureDetectorCompat(getActivity(), new GestureDetector.OnGestureListener() {
                @Override
                public boolean onDown(MotionEvent e) {
                    return false;
                }

                @Override
                public void onShowPress(MotionEvent e) { }

                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    return false;
                }

                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) { return false;}

                @Override
                public void onLongPress(MotionEvent e) {
                    // A running double-tap recording ignores long presses.
                    if (cancelled) {
                        return;
                    }
                    // Without the audio permission, the permission request is shown and nothing
                    // else happens.
                    if (!hasRecordAudioPermission()) return;

                    // Cancels a pending return to text mode from an earlier single tap, so record
                    // mode is not left while the finger is still down.
                    handler.removeMessages(3);
                    isRecording = true;
                    cancelled = false;
                    busy = false;
                    if (!bottomAnchored) {
                        onModeToggled(true);
                    }
                    // State 103 shows the filled record circle. preStartRecording prepares the
                    // output file and passes its path to the presenter, and showMessage later
                    // starts capture.
                    setState(103);
                    preStartRecording();
                    positionRecordIcon();
                    recordIcon.setVisibility(View.VISIBLE);
                }

                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                    return false;
                }
            });

            // A single tap is reported only once the detector knows no double tap follows, so the
            // two cases below never both run.
            gestureDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    // busy stays set until message 3 arrives, so repeated taps within those 3 s
                    // are ignored.
                    if (busy) return false;
                    busy = true;
                    // During a double-tap recording a single tap stops and uploads it. Otherwise
                    // record mode opens with busy set, which shows the hold hint for 3 s.
                    if (cancelled) {
                        if (recording) {
                            stopRecording();
                        }
                        isRecording = false;
                        cancelled = false;
                        busy = false;
                        onModeToggled(false);
                    } else {
                        onModeToggled(true);
                    }
                    return true;
                }

                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    // A second double tap stops and uploads the recording. Without the audio
                    // permission the gesture is refused.
                    if (!hasRecordAudioPermission()) return false;
                    if (recording) {
                        stopRecording();
                        isRecording = false;
                        cancelled = false;
                        busy = false;
                        onModeToggled(false);
                    } else {
                        // Starts a recording that continues after lifting: cancelled is set,
                        // message 3 is cancelled, and state 104 shows the stop icon.
                        handler.removeMessages(3);
                        isRecording = false;
                        cancelled = true;
                        busy = false;
                        if (!bottomAnchored) {
                            onModeToggled(true);
                        }
                        setState(104);
                        preStartRecording();
                    }
                    return true;
                }

                @Override
                public boolean onDoubleTapEvent(MotionEvent e) {
                    return false;
                }
            });

            // Each event goes to the gesture detector and is also used here for dragging during a
            // press-and-hold and for ending it. Returning true keeps the whole event sequence on
            // this view.
            closeButton.setOnTouchListener(new View.OnTouchListener() {
                float startRawX = 0;
                float lastRawX = 0;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // The resting positions are captured on the first touch, while both offsets
                    // are still 0.
                    if (dragOffsetX == 0) {
                        dragOffsetX = closeButton.getX();
                    }
                    if (dragOffsetY == 0) {
                        dragOffsetY = animationContainer.getX();
                    }

                    int action = event.getAction();
                    // presenter.setInputEnabled(true) is called on a down when no recording runs.
                    // The up branch below calls it with false if no recording started meanwhile.
                    if (action == MotionEvent.ACTION_DOWN && !recording) {
                        lastRawX = event.getRawX();
                        if (startRawX == 0)
                            startRawX = lastRawX;

                        if (presenter != null) {
                            presenter.setInputEnabled(true);
                        }
                    }
                    if (action == MotionEvent.ACTION_MOVE) {
                        // During a press-and-hold, moving drags both the record button and the
                        // container, with the same cancel distance rule as the slide view.
                        if (recording && isRecording) {
                            // Move the record icon with the finger.
                            float translate = lastRawX - event.getRawX();
                            moveRecordButton(translate);
                            lastRawX = event.getRawX();

                            // Sliding a third of the screen toward the cancel side discards the recording.
                            boolean cancel;
                            // Example: on a 1080 px wide screen, a drag of more than 360 px,
                            // rightward in the classic style and leftward otherwise, discards the
                            // recording.
                            if (getInputLayoutStyle() == ChatConfig.InputLayout.STYLE_CLASSIC) {
                                cancel = event.getRawX() - startRawX > (UiUtils.getScreenSize(getActivity()).width / 3f);
                            } else {
                                cancel = event.getRawX() - startRawX < -(UiUtils.getScreenSize(getActivity()).width / 3f);
                            }

                            if (cancel) {
                                discardRecording();
                                if (startRawX != 0) {
                                    startRawX = 0;
                                    resetRecordButton();
                                }
                            }
                        }


                    }
                    // An up or a cancel hides the floating icon whatever state the recording is
                    // in.
                    if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                        if (isRecording) {
                            // The stop is posted as message 4, 300 ms later, rather than done
                            // here. Case 4 leaves double-tap recordings alone.
                            handler.sendEmptyMessageDelayed(4, 300);
                            if (startRawX != 0) {
                                startRawX = 0;
                                resetRecordButton();
                            }
                        }

                        if (!recording) {
                            if (presenter != null) {
                                presenter.setInputEnabled(false);
                            }

                        }

                        recordIcon.setVisibility(View.GONE);
                    }
                    // Every event reaches the detector, including those handled above, so a long
                    // press is detected from the same down.
                    gestureDetector.onTouchEvent(event);
                    return true;
                }
            });
        } else {
            Log.d("chat_fragment", "setTextOrVoiceButtonClick(), textOrVoiceButton is null.");
        }

        // The 88 dp icon is added to the activity's decor view so it can float outside the
        // fragment's views while dragged. onDestroyView removes it.
        recordIcon = new ImageView(getContext());
        recordIcon.setImageResource(R.drawable.chat_action_record);
        recordIcon.setScaleType(ImageView.ScaleType.CENTER);
        Drawable drawable = getResources().getDrawable(R.drawable.blue_circle_bg);
        drawable.setColorFilter(BrandingManager.getInstance().getBrandingColorFilter());
        recordIcon.setBackgroundDrawable(drawable);
        recordIcon.setColorFilter(BrandingManager.getInstance().getBrandingFgColorFilter());
        ViewGroup viewGroup = (ViewGroup) getActivity().getWindow().getDecorView();
        viewGroup.addView(recordIcon, UiUtils.dpToPx(getActivity(), 88),
                UiUtils.dpToPx(getActivity(), 88));
        recordIcon.setVisibility(View.GONE);
    }

    /**
     * All three must allow voice messages: the org config when present, the chat config when
     * present, and FeatureConfig's device support check.
     */
    private boolean isVoiceMessageAllowed() {
        boolean allowVM = true;
        if (SessionManager.getInstance().getOrgConfig() != null) {
            allowVM = SessionManager.getInstance().getOrgConfig().isVoiceMessageEnabled();
        }
        if (chatConfig != null) {
            allowVM = allowVM && chatConfig.isVoiceMessageEnabled();
        }
        return allowVM && FeatureConfig.isVoiceMessageSupported();
    }

    /**
     * Despite the title, Done passes the text to presenter.editFeed for this feed, with mentions
     * parsed. Blank text is ignored, and both buttons hide the keyboard.
     */
    private void showAddTodoDialog(FeedItem feed) {
        if (feed == null) {
            return;
        }

        final AlertDialog.Builder alertdialogBuilder = new AlertDialog.Builder(getActivity(), R.style.MXAlertDialog);
        alertdialogBuilder.setTitle(R.string.Add_a_To_Do_item);

        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_with_edit, null);
        final EditText input = (EditText) view.findViewById(R.id.editText);
        alertdialogBuilder.setView(view);
        alertdialogBuilder.setPositiveButton(R.string.Done,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        UiUtils.hideKeyboard(getActivity(), input);
                        String content = input.getText().toString();
                        if (content.trim().length() > 0
                                && presenter != null) {
                            FeedItem item = feed;
                            presenter.editFeed(item, content, MentionUtils.parseMentions(content, autoCompleteAdapter.getAllItems()));
                        }
                    }
                });
        alertdialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                UiUtils.hideKeyboard(getActivity(), input);
            }
        });
        // SOFT_INPUT_STATE_VISIBLE opens the keyboard together with the dialog.
        final AlertDialog alert = alertdialogBuilder.create();
        alert.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        alert.show();
        // The positive button exists only after show(), so it is fetched here and disabled until
        // the text is non-blank.
        final Button button = alert
                .getButton(DialogInterface.BUTTON_POSITIVE);
        button.setEnabled(false);
        input.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                String text = s.toString();

                if (text.trim().length() > 0) {
                    button.setEnabled(true);
                } else {
                    button.setEnabled(false);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void afterTextChanged(Editable s) { }
        });
    }

    /**
     * Hides the pending invites holder.
     */
    private void hideOverlay() {
        if (overlayView != null) {
            overlayView.setVisibility(View.GONE);
        }
    }

    /**
     * Like the other confirm dialogs here, only objectId and itemId go into the arguments. The tag
     * "cancel_uploading_dlg" picks the action in onClickPositive, and the dialog is kept in
     * actionHelper so showItems can dismiss it.
     */
    private void showCancelUploadDialog(FeedItem item) {
        if (item == null) {
            return;
        }
        CommonDialog.DialogBuilder builder = new CommonDialog.DialogBuilder(getActivity());
        builder.setMessage(AppResources.getString(R.string.Msg_confirm_cancel_upload));
        builder.setPositiveButton(R.string.Confirm, this);
        builder.setNegativeButton(R.string.Cancel, this);
        Bundle arg = new Bundle();
        arg.putString("objectId", item.getObjectId());
        arg.putString("itemId", item.getId());
        builder.setArguments(arg);

        actionHelper = builder.build();
        super.showDialog(actionHelper, "cancel_uploading_dlg");
    }

    /**
     * Creates the flow panel once. Later calls keep the existing one.
     */
    private void initFlow() {
        if (flowHelper == null) {
            flowHelper = new FlowPanel(this);
        }
    }

    /**
     * Uses the same "delete_chat_message_dlg" tag as showDeleteMessageDialog, so both
     * confirmations end in presenter.removeFeed.
     */
    private void showDeleteCommentDialog(FeedItem item) {
        if (item == null) {
            return;
        }
        CommonDialog.DialogBuilder builder = new CommonDialog.DialogBuilder(getActivity());
        String title = AppResources.getString(R.string.Delete_Item_);
        String message = AppResources.getString(R.string.confirm_delete_position_comment);

        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.Delete, this);
        builder.setNegativeButton(R.string.Cancel, this);

        Bundle arg = new Bundle();
        arg.putString("objectId", item.getObjectId());
        arg.putString("itemId", item.getId());
        builder.setArguments(arg);
        super.showDialog(builder.build(), "delete_chat_message_dlg");
    }

    /**
     * Only rows whose type is 200, 201 or 606 ask the 2FA listener before the context menu opens.
     */
    private boolean isSuccessResponse(ChatItemVo item) {
        int code = item.getType();
        return code == 200 || code == 201 || code == 606;
    }

    /**
     * Asks before deleting a message together with its replies. Confirming calls
     * presenter.removeFeed through the tag "delete_chat_message_dlg".
     */
    private void showDeleteMessageDialog(FeedItem item) {
        if (item == null) {
            return;
        }
        CommonDialog.DialogBuilder builder = new CommonDialog.DialogBuilder(getActivity());
        String title = AppResources.getString(R.string.Delete_Message);
        String message = AppResources.getString(R.string.Delete_this_message_and_any_associated_replies);

        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(AppResources.getString(R.string.Delete), this);
        builder.setNegativeButton(AppResources.getString(R.string.Cancel), this);

        Bundle arg = new Bundle();
        arg.putString("objectId", item.getObjectId());
        arg.putString("itemId", item.getId());
        builder.setArguments(arg);
        super.showDialog(builder.build(), "delete_chat_message_dlg");
    }

    /**
     * True only for STYLE_DEFAULT. A missing chat config counts as default.
     */
    private boolean isDefaultStyle() {
        return ChatConfig.InputLayout.STYLE_DEFAULT == getInputLayoutStyle();
    }

    /**
     * The tag passed in decides whether confirming deletes pages, flow files or to-do files in
     * onClickPositive.
     */
    private void showDeleteFileDialog(FeedItem item, String tag) {
        if (item == null) {
            return;
        }
        CommonDialog.DialogBuilder builder = new CommonDialog.DialogBuilder(getActivity());
        String title = AppResources.getString(R.string.Dlg_title_delete_file);
        String message = AppResources.getString(R.string.Msg_delete_file);

        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(AppResources.getString(R.string.Delete), this);
        builder.setNegativeButton(AppResources.getString(R.string.Cancel), this);

        Bundle arg = new Bundle();
        arg.putString("objectId", item.getObjectId());
        arg.putString("itemId", item.getId());
        builder.setArguments(arg);
        super.showDialog(builder.build(), tag);
    }

    /**
     * Feed type 200 counts when any page has audio. Feed type 260 counts when the page comment has
     * media with a positive duration. Every other type gives false.
     */
    private boolean hasAudioContent(FeedItem feed) {
        if (feed == null) return false;

        boolean audioSaved = false;
        switch (feed.getFeedType()) {
            case 200: {
                List<BinderPage> pages = feed.getPages();
                if (pages != null) {
                    for (BinderPage page : pages) {
                        if (page != null) {
                            if (page.hasAudio()) {
                                audioSaved = true;
                                break;
                            }
                        }
                    }
                }
                break;
            }
            case 260:
                PostEntity post = feed.getPageComment();
                if (post.hasMedia() && post.getMediaDuration() > 0) {
                    audioSaved = true;
                }
                break;
        }
        return audioSaved;
    }

    /**
     * Unlike the other dialogs, the whole feed is wrapped as a BinderFeedVO, and the negative
     * button has no listener.
     */
    private void showDeleteConversationDialog(FeedItem feedItem) {
        CommonDialog.DialogBuilder builder = new CommonDialog.DialogBuilder(getActivity());
        builder.setTitle(getResources().getString(R.string.Delete_Conversation));
        builder.setMessage(getResources().getString(R.string.confirm_delete_position_comment));
        builder.setPositiveButton(R.string.Delete, this);
        builder.setNegativeButton(R.string.Cancel);

        Bundle arg = new Bundle();
        BinderFeedVO binderFeedVO = new BinderFeedVO();
        binderFeedVO.copyFrom(feedItem);
        arg.putParcelable("BinderFeedVO", Parcels.wrap(binderFeedVO));
        builder.setArguments(arg);

        super.showDialog(builder.build(), "tag_delete_position_comment");
    }

    /**
     * Only a BinderPage or a FileEntity can be opened, and the feed must reference a board. Popups
     * are dismissed first, which also releases the orientation lock.
     */
    private void openPage(FeedItem feed, PageMode pageMode, BaseEntity page) {
        if (feed == null || pageMode == null || page == null
                || (!(page instanceof BinderPage) && !(page instanceof FileEntity))) {
            return;
        }

        Binder binder = feed.getUserboardRef();
        if (binder != null) {
            dismissPopups();
            switch (pageMode) {
                case NORMAL_PAGE:
                    ActivityRegistry.showPage(getActivity(), binder, page);
                    break;
                case COMMENT_PAGE:
                    ActivityRegistry.showPageComments(getActivity(), binder, null, page);
                    break;
                case ANNOTATE_PAGE:
                    ActivityRegistry.showAnnotation(getActivity(), binder, page, false);
                    break;
                case EDIT_PAGE:
                    ActivityRegistry.showEditor(getActivity(), binder, page, false);
                    break;
                case RECORDING_PAGE:
                    ActivityRegistry.showRecording(getActivity(), binder, page);
                    break;
            }
        }
    }

    private void showDeleteReplyDialog(FeedItem item, String tag) {
        if (item == null) return;

        CommonDialog.DialogBuilder builder = new CommonDialog.DialogBuilder(getActivity());
        String title = AppResources.getString(R.string.Delete_Reply);
        String message = AppResources.getString(R.string.Delete_your_reply);

        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(AppResources.getString(R.string.Delete), this);
        builder.setNegativeButton(AppResources.getString(R.string.Cancel), this);

        Bundle arg = new Bundle();
        arg.putString("objectId", item.getObjectId());
        arg.putString("itemId", item.getId());
        builder.setArguments(arg);
        super.showDialog(builder.build(), tag);
    }

    /**
     * Holds the pending client UI. Its resendView is the anchor passed back to the presenter on
     * retry.
     */
    private PendingClientViewHolder attachmentPicker;
    private View footerView;
    private boolean loaded = false;

    private void onMemberAvatarLongClick(ChatItemVo chatItemVo, View view) {
        if (chatItemVo == null || recording) {
            return;
        }
        // The listener gets the message author wrapped as a UserImpl, and nothing else happens.
        if (chatController != null && chatController.getMemberAvatarLongClickedActionListener() != null) {
            Member member = chatItemVo.getFeed().getActor();
            chatController.getMemberAvatarLongClickedActionListener().onAction(view, new UserImpl(member));
            return;
        }

        // The current user's own messages get no mention.
        if (!chatItemVo.isOwnMessage()) {
            insertMention(chatItemVo.getFeed());
        }

        // In non-default styles with voice, the bottom bar comes back and the voice button shows
        // the record icon again.
        bottomPanel.setVisibility(View.VISIBLE);
        if (!isDefaultStyle() && isVoiceMessageAllowed()) {
            bottomBar.setVisibility(View.VISIBLE);
            sendButton.setVisibility(View.INVISIBLE);
            closeButton.setImageResource(R.drawable.chat_action_record);
        }
    }

    /**
     * Pending rows are not opened. smartBinderVisible is true from Reply in the menu and from
     * FLOW_SHOW_KEYBOARD.
     */
    private void openFeedItem(ChatItemVo chatItemVo, boolean smartBinderVisible) {
        if (chatItemVo != null && !chatItemVo.isPending()) {
            FeedItem feed = chatItemVo.getFeed();
            ActivityRegistry.openFeed(getHostActivity(), feed, smartBinderVisible);
        }
    }

    /**
     * Opens MemberRequestsFragment with this fragment's own argument bundle, so it gets the same
     * UserBinderVO.
     */
    private void openDetailFragment() {
        Bundle args = super.getArguments();
        UiUtils.showFragment(getContext(), ActivityRegistry.getActivityClass(8), MemberRequestsFragment.class.getName(), args, null);
    }

    /**
     * Opens folder selection for moving one file: only folders are shown, with action id 126, and
     * the file is passed by its item id and object id.
     */
    private void moveFileToFolder(FileEntity file) {
        if (file == null) {
            return;
        }
        Bundle prsntrArgs = new Bundle();
        prsntrArgs.putString("sourceBoardId", getBinderId());
        prsntrArgs.putBoolean("only_show_folders", true);
        prsntrArgs.putInt("action_module", 2);
        prsntrArgs.putString("action_type", "action_move_files");
        // The UserBinderVO argument is passed on as is, so the target screen sees the same binder.
        prsntrArgs.putParcelable("UserBinderVO", super.getArguments().getParcelable("UserBinderVO"));

        BinderFileVO binderFileVO = new BinderFileVO();
        binderFileVO.setItemId(file.getId());
        binderFileVO.setObjectId(file.getObjectId());
        prsntrArgs.putParcelable("entity", Parcels.wrap(binderFileVO));
        prsntrArgs.putInt("action_id", 126);
        prsntrArgs.putBoolean("arg_jump_to_select_folder_fragment", true);

        UiUtils.showFragment(getHostActivity(), ActivityRegistry.getActivityClass(8), FolderSelectFragment.class.getName(), prsntrArgs, FolderSelectFragment.CLASS_NAME);
    }

    /**
     * Files, when there are any, are handed to the presenter as pending files, and the action type
     * and id are set for copying. Non-enterprise users go to folder selection, and enterprise
     * users go to binder selection.
     */
    private void copyFeedToBinder(FeedItem feedItem, List<FileEntity> files, List<BinderPage> pages) {
        if (feedItem == null) {
            return;
        }
        Bundle prsntrArgs = new Bundle();
        prsntrArgs.putString("sourceBoardId", getBinderId());
        prsntrArgs.putInt("action_module", 2);

        // With no files, neither action type nor action id is set, and the picker opens without a
        // copy action.
        if (files != null && !files.isEmpty()) {
            prsntrArgs.putString("action_type", "action_copy_feed_resource");
            prsntrArgs.putInt("action_id", 124);
            if (presenter != null) {
                presenter.setPendingFiles(files);
            }
        }

        prsntrArgs.putBoolean("only_show_folders", true);
        boolean showCreateBinder = FeatureConfig.getInstance().isEnabled(R.bool.enable_create_binder);
        prsntrArgs.putBoolean("show_create_binder", showCreateBinder);
        prsntrArgs.putBoolean("show_current_binder", isPresenterActive());
        prsntrArgs.putParcelable("UserBinderVO", super.getArguments().getParcelable("UserBinderVO"));

        // A missing presenter counts as non-enterprise, so folder selection opens.
        if (presenter == null || !presenter.isEnterprise()) { // go to folder selection
            prsntrArgs.putBoolean("arg_jump_to_select_folder_fragment", true);

            UiUtils.showFragment(getHostActivity(), ActivityRegistry.getActivityClass(8), FolderSelectFragment.class.getName(), prsntrArgs, FolderSelectFragment.CLASS_NAME);
        } else {
            UiUtils.showFragment(getHostActivity(), ActivityRegistry.getActivityClass(8), SelectBinderFragment.class.getName(), prsntrArgs, "select_binder_fragment");
        }
    }

    private void showMessagingDisabledDialog() {
        // currentBinder2 must be set. Inbox binders get the "no other members" text, all others the
        // "all users must be in the conversation" text.
        String title = AppResources.getString(currentBinder2.isInbox() ? R.string.Messaging_disabled : R.string.Messaging_Inactive);
        String message = AppResources.getString(currentBinder2.isInbox() ? R.string.There_are_no_other_members_in_this_conversation : R.string.You_can_only_send_messages_when_all_users_are_in_the_conversation);
        new AlertDialogBuilder(getContext()).setTitle(title).setMessage(message).setNegativeButton(AppResources.getString(R.string.Dismiss), null).show();
    }

    //update attach panel according current status
    private void updateAttachPanel() {
        // attachButton is the emoji toggle, and its checked state decides the panel. Checked hides
        // the keyboard, shows the emoji panel and closes the chat buttons panel. Unchecked brings
        // the keyboard back and hides the emoji panel.
        if (attachPanel != null && attachButton != null) {
            if (attachButton.isChecked()) {
                //collapse the keyboard
                UiUtils.hideKeyboard(messageInput.getContext(), messageInput);
                messageInput.requestFocus();
                attachPanel.setVisibility(View.VISIBLE);
                //collapse others
                if (chatButtonsLayout != null && addFileButton != null && addFileButton.isSelected()) {
                    addFileButton.setSelected(false);
                    chatButtonsLayout.setVisibility(View.GONE);
                }
            } else {
                UiUtils.showKeyboardDelayed(messageInput, messageInput.getContext(), 0);
                attachPanel.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Follows the add-file button's selected state. Selected shows the chat buttons and closes the
     * emoji panel. Not selected hides them and tells the chat buttons fragment it collapsed. The
     * keyboard is hidden in both cases.
     */
    private void updateExtrasPanel() {
        if (chatButtonsLayout == null || addFileButton == null) {
            return;
        }

        //collapse the keyboard
        UiUtils.hideKeyboard(messageInput.getContext(), messageInput);
        // Focus stays on the composer while the panel is open, so typing resumes there when it
        // closes.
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

    /**
     * No dialog for a null member or for the current user. The member is passed by object id and
     * item id under the tag "dial_missed_call_dlg".
     */
    private void showCallBackDialog(Member member) {
        if (member == null) {
            return;
        }
        if (member.isMyself()) {
            return;
        }
        CommonDialog.DialogBuilder builder = new CommonDialog.DialogBuilder(getHostActivity());

        String title = AppResources.getString(R.string.You_are_about_to_make_a_call);
        String name = ShareUtils.getDisplayName(member);
        String message = AppResources.getFormattedString(R.string.You_are_about_to_call_back, name);

        builder.setTitle(title);
        builder.setMessage(message);
        Bundle bundle = new Bundle();
        bundle.putString("objectId", member.getObjectId());
        bundle.putString("itemId", member.getId());
        builder.setArguments(bundle);
        builder.setPositiveButton(R.string.Call, this);
        builder.setNegativeButton(R.string.Cancel, this);
        super.showDialog(builder.build(), "dial_missed_call_dlg");
    }

    /**
     * Opens the items list with the pending document and transaction counts that the action banner
     * holds.
     */
    private void openItemsList() {
        Intent intent = ItemsListActivity.createIntent(getContext(), getBinderId(), currentBinder2, actionBanner.getPendingDocumentsNum(), actionBanner.getPendingTransactionsNum());
        startActivity(intent);
    }

    /**
     * error_code 3000 picks the no-network text, and every other value gets the generic text.
     * Retry calls onAvatarClicked when team is true and onHeaderClicked otherwise, both with the
     * pending client holder's resend view.
     */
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
                if (team)
                    presenter.onAvatarClicked(attachmentPicker.resendView);
                else
                    presenter.onHeaderClicked(attachmentPicker.resendView);
            }
        }).show();
    }

    /**
     * Creates the flow panel on first use and shows the item in it.
     */
    private void showFlowItem(ChatItemVo chatItemVo) {
        if (flowHelper == null) {
            initFlow();
        }
        if (flowHelper != null) {
            flowHelper.show(chatItemVo);
        }
    }

    /**
     * Opens the feed's related page or file in recording mode.
     */
    private void startRecordingPage(FeedItem item) {
        if (item == null) {
            return;
        }
        openRelatedAttachment(item, PageMode.RECORDING_PAGE);
    }

    /**
     * 101 and 102 show the plain record icon, tinted with the branding colour when enabled and
     * grey when disabled. 103 shows it on a filled branding circle. 104 shows the stop icon. Any
     * other value changes nothing.
     */
    private void setState(int state) {
        if (closeButton == null) {
            return;
        }

        switch (state) {
            case 101:
            case 102:
                closeButton.setBackgroundDrawable(null);
                if (closeButton.isEnabled()) {
                    closeButton.setColorFilter(BrandingManager.getInstance().getBrandingColorFilter());
                } else {
                    closeButton.setColorFilter(BrandingManager.getInstance().getDisabledGreyFilter());
                }
                closeButton.setImageResource(R.drawable.chat_action_record);
                break;

            case 103:
                closeButton.setImageResource(R.drawable.chat_action_record);
                Drawable drawable = getResources().getDrawable(R.drawable.blue_circle_bg);
                drawable.setColorFilter(BrandingManager.getInstance().getBrandingColorFilter());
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

    /**
     * Swaps the hold hint for the recording container: true shows the container and hides the
     * hint.
     */
    private void setPlaceholderVisible(boolean visible) {
        if (titleView != null) {
            titleView.setVisibility(visible ? View.GONE : View.VISIBLE);
        }
        if (animationContainer != null) {
            animationContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Fades the indicator from opaque to clear in 500 ms and back, repeating until the recording
     * stops or is discarded.
     */
    private void startBlinking() {
        fadeAnimation = new AlphaAnimation(1.0f, 0.0f);
        fadeAnimation.setDuration(500);
        fadeAnimation.setRepeatCount(Animation.INFINITE);
        fadeAnimation.setRepeatMode(Animation.REVERSE);
        avatarView.startAnimation(fadeAnimation);
    }

    /**
     * Puts a message into the composer for editing and shows the edit bar.
     */
    private void editFeedItem(final ChatItemVo chatItemVo, final PostEntity postEntity) {
        // clear Reply mode
        clearReply();
        // clearReply runs first because it returns early unless an edit is active, and when one
        // is, it would otherwise wipe the currentBinder set here.
        final FeedItem feedItem = chatItemVo.getFeed();
        currentBinder = feedItem;
        // Editing always leaves to-do mode, so a save goes through the edit path.
        if (inputMode == 0) resetListMode();
        // setRecordingMode(true) shows the edit bar and hides the send, add-file and voice
        // controls.
        setRecordingMode(true);

        // Without a post entity the edit bar still shows, but the composer stays as clearReply
        // left it.
        if (feedItem != null && messageInput != null && postEntity != null) {
            String content = PostUtils.getDisplayText(postEntity);
            originalText = content;
            updateInputVisibility(true);

            messageInput.setText(content);
            messageInput.setSelection(content.length());

            messageInput.postDelayed(new Runnable() {
                @Override
                public void run() {
                    messageInput.requestFocus();
                    UiUtils.showKeyboardDelayed(messageInput, messageInput.getContext(), 0);
                }
            }, 200);
        }
    }

    /**
     * The tag decides whether confirming calls removeFeed ("delete_todo_dlg") or deletePureTodo
     * ("delete_pure_todo_dlg").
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
        builder.setArguments(bundle);
        super.showDialog(builder.build(), dlgTag);
    }

    /**
     * Confirming calls presenter.deleteSignatureFile through the tag "delete_sign_file_dlg".
     */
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
        builder.setArguments(bundle);
        super.showDialog(builder.build(), "delete_sign_file_dlg");
    }

    /**
     * Shows a one-time tip bubble pointing at the add-file button. Any exception while building or
     * showing it is printed and ignored.
     */
    private void showShareTips(View view) {
        try {
            LayoutInflater layoutInflater = LayoutInflater.from(getContext());
            View bubbleContent = layoutInflater.inflate(R.layout.bubble_share_content, null);
            FteBubble bubbleView = (FteBubble) bubbleContent.findViewById(R.id.bubble_layout);
            BubblePopupWindow bubbleShown = new BubblePopupWindow(bubbleContent, bubbleView);
            bubbleShown.setCancelOnTouch(true);
            bubbleShown.setCancelOnTouchOutside(true);
            bubbleShown.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    PreferenceHelper.put(AppResources.getAppContext(), "sharing_content_tips", Boolean.FALSE);
                }
            });
            // The bubble is placed relative to the view by RelativePos(2, 1) and shifted by -15 dp
            // and -30 dp.
            RelativePos direct = new RelativePos(2, 1);
            bubbleShown.showArrowTo(view, direct, -UiUtils.dpToPx(AppResources.getAppContext(), 15.0F), -UiUtils.dpToPx(AppResources.getAppContext(), 30.0F));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shares one email attachment, picked by position, through presenter.attachFile. Feeds without
     * a target are ignored.
     */
    private void onEmailShareClick(FeedItem feedItem, int position) {
        if (feedItem == null) {
            Log.e("chat_fragment", "onEmailResourceShareClick(), feed is null");
            return;
        }

        if (feedItem.getTarget() == null) {
            return;
        }
        Attachment2 attachment = getItemAt(feedItem, position);
        applyMessageAction(feedItem, attachment);
    }

    /**
     * Opens one email attachment's file details, picked by position. A position with no attachment
     * only logs.
     */
    private void openResource(FeedItem feedItem, Integer position) {
        Attachment2 attachment = getItemAt(feedItem, position);
        if (attachment == null) {
            Log.e("chat_fragment", "No resource");
            return;
        }

        FileEntity resource = attachment.getFile();
        if (resource != null) {
            ActivityRegistry.startFileDetails(getHostActivity(), feedItem.getUserboardRef(), resource, false);
        }
    }

    /**
     * Forwarding goes through presenter.showBinderMembers with the file and no second argument.
     */
    private void forwardResource(FileEntity resource) {
        if (presenter != null) {
            presenter.showBinderMembers(resource, null);
        }
    }

    /**
     * Moves closeButton left by leftSlide and the container left by rightSlide, jumping there at
     * once since the duration is 0.
     */
    private void animatePositions(float leftSlide, float rightSlide) {
        float newCloseButtonX = closeButton.getX() - leftSlide;
        // keep the button inside the screen
        if (newCloseButtonX < 0) {
            newCloseButtonX = 0;
        } else if (newCloseButtonX > UiUtils.getScreenSize(getHostActivity()).width - closeButton.getWidth()) {
            newCloseButtonX = UiUtils.getScreenSize(getHostActivity()).width - closeButton.getWidth();
        }

        // Only the button is clamped. Example: on a 1080 px wide screen with a 120 px button, its
        // X stays within 0 to 960, while the container may move off screen.
        float newConRightX = animationContainer.getX() - rightSlide;
        ObjectAnimator conAnim = ObjectAnimator.ofFloat(animationContainer, "x", animationContainer.getX(), newConRightX);

        ObjectAnimator canAnim = ObjectAnimator.ofFloat(closeButton, "x", closeButton.getX(),
                newCloseButtonX);
        AnimatorSet animset = new AnimatorSet();
        animset.playTogether(canAnim, conAnim);
        animset.setDuration(0);
        animset.start();

    }

    /**
     * Moves only the recording container left by slideX, jumping at once.
     */
    private void slideCancel(float slideX) {
        float newConRightX = animationContainer.getX() - slideX;
        ObjectAnimator conAnim = ObjectAnimator.ofFloat(animationContainer, "x", animationContainer.getX(),
                newConRightX);

        AnimatorSet animset = new AnimatorSet();
        animset.playTogether(conAnim);
        animset.setDuration(0);
        animset.start();
    }

    /**
     * Drags both views by the same amount and keeps the floating icon centred over the button.
     */
    private void moveRecordButton(float slideX) {
        animatePositions(slideX, slideX);
        positionRecordIcon();
        recordIcon.setVisibility(View.VISIBLE);
    }

    private void stopRecording() {
        Log.d("chat_fragment", "stopRecording");
        // The recorder is stopped before the upload starts. The orientation lock is released only
        // when a flow panel exists and is hidden. With no flowHelper the lock is left as it is.
        VoiceRecorder.getInstance().stop(false);

        if (flowHelper != null && !flowHelper.isShowing()) {
            CommonHelper.lockOrientation(false, getHostActivity());
        }
        recording = false;

        uploadRecording();
        setPlaceholderVisible(false);
        if (fadeAnimation != null) {
            fadeAnimation.cancel();
        }

        // Posted so the selection runs after the list has taken the uploaded item, leaving the
        // newest row in view.
        listView.post(new Runnable() {
            @Override
            public void run() {
                if (chatAdapter != null) {
                    listView.setSelection(chatAdapter.getCount() - 1);
                }
            }
        });
    }

    /**
     * Switches the adapter to chat mode and redraws the list.
     */
    private void switchToChatMode() {
        if (chatAdapter != null) {
            chatAdapter.setListMode(FeedListAdapter.Mode.CHAT);
            chatAdapter.notifyDataSetChanged();
        }
    }

    // Replaces the presenter and view model with ones bound to the given binder
    private void switchToBinder(UserBinder binder) {
        // The old presenter is detached and cleaned up first so it stops calling this view.
        if (presenter != null) {
            presenter.detachView();
            presenter.cleanup();
            presenter = null;
        }
        // The argument is rewritten so that getBinderId and getUserBinder return the new binder
        // from now on.
        if (getArguments() != null) {
            getArguments().putParcelable("UserBinderVO", Parcels.wrap(UserBinderVO.fromUserBinder(binder)));
        }
        (presenter = new ChatPresenter()).initialize(binder);
        presenter.setActive(true);
        ChatControllerImpl controller = (ChatControllerImpl) ActionListenerManager.getInstance()
                .getObject(binder.getBinderId(), "ChatController");
        chatController = controller;
        if (controller != null) {
            chatConfig = controller.getChatConfig();
        }
        // The pending client view model is rebuilt from the new binder's board and scoped to the
        // host activity.
        ChatClientPendingViewModelFactory factory = new ChatClientPendingViewModelFactory(ChatClientPendingViewModel.createDataSource(binder.getBoard()));
        (pendingViewModel = ViewModelProviders.of(getHostActivity(), factory).get(ChatClientPendingViewModel.class)).init();
        // The list adapter reads from the presenter, so it is rebuilt on the new one.
        if (chatAdapter != null && listView != null) {
            chatAdapter.release();
            chatAdapter = new ChatFeedAdapter(AppResources.getAppContext(), (ChatDataSource) presenter);
            chatAdapter.setChatListener(this);
            listView.setAdapter(chatAdapter);
        }
        // Attaching comes last, after the adapter has been rebuilt on the new presenter.
        presenter.attachView(this);
    }


    /**
     * Set by setDelegate. To-do clicks, adding members and jumping to a binder go through it, and
     * a null value turns those actions off.
     */
    private ConversationTodoCallback callbacks;
    private LinearLayout bottomContainer;

    /**
     * A pin tapped in the conversation's settings asks the chat to show its feed, given by its
     * sequence: the chat loads the feeds around it and scrolls to it, as when it opens at a feed.
     */
    private final BroadcastReceiver scrollToFeedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (presenter != null) {
                // The "feed_id" extra must be a number string, because Long.parseLong throws on a
                // missing or non-numeric value.
                presenter.setFeedPosition("feed", Long.parseLong(intent.getStringExtra("feed_id")));
                presenter.reloadFeeds();
            }
        }
    };

    /**
     * Leaves selection mode and redraws the list.
     */
    private void clearMessageSelection()
    {
        if (null != chatAdapter) {
            chatAdapter.setSelectMode(FeedListAdapter.SelectMode.NONE);
            chatAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Opens the first usable item of the flow reference. Deleted pages are skipped, and a file
     * opens at once. Example: with [deleted page, file, page], the file opens.
     */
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
        List<BaseEntity> related = ref.getItems();
        if (related == null || related.isEmpty()) {
            return ;
        }
        // Items that are neither pages nor files are passed over.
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

    /**
     * Flips the feed's favorite state through presenter.setFeedStarred.
     */
    private void toggleFavorite(FeedItem feedItem) {
        if (presenter != null) {
            presenter.setFeedStarred(feedItem, !feedItem.isFavorite());
        }
    }

    /**
     * Opens the flow's object: a page unless deleted, a signature file unless deleted in the
     * signature screen, or a file.
     */
    private void openMessageAttachment(FeedItem feedItem, PageMode mode) {
        if (feedItem == null) {
            return;
        }
        BinderInfo info = feedItem.getFlow();
        if(info == null) {
            return;
        }
        BaseEntity attachment = info.getFlowObject();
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
            ActivityRegistry.openSignatureFile(getContext(), binder, file, false);
        } else if (attachment instanceof FileEntity) {
            FileEntity file = (FileEntity)attachment;
            openPage(feedItem, mode, file);
        }
    }

    /**
     * Called after playback completes. The matching item is shown in the flow panel again only
     * when it is found and has the same author. Otherwise the orientation lock is released, unless
     * a recording runs.
     */
    private void refreshMessageItem(ChatItemVo item) {
        ChatItemVo exitingItem = chatAdapter.findItem(item);
        if (exitingItem == null || item == null) {
            if (!recording) CommonHelper.lockOrientation(false, getActivity());
            return;
        }

        FeedItem exitingFeed = exitingItem.getFeedItem();
        FeedItem newFeed = item.getFeedItem();
        // Author ids are compared as strings, so two null ids count as equal.
        if (!TextUtils.equals(exitingFeed.getActorId(), newFeed.getActorId())) {
            if (!recording) CommonHelper.lockOrientation(false, getActivity());
            return;
        }

        showFlowItem(exitingItem);
    }

    /**
     * Dismisses the flow panel and always releases the orientation lock, even without a panel.
     */
    private void dismissPopups() {
        if (flowHelper != null) {
            flowHelper.dismiss();
        }
        CommonHelper.lockOrientation(false, getActivity());
    }

    /**
     * Checks in order: the page comment's page, the page of an annotation, the file when the feed
     * has no first page, and then the first non-deleted page.
     */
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
        if (feedItem.getFlow() != null && feedItem.getFlow().getFlowObject() != null && feedItem.getFlow().getFlowObject() instanceof PageAnnotation) {
            BinderPage related = ((PageAnnotation)feedItem.getFlow().getFlowObject()).getPage();
            if (related != null) {
                openPage(feedItem, mode, related);
                return;
            }
        }

        if(feedItem.getFirstPage() == null) {
            openPage(feedItem, mode, feedItem.getFile());
            return;
        }
        // When every page is deleted, the loop ends on the last page, and that page is what
        // openPage gets.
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

    /**
     * Updates the status in the item's state and redraws the list. Items without a state are left
     * alone.
     */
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

    /**
     * Hands the feed and one of its attachments to presenter.attachFile.
     */
    private void applyMessageAction(FeedItem messageItem, Attachment2 attachment) {
        if (presenter != null) {
            presenter.attachFile(messageItem, attachment);
        }
    }

    /**
     * 0 shows the to-do hint with its icon and 4 dp padding, 2 the normal hint without icon, and 1
     * the silent hint with its icon. Other values change nothing.
     */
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

    /**
     * false returns the input row to text mode. true enters record mode, except during a live meet
     * that presents audio, where an alert shows and busy is cleared. The default style shows the
     * hold hint only while busy, and non-default styles swap in the hold-to-talk button.
     */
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
                setState(101);
            }else{
                bottomBar.setVisibility(View.VISIBLE);
                sendButton.setVisibility(View.INVISIBLE);
                closeButton.setImageResource(R.drawable.chat_action_record);
            }
        } else {
            // Recording would compete with the meet's audio, so record mode is refused and busy is
            // cleared for the next tap.
            if(LiveMeetManager.isMeetInProgress() && LiveMeetManager.getInstance().isPresentingAudio()) {
                MXAlertDialog.showAlert(AppResources.getAppContext(),
                        AppResources.getString(R.string.Concurrent_Audio_Device), null);
                busy = false;
                return;
            }
            // Configure to record mode
            bottomAnchored = true;
            // The default style hides the text panel, and a single tap (busy set) leaves record
            // mode again after 3 s through message 3.
            if (isDefaultStyle()){
                bottomPanel.setVisibility(View.INVISIBLE);
                setState(102);
                if (busy){
                    handler.sendEmptyMessageDelayed(3, 1000 * 3);
                }
            }else{
                bottomBar.setVisibility(View.INVISIBLE);
                sendButton.setVisibility(View.VISIBLE);
                closeButton.setImageResource(R.drawable.keyboard_emoji);
            }

            // The hold hint is visible only for a single tap. A long press or a double tap enters
            // record mode with busy cleared.
            if (titleView!=null){
                titleView.setVisibility(busy?View.VISIBLE:View.GONE);
            }

            // An open emoji panel is closed by clicking its button, so the same listener updates
            // the panel.
            if (attachPanel != null && attachButton != null && attachButton.isChecked()) {
                attachButton.performClick();
            }
        }
    }

    /**
     * Forwards to the delegate's to-do click. The data must be a BinderTodo.
     */
    private void dispatchConversationItem(Object entity) {
        if (callbacks != null) {
            callbacks.onTodoItemClick((BinderTodo) entity);
        }
    }

    /**
     * Shows "N unread messages" when the first unread row is not on screen, the list is not at the
     * top, unreadCount is positive and pendingRefresh is clear. Example: first unread at position
     * 5, rows 30 to 40 visible and unreadCount 12 show the banner with 12.
     */
    private void updateUnreadIndicator() {
        // When the presenter says no unread indicator can show, the banner is left as it is.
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

        // The first unread position counts as visible only inside the visible range, inclusive at
        // both ends.
        if (index >= visibleFirst && index <= visibleLast) {
            isVisible = true;
        }

        // At first visible position 0 the banner always hides, so it never covers the top of a
        // fully scrolled-up list.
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

    /**
     * Same selection as openContentAttachment, applied to the to-do reference.
     */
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
        List<BaseEntity> relatedItems = related.getItems();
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

    /**
     * Uploads the finished recording. Recordings of 0.8 s or less, and files that cannot be read,
     * are discarded.
     */
    private void uploadRecording() {
        String absPath = VoiceRecorder.getInstance().getOutputPath();
        // Nothing is sent without an output path, a recording item or an activity.
        if (TextUtils.isEmpty(absPath) || chatItem == null || getActivity() == null) {
            return;
        }

        long duration = 0;
        // The duration comes from the file's own metadata through its file descriptor.
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(absPath);
            mmr.setDataSource(fis.getFD());
            String stringDuration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);

            if (!StringUtils.isEmpty(stringDuration)) {
                duration = Long.parseLong(stringDuration);
            }
        } catch (Throwable e) {
            Log.e("chat_fragment", "uploadRecording()", e);
            discardRecording();
            return;
        } finally {
            IOUtils.closeQuietly(fis);
            try {
                mmr.release(); // throws IOException from Android 10 on
            } catch (java.io.IOException e) {
                Log.e("chat_fragment", "uploadRecording()", e);
            }
        }

        // Example: 750 ms gives 0.75 and is discarded, while 900 ms is sent to the presenter with
        // the text for "Audio" and its path.
        if ((duration / 1000.0) > 0.8) {
            if (presenter != null) {
                presenter.onFeedSent(chatItem.getFeedItem(), getActivity().getString(R.string.Audio), duration, absPath);
            }
            setItemStatus(chatItem, ChatItemStatus.NORMAL);
        }else{
            discardRecording();
        }
    }

    /**
     * Forwards the selection to the delegate with true as the second argument. The data must be a
     * BinderObject.
     */
    private void onTodoItemSelected(Object entity) {
        if (callbacks != null) {
            callbacks.onTodoSelected((BinderObject) entity, true);
        }
    }

    /**
     * Adds the empty header once, inflating it only on first use, or removes it.
     */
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

    /**
     * Plays or shows the first valid page of a type 200 feed that has audio content.
     */
    private void openMessageFile(FeedItem feedItem) {
        if (feedItem == null || !hasAudioContent(feedItem)
                || feedItem.getFeedType() != 200) {
            return;
        }

        BinderPage seletedItem = findFirstValidItem(feedItem);
        if (seletedItem == null) {
            return;
        }


        // A local copy is used when the file exists, through FileUriUtils. Otherwise the download
        // URL is parsed, and with neither nothing opens.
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
            } else {
                absPath = seletedItem.getDownloadUrl();
                if (!TextUtils.isEmpty(absPath)) {
                    uri = android.net.Uri.parse(absPath);
                }
            }
        }

        if (TextUtils.isEmpty(absPath)) {
            return;
        }

        dismissPopups();
        int type = seletedItem.getPageType();

        // Page types 30 and 70 go to the media player and 40 to the image viewer. Other types do
        // nothing.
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

    /**
     * Returns both views to their resting positions by sliding each one by its distance from the
     * stored rest X. Example: button at 700 with rest 900 slides by -200 back to 900.
     */
    private void resetRecordButton() {
        animatePositions(closeButton.getX() - dragOffsetX, animationContainer.getX() - dragOffsetY);

        // Scaling from 1 to 1 leaves the size unchanged for 500 ms.
        ObjectAnimator animScaleX = ObjectAnimator.ofFloat(closeButton, "scaleX", 1f, 1f);
        ObjectAnimator animScaleY = ObjectAnimator.ofFloat(closeButton, "scaleY", 1f, 1f);

        AnimatorSet animSet1 = new AnimatorSet();
        animSet1.playTogether(animScaleX, animScaleY);
        animSet1.setDuration(500);
        animSet1.start();

        positionRecordIcon();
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

        Member member = item.getFeedItem().getActor();
        if (member == null || member.isMyself() || member.isDeleted() || member.isDisabled()) {
            Log.w("chat_fragment", "openMemberProfile: invalid member!");
            return;
        }

        // The profile page needs the enable_user_profile_page flag, and the presenter must not
        // report the member as the current user.
        if(!FeatureConfig.getInstance().isEnabled(R.bool.enable_user_profile_page)) return;

        if(presenter != null && presenter.isSelf(member)) return;
        // The profile is requested by a local broadcast carrying the member as a BinderMemberVO.
        Intent intent = new Intent(AppActions.ACTION_MEMBER_PROFILE);
        BinderMemberVO v = new BinderMemberVO();
        v.copyFrom(member);
        intent.putExtra("BinderMemberVO", Parcels.wrap(v));
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    /**
     * False without a presenter.
     */
    private boolean isPresenterActive() {
        return presenter != null ? presenter.isActive() : false;
    }

    /**
     * Prepares the recorder's output file and shows the recording container. The path is then
     * handed to presenter.showError, even when it is null.
     */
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

    /**
     * Prefixes and members go to the ping alerts manager together with this binder.
     */
    @Override
    public void showMembers(final List<String> prefixes, final List<Member> members) {
        if (mentionAdapter == null) {
            mentionAdapter = new PingUserAlertsManager(getActivity(), chatFragmentLayout);
        }
        mentionAdapter.update(currentBinder2, prefixes, members);
    }

    @Override
    public void showBinderDetails(UserBinder binder) {
        UiUtils.showToast(AppResources.getAppContext(), R.string.Move_successfully);
    }

    /**
     * Publishing runs only when checkPermission returns false. It publishes the feed's resource,
     * with the first flag true unless the feed is a meet feed.
     */
    @Override
    public void showInviteRequest(FeedItem item, String code, String binderId, String emails) {
        if(presenter != null && !presenter.checkPermission(code, binderId, emails)) {
            FilePublishHelper.getInstance().setResource(item.getResource());
            FilePublishHelper.getInstance().publish(!item.isMeetFeed(), false, code, 2);
        }
    }

    /**
     * New message counts add up while the badge shows. Example: calls with 3 and then 2 read "5
     * new messages". Hiding the badge resets the count to 0.
     */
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

    /**
     * Runs on each setListItems. Each open-in extra is removed after use, so repeated calls do
     * nothing.
     */
    public void handleOpenInArguments() {
        if(isDetached()) return;

        FragmentActivity activity = getActivity();
        if(activity == null) return;

        // share text in other apps
        if(getArguments().containsKey("extra_open_in_share_text")) {
            // Shared text replaces the composer text.
            String text = getArguments().getString("extra_open_in_share_text", "");
            messageInput.setText(text);
            getArguments().remove("extra_open_in_share_text");
        }

        // The binder extra is used only after the permission with code 20150 is granted, and it
        // goes to presenter.onItemChanged.
        mPermissionHelper.requestPermission(activity, 20150, new PermissionHelper.PermissionCallback() {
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


    private View chatControlLayout;
    private View headerProgressView;

    /**
     * Drives the typing indicator. onViewCreated creates it and onDestroy clears its messages.
     */
    private Handler handler2;

    /**
     * Stored for dismissDialog and setListItems, which scroll to this feed.
     */
    @Override
    public void showFeedItem(FeedItem feedItem) {
        this.selectedFeed = feedItem;
    }

    /**
     * The anchor's tag is set to this fragment before the controller's resend listener gets it
     * with this binder.
     */
    @Override
    public void showPopupMenu(View anchorView) {
        if (chatController != null&& chatController.getResendInvitationActionListener()!=null) {
            UserBinderVO vo = (UserBinderVO) Parcels.unwrap(getArguments().getParcelable("UserBinderVO"));

            anchorView.setTag(this);
            chatController.getResendInvitationActionListener().onAction(anchorView,vo.toUserBinder());
        }
    }

    /**
     * Shows sending on the pending client holder before the presenter resends through
     * onHeaderClicked.
     */
    @Override
    public void onResendClicked(View anchorView) {
        if (attachmentPicker != null) {
            attachmentPicker.showSending();
        }
        if (presenter != null) {
            presenter.onHeaderClicked(anchorView);
        }
    }

    /**
     * Any existing editor dialog is removed and the transaction goes on the back stack. The
     * presenter is its listener, and onActivityCreated reattaches it after recreation.
     */
    public void showDescriptionEditor(String description) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("descriptionEditor");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        EditDescriptionDialog newFragment = EditDescriptionDialog.newInstance(description);
        newFragment.setListener(presenter);
        newFragment.show(ft, "descriptionEditor");
    }

    /**
     * changingParent shows status 200 and otherwise 0, then the holder redraws.
     */
    @Override
    public void updateBinder(UserBinder binder, boolean changingParent) {
        if (attachmentPicker != null) {
            attachmentPicker.showStatus(changingParent ? 200 : 0);
            attachmentPicker.refreshView();
        }
    }

    /**
     * Stops the refresh spinner, checks the unread banner 1 s later when the list has settled, and
     * scrolls to selectedFeed when one is set.
     */
    @Override
    public void dismissDialog() {

        swipeRefreshLayout.setRefreshing(false);

        listView.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateUnreadIndicator();
            }
        }, 1000L);

        updateMemberState(selectedFeed, false);
    }

    /**
     * Rebinds the flow view of one visible row in place, without notifying the adapter.
     */
    @Override
    public void refreshFeedItem(ChatItemVo chatItem) {
        FlowView flowView = null;

        if (listView == null || chatAdapter == null || chatItem.getFeedItem() == null) {
            return;
        }
        int position = chatAdapter.findPositionById(chatItem.getFeedItem().getId());
        // The header count is treated as one row. Example: adapter position 10 with a header is
        // list position 11, and with first visible position 8 it is child 3.
        if (listView.getHeaderViewsCount() > 0) {
            position = position + 1;
        }
        if (position < listView.getFirstVisiblePosition() || position > listView.getLastVisiblePosition()) {
            return;
        }

        View view = listView.getChildAt(position - listView.getFirstVisiblePosition());
        FeedListAdapter.ChatItemHolder holder = (FeedListAdapter.ChatItemHolder) view.getTag(R.id.tag_key_2);
        if (holder != null) {
            flowView = holder.flowView;
        }

        // The row is rebound only when its view still shows this very item, since recycled views
        // may show another.
        if (flowView == null || flowView.rootView.getTag() != chatItem) {
            return;
        }

        if (chatItem.getFeedItem() != null) {
            flowView.bind(chatItem);
        }
    }

    /**
     * Adds a header card with the board description when presenter.hasUnread() is true.
     */
    @Override
    public void showUserDetails(Binder board) {
        if (presenter.hasUnread()) {
            headerView = LayoutInflater.from(getHostActivity()).inflate(R.layout.mx_chat_header_view, null);
            listView.addHeaderView(headerView);
            headerProgressView = headerView.findViewById(R.id.pending_space);
            cardView = (MaterialCardView) headerView.findViewById(R.id.card_mx_chat_header);
            richTextView2 = (FlexibleRichTextView) headerView.findViewById(R.id.tv_chat_header_description);
            // A colour of 0 in the config, or no config, means the branding default background and
            // the view's default text colour.
            int bgColor = chatConfig != null ? chatConfig.getIncomingChatMessageBackgroundColor() : 0;
            cardView.setCardBackgroundColor(bgColor == 0 ?
                    BrandingManager.getInstance().getIncomingBgColor() : bgColor);
            int textColor = chatConfig != null ? chatConfig.getIncomingChatMessageTextColor() : 0;
            if (textColor != 0) {
                richTextView2.setTextColor(textColor);
            }
            richTextView2.setText(board.getDescription());
        }
    }

    /**
     * Routes taps from list rows. Each case that does not return early ends by hiding the
     * keyboard: SIGN on a signed file, JOIN_MEET with a listener, and INITIATE_AUDIO_CALL on an
     * allowed board return early.
     */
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
                if (fileEntity != null) {
                    Bundle b = new Bundle();
                    BinderFileVO fileVO = new BinderFileVO();
                    fileVO.copyFrom(fileEntity);
                    b.putParcelable("BinderFileVO", Parcels.wrap(fileVO));
                    UiUtils.showFragment(getContext(), MXStackActivity.class,
                            ContactDetailsFragment.class.getName(), b, null);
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
                // Signed files do nothing. Unsigned ones open the sign dialog for the feed's
                // board.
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
                // Joining is done only by the controller's listener. Without one, the tap does
                // nothing but hide the keyboard.
                if (chatController != null && chatController.getJoinMeetActionListener() != null) {
                    chatController.getJoinMeetActionListener().onAction(null, new MeetImpl(meet));
                    return;
                }
                break;
            case PLAY_MEET_RECORDING:
                String uri = chatItem.getFeedItem().getSessionRecordingUrl();
                if (uri != null) {
                    UiUtils.playMedia(AppResources.getAppContext(), uri);
                } else {
                    Log.e("chat_fragment", "PLAY_MEET_RECORDING, uri is null");
                }
                break;
            case BEGINNING_ADD_SERVICE:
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
                // The button's view tags carry the action type, user id, action name and action
                // data.
                String actionType = (String) view.getTag(R.id.tag_key_1);
                String userId = (String) view.getTag(R.id.tag_key_2);
                String actionName = (String) view.getTag(R.id.tag_key_3);
                String actionData = (String) view.getTag(R.id.tag_key_4);
                // "bot_account_link" deletes the feed and "bot_postback" sends the action to the
                // presenter with the current user id. "callback" and other types change nothing
                // here.
                if ("bot_account_link".equals(actionType)) {
                    if (presenter != null) {
                        presenter.deleteFeed(chatItem.getFeedItem());
                    }
                } else if ("bot_postback".equals(actionType)) {
                    if (presenter != null) {
                        presenter.executeFeedTask(chatItem.getFeedItem(), actionName, userId, actionData, AppResources.getCurrentUserId());
                    }
                } else if ("callback".equals(actionType)) {
                    // callback buttons take no action here
                }
                break;
            case SAVE_CONTACT:
                // The vCard comes from the view's tag_key_2 tag.
                ContactUtils.saveContact(getHostActivity(), (VCard) view.getTag(R.id.tag_key_2));
                break;
            case INITIATE_AUDIO_CALL:
                // On a board that isAllowed() the tap does nothing, not even hiding the keyboard.
                if (chatItem.getFeedItem().getUserboardRef().isAllowed()) {
                    return;
                }
                Member host = chatItem.getFeedItem().getMeet().getMeetHost();
                // notify external listener
                boolean notify = false;
                // The missed-call listener counts as handling the tap whenever it is set. The call
                // button listener decides by its return value.
                if (chatController != null && chatController.getOnMissedCallClickedListener() != null) {
                    notify = true;
                    chatController.getOnMissedCallClickedListener().onAction(view, new UserImpl(host));
                } else if (chatController != null && chatController.getCallButtonListener() != null) {
                    Log.i("chat_fragment", "click miss call button: notify callback");
                    notify = chatController.getCallButtonListener().onCallTapped(view, new ChatImpl(currentBinder2));
                }
                // The call-back dialog appears only when presenting is allowed and no listener
                // handled the tap.
                if (SessionManager.getInstance().getFeatureFlags().canPresent() && !notify) {
                    showCallBackDialog(host);
                }
                break;
        }
        UiUtils.hideKeyboard(getHostActivity(), messageInput);
    }

    /**
     * Scrolls smoothly to the last list position, the load-more footer.
     */
    @Override
    public void showEmptyState() {
        if (listView != null && chatAdapter != null) {
            listView.smoothScrollToPosition(getTotalItemCount() - 1);
        }
    }

    /**
     * Hides the load-more progress in the footer. clearSelection shows it again.
     */
    @Override
    public void hideEmptyState() {
        if (contentView != null) {
            contentView.setVisibility(View.GONE);
        }
    }

    /**
     * Asks the presenter to load and scroll to the feeds at that time.
     */
    @Override
    public void onRouteRequest(long time) {
        if (presenter != null) {
            presenter.scrollToTime(time);
        }
    }

    /**
     * Hands the read receipt sync state to the adapter.
     */
    @Override
    public void showReadReceipt(BinderInteractorContract.SyncState readReceipt) {
        if (chatAdapter != null) {
            chatAdapter.setSyncState(readReceipt);
        }
    }

    /**
     * Opens the text as a URL. A malformed value is printed, and openUrl then gets null.
     */
    @Override
    public void showErrorMessage(String subTitle) {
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

    /**
     * Shows the error row with the right text when the chat is inactive or pending. Otherwise it
     * shows the chat controls when writing is allowed and sync is enabled or the flags are frozen.
     * It then keeps the chat buttons panel open only when writing is allowed, enables the add-file
     * button, leaves edit mode when writing is not allowed and recomputes the input row.
     */
    @Override
    public void updateToolbarState(boolean canWrite, boolean inactive, boolean isPending, boolean isInbox) {
        Log.d("chat_fragment", "refreshSendChatUI: canWrite={}, inactive={}, isPending={}", canWrite, inactive, isPending);

        boolean addFileMode = false;
        // The feature flags are read without a null check on this path.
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
            // An inactive chat shows a centred deactivated message with no icon. A pending one
            // shows a messaging-disabled or temporarily-inactive text, with the icon only outside
            // inboxes.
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

        // addFileMode is true only when the chat buttons panel is already open. Losing write
        // access then closes it.
        if (chatButtonsLayout != null) {
            addFileMode |= chatButtonsLayout.getVisibility() == View.VISIBLE;
            if (addFileMode) {
                chatButtonsLayout.setVisibility(canWrite ? View.VISIBLE : View.GONE);
            }
        }

        // The add-file button is enabled here for the first time and selected to match the open
        // panel.
        if (addFileButton != null) {
            addFileButton.setEnabled(true);
            addFileButton.setSelected(addFileMode);
        }

        if (!canWrite) {
            clearReply();
        }
        // Run last so the input row reflects the final state.
        updateInputVisibility(false);
    }

    /**
     * Adds a page of feeds. prepend puts older feeds on top and keeps the view still, or looks for
     * the new-message line. Otherwise feeds are appended at the bottom.
     */
    @Override
    public void showFeedList(List<FeedItem> feedItems, boolean prepend, boolean updateItem) {
        // An empty page only stops the refresh spinner.
        if (feedItems == null || feedItems.isEmpty()) {
            swipeRefreshLayout.setRefreshing(false);
            return;
        }

        if (chatAdapter != null) {
            if (prepend) {
                // Example: with 30 list rows, prepending 20 gives 50, and setSelection(20) keeps
                // the same row at the top. Headers and footers count in both totals, so the
                // difference is unaffected.
                int cnt = listView.getCount();
                chatAdapter.prependFeeds(feedItems);
                chatAdapter.notifyDataSetChanged();
                swipeRefreshLayout.setRefreshing(false);
                // While the new-message line is not loaded, each prepend asks for more older
                // feeds, until the line appears or loading stops.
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
                        presenter.loadMoreFeeds(true,null,false);
                    }
                } else {
                    listView.setSelection(listView.getCount() - cnt);
                }
            } else {
                // Plain appends, not item updates, nudge the list by one pixel on KitKat and later
                // before the new rows are added.
                if (!updateItem) {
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
        // FilesCallback, which tells whether the file's pages have linked items.
        if (presenter != null && !presenter.checkPermission(date, checkId, replyId)) {
            FileHelper.publishEntity((FilesCallback) presenter, file, date);
        }
    }

    /**
     * Inserts the picked emoji into the composer.
     */
    @Override
    public void onEmojiconInput(Emojicon emojicon) {
        if (messageInput != null) {
            EmojiUtils.insertEmojicon(messageInput, emojicon);
        }
    }

    /**
     * Shows the ACD row only for boards that isAllowed(). Other boards return before the banner
     * update and the feed refresh.
     */
    @Override
    public void updateUserRole(Binder binder, boolean isClient) {
        if (binder != null) {
            if (acdStatusLayout != null) {
                acdStatusLayout.setVisibility(binder.isAllowed() ? View.VISIBLE : View.GONE);
            }
            if (!binder.isAllowed()) {
                return;
            }
            // Without unread feeds the empty header is added when the list has no header yet.
            // Otherwise the progress space in the existing header is shown.
            if (!presenter.hasUnread()) {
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
        // The ACD banner status and a feed refresh follow, also when binder is null.
        if (acdBanner != null) {
            acdBanner.updateStatus(binder, isClient);
        }
        if (presenter != null) {
            presenter.refreshFeeds();
        }
    }

    /**
     * Shows the toast text for a failed copy.
     */
    @Override
    public void showNoNetwork() {
        UiUtils.showToast(AppResources.getAppContext(), R.string.Failed_to_copy);
    }

    /**
     * 0: to-do input, 1: silent message input, 2: normal message input. Starts at 2;
     * resetListMode puts it back to this value.
     */
    private int inputMode = 2;

    /**
     * Scrolls to a loaded feed and updates it. A welcome item that is not loaded reloads the feeds
     * around its sequence.
     */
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
                // The adapter index is a reverse index, which scrollToPosition turns back into a
                // list position.
                index = chatAdapter.findReverseIndexById(feedItem.getId());
            }

            // Items of another binder are skipped, and so is any item that is not a FeedItem,
            // whose bid stays empty.
            if (!bid.equals(getUserBinder().getBoardId())) {
                Log.w("chat_fragment", "scrollToFeed: not this binder, skip!");
                return;
            }

            if (index != -1) {
                if (chatAdapter != null) {
                    chatAdapter.updateItem(item);
                }
                // After the scroll, selectedFeed is cleared and a local "action_open_binder_file"
                // broadcast is sent.
                scrollToPosition(index);
                selectedFeed = null;
                Intent intent = new Intent("action_open_binder_file");
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);

            } else if (isWelcomeItem) {
                // The welcome item becomes selectedFeed, so the setListItems after the reload
                // scrolls to it.
                selectedFeed = (FeedItem) item;
                presenter.setFeedPosition(null, selectedFeed.getFeedSequence());
                presenter.reloadFeeds();

            }
        }
    }

    /**
     * Only other members are shown typing, and only when presenter.canSend() is false. arg1 2
     * tells handler2 to show them, and the bundle carries the time to record.
     */
    @Override
    public void showMessageTime(Member member, long time) {
        if (member != null && !member.isMyself() && (presenter == null || !presenter.canSend())) {
            List<Member> members = new ArrayList<>();
            members.add(member);
            Message msg = handler2.obtainMessage(1, 2, 0, members);
            Bundle bundle = new Bundle();
            bundle.putLong("chat_feed_timestamp", time);
            msg.setData(bundle);
            handler2.sendMessage(msg);
        }
    }

    /**
     * reverseIndex is passed on as the error code, so 3000 gets the no-network text, and
     * canDismiss picks the retry action.
     */
    @Override
    public void updateBinderItem(int reverseIndex, UserBinder userBinder, boolean canDismiss) {
        showRetryDialog(userBinder, reverseIndex, canDismiss);
    }

    /**
     * Hidden items are removed first when presenter.canSend() is true.
     */
    @Override
    public void reloadItems() {
        if (chatAdapter != null) {
            if (presenter.canSend()) {
                chatAdapter.removeHiddenItems();
            }
            chatAdapter.notifyDataSetChanged();
        }
    }

    /**
     * When presenter.resendRelationInvite() returns true a callback handled it. Otherwise the
     * holder shows sending and the presenter resends through onAvatarClicked.
     */
    @Override
    public void onInviteClicked(View v) {
        if (presenter != null && presenter.resendRelationInvite()) {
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

    /**
     * True when the load-more footer is the last child on screen, meaning the list is at the
     * bottom. It is also true with no list, no adapter or no children.
     */
    @Override
    public boolean isEditing() {
        if (listView == null || chatAdapter == null) {
            return true;
        }
        int count = listView.getChildCount();
        if (count <= 0) {
            return true;
        }
        // Compares the view object itself with the footer.
        return listView.getChildAt(count - 1) == bannerView;
    }

    /**
     * For back handling: closes the chat buttons panel, or else the emoji panel, by clicking its
     * button. Returns true when one was closed.
     */
    public boolean dismissPanels() {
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


    /**
     * Updates feeds in place. A matching open confirm dialog is dismissed, and progress-only
     * updates just move the row's progress bar.
     */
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
                // The dialog arguments hold the board id as objectId and the feed id as itemId, so
                // only a server feed with the same pair closes it.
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
        // The list redraws only when some feed was more than a progress update. Hidden items are
        // removed only when the adapter had offline feeds.
        if (shouldRefresh) {
            chatAdapter.resetDecoratedFeedType(items);
            if (chatAdapter.hadOfflineFeeds) {
                chatAdapter.removeHiddenItems();
            }
            chatAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Downloads the chosen target after the permission with code 20160 is granted. The whole feed
     * (selectedItem) comes first, then one file, then one page.
     */
    public void showFileActions() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        // Both callbacks hand the result to the presenter and clear the target field they used.
        PermissionHelper.PermissionCallback callback = new PermissionHelper.PermissionCallback() {
            @Override
            public void onGranted(int requestCode) {
                if (selectedItem != null) {
                    DownloadUtils.saveFiles(getActivity(), presenter, selectedItem.getFeed(), new DownloadUtils.Callback() {
                        @Override
                        public void onDownloaded(String path, Attachment2 item) {
                            if (presenter != null) {
                                presenter.setPublicLink(path, item);
                            }
                            selectedItem = null;
                        }

                        @Override
                        public void onPagesDownloaded(String binderId, List<BinderPage> pages, boolean append) {
                            if (presenter != null) {
                                presenter.showParticipants(binderId, pages, append);
                            }
                            selectedItem = null;
                        }
                    });
                } else if (currentEntity != null) {
                    DownloadUtils.downloadEntity(getActivity(), presenter, currentEntity, false, new DownloadUtils.Callback() {
                        @Override
                        public void onDownloaded(String path, Attachment2 item) {
                            if (presenter != null) {
                                presenter.setPublicLink(path, item);
                            }
                            currentEntity = null;
                        }

                        @Override
                        public void onPagesDownloaded(String binderId, List<BinderPage> pages, boolean append) {
                            if (presenter != null) {
                                presenter.showParticipants(binderId, pages, append);
                            }
                            currentEntity = null;
                        }
                    });
                } else if (selectedEntity != null) {
                    DownloadUtils.downloadPage(getActivity(), presenter, selectedEntity, false, new DownloadUtils.Callback() {
                        @Override
                        public void onDownloaded(String path, Attachment2 item) {
                            if (presenter != null) {
                                presenter.setPublicLink(path, item);
                            }
                            selectedEntity = null;
                        }

                        @Override
                        public void onPagesDownloaded(String binderId, List<BinderPage> pages, boolean append) {
                            if (presenter != null) {
                                presenter.showParticipants(binderId, pages, append);
                            }
                            selectedEntity = null;
                        }
                    });
                }
            }
        };

        // The permission helper calls back only when the permission is granted.
        mPermissionHelper.requestPermission(activity, 20160, callback);
    }

    /**
     * Opens the emoji picker on the composer. The anchor is not used.
     */
    @Override
    public void openEmojiPicker(View anchor) {
        if (messageInput != null)
            EmojiHelper.showEmojiPicker(messageInput);
    }

    /**
     * The toast shows only when presenter.onMenuItemSelected returns false.
     */
    @Override
    public void showSnackbar(final int menuId, final String text) {
        if (presenter != null && !presenter.onMenuItemSelected(menuId, text)) {
            UiUtils.showToast(AppResources.getAppContext(), R.string.Pages_are_not_ready_for_sharing_Please_try_again);
        }
    }

    /**
     * Sets the pending document count on the action banner.
     */
    @Override
    public void setUnreadCount(int count) {
        Log.d("chat_fragment", "showPendingDocuments(), pendingDocumentsCount = {}", count);
        if (actionBanner != null) {
            actionBanner.setPendingDocumentsNum(count);
        }
    }

    /**
     * Edits the meet only when the flow object is a UserBinder and the controller has an edit-meet
     * listener.
     */
    public void startMeetAction(FeedItem feedItem) {
        if (feedItem == null) {
            return;
        }

        BinderInfo binder = feedItem.getFlow();
        if (binder == null) {
            return;
        }

        BaseEntity be = binder.getFlowObject();
        if (be instanceof UserBinder) {
            if (chatController != null && chatController.getEditMeetActionListener() != null) {
                chatController.getEditMeetActionListener().onAction(null, new MeetImpl((UserBinder) be));
            }
        }
    }

    /**
     * Back to normal message mode with its hint.
     */
    public void resetListMode() {
        inputMode = 2;
        updateInputHint();
    }

    /**
     * Adds the bots to the mention suggestions.
     */
    @Override
    public void showAttachments(List<Bot> attachments) {
        MentionUtils.addBots(autoCompleteAdapter, attachments);
    }

    /**
     * Forwards the refreshing flag to the pending client view model.
     */
    @Override
    public void setRefreshing(boolean enable) {
        if (pendingViewModel != null) {
            pendingViewModel.setRefreshing(enable);
        }
    }

    /**
     * Starts capture for the recording feed. It builds chatItem, sets recording, hides the flow
     * panel, locks the orientation, starts the recorder and starts timer ticks from a reset start
     * time. Only the default style blinks.
     */
    @Override
    public void showMessage(FeedItem message) {
        Log.d("chat_fragment", "startRecording");
        if (message == null) {
            Log.e("chat_fragment", "startRecording recordingFeed = null");
            return;
        }

        chatItem = ChatItemVo.fromFeedItem(message);
        if (chatItem != null) {
            recording = true;
            if (flowHelper != null) {
                flowHelper.hide();
            }
            // The orientation stays locked until the recording is stopped or discarded, or a popup
            // dismissal releases it.
            CommonHelper.lockOrientation(true, getActivity());
            VoiceRecorder.getInstance().start();
            recordStartTime = 0L;
            handler.sendEmptyMessage(0);
            if (isDefaultStyle()) {
                startBlinking();
            }
        }
    }

    /**
     * The title is parsed as the URI to open, and the message goes along with it.
     */
    @Override
    public void showSharePrompt(String title, String message, FileEntity entity) {
        DownloadUtils.openUri(getActivity(), Uri.parse(title.toString()), message);
    }


    /**
     * A positive count shows the pending invites row. Its text embeds the branding colour as "#"
     * plus hex, so 0xFF2196F3 becomes "#ff2196f3", alpha included.
     */
    @Override
    public void setPageIndex(int index) {
        if (overlayView != null) {
            overlayView.setVisibility(index > 0 ? View.VISIBLE : View.GONE);
        }

        if (richTextView != null && index > 0) {
            if (index == 1) {
                richTextView.setText(String.format(getResources().getString(R.string.you_have_one_pending_invites_to_approve), "#" + Integer.toHexString(BrandingManager.getInstance().getBrandingColor())));
            } else {
                String text = String.format(getResources().getString(R.string.you_have_number_pending_invites_to_approve), "#" + Integer.toHexString(BrandingManager.getInstance().getBrandingColor()), index);
                richTextView.setText(text);
            }
        }
    }

    /**
     * The inbox banner and empty header show only for inbox binders when enabled. The texts depend
     * on whether the current user has the inbox enabled.
     */
    @Override
    public void setActionsEnabled(boolean enabled) {
        if (inboxBanner != null) {
            inboxBanner.setVisibility(currentBinder2.isInbox() && enabled ? View.VISIBLE : View.GONE);
            setEmptyHeaderVisible(currentBinder2.isInbox() && enabled);
        }

        if (enabled) {
            boolean inboxEnabled = MyProfileInteractorImpl.getInstance().getCurrentUser().isInboxEnabled();
            if (hintText != null) {
                hintText.setText(!inboxEnabled ? AppResources.getFormattedString(R.string.Inbox_from_x, SessionManager.getInstance().getSession().getUser().getName()) : AppResources.getString(R.string.Need_help_on_something_shared_here));
            }
            if (inboxContent != null) {
                inboxContent.setText(AppResources.getString(inboxEnabled ? R.string.Forward_content_to_your_conversations_using_the_Copy_To_feature_on_each_object : R.string.Things_like_statements_reports_invoices_etc_created_by_the_org_are_sent_to_these_inboxes));
            }
        }
    }

    /**
     * Code 3000 gets the no-network texts. Any other code shows only the Dismiss and Retry
     * buttons, with no title or message.
     */
    @Override
    public void showStatusCode(int code) {
        AlertDialog.Builder builder = new AlertDialogBuilder(getActivity());
        if (code == 3000) {
            builder.setTitle(R.string.No_Internet_Connection).setMessage(R.string.Please_try_again_once_you_have_a_network_connection);
        }
        builder.setNegativeButton(R.string.Dismiss, null).setPositiveButton(R.string.Retry, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Retry only resyncs the local board through the presenter. Dismiss has no listener.
                if (presenter != null) {
                    presenter.resyncLocalBoard();
                }
            }
        }).show();
    }


    /**
     * Removes the given feeds from the list. A flow panel that shows one of them is dismissed
     * first.
     */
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
            if (flowHelper != null && flowHelper.containsFeed(feedItem)) {
                dismissPopups();
            }
            chatAdapter.removeFeed(feedItem);
        }

        chatAdapter.notifyDataSetChanged();

    }

    /**
     * Adds the members to the mention suggestions.
     */
    @Override
    public void showUserList(List<Member> users) {
        MentionUtils.addMembers(autoCompleteAdapter, users);
    }

    /**
     * The toast shows only when presenter.onMenuItemSelected returns false.
     */
    @Override
    public void showErrorCode(int menuId, final String message) {
        if (presenter != null && !presenter.onMenuItemSelected(menuId, message)) {
            UiUtils.showToast(AppResources.getAppContext(), R.string.Resource_are_not_ready_for_sharing_Please_try_again);
        }
    }

    /**
     * Flips the add-file button's selected state. Callers then run updateExtrasPanel to show or
     * hide the chat buttons.
     */
    public void toggleEmojiPanel() {
        if (addFileButton != null) {
            addFileButton.setSelected(!addFileButton.isSelected());
        }
    }

    @Override
    public void onPlayCompleted(ChatItemVo feed) {
        Log.i("chat_fragment", "onPlayCompleted: feed={}");
        refreshMessageItem(feed);
    }

    /**
     * After recreation the description editor dialog survives, but its listener does not, so the
     * presenter is set on it again.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Fragment dialog = getFragmentManager().findFragmentByTag("descriptionEditor");
        if (dialog instanceof EditDescriptionDialog) {
            EditDescriptionDialog dialogFragment = (EditDescriptionDialog) dialog;
            dialogFragment.setListener(presenter);
        }
    }

    /**
     * Request 141 with RESULT_OK shows status 200 when "isSuccess" is true and 0 otherwise.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 141 && resultCode == Activity.RESULT_OK) {
            if (attachmentPicker != null) {
                attachmentPicker.showStatus(data.getBooleanExtra("isSuccess", false) ? 200 : 0);
                attachmentPicker.refreshView();
            }
        }
    }

    /**
     * Routes clicks from the edit bar, banners, composer and inbox tip by view id.
     */
    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.tv_cancel) {
            clearReply();
        } else if (id == R.id.tv_save) {
            String text = (messageInput != null) ? messageInput.getText().toString() : "";
            if (TextUtils.isEmpty(text.trim())) {
                return;
            }

            // Saving unchanged text only leaves edit mode, with nothing sent.
            if ((messageInput != null) && StringUtils.equals(text, originalText)) {
                clearReply();
                return;
            }

            // sendMessage(true) reads currentBinder, so it runs before the same reset steps as
            // clearReply.
            sendMessage(true);
            setRecordingMode(false);
            updateInputVisibility(false);
            currentBinder = null;
            originalText = null;

            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getActivity().findViewById(android.R.id.content).getWindowToken(), 0);
        } else if (id == R.id.btn_close_notification) {
            hideOverlay();
        } else if (id == R.id.pending_invites_holder) {
            openDetailFragment();
        } else if (id == R.id.action_banner) {
            openItemsList();
        } else if (id == R.id.et_input) {
            // A tap on the composer closes the emoji and chat buttons panels, so the keyboard
            // takes their place.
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
            if (inboxBanner != null) {
                inboxBanner.setVisibility(View.GONE);
            }
            presenter.setInboxTipShown(false);
            setEmptyHeaderVisible(false);
        }

    }


    private boolean stateFlag = false;

    /**
     * Carries out the confirmed action named by the dialog tag. Most dialogs rebuild a bare
     * FeedItem from objectId and itemId, which is enough for the presenter call. Delete
     * conversation unwraps the whole feed instead, and missed call builds a Member.
     */
    @Override
    public void onClickPositive(CommonDialog dialog) {
        // The base class handles the click first.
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
                presenter.removeFeed(todo, false);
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
                presenter.deleteMessage(todo);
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
                presenter.deleteFlowFiles(flow);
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

                presenter.deleteTodoFiles(todo);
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
                presenter.removeFeed(feed, false);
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
                presenter.deleteComment(feed);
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
                presenter.onAttachmentRemoved(feed);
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
                presenter.deletePureTodo(feed);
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
                // Confirming cancel upload passes the rebuilt feed to presenter.onFeedLiked.
                presenter.onFeedLiked(feed);
            }
        } else if ("tag_delete_position_comment".equals(tag)) {
            // The whole feed travels as a BinderFeedVO and is turned back into a feed for
            // presenter.onAttachmentRemoved.
            if (null != presenter) {
                Bundle args = dialog.getArguments();
                Parcelable p = args.getParcelable("BinderFeedVO");
                BinderFeedVO feedVO = Parcels.unwrap(p);

                presenter.onAttachmentRemoved(feedVO.toBinderFeed());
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
                presenter.deleteSignatureFile(feed);
            }
        } else if ("dial_missed_call_dlg".equals(tag)) {
            // call back the missed call
            Bundle args = dialog.getArguments();
            String objectId = args.getString("objectId");
            String itemId = args.getString("itemId");

            Member member = new Member();
            member.setObjectId(objectId);
            member.setItemId(itemId);
            // A call needs an unrestricted user, calls enabled in the meet SDK config and no meet
            // already in progress. Otherwise the member's profile is shown.
            if (!MyProfileInteractorImpl.getInstance().getCurrentUser().isRestricted()
                    && MeetSdkConfig.isCallEnabled()
                    && !LiveMeetManager.isMeetInProgress()) {
                final Context context = getContext();
                // The call is requested by a local broadcast with the member as the only invitee,
                // the call topic shown and this binder attached.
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
                userBinderVO.copyFrom(currentBinder2);
                b.putParcelable("UserBinderVO", Parcels.wrap(userBinderVO));
                intent.putExtras(b);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            } else if (null != presenter) {
                presenter.showUserProfile(member);
            }
        }
    }

    /**
     * Only group 1, the feed row menu, is handled here. The base class still sees every item.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getGroupId() == 1) {
            handleContextMenu(item);
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the presenter, the view model, the mention adapter and the controller, and chooses
     * where the list starts. The arguments and a UserBinderVO in them are required, since both are
     * used without checks.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d("chat_fragment", "onCreate()");
        super.onCreate(savedInstanceState);

        // clear the cached value
        PingUserAlertsManager.sCacheValue = "";

        Bundle args = super.getArguments();
        UserBinderVO vo = Parcels.unwrap(args.getParcelable("UserBinderVO"));
        presenter = new ChatPresenter();
        currentBinder2 = vo.toUserBinder();
        presenter.initialize(currentBinder2);
        // The view model's data source needs only the board's object id, so a bare Binder with
        // that id is built.
        Binder board = new Binder();
        board.setObjectId(currentBinder2.getBoardId());
        ChatClientPendingViewModelFactory factory = new ChatClientPendingViewModelFactory(
                ChatClientPendingViewModel.createDataSource(board));
        pendingViewModel =
                ViewModelProviders.of(getActivity(), factory).get(ChatClientPendingViewModel.class);
        pendingViewModel.init();
        pendingViewModel.getPendingCount().setValue(0);

        // Restores the composer mode. Without saved state, normal message mode is used.
        if (savedInstanceState != null) {
            Bundle mSavedState = savedInstanceState;
            inputMode = mSavedState.getInt("chat_option", 2);
        } else {
            inputMode = 2;
        }

        // Starts empty. showUserList and showAttachments fill it with members and bots.
        autoCompleteAdapter = new MentionAdapter<>(getActivity(), new ArrayList<>());

        // May still be null here. onCreateView tries again.
        chatController = (ChatControllerImpl) ActionListenerManager.getInstance()
                .getObject(getBinderId(), "ChatController");
        if (chatController != null) {
            chatConfig = chatController.getChatConfig();
        }

        // A BinderFeedVO start feed is taken first, then a sequence type with its value, and only
        // without either the unread count.
        if (args.containsKey("BinderFeedVO")) {
            BinderFeedVO feed = Parcels.unwrap(args.getParcelable("BinderFeedVO"));
            selectedFeed = feed.toBinderFeed();
            presenter.setFeedPosition(null, selectedFeed.getFeedSequence());
        } else if (args.containsKey("sequence_type")
                && args.containsKey("entity_sequence")) {
            String seqType = args.getString("sequence_type");
            long seqValue = args.getLong("entity_sequence");
            presenter.setFeedPosition(seqType, seqValue);
        } else {
            unreadCount = getUserBinder().getUnreadFeedCount();
        }

        // Both registrations are undone in onDestroy.
        EventBus.getDefault().register(this);
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(scrollToFeedReceiver, new IntentFilter("com.belrazo.action.SCROLL_TO_FEED"));
        Log.d("chat_fragment", "onCreate() done");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Tries again for a controller registered after onCreate.
        if(chatController==null) {
            chatController = (ChatControllerImpl) ActionListenerManager.getInstance()
                    .getObject(getBinderId(), "ChatController");
            if (chatController != null) {
                chatConfig = chatController.getChatConfig();
            }
        }
        mRootView = inflater.inflate(R.layout.fragment_chat, container, false);
        // The load-more footer is inflated here, and its progress view is kept as contentView.
        bannerView = inflater.inflate(R.layout.mx_chat_load_more, null);
        contentView = bannerView.findViewById(R.id.progress_load_more);
        return mRootView;
    }

    /**
     * Releases the adapter, the flow panel, the typing handler, the registrations and the
     * presenter, in that order, before the base class.
     */
    @Override
    public void onDestroy() {
        if (null != chatAdapter) {
            ViewRecycler.recycleViews(chatAdapter);
            chatAdapter.release();
            chatAdapter.clear();
            chatAdapter = null;
        }
        selectedFeed = null;
        // Cancels board syncing when the fragment goes away.
        BoardSyncService.cancel();
        if (flowHelper != null) {
            flowHelper.release();
            flowHelper = null;
        }
        // Same lock as handler2 uses when it touches timestampMap.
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
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(scrollToFeedReceiver);
        // The presenter lets go of the conversation view it registered for this binder.
        if (presenter != null) {
            presenter.cleanup();
        }

        super.onDestroy();
    }

    /**
     * Stores whether the binder had a first unread feed, unhooks the office status and ACD banner,
     * removes the floating record icon and saves the draft.
     */
    @Override
    public void onDestroyView() {
        if (null != presenter) {
            if (null != currentBinder2) {
                presenter.setEmptyState(currentBinder2.getFirstUnreadFeedTimestamp() > 0);
            }
        }
        AppResources.getInstance().getOfficeHourStatus().removeOnPropertyChangedCallback(officeStatusCallback);
        if (acdBanner != null) {
            acdBanner.release();
        }
        // The record icon lives in the activity's decor view, outside the fragment's views, so it
        // must be removed by hand.
        if (recordIcon != null && recordIcon.getParent() instanceof ViewGroup) {
            ((ViewGroup) recordIcon.getParent()).removeView(recordIcon);
        }
        super.onDestroyView();
        // Drops a pending pull-to-refresh load.
        if (null != handler) {
            handler.removeMessages(2);
        }
        // Saved last, while the composer still holds the text.
        saveDraft();
    }

    /**
     * Focusing the composer scrolls to the newest row after the list settles.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (v.getId() == R.id.et_input && hasFocus) {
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

    /**
     * Marks the presenter inactive, closes the flow panel, and discards any running recording
     * together with its timer ticks.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (null != presenter) {
            presenter.setActive(false);
        }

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

    /**
     * Reapplies the chat buttons panel state and marks the presenter active.
     */
    @Override
    public void onResume() {
        super.onResume();

        updateExtrasPanel();
        if (null != presenter) {
            presenter.setActive(true);
        }

        Log.d("chat_fragment", "onResume()");
    }

    /**
     * Saves the add-file selection as "ToolbarState" and the composer mode as "chat_option".
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (addFileButton != null) {
            outState.putBoolean("ToolbarState", addFileButton.isSelected());
        }
        outState.putInt("chat_option", inputMode);
        super.onSaveInstanceState(outState);
    }

    /**
     * Tells a drag from a press. Example: down at (100, 200) and a move to (125, 205) is 25 px,
     * more than 20, so isRefreshing is set and a following long press opens no menu.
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
        // Returns the view's own handling of the event, so scrolling and long presses still work.
        return v.onTouchEvent(event);
    }

    /**
     * The hold-to-talk popup shown while the non-default style's button is held.
     */
    private HoldToTalkPopup composeBar;
    private CommonDialog commonDialog;
    private FlexibleRichTextView flexibleTextView;
    private ImageView closeNotificationButton;
    private View pendingClientView;
    private boolean jumpedToUnread = false;

    /**
     * Builds the whole screen. The input layout comes from the style, and the list gets its
     * adapter, listeners, banners, typing handler, recording controls and ACD banner. The
     * presenter is attached last, once everything it may call exists.
     */
    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Theme set Chat Background Color
        chatFragmentLayout = view.findViewById(R.id.layout_chat_fragment);
        // A background colour of 0 keeps the layout's own background.
        if (chatConfig != null && chatConfig.getChatBackgroundColor() != 0) {
            chatFragmentLayout.setBackgroundColor(chatConfig.getChatBackgroundColor());
        }
        // The stub is filled with the classic or the default input layout, and all input controls
        // are looked up in it.
        ViewStub viewStub = view.findViewById(R.id.chat_input_style_view);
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
        // The chat controls stay hidden until updateToolbarState decides.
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
        // Views moving to the scrap heap release their Glide image, so a recycled row does not
        // show a stale picture.
        listView.setRecyclerListener(new AbsListView.RecyclerListener() {
            @Override
            public void onMovedToScrapHeap(View view) {
                FeedListAdapter.ChatItemHolder chatItemHolder = (FeedListAdapter.ChatItemHolder) view.getTag();
                if (chatItemHolder != null && chatItemHolder.imageView != null) {
                    Glide.with(AppResources.getAppContext()).clear(chatItemHolder.imageView);
                }
            }
        });
        // The footer is added before setAdapter, which older Android versions require. Its
        // progress stays hidden until clearSelection.
        listView.addFooterView(bannerView);
        contentView.setVisibility(View.GONE);

        // Starting a touch scroll hides the keyboard, closes both panels and shows the date label.
        // Coming to rest hides the date, hides the unread banner when the new-message line is on
        // screen, and at the bottom loads more and clears the badge.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

                final int firstVisibleItem = listView.getFirstVisiblePosition();
                final int lastVisibleItem = listView.getLastVisiblePosition();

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
                    // When the new-message line has been seen, pendingRefresh keeps the banner
                    // from returning.
                    int position = chatAdapter.findNewMessageLinePosition();
                    boolean showingUnread = (listView != null) && (position >= firstVisibleItem) && (position <= lastVisibleItem);
                    if (actionLayout != null && showingUnread) {
                        actionLayout.setVisibility(View.GONE);
                        pendingRefresh = true;
                    }
                    dateText.setVisibility(View.GONE);
                    // The total has no footer, so it equals the footer's position. Example: 40
                    // rows and 1 header give 41, the footer's position, which means the list is at
                    // the bottom.
                    if (lastVisibleItem == getTotalItemCount()) {
                        if (presenter != null) {
                            presenter.loadMore(false);
                        }
                        updateUnreadBadge(false, 0);
                    }
                }
                // The date label shows the creation time of the item at the first visible
                // position.
                ChatItemVo itemVo = chatAdapter.getItem(firstVisibleItem);
                if (itemVo != null) {
                    dateText.setText(DateUtils2.formatDate(itemVo.getFeedItem().getCreatedTime()));
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        listView.setDivider(null);

        // The adapter reads from the presenter, which must also be a ChatDataSource.
        chatAdapter = new ChatFeedAdapter(AppResources.getAppContext(), (ChatDataSource) presenter);
        chatAdapter.setChatListener(this);
        listView.setAdapter(chatAdapter);

        listView.setOnCreateContextMenuListener(contextMenuListener);

        //buttons
        chatButtonsLayout = view.findViewById(R.id.layout_chat_buttons);

        //emojicon
        attachPanel = view.findViewById(R.id.layout_emojicon);

        // attachButton toggles the emoji panel. It stays as the layout defines it unless emoji are
        // enabled.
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

        // The chat or selection mode checkbox is hidden but keeps its click handling.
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

        // A pull posts message 2, which loads older feeds.
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                handler.sendEmptyMessage(2);
            }
        });
        swipeRefreshLayout.setColorSchemeColors(BrandingManager.getInstance().getBrandingColor());

        // The send button posts a new message. Saving an edit goes through tv_save.
        brandingButton = (BrandingImageButton) root.findViewById(R.id.btn_send);
        brandingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage(false);
            }
        });

        // Without voice messages, the send button shows when chat is enabled, except in the
        // classic style with add file allowed. The text panel also loses its reserved margin.
        if (!isVoiceMessageAllowed()) {
            boolean enableChat = SessionManager.getInstance().getSession() != null ? SessionManager.getInstance().getSession().isChatEnabled() : true;
            if (getInputLayoutStyle() != ChatConfig.InputLayout.STYLE_CLASSIC || (getInputLayoutStyle() == ChatConfig.InputLayout.STYLE_CLASSIC && !isAddFileAllowed())) {
                brandingButton.setVisibility(enableChat ? View.VISIBLE : View.GONE);
            }
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bottomPanel
                    .getLayoutParams();
            params.setMargins(0, 0, 0, 0);
        }

        // Sets up the voice button for the chosen style.
        setupVoiceButton(root, true);

        // update hint text
        updateInputHint();

        // restore draft
        if (savedInstanceState == null) {
            // A restored state keeps its own composer text, so the draft is loaded only on a fresh
            // creation.
            restoreDraft();
        }

        // The unread banner takes the branding colour when chat bubble branding is on, and the
        // default primary colour otherwise.
        actionLayout = (LinearLayout) view.findViewById(R.id.unread_badge_layout);
        GradientDrawable actionDrawable = (GradientDrawable) actionLayout.getBackground();
        int panelChatColor = FeatureConfig.getInstance().isEnabled(R.bool.enable_chat_bubble_branding) ?
                BrandingManager.getInstance().getBrandingColor() : AppResources.getColor(R.color.def_primary_color);
        actionDrawable.setColor(panelChatColor);
        emptyText = view.findViewById(R.id.unread_badge);
        // A tap jumps to the new-message line when it is loaded. Otherwise it scrolls to the top
        // when all unread rows are loaded, or loads older feeds. The banner then hides.
        actionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (chatAdapter != null) {
                    final int newMessagePosition = chatAdapter.findNewMessageLinePosition();
                    if (newMessagePosition != -1) {
                        listView.post(new Runnable() {
                            @Override
                            public void run() {
                                listView.setSelectionFromTop(newMessagePosition, 50);
                            }
                        });
                    } else {
                        jumpedToUnread = true;
                        // Example: unreadCount 15 with 40 rows gives -25, so the top is shown.
                        // unreadCount 60 loads more feeds, and showFeedList keeps loading until
                        // the line appears.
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
                                presenter.loadMoreFeeds(true, null, false);
                            }
                        }
                    }
                }
                actionLayout.setVisibility(View.GONE);
                pendingRefresh = true;
            }
        });

        // new message badge
        newMessageBadge = (TextView) view.findViewById(R.id.new_message_badge);
        bottomContainer = view.findViewById(R.id.new_message_badge_layout);
        GradientDrawable messageDrawable = (GradientDrawable) bottomContainer.getBackground();
        int panelChatColor1 = FeatureConfig.getInstance().isEnabled(R.bool.enable_chat_bubble_branding) ?
                BrandingManager.getInstance().getBrandingColor() : AppResources.getColor(R.color.def_primary_color);
        messageDrawable.setColor(panelChatColor1);
        // A tap on the new-message badge clears any start position and asks for the latest feeds.
        // setListItems then scrolls to the bottom because jumpedToLatest is set.
        bottomContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                jumpedToLatest = true;
                if (presenter != null) {
                    presenter.setFeedPosition(null, null);
                    presenter.scrollToLatest();
                }
                updateUnreadBadge(false, 0);
            }
        });

        // side padding on wide screens
        listView.setPadding(0, 0, 0, 48);
        // Lists wider than 600 dp get 10 % side padding. Example: 2000 px wide at density 3, above
        // 1800 px, gives 200 px on each side.
        listView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                int newPadding = 0;
                int viewWidth = right - left;
                if (viewWidth > UiUtils.dpToPx(getHostActivity(), 600)) {
                    newPadding = viewWidth * 10 / 100;
                }

                // Padding changes only when the value differs, and the adapter is redrawn after
                // layout so the rows use the new width.
                if (lastPadding != newPadding) {

                    listView.setPadding(newPadding, listView.getPaddingTop(), newPadding, listView.getPaddingBottom());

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
        handler2 = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Message 1 adds or refreshes members as typing (arg1 2) or removes them (arg1 1),
                // then rebuilds the indicator text. Message 2 hides the indicator and clears all
                // members.
                switch (msg.what) {
                    case 1:
                        ArrayList<Member> membersTyping = (ArrayList<Member>) msg.obj;
                        // use the timestamp carried by the message when present
                        long timesStamp = System.currentTimeMillis();
                        Bundle data = msg.getData();
                        if (data != null && data.containsKey("chat_feed_timestamp")) {
                            timesStamp = data.getLong("chat_feed_timestamp", System.currentTimeMillis());
                        }
                        boolean visible = (msg.arg1 == 2) ? true : false;
                        for (Member member : membersTyping) {
                            if (member == null || member.isMyself()) {
                                continue;
                            }
                            // Same lock as onDestroy uses. A fresh typing notice also cancels the
                            // pending hide.
                            synchronized (ChatFragment.this) {
                                if (visible) {
                                    this.removeMessages(2);
                                }
                                // At most one entry is removed per member: the member itself or an
                                // entry older than 7 s. The loop stops after that removal, because
                                // changing the map while iterating its key set would throw.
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
                        // Only the first two names are joined. Example: one member gives "Ann is
                        // typing", two give "Ann, Bo are typing", and three or more use the "and
                        // others" text with the first two names.
                        String typingText = "";
                        int size = timestampMap.keySet().size();
                        Object[] keys = timestampMap.keySet().toArray();
                        if (size == 1) {
                            String name = ShareUtils.getDisplayName((Member) keys[0]);
                            if (!TextUtils.isEmpty(name)) {
                                typingText = typingText + name;
                            }
                        } else if (size >= 2) {
                            for (int i = 0; i < 2; i++) {
                                Member member = (Member) keys[i];
                                if (i != 0) {
                                    typingText = typingText + ", ";
                                }
                                String name = ShareUtils.getDisplayName(member);
                                if (!TextUtils.isEmpty(name)) {
                                    typingText = typingText + name;
                                }
                            }
                        }
                        // No typing members, or no names, hide the indicator through message 2.
                        if (size == 0 || TextUtils.isEmpty(typingText)) {
                            this.removeMessages(2);
                            this.sendEmptyMessage(2);
                            return;
                        } else {
                            if (size == 1) {
                                typingText = AppResources.getFormattedString(R.string.is_typing, typingText);
                            } else if (size == 2) {
                                typingText = AppResources.getFormattedString(R.string.are_typing, typingText);
                            } else {
                                typingText = AppResources.getFormattedString(R.string.and_others_are_typing, typingText);
                            }
                            if (titleText != null)
                                titleText.setText(typingText);
                            if (replyContainer != null)
                                replyContainer.setVisibility(View.VISIBLE);
                            // A shown indicator hides itself 7 s later unless a new typing notice
                            // cancels the pending hide.
                            if (visible)
                                sendEmptyMessageDelayed(2, 7000);
                        }
                        break;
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
        // The inbox tip's title and content are filled by setActionsEnabled.
        hintText = (TextView) view.findViewById(R.id.tv_inbox_title);
        inboxContent = (TextView) view.findViewById(R.id.tv_inbox_content);
        ImageView iv = (ImageView) view.findViewById(R.id.iv_inbox_warn_close);
        iv.setOnClickListener(this);
        // white close icon in night mode
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && CommonHelper.isNightMode(getContext())) {
            iv.setColorFilter(Color.WHITE);
        } else {
            iv.setColorFilter(null);
        }

        // pending inviters
        overlayView = view.findViewById(R.id.pending_invites_holder);
        // The pending invites row opens the member requests screen, and so does a tap on its text
        // below.
        overlayView.setOnClickListener(this);

        // The action banner opens the items list with its pending counts.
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
        // The close button of the invites row is shown only with its feature flag. Otherwise it
        // stays invisible and gets no listener.
        if (FeatureConfig.getInstance().isEnabled(R.bool.enable_chat_close_invite_approve)) {
            closeNotificationButton.setVisibility(View.VISIBLE);
            closeNotificationButton.setOnClickListener(this);
        } else {
            closeNotificationButton.setVisibility(View.INVISIBLE);
        }

        // Voice recording
        titleView = (TextView) root.findViewById(R.id.tv_voice_record_hold_info);
        // Recording views of the default style. The timer label and the indicator are updated
        // while recording.
        recordTimer = (TextView) root.findViewById(R.id.tv_record_timer);
        animationContainer = (RelativeLayout) root.findViewById(R.id.layout_voice_record);
        avatarView = (ImageView) root.findViewById(R.id.iv_record_indicator);

        dateText = (TextView) view.findViewById(R.id.tv_date);
        dateText.setVisibility(View.GONE);

        // composerView is shown or hidden by setBusy.
        composerView = root.findViewById(R.id.input_text_layout);
        sendButton = (Button) root.findViewById(R.id.btn_hold_talk);
        composeBar = HoldToTalkPopup.create(getHostActivity());
        if (sendButton != null) {
            // Hold-to-talk for non-default styles. Pressing starts a recording, and lifting or
            // cancelling stops it. Lifting with the finger above the button (Y below 0) discards
            // it.
            sendButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // A press during a press-and-hold recording is ignored. Without the audio
                    // permission the press does nothing.
                    if (event.getAction() == MotionEvent.ACTION_DOWN && !isRecording) {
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
                        // The button and the popup are reset on every up or cancel, even with no
                        // recording.
                        composeBar.dismiss();
                        sendButton.setText(R.string.Hold_to_Talk);
                        sendButton.setBackgroundResource(R.drawable.chat_action_holdtotalk);
                        sendButton.setTextColor(getResources().getColor(R.color.chat_hold_to_talk_normal_text_color));
                        if (recording) {
                            recording = false;
                            // sliding above the button cancels the recording
                            if (event.getY() < 0) {
                                discardRecording();
                            } else {
                                stopRecording();
                            }
                        }
                    }
                    // Returning false leaves the button's own touch handling in place.
                    return false;
                }
            });
        }

        // update the status
        boolean isSessionOK = true;
        // With no session, both chat checks pass. A disallowed session or the new chat setting
        // turned off blocks the voice button.
        boolean isChatAllowed = true;
        if (SessionManager.getInstance().getSession() != null) {
            isSessionOK = SessionManager.getInstance().getSession().isChatEnabled();
            if (!SessionManager.getInstance().getSession().isChatAllowed() || !AppConfig.isNewChatEnabled()) {
                isChatAllowed = false;
            }
        }
        // The send button starts enabled only when the session allows chat and the composer has
        // text, as with a restored draft.
        brandingButton.setEnabled(isSessionOK && !TextUtils.isEmpty(messageInput.getText().toString()));

        closeButton.setEnabled(isChatAllowed);

        // A disabled voice button is also tinted grey.
        if (!isSessionOK || !isChatAllowed) {
            closeButton.setColorFilter(BrandingManager.getInstance().getDisabledGreyFilter());
        }

        pendingClientView = view.findViewById(R.id.layout_pending_client);
        attachmentPicker = new PendingClientViewHolder();

        acdStatusLayout = view.findViewById(R.id.acd_status_layout);
        // Only ACD binders get the status banner and the office-hour status callback.
        if (currentBinder2 != null && currentBinder2.isAcd()) {
            Log.d("chat_fragment", "onViewCreated: initializing ACD banner...");
            acdBanner = new AcdStatusController();
            acdBanner.bind(getHostActivity(), acdStatusLayout, this);
            AppResources.getInstance().getOfficeHourStatus().addOnPropertyChangedCallback(officeStatusCallback);
        }

        // Attaching comes last, so presenter callbacks find every view built above.
        if (presenter != null) {
            attachmentPicker.bind(getHostActivity(), pendingViewModel, pendingClientView, presenter.getUnreadCount(), this);
            presenter.attachView(this);
        }
    }


    /**
     * Another binder was chosen through the event bus. A subscriber with no thread mode runs on
     * the thread that posted the event.
     */
    @Subscribe
    public void processEvents(UserBinderEvent e) {
        switchToBinder(e.getUserBinder());
    }

    /**
     * Copying succeeded. Unless this was an app review, the controller's copy listener is told.
     * Without one, the delegate jumps to the target binder when that feature flag is on.
     */
    @Override
    public void updateBinderMember(UserBinder binder, boolean isAppReview) {
        UiUtils.showToast(AppResources.getAppContext(), R.string.Copied_Successfully);
        if (!isAppReview) {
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

    /**
     * Stores the to-do on the presenter, then opens the forward picker with single choice, action
     * id 115 and the current binder hidden.
     */
    public void showForwardBinder(BinderTodo todo) {
        if (todo != null && this.presenter != null) {
            presenter.showTodo(todo);
            Bundle bundle = new Bundle();
            bundle.putInt("page_choice_mode", 1);
            bundle.putBoolean("show_create_binder", FeatureConfig.getInstance()
                    .isEnabled(R.bool.enable_create_binder));
            bundle.putBoolean("show_current_binder", false);
            bundle.putInt("action_id", 115);
            UiUtils.showFragment(this.getHostActivity(), ActivityRegistry.getActivityClass(8),
                    ForwardBinderFragment.class.getName(), bundle,
                    "forward_binder_fragment");
        }
    }

    /**
     * Clears the add-file selection and collapses the chat buttons panel.
     */
    @Override
    public void finishView() {
        addFileButton.setSelected(false);
        updateExtrasPanel();
    }

    /**
     * Shows the load-more progress in the footer.
     */
    @Override
    public void clearSelection() {
        if (contentView != null) {
            contentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the pinned or unpinned snackbar.
     */
    @Override
    public void setLoadingVisible(boolean show) {
        ChatViewUtils.showSnackbar(mRootView,
                show ? R.string.Pinned_item_added : R.string.Pinned_item_removed,
                0);
    }

    /**
     * Passes the time to the adapter.
     */
    @Override
    public void setTimestamp(long timeMillis) {
        if (chatAdapter != null) {
            this.chatAdapter.setTimestamp(timeMillis);
        }
    }

    private void clearPendingState() {
    }

    /**
     * Sets the pending transaction count on the action banner.
     */
    @Override
    public void setTitleRes(int res) {
        Log.d("chat_fragment",
                "showPendingTransactions(), pendingTransCount = {}",
                res);
        if (actionBanner != null) {
            actionBanner.setPendingTransactionsNum(res);
        }
    }

    /**
     * Replaces the list with a full feed set, checks the unread banner after 1 s, scrolls to the
     * selected feed or to the bottom, and handles open-in arguments.
     */
    @Override
    public void setListItems(List<FeedItem> chatList) {
        swipeRefreshLayout.setRefreshing(false);
        if (chatAdapter != null) {
            // The binder from the arguments gives the read time that marks the unread rows.
            UserBinder b = getUserBinder();
            if (b != null) {
                long lastReadMills = b.getAccessedTime();
                // without a read time, fall back to the binder's creation time
                if (lastReadMills <= 0) {
                    lastReadMills = b.getCreatedTime();
                }
                this.chatAdapter.setFeeds(chatList, lastReadMills);
            }
            this.chatAdapter.notifyDataSetChanged();
        }
        listView.postDelayed(new Runnable() {

            @Override
            public void run() {
                updateUnreadIndicator();
            }
        }, 1000);

        // A selected feed takes precedence over the jump to the latest feeds.
        if (selectedFeed != null) {
            updateMemberState(selectedFeed, false);
        } else if (jumpedToLatest) {
            showEmptyState();
            jumpedToLatest = false;
        }
        // Runs on each full load. The extras are removed after use, so they apply once.
        handleOpenInArguments();
    }

    @Override
    public void showTitle(String title) {

    }

    @Override
    public void showProgressMessage(int percentDone, String text) {
    }

    /**
     * Opens the email settings screen for the binder's email address.
     */
    @Override
    public void showBinderEmail(String email) {
        Bundle b = new Bundle();
        b.putString("email", email);
        UiUtils.showFragment(getContext(), MXStackActivity.class, EmailSettingFragment.class.getName(), b, null);
    }

    /**
     * Nothing new to load, so only the spinner stops.
     */
    @Override
    public void showUpToDate() {
        swipeRefreshLayout.setRefreshing(false);
    }

    /** Hides the binder's loading bar, which only phones show. */
    @Override
    public void hideLoading() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * New feeds arrived. The recording feed's arrival clears chatItem, the feeds are added when
     * refresh is set, and their authors are removed from the typing indicator.
     */
    @Override
    public void showRequests(List<FeedItem> feeds, boolean refresh) {
        Log.i("chat_fragment", "notifyItemsAdded {}", feeds);
        if (chatAdapter == null) {
            return;
        }

        if (feeds == null || feeds.isEmpty()) {
            return;
        }

        // The recording feed is matched by identity. If a gesture is still active, the output file
        // is prepared again on the handler.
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

        // While the presenter is loading, addAllFeeds is used. Otherwise the feeds are appended.
        if (refresh) {
            if (presenter == null || presenter.isLoading()) {
                chatAdapter.addAllFeeds(feeds);
            } else {
                chatAdapter.appendFeeds(feeds);
            }
            chatAdapter.notifyDataSetChanged();
        }

        // Authors of new feeds stop typing, through message 1 with arg1 1, only when
        // presenter.canSend() is false.
        List<Object> binderFeedUsers = new ArrayList<Object>();
        for (FeedItem f : feeds) {
            binderFeedUsers.add(f.getActor());
        }

        if (!binderFeedUsers.isEmpty()) {
            if (presenter == null || !presenter.canSend()) {
                Message message = handler2.obtainMessage(1,
                        1, 0, binderFeedUsers);
                Bundle bundle = new Bundle();
                message.setData(bundle);
                handler2.sendMessage(message);
            }
        }
    }


    /**
     * Finds the visible row of an uploading feed and sets its progress bar. Only a bar whose tag
     * still refers to this same feed is updated.
     */
    public void updateProgress(FeedItem feedItem) {
        final ProgressBar progressBar;

        if (listView == null) {
            progressBar = null;
        } else if (chatAdapter != null) {
            // Rows off screen, or rows without a holder tag, are skipped.
            final int index = chatAdapter.findPositionById(feedItem.getId());
            if (index < listView.getFirstVisiblePosition()
                    || index > listView.getLastVisiblePosition()) {
                progressBar = null;
            } else {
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

        if (progressBar == null || ((ChatItemVo) progressBar.getTag()).getFeedItem() != feedItem) {
            return;
        }

        // The completion percent is cut to an int, so 42.9 shows as 42.
        progressBar.setProgress((int) feedItem.getCompletionPercent());
    }

    /**
     * Sets whether add file is allowed and updates the button at once. The other conditions of
     * isAddFileAllowed still apply.
     */
    public void setPinnedVisible(boolean visible) {
        this.addFileAllowed = visible;
        if (addFileButton != null) {
            addFileButton.setVisibility(isAddFileAllowed() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Shows the composer when busy and the presenter says the chat is active. It also swaps the
     * empty header or the header progress, refreshes the pending client holder, or resets the
     * pending count when not busy.
     */
    @Override
    public void setBusy(final boolean busy) {
        if (composerView != null) {
            // Needs a presenter whenever the composer view exists.
            boolean canShow = this.presenter.isChatActive();
            Log.i("chat_fragment", "onUserRelationPending: canShow={}", canShow);
            composerView.setVisibility(busy && canShow ? View.VISIBLE : View.GONE);
        }

        // Without unread feeds the empty header is added once. Otherwise the header's progress
        // space is shown.
        if (busy) {
            if (!presenter.hasUnread()) {
                if (emptyHeaderView == null) {
                    emptyHeaderView = LayoutInflater.from(this.getHostActivity()).inflate(R.layout.layout_chat_header_empty_view, null);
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
                    listView.removeHeaderView(emptyHeaderView);
                    headerAdded = false;
                }
            } else {
                // ACD binders keep the header progress space visible.
                if (headerProgressView != null && (!currentBinder2.isAcd())) {
                    headerProgressView.setVisibility(View.GONE);
                }
            }
        }

        // Leaving the busy state sets the pending client count to 0.
        if (busy) {
            if (attachmentPicker != null) {
                attachmentPicker.refreshView();
            }
        } else {
            pendingViewModel.getPendingCount().setValue(0);
        }
    }

    /**
     * Shows the toast for a failed move.
     */
    @Override
    public void dismiss() {
        UiUtils.showToast(AppResources.getAppContext(), R.string.Failed_to_move);
    }
}
