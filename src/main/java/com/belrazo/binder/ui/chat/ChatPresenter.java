/*
 * Runs a chat screen for one binder. It pages feed items into a local list and turns interactor
 * events about feeds, members, tags, transactions and signature files into view updates. User
 * actions go through short-lived interactors that clean themselves up in their callbacks. The
 * expected order is initialize, then attachView, which registers on the event bus and subscribes
 * the binder; onBinderLoaded then starts the tag, member, bot, signature and transaction
 * subscriptions, and cleanup releases them. Feed paging shares the feeds list, reachedEnd and the
 * sequence fields among reloadFeeds, loadMoreFeeds and the feed callbacks. Several actions store a
 * pending object that a later event-bus ActionEvent consumes.
 */
package com.belrazo.binder.ui.chat;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Patterns;
import android.view.View;

import com.belrazo.binder.core.AccountProvider;
import com.belrazo.binder.account.sync.BoardSyncService;
import com.belrazo.binder.sdk.ChatManager;
import com.belrazo.binder.api.ErrorHandler;
import com.belrazo.binder.core.config.FeatureConfig;
import com.belrazo.binder.core.event.ActionEvent;
import com.belrazo.binder.core.event.UserBinderEvent;
import com.belrazo.binder.common.mvp.BasePresenter;
import com.belrazo.binder.model.entity.Attachment2;
import com.belrazo.binder.model.entity.BaseEntity;
import com.belrazo.binder.model.entity.BaseItem;
import com.belrazo.binder.model.entity.Binder;
import com.belrazo.binder.model.entity.BinderComment;
import com.belrazo.binder.model.entity.BinderInfo;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.Bot;
import com.belrazo.binder.model.entity.FeedItem;
import com.belrazo.binder.model.entity.FileEntity;
import com.belrazo.binder.model.entity.FlowReference;
import com.belrazo.binder.model.entity.Folder;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.PageElement;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.Tag;
import com.belrazo.binder.model.entity.TodoReference;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserEntity2;
import com.belrazo.binder.model.entity.UserRelation;
import com.belrazo.binder.model.interactor.BinderInteractor;
import com.belrazo.binder.model.interactor.BinderInteractor2;
import com.belrazo.binder.model.interactor.BinderInteractor2Impl;
import com.belrazo.binder.model.interactor.BinderInteractorContract;
import com.belrazo.binder.model.interactor.BinderInteractorImpl;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.EditorTypeInteractorImpl;
import com.belrazo.binder.model.interactor.FileInteractor;
import com.belrazo.binder.model.interactor.FileInteractorImpl;
import com.belrazo.binder.model.interactor.BinderInfoInteractor;
import com.belrazo.binder.model.interactor.BinderInfoInteractorImpl;
import com.belrazo.binder.model.interactor.FolderContentsInteractor;
import com.belrazo.binder.model.interactor.FolderContentsInteractorImpl;
import com.belrazo.binder.model.interactor.InvitationInteractor;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.interactor.TodoInteractor;
import com.belrazo.binder.model.interactor.TodoInteractorImpl;
import com.belrazo.binder.model.interactor.UserRelationInteractorImpl;
import com.belrazo.binder.ui.app.AppResources;
import com.belrazo.binder.ui.bbcode.BBCode;
import com.belrazo.binder.ui.conversation.ConversationEventHandler;
import com.belrazo.binder.ui.conversation.ConversationView;
import com.belrazo.binder.ui.conversation.ConversationViewImpl;
import com.belrazo.binder.ui.files.FilesCallback;
import com.belrazo.binder.ui.notification.NotificationManager2;
import com.belrazo.binder.ui.util.BinderUtils;
import com.belrazo.binder.ui.util.ChatFolderUtils;
import com.belrazo.binder.ui.util.ChatItemUtils;
import com.belrazo.binder.ui.util.ChatMenuPermissions;
import com.belrazo.binder.ui.util.FileHelper;
import com.belrazo.binder.ui.util.ShareUtils;
import com.belrazo.binder.ui.util.StringHelper;
import com.belrazo.binder.ui.util.TodoHelper;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.core.ContactCache;
import com.belrazo.core.PinList;
import com.belrazo.core.SessionManager;
import com.belrazo.mepsdk.R;
import com.belrazo.sdk.chat.impl.ChatControllerImpl;
import com.belrazo.sdk.chat.impl.ChatImpl;
import com.belrazo.sdk.chat.model.ShareData;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.sdk.common.impl.UserImpl;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.parceler.Parcels;

/**
 * One instance is both the view's data source and the listener handed to the feed, binder and
 * folder interactors it creates, so every callback below reads and writes the same fields. Most
 * methods check the interactor or the view for null before using it, because cleanup sets the
 * interactors to null.
 */
public class ChatPresenter extends BasePresenter<ChatView2, UserBinder> implements ChatView, ChatDataSource, BinderInteractorContract.BinderEventListener, FilesCallback, BinderInteractor2.BinderListener, FolderContentsInteractor.SignatureLoadListener, BinderInteractorContract.TransactionListener, BinderInteractorContract.TagListener {

    private static final String TAG = "ChatPresenterImpl";

    /**
     * Set only by setActive. refreshUnreadState marks the binder read only while this is true, but
     * it cancels notifications either way.
     */
    private boolean active;
    private boolean localBoardSynced;
    /**
     * Created in initialize and set to null in cleanup. getChatUser, onAvatarClicked and
     * onHeaderClicked test it for null, so after cleanup they do nothing.
     */
    private UserRelationInteractorImpl settingsInteractor;
    /**
     * Mirrors the API_BELRAZO_SOCIAL_SUSPENDED tag: true only when its value is "1".
     * updateAddButtons and the input-blocked argument of refreshFeeds both read it.
     */
    private boolean socialSuspended;
    /**
     * Pin list for this board id, built in initialize. cleanup calls refresh on it and keeps the
     * reference.
     */
    private PinList pinManager;
    /**
     * Built through the package-private createFeedInteractor. It is bound to chatInfo with this
     * presenter as listener, and it serves all feed paging and message sending.
     */
    private BinderInteractor2 feedInteractor;
    /**
     * Built in initialize and subscribed to the binder in attachView. handleMoveFiles,
     * deleteTodoFiles, deleteFlowFiles, showBinderMembers and showParticipants call getBinder on
     * it without a null test, so they must run before cleanup.
     */
    private BinderInteractorContract binderInteractor;
    /**
     * Initialised in attachView with chatInfo and this presenter as its signature-load listener.
     * onBinderLoaded subscribes it to signature files, and event 124 uses it to copy files.
     */
    private FolderContentsInteractor fileInteractor;
    /**
     * Session contact cache; onBinderLoaded and cleanup use it to add and remove binderListener on
     * currentUser.
     */
    private ContactCache userManager;
    /**
     * Relation for this binder from the contact cache, looked up at the end of onBinderLoaded;
     * null when none exists. isChatActive and onAvatarClicked branch on it.
     */
    private UserRelation currentUser;
    private UserBinder binder;
    private ConversationView conversation;
    /**
     * Created in initialize holding only the board id and handed to the feed and file interactors.
     * Most permission checks and refreshFeeds read it.
     */
    private Binder chatInfo;
    /**
     * Null until the signature subscription completes in onBinderLoaded, then replaced by its
     * result. The create, delete and update callbacks change it in place.
     */
    private List<SignatureFile> signatureFiles;
    /**
     * Null until the transaction subscription completes, then replaced by the response list.
     * onTransactionsAdded and onTransactionsRemoved change that list in place.
     */
    private List<BaseItem> transactions;
    /**
     * Looked up by board id under the key "ChatController" at the end of attachView. When it is
     * null or lacks a listener, the host hooks (share, add files, avatar click, resend invite,
     * chat delete) report false or do nothing.
     */
    private ChatControllerImpl chatController;
    /**
     * False until fetchOwnerCapabilities returns has_board_owner_delegate. updateInviteBadge and
     * the inbox permission check read it.
     */
    private boolean hasBoardOwnerDelegate;
    /**
     * Tag map from the owner capabilities response. While it is null, isFeedVisible and
     * isEnterprise apply no tag restriction.
     */
    private Map<String, String> chatTags;

    /**
     * Stored by showTodo and consumed by event 115, which copies it to another binder. Both
     * callbacks of that copy set it back to null.
     */
    private BinderTodo todo = null;
    /**
     * Read by event 119, which copies its resource. Both callbacks of that copy, and cleanup,
     * clear it.
     */
    private FeedItem copyingFeed = null;
    /**
     * Set by attachFile before the public URL request. Event 112 with action code 2 emails it,
     * then clears it in both callbacks.
     */
    private Attachment2 pendingPublicPage = null;
    /**
     * Set by showBinderMembers. Event 112 with action code 1 emails its public view URL, then
     * clears it.
     */
    private FileEntity pendingShareFile = null;
    /**
     * Set by setPendingFiles and consumed by event 124, which copies the files. It is cleared when
     * that copy ends, when the destination is null, and in cleanup.
     */
    private List<FileEntity> pendingFiles = null;
    /**
     * Holds the last result of getElements. getElements resets it before each request so a
     * previous page's elements are not returned.
     */
    private AtomicReference<List<PageElement>> elements = new AtomicReference<>();

    /**
     * Feed sequence to center the next reload on. setFeedPosition sets either this or the token
     * and target pair below, never both.
     */
    private Long baseFeedSequence = null;
    /**
     * Token for fetchEntityBySequence, which reloadFeeds uses to turn targetFeedSequence into
     * baseFeedSequence; cleared once that fetch succeeds.
     */
    private String feedSequenceToken = null;
    private Long targetFeedSequence = null;

    /**
     * Local copy of the loaded feed window. Backward loads insert at its front and forward loads
     * append at its end; its first and last items are the bases for the next load each way.
     * loadFeedsBy replaces it entirely.
     */
    private final LinkedList<FeedItem> feeds = new LinkedList<>();
    /**
     * True once a forward load returns nothing or reloadFeeds loads from the latest feed; false
     * when it loads around a base sequence. While true, forward loadMore is skipped and
     * onBindersChanged appends new feeds to the local list.
     */
    private boolean reachedEnd = false;
    /**
     * Null until the first onBinderLoaded, then the upToDate flag it received; onBinderUpToDate
     * sets it to TRUE. canShowUnreadIndicator, isLoading and isConversation read this three-way
     * state.
     */
    private Boolean upToDate = null;
    /**
     * Last joined time seen for my own member. updateLastActiveTime compares against it to avoid
     * re-showing an unchanged time.
     */
    private long lastMemberTime = 0L;
    /**
     * Replaced by each loadMembers result. sendMessage and onFeedSent pass it to the view.
     */
    private List<Member> members = new ArrayList<>();

    /**
     * Registered for currentUser at the end of onBinderLoaded and removed in cleanup. Any update
     * or deletion of that relation recomputes the busy state and the toolbar.
     */
    private final ContactCache.RelationListener binderListener = new ContactCache.RelationListener() {
        @Override
        public void onRelationUpdated(UserRelation user) {
            updateAddButtons();
            refreshFeeds();
        }

        @Override
        public void onRelationDeleted(UserRelation user) {
            updateAddButtons();
            refreshFeeds();
        }
    };

    /**
     * Called with true when the binder still has a first unread timestamp above 0. markAsRead runs
     * only while the screen is active, while the notification for the board is cancelled whenever
     * a binder is set.
     */
    private void refreshUnreadState(boolean unread) {
        if (binder != null && active) {
            binder.markAsRead(unread, null);
        }
        // Clear notifications
        if (binder != null) {
            NotificationManager2.getInstance().cancelNotification(binder.getBoardId());
        }
    }

    /**
     * Needs both an attached view and a host delete listener; the listener receives a null event.
     */
    private void notifyChatDeleted() {
        if (view != null) {
            if (chatController != null && chatController.getOnChatDeleteEventListener() != null) {
                chatController.getOnChatDeleteEventListener().onEvent(null);
            }
        }
    }

    /**
     * Social type 0 takes the relation from the contact cache; any other type takes the binder's
     * peer. Returns null after cleanup, because settingsInteractor is null then.
     */
    private UserEntity2 getChatUser() {
        if (settingsInteractor != null && binder != null) {
            if (binder.getSocialType() == 0) {
                return SessionManager.getInstance().getContactCache().getRelation(binder);
            }
            return BinderUtils.getPeer(binder);
        }
        return null;
    }

    /**
     * Handles event 126. It acts only on action module 2 with a BinderFileVO entity; anything else
     * returns silently.
     */
    private void handleMoveFiles(ActionEvent actionEvent) {
        Bundle bundle = actionEvent.getBundle();
        if (bundle == null) {
            return;
        }
        if (bundle.getInt("action_module") != 2) {
            return;
        }
        Object data = Parcels.unwrap(bundle.getParcelable("entity"));
        if (!(data instanceof BinderFileVO)) {
            return;
        }
        // Only the item id and object id are copied into a fresh FileEntity, which is enough to
        // name the file for moveFiles.
        BaseEntity copy = new FileEntity();
        EntityVO file = (BinderFileVO) data;
        copy.setItemId(file.getItemId());
        copy.setObjectId(file.getObjectId());
        List list = new ArrayList<>();
        list.add(copy);
        // Reads the same bundle as above. A missing folder leaves parentFolder null.
        BinderFolderVO folderVO = Parcels.unwrap(actionEvent.getBundle().getParcelable("BinderFolderVO"));
        Folder parentFolder = folderVO != null ? folderVO.toBinderFolder() : null;
        final UserBinder destBinder = (UserBinder) actionEvent.getData();
        final FolderContentsInteractor interactor = new FolderContentsInteractorImpl();
        // A throwaway interactor on the current binder performs the move. Only its callbacks can
        // release it, so both call cleanup.
        interactor.init(binderInteractor.getBinder(), null, null);
        interactor.moveFiles(list, destBinder, parentFolder,
                FileHelper.getUniqueNames(list, bundle.getStringArrayList("arg_file_list")), new Callback<Void>() {
            @Override
            public void onCompleted(Void response) {
                if (view != null) {
                    // On success the view opens the destination binder; on failure it is
                    // dismissed.
                    view.showBinderDetails(destBinder);
                }
                interactor.cleanup();
            }

            @Override
            public void onError(int errorCode, String message) {
                if (view != null) {
                    view.dismiss();
                }
                Log.e(TAG, "Error when moveFiles: errorCode = {}, message = {}", errorCode, message);
                interactor.cleanup();
            }
        });
    }

    /**
     * True means skip the office-hours check. That is always the case when the binder is not
     * office-routed; otherwise it holds only for routing status 20, 10 or 12. For example, routing
     * status 40 returns false, so isOfficeClosed then consults the office-hour status.
     */
    static boolean ignoreToCheckOfficeStatus(Binder binder) {
        if (!binder.isOfficeRouting()) {
            return true;
        }
        // getRoutingStatus is narrowed to int before the comparisons.
        int routingStatus = (int) binder.getRoutingStatus();
        Log.d(TAG, "ignoreToCheckOfficeStatus: routingStatus={}", routingStatus);
        return routingStatus == 20 || routingStatus == 10 || routingStatus == 12;
    }

    /**
     * Loads all binders through the feed interactor, then recomputes the invite badge once they
     * arrive. Failures are only logged.
     */
    private void subscribePendingInvites() {
        if (feedInteractor != null) {
            feedInteractor.loadAllBinders(new Callback<Collection<FeedItem>>() {
                @Override
                public void onCompleted(Collection<FeedItem> response) {
                    Log.i(TAG, "subscribePendingInvites(), completed");
                    updateInviteBadge();
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "subscribePendingInvites(), errorCode={}, message={}", errorCode, message);
                }
            });
        }
    }

    /**
     * An identical reference counts at once; otherwise BinderUtils.isSameBinder compares them.
     * null is never current.
     */
    private boolean isCurrentBinder(UserBinder userBinder) {
        if (userBinder != null) {
            if (userBinder == binder) {
                return true;
            }
            return BinderUtils.isSameBinder(binder, userBinder);
        }
        return false;
    }

    /**
     * Returns true at the first matching case: the chat is restricted, a group has another member
     * who is disabled, the partner of a team or non-enterprise conversation is disabled, or some
     * member has not accepted. refreshFeeds passes the result to the toolbar.
     */
    private boolean canInviteMembers() {
        if (chatInfo.isRestricted()) {
            return true;
        }
        if (chatInfo.isGroupConversation()) {
            for (Member member : chatInfo.getMembers(true)) {
                if (!member.isMyself() && member.isDisabled()) {
                    return true;
                }
            }
        }
        // && binds tighter than ||, so the test reads: team binder, or (conversation and not
        // enterprise).
        if (chatInfo.isTeamBinder()
                || BinderUtils.isConversationBinder(chatInfo) && !BinderUtils.isEnterpriseConversation(chatInfo)) {
            UserEntity2 user = BinderUtils.getConversationPartner(chatInfo);
            if (user != null && user.isDisabled()) {
                return true;
            }
        }
        if (BinderUtils.hasUnacceptedMember(chatInfo)) {
            return true;
        }
        return false;
    }

    /**
     * Non-groups return false. A group returns false as soon as one standard member is not
     * disabled, so true means every standard member is disabled or none exists. For example,
     * members {standard, enabled} give false, and {standard, disabled} gives true.
     */
    private boolean allMembersAccepted(Binder chatInfo) {
        if (!chatInfo.isGroup()) {
            return false;
        }
        for (Member member : chatInfo.getMembers()) {
            if (member.isStandardUser() && !member.isDisabled()) {
                return false;
            }
        }
        return true;
    }

    /**
     * When ignoreToCheckOfficeStatus says to skip, the office counts as open. Otherwise closed
     * means the app-wide office hour status equals 60.
     */
    static boolean isOfficeClosed(Binder binder) {
        if (ignoreToCheckOfficeStatus(binder)) {
            return false;
        }
        int officeStatus = AppResources.getInstance().getOfficeHourStatus().get();
        Log.d(TAG, "isOfficeClosed: office status={}", officeStatus);
        return officeStatus == 60;
    }

    private boolean isInputBlocked() {
        if (BinderUtils.isConversationBinder(chatInfo) && !chatInfo.getCreator().isMyself()) {
            for (Member invitee : chatInfo.getInvitees()) {
                if (invitee.isAgent()) {
                    return true;
                }
            }
            // Returns on the first agent member found, so later members and the routing status
            // check are never reached in that case.
            for (Member member : chatInfo.getMembers()) {
                if (member.isAgent()) {
                    return member.isDisabled();
                }
            }
        }
        return BinderUtils.isConversationBinder(chatInfo)
                && (BinderUtils.getRoutingStatus(chatInfo) == 20 || BinderUtils.getRoutingStatus(chatInfo) == 10);
    }

    /**
     * Only groups are handled, and a null list changes nothing. A tag named with my user id
     * decides: value "0" enables the actions, anything else disables them. Without that tag,
     * actions are enabled, except for a bot user who may show neither the inbox nor the inbox tip.
     */
    private void updateInboxTip(List<Tag> tags) {
        if (!chatInfo.isGroup()) return;
        if (tags != null) {
            for (Tag tag : tags) {
                // The tag name joins the fixed prefix with my user id, so each user's flag is
                // separate. setInboxTipShown writes the same name.
                if (tag.getName().equals("MXInboxTipShownFlag_" + MyProfileInteractorImpl.getInstance().getCurrentUser().getUserId())) {
                    if (view != null) view.setActionsEnabled("0".equals(tag.getValue()));
                    return;
                }
            }
            boolean showInboxEnable = true;
            if (MyProfileInteractorImpl.getInstance().getCurrentUser().isBotUser()) {
                ChatMenuPermissions permissions = new ChatMenuPermissions(chatInfo, hasBoardOwnerDelegate());
                if (!permissions.canShowInbox() && !permissions.canShowInboxTip()) {
                    showInboxEnable = false;
                }
            }
            if (view != null) view.setActionsEnabled(showInboxEnable);
        }
    }

    /**
     * Only the first API_BELRAZO_SOCIAL_SUSPENDED tag counts. Its value sets the flag, shows it as
     * the refreshing state, and recomputes buttons and toolbar; a list without the tag changes
     * nothing.
     */
    private void updateSocialSuspended(List<Tag> tags) {
        if (tags == null) return;
        for (Tag tag : tags) {
            if (tag.getName().equals("API_BELRAZO_SOCIAL_SUSPENDED")) {
                socialSuspended = "1".equals(tag.getValue());
                if (view != null) {
                    view.setRefreshing(socialSuspended);
                }
                updateAddButtons();
                refreshFeeds();
                break;
            }
        }
    }

    /**
     * Runs after members are removed. If my own member is no longer listed, which includes an
     * empty list, the host's chat-deleted listener is called.
     */
    private void checkMyselfInBinder() {
        if (binderInteractor == null) return;
        List<Member> members = binderInteractor.getBinder().getMembers();
        boolean isInChat = false;
        for (Member member : members) {
            if (member.isMyself()) {
                isInChat = true;
                break;
            }
        }
        if (!isInChat) notifyChatDeleted();
    }

    /**
     * Runs once until the flag is reset by resyncLocalBoard or cleanup. The flag is set right
     * after the fetch starts, not in the callback. That way a burst of feed batches starts only
     * one fetch, and a failed fetch is not retried on its own. Success re-queries the binder and
     * posts it on the event bus. Only error 3000 is shown in the view.
     */
    private void syncLocalBoard() {
        if (!localBoardSynced) {
            BoardSyncService.fetchBoard(chatInfo.getBoardId(), new Callback<String>() {
                @Override
                public void onCompleted(String response) {
                    Log.i(TAG, "syncLocalBoard: response={}", response);
                    // The string returned by the fetch is used as the binder id to look up.
                    InteractorFactory.getInstance().makeUserBindersInteractor().getBinder(response, new Callback<UserBinder>() {
                        @Override
                        public void onCompleted(UserBinder userBinder) {
                            Log.i(TAG, "queryBinder: success");
                            UserBinderEvent event = new UserBinderEvent(userBinder);
                            // Listeners of UserBinderEvent on the default bus receive the re-read
                            // binder.
                            EventBus.getDefault().post(event);
                        }

                        @Override
                        public void onError(int errorCode, String message) {
                            Log.e(TAG, "queryBinder: errorCode={}, message={}", errorCode, message);
                        }
                    });
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "syncLocalBoard: errorCode={}, message={}", errorCode, message);
                    if (errorCode == 3000 && view != null) {
                        view.showStatusCode(errorCode);
                    }
                }
            });
            localBoardSynced = true;
        }
    }

    /**
     * Passes false; the error path of scrollToTime passes true for the same call.
     */
    private void updateBinderHeader() {
        if (view != null) {
            view.updateUserRole(chatInfo, false);
        }
    }

    /**
     * The view is updated only when the joined time is nonzero and differs from the last one seen,
     * yet the new value is stored either way. For example, 0 then 1500 shows 1500; 1500 again
     * shows nothing; 0 is stored but not shown.
     */
    private void updateLastActiveTime(Member member) {
        if (member != null) {
            long joinedTimestamp = member.getJoinedTime();
            if (joinedTimestamp != lastMemberTime && joinedTimestamp != 0L) {
                if (view != null) {
                    view.setTimestamp(joinedTimestamp);
                }
            }
            lastMemberTime = joinedTimestamp;
        }
    }

    /**
     * Counts signature files with status 20 whose signee is me. signatureFiles must be set, and
     * every signee must have a member. Nothing is shown without a view.
     */
    private void updateSignatureCount() {
        List<SignatureFile> signatures = new ArrayList<>();
        for (SignatureFile signatureFile : signatureFiles) {
            // A signature file counts only if its status is exactly 20 and its request's actor is
            // me.
            if (signatureFile.getStatus() == 20 && signatureFile.getSignatureRequest() != null && signatureFile.getSignatureRequest().getActor().isMyself()) {
                signatures.add(signatureFile);
            }
        }
        if (view == null) {
            return;
        }
        if (signatures.size() > 0) {
            view.setUnreadCount(signatures.size());
        } else {
            view.setUnreadCount(0);
        }
    }

    /**
     * Shows the inbox count when an owner exists and either: the owner is the board owner and my
     * profile allows an owner delegate; the owner is a delegate and the binder has an owner
     * delegate; or the inbox is visible. Any other case shows 0. Without chatInfo or a view it
     * does nothing.
     */
    private void updateInviteBadge() {
        if (chatInfo != null) {
            Member owner = chatInfo.getOwner();
            if (view != null) {
                if (owner != null && (owner.isBoardOwner() && MyProfileInteractorImpl.getInstance().isBoardOwnerDelegateEnabled()
                        || owner.isDelegate() && hasBoardOwnerDelegate()
                        || chatInfo.isInboxVisible())) {
                    view.setPageIndex(chatInfo.getInboxCount());
                    return;
                }
                view.setPageIndex(0);
            }
        }
    }

    /**
     * Counts open transactions with a status code of at most 30. A null list counts as zero.
     * Nothing is shown without a view.
     */
    private void updateTransactionCount() {
        List<BaseItem> newTransactions = new ArrayList<>();
        if (transactions != null) {
            for (BaseItem transaction : transactions) {
                // The status test is inclusive, so status 30 counts and 31 does not.
                if (transaction != null && transaction.isOpen() && transaction.getStatus() <= 30) {
                    newTransactions.add(transaction);
                }
            }
        }
        if (view == null) {
            return;
        }
        if (newTransactions.size() > 0) {
            view.setTitleRes(newTransactions.size());
        } else {
            view.setTitleRes(0);
        }
    }

    /**
     * Acts only with a view and a binder whose enabled-time flag is set; otherwise the previous
     * busy state stays as it is.
     */
    private void updateAddButtons() {
        if (view != null) {
            if (binder != null && binder.isEnabledTime()) {
                int routingStatus = BinderUtils.getRoutingStatus(chatInfo);
                // Owners are never busy. For others, routing status 10 or 20 suffices, or social
                // suspension in a chat that is not restricted. For example, a non-owner with
                // status 40 in a suspended, restricted chat is not busy.
                boolean isDisabled = !chatInfo.isOwner() && (routingStatus == 10 || routingStatus == 20
                        || socialSuspended && !chatInfo.isRestricted());
                view.setBusy(isDisabled);
            }
        }
    }

    /**
     * Needs the transaction list to be loaded by subscribeTransactions first. Items are removed by
     * equality.
     */
    @Override
    public void onTransactionsRemoved(List<BaseItem> transactions) {
        this.transactions.removeAll(transactions);
        updateTransactionCount();
    }

    /**
     * The view parameter shadows the field, so the presenter's view is reached through this.view
     * or ChatPresenter.this.view. For social type 0, a free user whose relation has an email
     * resends the relation invite, and any other case, including no loaded relation, shows the
     * popup.
     */
    @Override
    public void onAvatarClicked(View view) {
        if (settingsInteractor != null && binder != null) {
            if (binder.getSocialType() == 0) {
                if (!isPaidUser() && currentUser != null && !TextUtils.isEmpty(currentUser.getEmail())) {
                    settingsInteractor.confirmRelation(SessionManager.getInstance().getContactCache().getRelation(binder), true, new Callback<String>() {
                        @Override
                        public void onCompleted(String response) {
                            if (ChatPresenter.this.view != null) {
                                ChatPresenter.this.view.updateBinder(binder, true);
                            }
                        }

                        @Override
                        public void onError(int errorCode, String message) {
                            if (ChatPresenter.this.view != null) {
                                ChatPresenter.this.view.updateBinder(binder, false);
                                ChatPresenter.this.view.updateBinderItem(errorCode, binder, true);
                            }
                        }
                    });
                } else {
                    if (this.view != null) {
                        this.view.showPopupMenu(view);
                    }
                }
            } else {
                UserEntity2 user = BinderUtils.getPeer(binder);
                if (user == null) {
                    if (this.view != null) {
                        this.view.updateBinder(binder, false);
                    }
                    return;
                }
                // For other social types, the invitation is resent with the peer's user id, email,
                // phone and the social type. A missing peer is reported to the view as a failed
                // update.
                settingsInteractor.resendSocialInvitation(user.getUserId(), user.getEmail(), user.getPhoneNumber(), binder.getSocialType(), new Callback<Void>() {
                    @Override
                    public void onCompleted(Void response) {
                        if (ChatPresenter.this.view != null) {
                            ChatPresenter.this.view.updateBinder(binder, true);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        if (ChatPresenter.this.view != null) {
                            ChatPresenter.this.view.updateBinder(binder, false);
                            ChatPresenter.this.view.updateBinderItem(errorCode, binder, true);
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onTagsAdded(List<Tag> tags) {
        updateSocialSuspended(tags);
        updateInboxTip(tags);
    }

    @Override
    public boolean onMenuItemSelected(int itemID, String resultData) {
        ErrorHandler errorHandler = ChatManager.getHandler();
        if (errorHandler != null) {
            errorHandler.handleError(itemID, resultData);
            return true;
        }
        return false;
    }

    @Override
    public void deleteTodoFiles(FeedItem feed) {
        if (feed == null) {
            return;
        }
        BinderTodo binderTodo = feed.getTodo();
        if (binderTodo != null && !binderTodo.isDeleted()) {
            TodoReference reference = feed.getTodoReference();
            if (reference != null && !reference.isDeleted()) {
                List<BaseEntity> items = reference.getItems();
                List<FileEntity> files = new ArrayList<>();
                // Pages without a file are skipped, and other item types are ignored.
                for (BaseEntity item : items) {
                    if (item instanceof FileEntity) {
                        files.add((FileEntity) item);
                        continue;
                    }
                    if (item instanceof BinderPage) {
                        FileEntity fileEntity = ((BinderPage) item).getFile();
                        if (fileEntity != null) {
                            files.add(fileEntity);
                        }
                    }
                }
                // A one-off interactor performs the delete and is cleaned up in both callbacks.
                final FolderContentsInteractor interactor = new FolderContentsInteractorImpl();
                interactor.init(binderInteractor.getBinder(), null, null);
                interactor.deleteFiles(files, new Callback<Void>() {
                    @Override
                    public void onCompleted(Void response) {
                        interactor.cleanup();
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, "deleteFiles(), errorCode={}, message={}", errorCode, message);
                        interactor.cleanup();
                    }
                });
            }
        }
    }

    @Override
    public void setPinned(String objectId, String itemId, boolean pinned) {
        if (pinManager != null) {
            if (pinned) {
                pinManager.createPin(objectId, itemId, new Callback<Void>() {
                    @Override
                    public void onCompleted(Void response) {
                        if (view != null) {
                            view.setLoadingVisible(true);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, "create pin errorCode=" + errorCode + " ,message=" + message);
                    }
                });
            } else {
                pinManager.deletePin(objectId, itemId, new Callback<Void>() {
                    @Override
                    public void onCompleted(Void response) {
                        if (view != null) {
                            view.setLoadingVisible(false);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, "delete pin errorCode=" + errorCode + " ,message=" + message);
                    }
                });
            }
        }
    }

    @Override
    public void onTransactionsAdded(List<BaseItem> transactions) {
        this.transactions.addAll(transactions);
        updateTransactionCount();
    }

    @Override
    public void shareFeed(FeedItem item, String commentString, List<String> mentionList) {
        if (feedInteractor != null) {
            Iterator<Map.Entry<String, String>> entries = BBCode.getReplacements().entrySet().iterator();
            String newComment = commentString;
            while (entries.hasNext()) {
                Map.Entry<String, String> entry = entries.next();
                newComment = newComment.replaceAll(entry.getKey().toString(), entry.getValue().toString());
            }
            // When no replacement changed the text, the plain text sent is "" rather than the
            // original; sendMessage uses null for the same case.
            String plainText = newComment.equals(commentString) ? "" : commentString;
            feedInteractor.addUsers(item, newComment, plainText, mentionList, new Callback<Void>() {
                @Override
                public void onCompleted(Void response) {

                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "updateCommentOffline errorCode = {}, message = {}", errorCode, message);
                }
            });
        }
    }

    @Override
    public void onTransactionsUpdated(List<BaseItem> transactions) {
        updateTransactionCount();
    }

    @Override
    public void deleteComment(FeedItem feed) {
        if (feed == null) {
            return;
        }
        if (feed.isChatComment()) {
            feedInteractor.deleteComment(ChatItemUtils.getFeedComment(feed), new Callback<Void>() {
                @Override
                public void onCompleted(Void response) {

                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "deleteComment errorCode = {}, message = {}", errorCode, message);
                }
            });
        } else {
            BinderInfo flow = feed.getFlow();
            if (flow == null) {
                return;
            }
            BinderComment comment = feed.getFlowComment();
            if (comment == null) {
                return;
            }
            final BinderInfoInteractor interactor = new BinderInfoInteractorImpl();
            interactor.bind(flow, null, null, null, null);
            interactor.deleteComment(comment, new Callback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    interactor.cleanup();
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "deleteFlowComment errorCode = {}, message = {}", errorCode, message);
                    interactor.cleanup();
                }
            });
        }
    }

    @Override
    public void onSignatureFilesCreated(List<SignatureFile> signatureFiles) {
        this.signatureFiles.addAll(signatureFiles);
        updateSignatureCount();
    }

    @Override
    public void deleteFeed(FeedItem feed) {
        showProgress();
        if (feedInteractor != null) {
            feedInteractor.getBinderUrl(feed, new Callback<String>() {
                @Override
                public void onCompleted(String response) {
                    hideProgress();
                    if (view != null) {
                        view.showErrorMessage(response);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    hideProgress();
                }
            });
        }
    }

    @Override
    public void showBinderMembers(final FileEntity fileEntity, final List<BinderPage> pages) {
        if (fileEntity == null) {
            return;
        }
        if (view != null) {
            view.showProgress();
        }
        pendingShareFile = fileEntity;
        final FolderContentsInteractor interactor = new FolderContentsInteractorImpl();
        interactor.init(binderInteractor.getBinder(), null, null);
        interactor.requestPublicViewUrl(Arrays.asList(new FileEntity[]{fileEntity}), pages, new InvitationInteractor() {
            @Override
            public void sendInvitation(String viewUrl, String pictureUrl, String downloadUrl) {
                if (view != null) {
                    view.hideProgress();
                    view.showAcceptDialog(fileEntity, pages, viewUrl, pictureUrl, downloadUrl);
                }
                interactor.cleanup();
            }

            @Override
            public void reportError(int errorCode, String message) {
                Log.e(TAG, "requestPublicViewUrl(), code={}, message={}", errorCode, message);
                if (view != null) {
                    view.hideProgress();
                    view.showSnackbar(errorCode, message);
                }
                interactor.cleanup();
            }
        });
    }

    @Override
    public void removeFeed(FeedItem feed, boolean recall) {
        if (feed == null) {
            return;
        }
        if (feedInteractor != null) {
            feedInteractor.deleteFeed(feed, recall, new Callback<Void>() {
                @Override
                public void onCompleted(Void response) {

                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "deleteFeed errorCode = {}, message = {}", errorCode, message);
                }
            });
        }
    }

    @Override
    public void onBindersAdded(List<FeedItem> feedItems) {
        Log.d(TAG, "onBinderFeedsUpdated()");
        if (view != null) {
            view.showItems(feedItems);
            updateInviteBadge();
        }
        if (AppResources.getInstance().isNotificationEnabled() && feedItems != null && feedItems.size() > 0) {
            for (FeedItem item : feedItems) {
                if (item.isServerFeed()) {
                    refreshUnreadState(binder.getFirstUnreadFeedTimestamp() > 0L);
                    break;
                }
            }
        }
    }

    @Override
    public void onSignatureFilesDeleted(List<SignatureFile> signatureFiles) {
        this.signatureFiles.removeAll(signatureFiles);
        updateSignatureCount();
    }

    @Override
    public void onBindersRemoved(List<FeedItem> feeds) {
        Log.d(TAG, "onBinderFeedsDeleted()");
        if (view != null) {
            this.feeds.removeAll(feeds);
            view.appendItems(feeds);
        }
    }

    @Override
    public void deletePureTodo(FeedItem feed) {
        if (feed == null) {
            return;
        }
        BinderInfo flow = feed.getFlow();
        if (flow == null) {
            return;
        }
        if (binderInteractor != null) {
            binderInteractor.deleteTodo(flow, new Callback<Void>() {
                @Override
                public void onCompleted(Void response) {

                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "deletePureTodo errorCode = {}, message = {}", errorCode, message);
                }
            });
        }
    }

    @Override
    public String getEntityTitle(FeedItem feed) {
        String userName = ChatItemUtils.getFeedActorName(feed);
        if (chatInfo.isGroup() && feed.getActor() != null && feed.getActor().isOwner()) {
            userName = SessionManager.getInstance().getSession().getUser().getName();
        }
        int feedType = feed.getFeedType();
        switch (feedType) {
            case 200:
            case 201:
                if (ChatItemUtils.getFeedResourceType(feed) == 6) {
                    Attachment2 attachment2 = feed.getResource();
                    if (attachment2 != null && !TextUtils.isEmpty(attachment2.getName())) {
                        return AppResources.getFormattedString(R.string.failed_to_generate_preview_pages, attachment2.getName());
                    }
                    return AppResources.getString(R.string.failed_to_generate_preview_page_for_this_file);
                }
                return null;
            case 500: {
                UserEntity2 actor = feed.getActor();
                UserEntity2 target = feed.getTarget();
                // Type 500 with a distinct actor and target gives the bot text for target user
                // type 100, or the invite text listing every target name. The same user, or a
                // missing actor or target, gives the joined text.
                if (actor != null && target != null && !StringUtils.equals(actor.getUserId(), target.getUserId())) {
                    if (target.getUserType() == 100) {
                        return AppResources.getFormattedString(R.string.Msg_Add_Bot, userName, ChatItemUtils.getFeedTargetName(feed));
                    }
                    String targetUserName = StringUtils.join(ChatItemUtils.getFeedTargetNames(feed), ", ");
                    return AppResources.getFormattedString(R.string.Msg_Invite_Binder_Member, userName, targetUserName);
                }
                return AppResources.getFormattedString(R.string.joined, userName);
            }
            case 501:
                return AppResources.getFormattedString(R.string.Msg_Leave_Binder, userName);
            case 502: {
                String targetUserName = StringUtils.join(ChatItemUtils.getFeedTargetNames(feed), ", ");
                UserEntity2 target = feed.getTarget();
                if (target != null && target.getUserType() == 100) {
                    return AppResources.getFormattedString(R.string.Msg_Add_Bot, userName, targetUserName);
                }
                // An empty target list falls back to the Member label so the invite text still
                // reads as a sentence.
                targetUserName = TextUtils.isEmpty(targetUserName) ? AppResources.getString(R.string.Member) : targetUserName;
                return AppResources.getFormattedString(R.string.Msg_Invite_Binder_Member, userName, targetUserName);
            }
            case 503:
                return AppResources.getFormattedString(R.string.declined_to_join, userName);
            case 504:
            // 504 and 505 share the bot check for user type 100. Otherwise 504 gives the
            // cancelled-invitation text and 505 the removed-member text.
            case 505: {
                UserEntity2 target = feed.getTarget();
                String text = null;
                if (target != null && target.getUserType() == 100) {
                    text = AppResources.getFormattedString(R.string.feed_relationship_remove_bot, userName, ChatItemUtils.getFeedTargetName(feed));
                } else if (feedType == 504) {
                    text = AppResources.getFormattedString(R.string.Msg_cancle_invitation, userName, ChatItemUtils.getFeedTargetName(feed));
                } else if (feedType == 505) {
                    text = AppResources.getFormattedString(R.string.x_remove_binder_member, userName, ChatItemUtils.getFeedTargetName(feed));
                }
                return text;
            }
            case 506: {
                // A viewer target gets the viewer text, and an editor target the delegate or
                // editor text. Any other target, or none, gets the generic role-change text.
                Member target = feed.getTarget();
                if (target != null) {
                    if (target.isViewer()) {
                        return AppResources.getFormattedString(R.string.x_changed_role_to_viewer, userName, ChatItemUtils.getFeedTargetName(feed));
                    }
                    if (target.isEditor()) {
                        return AppResources.getFormattedString(target.isDelegate() ? R.string.x_changed_role_to_delegate
                                : R.string.x_changed_role_to_editor, userName, ChatItemUtils.getFeedTargetName(feed));
                    }
                }
                return AppResources.getFormattedString(R.string.x_changed_role, userName, ChatItemUtils.getFeedTargetName(feed));
            }
            case 250: {
                int count = feed.getDeletedFileCount();
                // A count above 1 uses the plural text with the count; 1 or less uses the
                // single-file text.
                return count > 1 ? AppResources.getFormattedString(R.string.deleted_n_files, userName, count)
                        : AppResources.getFormattedString(R.string.deleted_a_file, userName);
            }
            case 101:
                return AppResources.getFormattedString(R.string.renamed_this_binder_to, userName, feed.getBoardName());
            case 100:
                return AppResources.getFormattedString(R.string.user_started_this_conversation, userName);
            case 240:
                // Pages count above 1 includes the count; otherwise the single-page text is used.
                return feed.getPagesCount() > 1
                        ? AppResources.getFormattedString(R.string.viewed_pages, feed.getPagesCount())
                        : AppResources.getString(R.string.viewed_a_page);
            case 700: {
                String folderName = feed.getFolderName();
                return AppResources.getFormattedString(R.string.created_a_folder_, userName, folderName);
            }
            case 701: {
                String folderName = feed.getFolderName();
                return AppResources.getFormattedString(R.string.renamed_a_folder_to, userName, folderName);
            }
            case 703: {
                String folderName = feed.getFolderName();
                return AppResources.getFormattedString(R.string.deleted_a_folder_, userName, folderName);
            }
            case 270: {
                String newName = feed.getFileName();
                return AppResources.getFormattedString(R.string.renamed_a_file_, userName, newName);
            }
            case 272: {
                String fileName = feed.getResourceName();
                return !TextUtils.isEmpty(fileName) ? AppResources.getFormattedString(R.string.moved_a_file_, fileName)
                        : AppResources.getString(R.string.moved_a_file);
            }
            case 1110: {
                String text = StringUtils.join(ChatItemUtils.getFeedTargetNames(feed), ", ");
                Member reviewer = feed.getOwnerDelegate();
                String name = null;
                if (reviewer != null) {
                    name = ShareUtils.getDisplayName(reviewer);
                }
                // Without a reviewer or display name the reviewer slot is "", so the approved and
                // rejected texts still format.
                if (StringUtils.isEmpty(name)) {
                    name = "";
                }
                // Statuses 10, 20 and 30 pick the waiting, approved and rejected texts; any other
                // status returns "". Type 1100 below does the same with invite texts.
                switch (feed.getStatus()) {
                    case 10:
                        return AppResources.getFormattedString(R.string.FR_remove_waiting_approval, userName, text, BinderUtils.getBinderName(binder));
                    case 20:
                        return AppResources.getFormattedString(R.string.FR_remove_approved, userName, text, BinderUtils.getBinderName(binder), name);
                    case 30:
                        return AppResources.getFormattedString(R.string.FR_remove_rejected, userName, text, BinderUtils.getBinderName(binder), name);
                }
                return "";
            }
            case 1100: {
                String text = StringUtils.join(ChatItemUtils.getFeedTargetNames(feed), ", ");
                Member reviewer = feed.getOwnerDelegate();
                String name = null;
                if (reviewer != null) {
                    name = ShareUtils.getDisplayName(reviewer);
                }
                if (StringUtils.isEmpty(name)) {
                    name = "";
                }
                switch (feed.getStatus()) {
                    case 10:
                        return AppResources.getFormattedString(R.string.FR_invite_waiting_approval, userName, text, BinderUtils.getBinderName(binder));
                    case 20:
                        return AppResources.getFormattedString(R.string.FR_invite_approved, userName, text, BinderUtils.getBinderName(binder), name);
                    case 30:
                        return AppResources.getFormattedString(R.string.FR_invite_rejected, userName, text, BinderUtils.getBinderName(binder), name);
                }
                return "";
            }
            case 1210: {
                UserEntity2 user = feed.getViewTokenActor();
                // Type 1210 uses the bot text when the view token actor has user type 100, and the
                // integration text otherwise; 1211 does the same for deletion.
                return user != null && user.getUserType() == 100 ? AppResources.getFormattedString(R.string.feed_bot_create, userName)
                        : AppResources.getFormattedString(R.string.feed_integration_create, userName);
            }
            case 1211: {
                UserEntity2 user = feed.getViewTokenActor();
                return user != null && user.getUserType() == 100 ? AppResources.getFormattedString(R.string.feed_bot_delete, userName)
                        : AppResources.getFormattedString(R.string.feed_integration_delete, userName);
            }
            case 1201:
                return AppResources.getFormattedString(R.string.deleted_a_file, userName);
            case 1202: {
                String signFileName = feed.getSignatureName();
                return AppResources.getFormattedString(R.string.x_renamed_a_file_, userName, signFileName);
            }
            case 104:
                // The enable_recall feature flag chooses between the recalled and the deleted
                // message text.
                return FeatureConfig.getInstance().isEnabled(R.bool.enable_recall)
                        ? AppResources.getFormattedString(R.string.recalled_a_message, userName)
                        : AppResources.getFormattedString(R.string.deleted_a_message_, userName);
            case 606: {
                String attachmentName = ChatFolderUtils.getAttachmentName(feed.getTodoReference());
                return AppResources.getFormattedString(R.string.x_removed_an_attachment_file_name, userName, attachmentName);
            }
        }
        return "";
    }

    @Override
    public void setLoading(boolean hasFooter) {
        // The hasFooter flag is forwarded as the recording-enabled setting of the binder
        // interactor.
        if (binderInteractor != null) {
            binderInteractor.setRecordingEnabled(hasFooter);
        }
    }

    @Override
    public void scrollToTime(final long status) {
        if (binderInteractor != null) {
            binderInteractor.updateAcdRequest((int) status, null, null, new Callback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    Log.i(TAG, "response==status=" + status);
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "errorCode=" + errorCode + " ,message=" + message);
                    if (view != null) {
                        if (status == 10L || status == 12L) {
                            view.updateUserRole(chatInfo, true);
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onMemberEntered(BinderInteractorContract.SyncState syncState) {
        if (view != null) {
            view.showReadReceipt(syncState);
        }
    }

    @Override
    public int getUnreadCount() {
        if (binder != null) {
            return binder.getSocialType();
        }
        return 0;
    }

    public boolean isPaidUser() {
        return SessionManager.getInstance().getSession().getUser().isPaid();
    }

    @Override
    public void showUserProfile(Member member) {
        // Posts an ActionEvent of type 198 carrying the member; a subscriber elsewhere handles it.
        EventBus.getDefault().post(new ActionEvent(member, 198));
    }

    @Override
    public void showEmptyView() {
        if (binderInteractor != null) {
            binderInteractor.sendTypingIndication(new Callback<Void>() {
                @Override
                public void onCompleted(Void response) {

                }

                @Override
                public void onError(int errorCode, String message) {

                }
            });
        }
    }

    public void createUrlFile(String urlString, Folder folder, String displayName) {
        // A new FileInteractor bound to chatInfo creates the URL file. onItemChanged calls this
        // with the link as both URL and display name and with no folder.
        FileInteractor interactor = new FileInteractorImpl();
        interactor.setBinder(chatInfo);
        interactor.createUrlFile(folder, urlString, displayName, false, new Callback<FileEntity>() {
            @Override
            public void onCompleted(FileEntity response) {
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "createUrlFile errorCode = {}, message = {}", errorCode, message);
            }
        });
    }

    @Override
    public boolean checkPermission(String filepath, String originalName, String desc) {
        if (binder != null) {
            if (chatController != null && chatController.getShareActionListener() != null) {
                chatController.getShareActionListener().onAction(null, new ShareData(filepath, desc));
                return true;
            }
        }
        return false;
    }

    @Override
    public void loadStatusText() {
        if (binderInteractor != null) {
            String status = binderInteractor.getBinder().getDescription();
            if (view != null) {
                view.showTitle(status);
            }
        }
    }

    @Override
    public void setActive(boolean active) {
        this.active = active;
        if (active) {
            refreshUnreadState(binder.getFirstUnreadFeedTimestamp() > 0L);
        }
    }

    /**
     * Mail sent to the binder's own address arrives in the chat; the view shows that address.
     */
    @Override
    public void emailToBinder() {
        if (view != null && binder != null) {
            view.showBinderEmail(binder.getBoardEmail());
        }
    }

    @Override
    public boolean isActive() {
        return active;
    }

    /**
     * The unread indicator points into the loaded feeds, so it waits for the first load.
     */
    @Override
    public boolean canShowUnreadIndicator() {
        return upToDate != null;
    }

    @Override
    public void setPendingFiles(List<FileEntity> files) {
        pendingFiles = files;
    }

    @Override
    public void deleteFlowFiles(FeedItem feed) {
        if (feed == null) {
            return;
        }
        if (feed.getFlow() == null) {
            return;
        }
        FlowReference ref = feed.getFlowReference();
        if (ref == null) {
            return;
        }
        List<BaseEntity> items = ref.getItems();
        List<FileEntity> files = new ArrayList<>();
        for (BaseEntity item : items) {
            if (item instanceof FileEntity) {
                files.add((FileEntity) item);
                continue;
            }
            if (item instanceof BinderPage) {
                FileEntity fileEntity = ((BinderPage) item).getFile();
                if (fileEntity != null) {
                    files.add(fileEntity);
                }
            }
        }
        final FolderContentsInteractor interactor = new FolderContentsInteractorImpl();
        interactor.init(binderInteractor.getBinder(), null, null);
        interactor.deleteFiles(files, new Callback<Void>() {
            @Override
            public void onCompleted(Void response) {
                interactor.cleanup();
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "deleteFiles(), errorCode={}, message={}", errorCode, message);
                interactor.cleanup();
            }
        });
    }

    /**
     * The list returned is this page's, when its callback completed before the return; otherwise
     * null.
     */
    @Override
    public List<PageElement> getElements(BinderPage page) {
        // Cleared first so that a callback still outstanding for this call cannot be mixed up with
        // an earlier page's list.
        elements.set(null);
        final BinderInteractor interactor = new EditorTypeInteractorImpl();
        interactor.registerListener(page, null);
        interactor.retrieveBinderList(new Callback<List<PageElement>>() {
            @Override
            public void onCompleted(List<PageElement> elems) {
                elements.set(elems);
                interactor.cleanup();
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "subscribeElements(), errorCode={}, message={}", errorCode, errorMessage);
                interactor.cleanup();
            }
        });
        return elements.get();
    }

    @Override
    public void onMembersAdded(List<Member> members) {
        loadMembers();
    }

    @Override
    public boolean isChatActive() {
        if (chatController != null && chatController.getResendInviteCallback() != null
                && !chatController.getResendInviteCallback().canShowResendInviteView()) {
            return false;
        }
        if (chatInfo != null) {
            if (chatInfo.isRestricted()) {
                return false;
            }
            if (BinderUtils.isConversationBinder(chatInfo)) {
                if (currentUser != null) {
                    if (currentUser.isDisabled()) return false;
                } else {
                    Member member = ContactCache.getMyMember(chatInfo);
                    if (member != null && (member.isDisabled() || member.isPending())) return false;
                }
            }
        } else if (binder != null) {
            if (binder.isInactive()) {
                return false;
            }
            if (BinderUtils.isAdminBinder(binder)) {
                if (currentUser != null) {
                    if (currentUser.isDisabled()) return false;
                } else {
                    Member member = ContactCache.getMyMember(chatInfo);
                    if (member != null && (member.isDisabled() || member.isPending())) return false;
                }
            }
        }
        return true;
    }

    @Override
    public void setFeedPosition(String sequenceToken, Long sequence) {
        if (sequenceToken == null) {
            baseFeedSequence = sequence;
            feedSequenceToken = null;
            targetFeedSequence = null;
        } else {
            baseFeedSequence = null;
            feedSequenceToken = sequenceToken;
            targetFeedSequence = sequence;
        }
    }

    /**
     * An office-routed chat needs the user's file-add permission. A Show_Add_File tag, if present,
     * must be "1". Otherwise the org's Show_Add_File setting decides, and the default is true when
     * no org is loaded.
     */
    @Override
    public boolean isFeedVisible() {
        if (chatInfo != null && chatInfo.isOfficeRouting() && !SessionManager.getInstance().getSession().getUser().isFileAddAllowed()) {
            return false;
        }
        if (chatTags != null && chatTags.containsKey("Show_Add_File") && !chatTags.get("Show_Add_File").equals("1")) {
            return false;
        }
        return SessionManager.getInstance().getOrgConfig() != null ? SessionManager.getInstance().getOrgConfig().isShowAddFile() : true;
    }

    @Override
    public void onRoutingStatusUpdated() {
        updateBinderHeader();
    }

    @Override
    public boolean canEdit() {
        if (binder != null) {
            if (chatController != null && chatController.getAddFilesActionListener() != null) {
                ChatManager.addFiles(chatInfo, null);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isSelf(Member member) {
        if (member != null && binder != null) {
            if (chatController != null && chatController.getMemberAvatarClickedActionListener() != null) {
                chatController.getMemberAvatarClickedActionListener().onAction(null, new UserImpl(member));
                return true;
            }
        }
        return false;
    }

    @Override
    public void onSignatureFilesUpdated(List<SignatureFile> signatureFiles) {
        this.signatureFiles.removeAll(signatureFiles);
        this.signatureFiles.addAll(signatureFiles);
        updateSignatureCount();
    }

    @Override
    public void editFeed(FeedItem feed, String text, List<String> mentionList) {
        final List<BaseEntity> attachments = new ArrayList<>();
        Attachment2 attachment = feed.getResource();
        if (attachment != null) {
            FileEntity fileEntity = attachment.getFile();
            if (fileEntity != null) {
                attachments.add(fileEntity);
            }
        }
        if (attachments.isEmpty()) {
            BinderPage binderPage = feed.getFirstPage();
            if (binderPage != null) {
                attachments.add(binderPage);
            }
        }
        if (attachments.isEmpty()) {
            Log.e(TAG, "addToDoWithFeedResource: Can not create todo if without resource.");
            return;
        }
        if (feedInteractor != null) {
            feedInteractor.createTodo(text, null, mentionList, new Callback<BinderTodo>() {
                @Override
                public void onCompleted(BinderTodo binderTodo) {
                    final TodoInteractor interactor = new TodoInteractorImpl();
                    interactor.setTodo(binderTodo, null);
                    interactor.addAttachments(attachments, new Callback<Void>() {
                        @Override
                        public void onCompleted(Void response) {
                            Log.i(TAG, "onCompleted called with: response = {}", response);
                            interactor.cleanup();
                        }

                        @Override
                        public void onError(int errorCode, String message) {
                            Log.e(TAG, "onError called with: errorCode = {}, message = {}", errorCode, message);
                            interactor.cleanup();
                        }
                    });
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "createTodo errorCode = {}, message = {}", errorCode, message);
                }
            });
        }
    }

    @Override
    public void deleteMessage(FeedItem feed) {
        if (feed != null) {
            String messageKey = feed.getMessageKey();
            if (messageKey != null && messageKey.length() > 0) {
                removeFeed(feed, true);
            } else {
                removeFeed(feed, false);
            }
        }
    }

    @Override
    public void onMemberTyping(Member member, long timestamp) {
        Log.d(TAG, "ChatPresenter onBinderMemberTyping");
        if (view != null) {
            view.showMessageTime(member, timestamp);
        }
    }

    @Override
    public void onReady() {
        Log.d(TAG, "onBinderTooManyFeeds()");
        if (hasMore()) {
            reloadFeeds();
        }
    }

    @Override
    public void initialize(UserBinder binder) {
        this.binder = binder;
        feedInteractor = createFeedInteractor();
        chatInfo = new Binder();
        chatInfo.setBoardId(this.binder.getBoardId());
        // The presenter becomes the feed listener here, so feed callbacks can arrive before
        // attachView.
        feedInteractor.setBinderListener(chatInfo, this);

        binderInteractor = createBinderInteractor();
        fileInteractor = createFileInteractor();

        userManager = SessionManager.getInstance().getContactCache();
        settingsInteractor = new UserRelationInteractorImpl();
        settingsInteractor.initialize(AccountProvider.getBinderSdk(), null);
        pinManager = new PinList(AccountProvider.getBinderSdk(), chatInfo.getBoardId());
        // The handler holds it weakly: this field keeps it while the chat is shown.
        conversation = new ConversationViewImpl();
        conversation.initialize(binder);
        // The conversation view is published globally. cleanup clears it only if it is still this
        // one.
        ConversationEventHandler.setView(conversation);
    }

    @Override
    public boolean canSend() {
        return BinderUtils.isEditable(chatInfo);
    }

    @Override
    public void onFeedSent(FeedItem feedItem, String meetId, long duration, String path) {
        if (feedInteractor != null) {
            feedInteractor.sendVoiceMessage(feedItem, meetId, duration, path, new Callback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    Log.d(TAG, "sendVoiceMessage success");
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "sendVoiceMessage errorCode = {}, message = {}", errorCode, message);
                }
            });
            if (view != null) {
                view.showMembers(null, members);
            }
        }
    }

    @Override
    public void onBinderLoaded(boolean upToDate) {
        Log.i(TAG, "onBinderLoadSuccess, upToData={}", upToDate);
        hideProgress();
        this.upToDate = upToDate;
        // User details appear only when hasUnread holds: an unlocked, writable chat with a URL.
        if (view != null && hasUnread()) {
            view.showUserDetails(chatInfo);
        }
        if (!upToDate) {
            if (view != null) {
                view.dismissDialog();
            }
        }
        if (feedInteractor != null) {
            // loadMyBinders is started with no callback before the feed reload.
            feedInteractor.loadMyBinders(null);
            reloadFeeds();
        }
        if (binderInteractor != null) {
            binderInteractor.subscribeTags(new Callback<List<Tag>>() {
                @Override
                public void onCompleted(List<Tag> response) {
                    updateSocialSuspended(response);
                    updateInboxTip(response);
                }

                @Override
                public void onError(int errorCode, String message) {

                }
            });
        }
        subscribePendingInvites();
        if (binderInteractor != null) {
            binderInteractor.fetchOwnerCapabilities(new Callback<Map<String, Object>>() {
                @Override
                public void onCompleted(Map<String, Object> response) {
                    // Both values are unchecked casts; the response must hold a Boolean and a map
                    // of strings under these keys.
                    if (response.containsKey("has_board_owner_delegate")) {
                        hasBoardOwnerDelegate = (Boolean) response.get("has_board_owner_delegate");
                    }
                    if (response.containsKey("tags")) {
                        chatTags = (Map<String, String>) response.get("tags");
                    }
                }

                @Override
                public void onError(int errorCode, String message) {

                }
            });
            binderInteractor.subscribeMembersCallback(new Callback<List<Member>>() {
                @Override
                public void onCompleted(List<Member> members) {
                    if (view != null) {
                        view.showUserList(members);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {

                }
            });
            binderInteractor.fetchBots(new Callback<List<Bot>>() {
                @Override
                public void onCompleted(List<Bot> bots) {
                    if (view != null) {
                        view.showAttachments(bots);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {

                }
            });
            // The toolbar is refreshed now with whatever chatInfo already holds; later tag and
            // member callbacks refresh it again.
            refreshFeeds();
        }
        if (fileInteractor != null) {
            fileInteractor.subscribeSignatureFiles(new Callback<List<SignatureFile>>() {
                @Override
                public void onCompleted(List<SignatureFile> response) {
                    Log.i(TAG, "subscribeSignatureFiles onCompleted() called with: size = {}", response == null ? 0 : response.size());
                    // The subscription result replaces the list outright; the create, delete and
                    // update callbacks then edit it in place.
                    signatureFiles = response;
                    updateSignatureCount();
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "subscribeSignatureFiles() - onError() called with: errorCode = {}, message = {}", errorCode, message);
                }
            });
        }
        if (binderInteractor != null) {
            binderInteractor.subscribeTransactions(new Callback<List<BaseItem>>() {
                @Override
                public void onCompleted(List<BaseItem> response) {
                    Log.i(TAG, "subscribeTransactions: size={}", response == null ? 0 : response.size());
                    transactions = response;
                    updateTransactionCount();
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "subscribeTransactions(): errorCode = {}, message = {}", errorCode, message);
                }
            });
        }
        // The relation is read here, not in initialize, and a listener is attached only when one
        // exists.
        currentUser = userManager.getRelation(binder);
        if (currentUser != null) {
            userManager.addRelationListener(currentUser, binderListener);
        }
        updateAddButtons();
        updateBinderHeader();
    }

    @Override
    public void cleanup() {
        super.cleanup();
        // Clearing only when the handler still points at this conversation avoids removing a view
        // installed by another chat.
        if (ConversationEventHandler.getView() == conversation) {
            ConversationEventHandler.setView(null);
        }
        conversation = null;
        if (currentUser != null) {
            userManager.removeRelationListener(currentUser, binderListener);
        }
        // Setting the interactors to null makes late callbacks and later calls skip their work
        // through the null checks.
        if (feedInteractor != null) {
            feedInteractor.cleanup();
            feedInteractor = null;
        }
        if (binderInteractor != null) {
            binderInteractor.cleanup();
            binderInteractor = null;
        }
        if (fileInteractor != null) {
            fileInteractor.cleanup();
            fileInteractor = null;
        }
        copyingFeed = null;
        pendingFiles = null;
        pendingPublicPage = null;
        pendingShareFile = null;
        elements.set(null);
        localBoardSynced = false;
        if (settingsInteractor != null) {
            settingsInteractor.cleanup();
            settingsInteractor = null;
        }
        if (pinManager != null) {
            pinManager.refresh();
        }
        // Pairs with the register call in attachView.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void loadMore(boolean isBackward) {
        if (!isBackward && reachedEnd) {
            return;
        }
        loadMoreFeeds(isBackward, null, false);
    }

    @Override
    public void setInputEnabled(boolean enabled) {
        ActionEvent enableChatAction = new ActionEvent(Boolean.valueOf(enabled), 162);
        EventBus.getDefault().post(enableChatAction);
    }

    @Override
    public void onTagsUpdated(List<Tag> tags) {
        updateSocialSuspended(tags);
        updateInboxTip(tags);
    }

    @Override
    public void showParticipants(final String toUserId, List<BinderPage> pages, boolean first) {
        if (pages != null && !pages.isEmpty()) {
            BinderPage page = pages.get(0);
            final FileEntity fileEntity = page.getFile();
            String fileName;
            if (fileEntity != null) {
                fileName = fileEntity.getName();
            } else {
                fileName = null;
            }
            if (TextUtils.isEmpty(fileName)) {
                fileName = String.valueOf(page.getSequence());
            }
            if (page.getObjectType() == 70) {
                fileName = fileName + ".mp4";
            }
            if (page.getObjectType() == 20) {
                fileName = fileName + ".html";
            }
            if (!first) {
                if (fileName.contains(".")) {
                    fileName = fileName.substring(0, fileName.indexOf("."));
                }
                fileName = fileName + ".pdf";
            }
            if (view != null) {
                view.showProgress();
            }
            final FolderContentsInteractor interactor = new FolderContentsInteractorImpl();
            // A throwaway interactor on the current binder requests the public view URL and is
            // cleaned up in both callbacks.
            interactor.init(binderInteractor.getBinder(), null, null);
            final String finalFileName = fileName;
            interactor.requestPublicViewUrl(null, pages, new InvitationInteractor() {
                @Override
                public void sendInvitation(String viewUrl, String pictureUrl, String downloadUrl) {
                    Log.d(TAG, "requestPublicViewUrl viewUrl {} pictureUrl {} downloadUrl {}", viewUrl, pictureUrl, downloadUrl);
                    // The shared URL is the base URL, "/board/", the board id and toUserId,
                    // followed by the download URL's tail from its last "&t=". For example, a
                    // download URL ending in "&t=abc" contributes "&t=abc". The download URL must
                    // contain "&t=" for the substring to work.
                    String url = AppResources.getInstance().getBaseUrl() + "/board/" + binder.getBoardId() + toUserId;
                    String sharedUrl = url + downloadUrl.substring(downloadUrl.lastIndexOf("&t="), downloadUrl.length());
                    if (view != null) {
                        view.hideProgress();
                        view.showSharePrompt(sharedUrl, finalFileName, fileEntity);
                    }
                    interactor.cleanup();
                }

                @Override
                public void reportError(int code, String message) {
                    Log.e(TAG, "requestPublicViewUrl(), code={}, message={}", code, message);
                    if (view != null) {
                        view.hideProgress();
                        view.showErrorCode(code, message);
                    }
                    interactor.cleanup();
                }
            });
        }
    }

    @Override
    public void showError(String commentId) {
        if (feedInteractor != null) {
            FeedItem item = feedInteractor.findBinderById(commentId);
            if (view != null) {
                view.showMessage(item);
            }
        }
    }

    @Override
    public void onMembersUpdated(List<Member> updateList) {
        if (updateList != null) {
            for (Member member : updateList) {
                if (!member.isMyself()) {
                    continue;
                }
                ActionEvent actionEvent = new ActionEvent(member, 153);
                EventBus.getDefault().post(actionEvent);
                refreshFeeds();
                updateInviteBadge();
                updateLastActiveTime(member);
                break;
            }
            if (view != null) {
                view.reloadItems();
                updateAddButtons();
            }
        }
        loadMembers();
    }

    @Override
    public boolean isLoading() {
        return upToDate != null && upToDate;
    }

    public void loadFeedsBy(final Long baseSequence, Integer before, Integer after) {
        // Loads the given counts before and after baseSequence, where null means from the latest
        // feed. The result replaces the local window and the view's list.
        Log.i(TAG, "loadFeedsBy, mBaseFeedSequence = {}", baseSequence);
        feedInteractor.loadBinders(baseSequence, before, after, new Callback<Collection<FeedItem>>() {
            @Override
            public void onCompleted(Collection<FeedItem> response) {
                if (response == null) {
                    return;
                }
                Log.i(TAG, "loadFeedsBy, baseFeedSequence={}, count={}", baseSequence, response.size());
                if (view == null) {
                    return;
                }
                // The local list is replaced only while a view is attached, so loads finished
                // without a view leave the old window.
                feeds.clear();
                feeds.addAll(response);
                view.setListItems(new ArrayList<>(feeds));
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.d(TAG, "loadFeedsBy, baseFeedSequence={}, error={}, message={}", baseSequence, errorCode, message);
            }
        });
    }

    @Override
    public String getEntitySubtitle(FeedItem feedItem) {
        String userName;
        if (chatInfo.getCreator() != null) {
            userName = ShareUtils.getDisplayName(chatInfo.getCreator());
        } else {
            userName = null;
        }
        String time = DateUtils.formatDateTime(AppResources.getAppContext(), feedItem.getTimestamp(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
        return AppResources.getFormattedString(R.string.This_conversation_was_initiated_by, TextUtils.isEmpty(userName) ? "" : userName, time);
    }

    FolderContentsInteractor createFileInteractor() {
        // Package-private factory methods like this one let a subclass in the package supply other
        // interactors.
        return new FolderContentsInteractorImpl();
    }

    @Override
    public boolean hasBoardOwnerDelegate() {
        return hasBoardOwnerDelegate;
    }

    @Override
    public void setPublicLink(final String path, final Attachment2 attachment) {
        if (attachment == null) {
            return;
        }
        final String fileId = attachment.getFileId();
        if (binderInteractor != null) {
            showProgress();
            binderInteractor.fetchPublicViewUrl(attachment, new InvitationInteractor() {
                @Override
                public void sendInvitation(String viewUrl, String pictureUrl, String downloadUrl) {
                    Log.d(TAG, "fetchPublicViewUrlForShare viewUrl {} pictureUrl {} downloadUrl {}", viewUrl, pictureUrl, downloadUrl);
                    String url = AppResources.getInstance().getBaseUrl() + "/board/" + binder.getBoardId() + path;
                    String sharedUrl = url + downloadUrl.substring(downloadUrl.lastIndexOf("&t="), downloadUrl.length());
                    if (view != null) {
                        view.showSharePrompt(sharedUrl, fileId, attachment.getFile());
                    }
                    hideProgress();
                }

                @Override
                public void reportError(int errorCode, String message) {
                    Log.e(TAG, "fetchPublicViewUrlForShare errorCode = {}, message = {}", errorCode, message);
                    if (view != null) {
                        view.showErrorCode(errorCode, message);
                    }
                    hideProgress();
                }
            });
        }
    }

    @Override
    public void deleteSignatureFile(FeedItem feedItem) {
        if (feedItem == null) {
            return;
        }
        SignatureFile signatureFile = feedItem.getSignatureFile();
        if (binderInteractor != null) {
            binderInteractor.deleteSignatureFile(signatureFile, new Callback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    Log.i(TAG, "deleteSignatureFile(), completed.");
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "deleteSignatureFile(), errorCode={}, message={}", errorCode, message);
                }
            });
        }
    }

    BinderInteractorContract createBinderInteractor() {
        return new BinderInteractorImpl();
    }

    @Override
    public boolean isEnterprise() {
        return chatTags == null || !chatTags.containsKey("Allow_CopyMove_AnotherBinder")
                || chatTags.get("Allow_CopyMove_AnotherBinder").equals("1");
    }

    @Override
    public void showToast(String status) {
        if (binderInteractor != null) {
            binderInteractor.updateDescription(status, null);
        }
    }

    @Override
    public void showTodo(BinderTodo todo) {
        this.todo = todo;
    }

    BinderInteractor2 createFeedInteractor() {
        return new BinderInteractor2Impl();
    }

    @Override
    public boolean isInternalBinder() {
        return binder != null && binder.isInternal();
    }

    @Override
    public void onAttachmentRemoved(FeedItem feedItem) {
        if (feedItem == null) {
            return;
        }
        BinderComment comment;
        BinderPage page;
        if (feedItem.isPositionComment()) {
            comment = feedItem.getPagePositionComment();
            page = comment.getPage();
        } else {
            comment = feedItem.getPageComment();
            page = feedItem.getFirstPage();
        }
        if (comment != null && page != null) {
            final BinderInteractor interactor = new EditorTypeInteractorImpl();
            interactor.registerListener(page, null);
            interactor.deletePage(comment, new Callback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    Log.i(TAG, "PAGE deleteComment(), completed.");
                    if (interactor != null) {
                        interactor.cleanup();
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "PAGE deleteComment(), errorCode={}, message={}", errorCode, message);
                    if (interactor != null) {
                        interactor.cleanup();
                    }
                }
            });
        }
    }

    @Override
    public boolean hasMore() {
        return reachedEnd;
    }

    @Override
    public void refreshFeeds() {
        if (view != null && chatInfo != null) {
            boolean canSend = canSend();
            view.updateToolbarState(canSend, canInviteMembers(),
                    isInputBlocked() || socialSuspended || isOfficeClosed(chatInfo) || allMembersAccepted(chatInfo),
                    chatInfo.isOfficeRouting());
            view.reloadItems();
        }
    }

    @Override
    public void attachView(ChatView2 view) {
        super.attachView(view);
        EventBus.getDefault().register(this);
        showProgress();
        binderInteractor.setListeners(this, this);
        binderInteractor.setTransactionListener(this);
        fileInteractor.init(chatInfo, null, this);
        binderInteractor.setBoardAndSubscribe(binder, null);
        chatController = (ChatControllerImpl) ActionListenerManager.getInstance().getObject(binder.getBoardId(), "ChatController");
    }

    @Override
    public boolean isConversation() {
        if (upToDate != null) {
            return BinderUtils.isConversationBinder(chatInfo);
        }
        return BinderUtils.isAdminBinder(binder);
    }

    @Override
    public void updatePageComment(FeedItem feedItem, String text, List<String> mentionList) {
        if (feedItem == null) {
            return;
        }
        BinderComment comment;
        BinderPage page;
        if (feedItem.isPositionComment()) {
            comment = feedItem.getPagePositionComment();
            page = comment.getPage();
        } else {
            comment = feedItem.getPageComment();
            page = feedItem.getFirstPage();
        }
        if (comment != null && page != null) {
            final BinderInteractor interactor = new EditorTypeInteractorImpl();
            interactor.registerListener(page, null);
            interactor.updateComment(comment, text, mentionList, new Callback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    Log.i(TAG, "PAGE updateComment(), completed.");
                    if (interactor != null) {
                        interactor.cleanup();
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "PAGE updateComment(), errorCode={}, message={}", errorCode, message);
                    if (interactor != null) {
                        interactor.cleanup();
                    }
                }
            });
        }
    }

    @Override
    public void onBinderUpToDate() {
        Log.d(TAG, "onBinderUpToDate");
        upToDate = Boolean.TRUE;
        if (view != null) {
            view.showUpToDate();
            view.hideLoading();
        }
        setEmptyState(false);
    }

    @Override
    public void loadMembers() {
        if (binderInteractor != null) {
            binderInteractor.retrieveMembers(false, new Callback<List<Member>>() {
                @Override
                public void onCompleted(List<Member> response) {
                    members = response;
                    if (view != null) {
                        view.showUserList(response);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {

                }
            });
        }
    }

    @Override
    public void executeFeedTask(FeedItem feed, String first, String second, String third, String fourth) {
        showProgress();
        new BotPostBackTask(feed, first, second, third, fourth, view).execute();
    }

    @Override
    public void updateTodoComment(FeedItem feedItem, String text, List<String> mentionList) {
        if (feedItem == null) {
            return;
        }
        BinderTodo binderTodo = feedItem.getTodo();
        if (binderTodo != null && !binderTodo.isDeleted()) {
            final TodoInteractor interactor = new TodoInteractorImpl();
            interactor.setTodo(binderTodo, null);
            interactor.updateComment(feedItem.getTodoComment(), text, mentionList, new Callback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    Log.i(TAG, "Todo updateTodoComment(), completed.");
                    if (interactor != null) {
                        interactor.cleanup();
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "Todo updateTodoComment(), errorCode={}, message={}", errorCode, message);
                    if (interactor != null) {
                        interactor.cleanup();
                    }
                }
            });
        }
    }

    @Override
    public void resyncLocalBoard() {
        if (chatInfo != null && chatInfo.isOwner()) {
            localBoardSynced = false;
            syncLocalBoard();
        }
    }

    @Override
    public void createTodo(String title, String description, List<String> mentionList) {
        if (feedInteractor != null) {
            feedInteractor.createTodo(title, description, mentionList, new Callback<BinderTodo>() {
                @Override
                public void onCompleted(BinderTodo response) {

                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "createTodo errorCode = {}, message = {}", errorCode, message);
                }
            });
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onSubscribeEvent(ActionEvent actionEvent) {
        switch (actionEvent.getType()) {
            case 112: {
                // Event 112 emails public links to the chosen contacts. Action code 2 sends
                // pendingPublicPage through the binder interactor, and code 1 sends
                // pendingShareFile through a temporary interactor on chatInfo.
                int actionCode = actionEvent.getBundle().getInt("email_public_link_type");
                List<ContactInfo> contacts = (List<ContactInfo>) actionEvent.getData();
                actionEvent.getBundle().getString("email_public_link_url");
                List<String> emails = new ArrayList<>();
                if (contacts != null) {
                    for (ContactInfo info : contacts) {
                        emails.add(info.getEmail());
                    }
                }
                if (actionCode == 2) {
                    if (binderInteractor != null) {
                        if (pendingPublicPage != null) {
                            binderInteractor.emailPublicViewUrl(pendingPublicPage, emails, null, new Callback<Void>() {
                                @Override
                                public void onCompleted(Void response) {
                                    Log.d(TAG, "emailPublicViewUrl onCompleted");
                                    pendingPublicPage = null;
                                }

                                @Override
                                public void onError(int errorCode, String message) {
                                    Log.e(TAG, "emailPublicViewUrl errorCode = {}, message = {}", errorCode, message);
                                    pendingPublicPage = null;
                                }
                            });
                        }
                    }
                } else if (actionCode == 1) {
                    if (pendingShareFile == null) {
                        return;
                    }
                    final FolderContentsInteractor interactor = new FolderContentsInteractorImpl();
                    interactor.init(chatInfo, null, null);
                    List<FileEntity> fileEntities = new ArrayList<>();
                    fileEntities.add(pendingShareFile);
                    interactor.sendPublicViewUrlEmail(null, fileEntities, null, emails, null, new Callback<Void>() {
                        @Override
                        public void onCompleted(Void response) {
                            Log.d(TAG, "emailPublicViewUrl onCompleted");
                            pendingShareFile = null;
                            interactor.cleanup();
                        }

                        @Override
                        public void onError(int errorCode, String message) {
                            Log.e(TAG, "emailPublicViewUrl errorCode = {}, message = {}", errorCode, message);
                            pendingShareFile = null;
                            interactor.cleanup();
                        }
                    });
                }
                break;
            }
            case 124: {
                // Event 124 copies pendingFiles to the chosen binder and folder. A null
                // destination drops them. When fileInteractor or pendingFiles is null, nothing
                // happens and pendingFiles stays as it was.
                Bundle bundle = actionEvent.getBundle();
                if (bundle.getInt("action_module") == 2) {
                    BinderFolderVO folderVO = Parcels.unwrap(actionEvent.getBundle().getParcelable("BinderFolderVO"));
                    Folder parentFolder = folderVO != null ? folderVO.toBinderFolder() : null;
                    final UserBinder destBinder = (UserBinder) actionEvent.getData();
                    if (destBinder == null) {
                        pendingFiles = null;
                        return;
                    }
                    if (fileInteractor != null && pendingFiles != null) {
                        // The enable_suppress_feed_for_copy_file feature flag decides whether the
                        // copy suppresses its feed.
                        boolean suppressFeed = FeatureConfig.getInstance().isEnabled(R.bool.enable_suppress_feed_for_copy_file);
                        List<String> uniqueNames = FileHelper.getUniqueNames(pendingFiles, bundle.getStringArrayList("arg_file_list"));
                        fileInteractor.copyFiles(pendingFiles, destBinder.getBoardId(), parentFolder, uniqueNames, suppressFeed, false, new Callback<List<FileEntity>>() {
                            @Override
                            public void onCompleted(List<FileEntity> response) {
                                if (view != null) {
                                    // isCurrentBinder tells the view whether the copy went into
                                    // this chat.
                                    view.updateBinderMember(destBinder, isCurrentBinder(destBinder));
                                }
                                pendingFiles = null;
                            }

                            @Override
                            public void onError(int errorCode, String message) {
                                Log.e(TAG, "copyFeedResource errorCode = {}, message = {}", errorCode, message);
                                if (view != null) {
                                    view.showNoNetwork();
                                }
                                pendingFiles = null;
                            }
                        });
                    }
                }
                break;
            }
            case 126:
                handleMoveFiles(actionEvent);
                break;
            case 128: {
                // Event 128 updates the member state for the carried feed, then removes this
                // sticky event so it is not handled again.
                FeedItem feedItem = (FeedItem) actionEvent.getData();
                if (feedItem != null) {
                    if (view != null) {
                        view.updateMemberState(feedItem, true);
                    }
                }
                EventBus.getDefault().removeStickyEvent(actionEvent);
                break;
            }
            case 114: {
                // Event 114 takes the text from the bundle's "data" entry and returns early when
                // it is empty. It then subscribes a binder interactor to the destination id,
                // starts renameBinder with that text on a feed interactor for the destination, and
                // cleans up the subscriber right after starting.
                UserBinder destBinder = (UserBinder) actionEvent.getData();
                Bundle bundle = actionEvent.getBundle();
                String text;
                if (bundle != null) {
                    text = bundle.getString("data");
                } else {
                    text = null;
                }
                if (TextUtils.isEmpty(text)) {
                    return;
                }
                Log.d(TAG, "chat copy \"{}\" to binder {}:", text, destBinder.getName());
                Binder binder = new Binder();
                binder.setBoardId(destBinder.getBoardId());
                BinderInteractorContract interactor = new BinderInteractorImpl();
                interactor.setListener(null);
                interactor.setBinderIdAndSubscribe(destBinder.getBoardId(), null);
                final BinderInteractor2 messageInteractor = new BinderInteractor2Impl();
                messageInteractor.setBinderListener(binder, null);
                showProgress();
                messageInteractor.renameBinder(text, null, new Callback<Void>() {
                    @Override
                    public void onCompleted(Void response) {
                        hideProgress();
                        messageInteractor.cleanup();
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, "forwardTextMessage errorCode = {}, message = {}", errorCode, message);
                        hideProgress();
                        messageInteractor.cleanup();
                    }
                });
                interactor.cleanup();
                break;
            }
            case 115: {
                final UserBinder destBinder = (UserBinder) actionEvent.getData();
                if (todo == null || destBinder == null) {
                    return;
                }
                Log.d(TAG, "todo copy to binder: {}", destBinder.getName());
                showProgress();
                final TodoInteractor interactor = new TodoInteractorImpl();
                interactor.setTodo(todo, null);
                interactor.copyTodo(destBinder, new Callback<Void>() {
                    @Override
                    public void onCompleted(Void response) {
                        TodoHelper.copyTodoToBinder(chatInfo, destBinder, todo);
                        interactor.cleanup();
                        todo = null;
                        hideProgress();
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, "copyTodo errorCode = {}, message = {}", errorCode, message);
                        interactor.cleanup();
                        todo = null;
                        hideProgress();
                    }
                });
                break;
            }
            case 119: {
                // Event 119 acts only for module 2 with a feed interactor and a copyingFeed. The
                // resource name is made unique against the destination's arg_file_list names
                // before copying.
                Bundle bundle = actionEvent.getBundle();
                if (bundle.getInt("action_module") == 2 && feedInteractor != null && copyingFeed != null) {
                    BinderFolderVO folderVO = Parcels.unwrap(actionEvent.getBundle().getParcelable("BinderFolderVO"));
                    Folder parentFolder = folderVO != null ? folderVO.toBinderFolder() : null;
                    final UserBinder destBinder = (UserBinder) actionEvent.getData();
                    if (destBinder == null) {
                        copyingFeed = null;
                        return;
                    }
                    String uniqueName = FileHelper.getUniqueName(copyingFeed.getResourceName(), bundle.getStringArrayList("arg_file_list"));
                    feedInteractor.copyFeedResource(copyingFeed, destBinder, parentFolder, uniqueName, new Callback<Void>() {
                        @Override
                        public void onCompleted(Void response) {
                            if (view != null) {
                                view.updateBinderMember(destBinder, isCurrentBinder(destBinder));
                            }
                            copyingFeed = null;
                        }

                        @Override
                        public void onError(int errorCode, String message) {
                            Log.e(TAG, "copyFeedResource errorCode = {}, message = {}", errorCode, message);
                            if (view != null) {
                                view.showNoNetwork();
                            }
                            copyingFeed = null;
                        }
                    });
                }
                break;
            }
            case 120: {
                // Event 120 closes the view only when the bundle says it came from "CHAT", the
                // value forwardFilePaths also sets.
                Bundle bundle = actionEvent.getBundle();
                if (bundle != null && "CHAT".equals(bundle.getString("REQUEST_FROM"))) {
                    if (view != null) {
                        view.finishView();
                    }
                }
                break;
            }
        }
    }

    @Override
    public void loadMoreFeeds(final boolean isBackward, Integer count, final boolean force) {
        Log.d(TAG, "loadMoreFeeds, isBackward={}", isBackward);
        FeedItem baseFeed;
        if (!feeds.isEmpty()) {
            if (isBackward) {
                baseFeed = feeds.get(0);
            } else {
                baseFeed = feeds.get(feeds.size() - 1);
            }
        } else {
            baseFeed = null;
        }
        // A null count gives 30, a count under 30 also gives 30, and otherwise the count plus 30.
        // For example, 10 gives 30 and 45 gives 75.
        Integer backwardCount = count == null ? Integer.valueOf(30)
                : count.intValue() < 30 ? Integer.valueOf(30) : Integer.valueOf(count.intValue() + 30);
        Integer forwardCount = null;
        feedInteractor.loadBinders(baseFeed == null ? null : Long.valueOf(baseFeed.getFeedSequence()), !isBackward ? null : backwardCount,
                !isBackward ? Integer.valueOf(30) : forwardCount, new Callback<Collection<FeedItem>>() {
            @Override
            public void onCompleted(Collection<FeedItem> response) {
                if (response == null) {
                    return;
                }
                Log.d(TAG, "loadMoreFeeds, isBackward={}, count={}", isBackward, response.size());
                // Backward items go in at a rising index at the front, so the response keeps its
                // own order ahead of the existing window.
                int index = 0;
                for (FeedItem item : response) {
                    if (isBackward) {
                        feeds.add(index, item);
                        index++;
                        continue;
                    }
                    feeds.addLast(item);
                }
                // Only an empty forward response marks the end; an empty backward one changes
                // nothing.
                if (!isBackward && response.isEmpty()) {
                    reachedEnd = true;
                }
                if (view != null) {
                    view.showFeedList(new ArrayList<>(response), isBackward, force);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.d(TAG, "loadMoreFeeds, isBackward={}, error={}, message={}", isBackward, errorCode, message);
            }
        });
    }

    @Override
    public void setInboxTipShown(boolean shown) {
        Map<String, String> tags = new HashMap<>();
        tags.put("MXInboxTipShownFlag_" + MyProfileInteractorImpl.getInstance().getCurrentUser().getUserId(), shown ? "0" : "1");
        if (binderInteractor != null) {
            binderInteractor.createUniqueTags(tags, new Callback<Void>() {
                @Override
                public void onCompleted(Void response) {

                }

                @Override
                public void onError(int errorCode, String message) {

                }
            });
        }
    }

    @Override
    public void onMembersRemoved(List<Member> members) {
        checkMyselfInBinder();
        loadMembers();
    }

    @Override
    public void onBinderUpdated() {
        if (view != null) {
            updateAddButtons();
            refreshFeeds();
        }
    }

    @Override
    public void setFeedStarred(FeedItem feed, boolean locked) {
        if (feedInteractor != null) {
            showProgress();
            feedInteractor.setBinderLocked(feed, locked, new Callback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    hideProgress();
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "setFavorite errorCode = {}, message = {}", errorCode, message);
                    hideProgress();
                }
            });
        }
    }

    @Override
    public boolean resendRelationInvite() {
        if (chatController != null && chatController.getResendRelationInvitationListener() != null) {
            UserEntity2 user = getChatUser();
            if (user == null) {
                return false;
            }
            return chatController.getResendRelationInvitationListener().onResendRelationInvite(new ChatImpl(binder), user);
        }
        return false;
    }

    @Override
    public void onFeedSelected(FeedItem feedItem) {
        // Feeds created after the first unread feed are skipped
        if (feedItem.getCreatedTime() > binder.getFirstUnreadFeedTimestamp() && binder.getFirstUnreadFeedTimestamp() != 0L) {
            Log.d(TAG, "setFeedUnread: the feed create time is > first unread time, skip");
            return;
        }
        if (binderInteractor != null) {
            Log.d(TAG, "setFeedUnread feed = {}", feedItem);
            binderInteractor.setFeedUnread(feedItem, new Callback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    Log.d(TAG, "setFeedUnread onCompleted");
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "errorCode=" + errorCode + " ,message=" + message);
                }
            });
        }
    }

    @Override
    public void onFeedLiked(FeedItem feedItem) {
        if (feedInteractor != null) {
            feedInteractor.cancelUploading(feedItem, new Callback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    Log.d(TAG, "cancelUploading(), success!");
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "cancelUploading(), errorCode={}, message={}", errorCode, message);
                }
            });
        }
    }

    /**
     * Unlike refreshUnreadState, this marks the binder regardless of active. onBinderUpToDate calls
     * it with false.
     */
    @Override
    public void setEmptyState(boolean keepUnread) {
        if (binder != null) {
            binder.markAsRead(keepUnread, null);
        }
        // Clear notifications
        if (binder != null) {
            NotificationManager2.getInstance().cancelNotification(binder.getBoardId());
        }
    }

    @Override
    public void setReminderDone(BinderInfo reminder, boolean done) {
        if (reminder == null) return;
        final BinderInfoInteractor interactor = new BinderInfoInteractorImpl();
        interactor.bind(reminder, null, null, null, null);
        interactor.bookmark(done, new Callback<Void>() {
            @Override
            public void onCompleted(Void response) {
                interactor.cleanup();
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "setBookmark errorCode = {}, message = {}", errorCode, message);
                interactor.cleanup();
            }
        });
    }

    @Override
    public void scrollToLatest() {
        if (reachedEnd) {
            if (view != null) {
                view.showEmptyState();
            }
        } else {
            reloadFeeds();
        }
    }

    @Override
    public void showFeedMenu(FeedItem feedItem) {
        if (feedItem == null) return;
        BinderTodo binderTodo = feedItem.getTodo();
        if (binderTodo != null && !binderTodo.isDeleted()) {
            final TodoInteractor interactor = new TodoInteractorImpl();
            interactor.setTodo(binderTodo, null);
            interactor.deleteComment(feedItem.getTodoComment(), new Callback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    Log.i(TAG, "Todo deleteComment(), completed.");
                    if (interactor != null) {
                        interactor.cleanup();
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "Todo deleteComment(), errorCode={}, message={}", errorCode, message);
                    if (interactor != null) {
                        interactor.cleanup();
                    }
                }
            });
        }
    }

    @Override
    public void onItemChanged(UserBinder userBinder) {
        Log.d(TAG, "uploadOpenInFiles()");
        if (userBinder == null) {
            return;
        }
        UserBinder destBinder = AppResources.getInstance().getPendingBinder();
        List<Uri> uriList = AppResources.getInstance().getPendingUris();
        if (uriList != null && !uriList.isEmpty() && destBinder != null && BinderUtils.isSameBinder(userBinder, destBinder)) {
            List<String> filePaths = new ArrayList<>();
            for (Uri uri : uriList) {
                if (StringHelper.isLinkUri(uri.toString())) {
                    createUrlFile(uri.toString(), null, uri.toString());
                    continue;
                }
                if (Patterns.WEB_URL.matcher(uri.toString()).matches()) {
                    sendMessage(uri.toString(), null, 0L, null, null);
                    continue;
                }
                if ("file".equals(uri.getScheme())) {
                    String path = uri.getPath();
                    if (!TextUtils.isEmpty(path)) {
                        filePaths.add(path);
                    }
                }
            }
            if (!filePaths.isEmpty()) {
                forwardFilePaths(filePaths);
            } else {
                forwardUris(uriList);
            }
            AppResources.getInstance().clearPendingUris(null);
        }
    }

    @Override
    public void reloadFeeds() {
        Log.i(TAG, "reloadFeeds, mBaseFeedSequence = {}", baseFeedSequence);
        Long sequence = baseFeedSequence;
        Integer count = 30;
        if (sequence != null) {
            reachedEnd = false;
            loadFeedsBy(sequence, count, count);
        } else {
            Long target = targetFeedSequence;
            if (target != null) {
                String sequenceToken = feedSequenceToken;
                if (sequenceToken != null) {
                    if (binderInteractor != null) {
                        binderInteractor.fetchEntityBySequence(sequenceToken, target, new Callback<BaseEntity>() {
                            @Override
                            public void onCompleted(BaseEntity entity) {
                                if (entity == null) {
                                    return;
                                }
                                FeedItem feed;
                                if (entity instanceof FeedItem) {
                                    feed = (FeedItem) entity;
                                } else if (entity instanceof BinderTodo) {
                                    feed = ((BinderTodo) entity).getBinderFeed();
                                } else {
                                    feed = null;
                                }
                                if (feed != null) {
                                    // If the entity gave no feed, the base stays null, so the
                                    // recursive call falls through to loading the latest feeds.
                                    baseFeedSequence = feed.getFeedSequence();
                                }
                                if (view != null) {
                                    view.showFeedItem(feed);
                                }
                                feedSequenceToken = null;
                                targetFeedSequence = null;
                                // Token and target are cleared before this call, so the recursion
                                // does not fetch again. A failed fetch keeps them for the next
                                // reload.
                                reloadFeeds();
                            }

                            @Override
                            public void onError(int errorCode, String message) {

                            }
                        });
                    }
                    return;
                }
            }
            reachedEnd = true;
            loadFeedsBy(null, count, null);
        }
    }

    public void forwardFilePaths(List<String> filePaths) {
        // Sends the paths as event 123 marked as coming from "CHAT", straight to the global
        // conversation view rather than through the bus; without that view nothing happens.
        if (filePaths != null && filePaths.size() > 0) {
            ActionEvent event = new ActionEvent(filePaths, 123);
            Bundle bundle = new Bundle();
            bundle.putString("REQUEST_FROM", "CHAT");
            event.setBundle(bundle);
            if (ConversationEventHandler.getView() != null) {
                ConversationEventHandler.getView().handleEvent123(event);
            }
        }
    }

    @Override
    public void onHeaderClicked(View view) {
        if (settingsInteractor != null && BinderUtils.isAdminBinder(binder)) {
            settingsInteractor.reactivateSocialConnection(binder.getBoardId(), binder.getSocialType(), new Callback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    if (ChatPresenter.this.view != null) {
                        ChatPresenter.this.view.updateBinder(binder, true);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    if (ChatPresenter.this.view != null) {
                        ChatPresenter.this.view.updateBinder(binder, false);
                        ChatPresenter.this.view.updateBinderItem(errorCode, binder, false);
                    }
                }
            });
        }
    }

    @Override
    public void onFeedUpdated(FeedItem feed, UserBinder userBinder, long timestamp) {
        new PublicLinkFetcher(feed, timestamp).copyTo(userBinder);
    }

    public void forwardUris(List<Uri> uris) {
        // Needs a non-empty list and a global conversation view; addFiles gets the URIs with no
        // folder.
        if (uris != null && uris.size() > 0 && ConversationEventHandler.getView() != null) {
            ConversationEventHandler.getView().addFiles(uris, null);
        }
    }

    @Override
    public void sendMessage(String temp, String title, long duration, String path, List<String> noteIdList) {
        if (feedInteractor != null) {
            Iterator<Map.Entry<String, String>> entries = BBCode.getReplacements().entrySet().iterator();
            String newComment = temp;
            while (entries.hasNext()) {
                Map.Entry<String, String> entry = entries.next();
                newComment = newComment.replaceAll(entry.getKey().toString(), entry.getValue().toString());
            }
            String plainText = newComment.equals(temp) ? null : temp;
            feedInteractor.sendTextMessage(newComment, plainText, noteIdList, new Callback<Void>() {
                @Override
                public void onCompleted(Void response) {

                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "sendTextMessage errorCode = {}, message = {}", errorCode, message);
                }
            });
            if (view != null) {
                view.showMembers(noteIdList, members);
            }
        }
    }

    @Override
    public void onTagsRemoved(List<Tag> tags) {
        updateSocialSuspended(tags);
        updateInboxTip(tags);
    }

    /**
     * A chat with a live agent: the binder is an ACD one.
     */
    @Override
    public boolean isAgentChat() {
        return binder != null && binder.isAcd();
    }

    @Override
    public String getBinderId() {
        if (binder != null) {
            return binder.getBoardId();
        }
        return null;
    }

    @Override
    public void onAttachmentsAdded(String commentString, List<String> noteIdList) {
        createTodo(commentString, null, noteIdList);
    }

    @Override
    public void onBindersChanged(List<FeedItem> feeds) {
        Log.i(TAG, "onBinderFeedsCreated() feeds.size() {}", feeds.size());
        if (chatInfo != null && chatInfo.isOfficeRouting()
                && (chatInfo.getRoutingStatus() == 40L || chatInfo.getRoutingStatus() == 0L || chatInfo.getRoutingStatus() == 50L)
                && feeds != null && feeds.size() > 0) {
            for (FeedItem item : feeds) {
                if (item.isActorMyself() && item.getFeedType() != 104 && item.getFeedType() != 250) {
                    scrollToTime(10L);
                    break;
                }
            }
        }
        if (chatInfo != null && chatInfo.isOwner()) {
            syncLocalBoard();
        }
        if (view != null) {
            // The unread badge is raised only when the newest feeds are not loaded and the user is
            // not editing.
            if (!reachedEnd && !view.isEditing()) {
                view.updateUnreadBadge(true, feeds.size());
            }
            view.showRequests(feeds, reachedEnd);
            // New feeds join the local window only when it already reaches the latest feed, so the
            // window stays contiguous.
            if (reachedEnd) {
                this.feeds.addAll(feeds);
            }
            updateInviteBadge();
        }
        if (AppResources.getInstance().isNotificationEnabled() && feeds != null && feeds.size() > 0) {
            for (FeedItem item : feeds) {
                if (item.isServerFeed()) {
                    refreshUnreadState(binder.getFirstUnreadFeedTimestamp() > 0L);
                    break;
                }
            }
        }
    }

    @Override
    public void onBinderUnavailable(int code, String message) {
        if (view != null) {
            view.setPageIndex(0);
        }
    }

    @Override
    public boolean hasUnread() {
        return chatInfo != null && !chatInfo.isLocked() && !chatInfo.isReadOnly() && !TextUtils.isEmpty(chatInfo.getUrl());
    }

    @Override
    public void attachFile(final FeedItem feed, Attachment2 page) {
        if (binderInteractor != null) {
            pendingPublicPage = page;
            showProgress();
            binderInteractor.fetchPublicViewUrl(page, new InvitationInteractor() {
                @Override
                public void sendInvitation(String viewUrl, String pictureUrl, String downloadUrl) {
                    Log.d(TAG, "fetchPublicViewUrlForShare viewUrl {} pictureUrl {} downloadUrl {}", viewUrl, pictureUrl, downloadUrl);
                    if (view != null) {
                        view.showInviteRequest(feed, viewUrl, pictureUrl, downloadUrl);
                    }
                    hideProgress();
                }

                @Override
                public void reportError(int errorCode, String message) {
                    Log.e(TAG, "fetchPublicViewUrlForShare errorCode = {}, message = {}", errorCode, message);
                    if (view != null) {
                        view.showErrorCode(errorCode, message);
                    }
                    hideProgress();
                }
            });
        }
    }

    @Override
    public void onSubscribeFailed(int code, String message) {

    }

    @Override
    public void onThumbnailUpdated() {

    }

    @Override
    public void onBinderNotAccessible(int code, String message) {

    }

    @Override
    public void onBinderDeleted() {

    }

    /**
     * Subscribes to another binder and fetches the public view URL of the resource with the given sequence.
     */
    private class PublicLinkFetcher {
        /**
         * The feed the invite request is shown for once the link arrives.
         */
        private final FeedItem feed;
        /**
         * Timestamp passed to findMeetRecordByTime in the subscribed binder.
         */
        private final long sequence;
        /**
         * Each fetcher owns its interactor; release cleans it up after a failure or a finished
         * fetch.
         */
        private final BinderInteractorContract interactor;
        /**
         * Both onBinderLoaded and onBinderUpToDate call fetchShareLink, and this flag lets only
         * the first of them proceed.
         */
        private boolean fetched;

        /**
         * The listener reacts only to loading and up-to-date, which fetch, and to subscribe
         * failure, no access or unavailability, which release.
         */
        PublicLinkFetcher(FeedItem feed, long sequence) {
            this.feed = feed;
            this.sequence = sequence;
            interactor = new BinderInteractorImpl();
            interactor.setListener(new BinderInteractorContract.BinderEventListener() {
                @Override
                public void onBinderLoaded(boolean upToDate) {
                    fetchShareLink();
                }

                @Override
                public void onBinderUpToDate() {
                    fetchShareLink();
                }

                @Override
                public void onSubscribeFailed(int code, String message) {
                    release();
                }

                @Override
                public void onMemberEntered(BinderInteractorContract.SyncState syncState) {

                }

                @Override
                public void onMembersAdded(List<Member> members) {

                }

                @Override
                public void onRoutingStatusUpdated() {

                }

                @Override
                public void onThumbnailUpdated() {

                }

                @Override
                public void onMemberTyping(Member member, long timestamp) {

                }

                @Override
                public void onBinderNotAccessible(int code, String message) {
                    release();
                }

                @Override
                public void onMembersUpdated(List<Member> updateList) {

                }

                @Override
                public void onBinderDeleted() {

                }

                @Override
                public void onMembersRemoved(List<Member> removedList) {

                }

                @Override
                public void onBinderUpdated() {

                }

                @Override
                public void onBinderUnavailable(int code, String message) {
                    release();
                }
            });
        }

        /**
         * Cleans up the interactor; the fetcher holds no other resources.
         */
        private void release() {
            interactor.cleanup();
        }

        private void fetchShareLink() {
            // Later load events after the first are ignored.
            if (fetched) {
                return;
            }
            fetched = true;
            // No record at that time releases at once without touching the view.
            Attachment2 attachment2 = interactor.findMeetRecordByTime(sequence);
            if (attachment2 == null) {
                release();
                return;
            }
            // Progress is shown on the presenter and hidden on both outcomes, before the
            // interactor is released.
            showProgress();
            interactor.fetchPublicViewUrl(attachment2, new InvitationInteractor() {
                @Override
                public void sendInvitation(String viewUrl, String pictureUrl, String downloadUrl) {
                    Log.d(TAG, "fetchPublicViewUrlForShare viewUrl {} pictureUrl {} downloadUrl {}", viewUrl, pictureUrl, downloadUrl);
                    if (view != null) {
                        view.showInviteRequest(feed, viewUrl, pictureUrl, downloadUrl);
                    }
                    hideProgress();
                    release();
                }

                @Override
                public void reportError(int errorCode, String message) {
                    Log.e(TAG, "fetchPublicViewUrlForShare errorCode = {}, message = {}", errorCode, message);
                    if (view != null) {
                        view.showErrorCode(errorCode, message);
                    }
                    hideProgress();
                    release();
                }
            });
        }

        private void copyTo(UserBinder userBinder) {
            // Subscribing to the other binder starts the chain: the listener set in the
            // constructor fetches once it loads.
            interactor.setBoardAndSubscribe(userBinder, null);
        }
    }
}
