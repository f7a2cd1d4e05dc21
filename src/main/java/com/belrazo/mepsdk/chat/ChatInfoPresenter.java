/*
 * Runs the chat info screen. It keeps a MemberInfoView showing the binder's members, member count,
 * social suspension tag and action states, and it sends rename, leave, delete, remove,
 * notification and invitation actions to interactors. initialize must run first to set binder, the
 * board placeholder, the session interactor and the pin list. attachView then subscribes the
 * binder, and binder events lead through loadMembers or reloadMembers into updateMemberLists. That
 * method rebuilds memberList and extraMemberList and hands off to refreshMemberList, which queries
 * presence before pushing the merged, sorted list to the view. Most view calls check for null,
 * because detachView can clear it while async callbacks are still pending.
 */
package com.belrazo.mepsdk.chat;

import android.text.TextUtils;
import android.view.View;

import com.belrazo.binder.core.AccountProvider;
import com.belrazo.binder.service.helper.LocalBoardHelper;
import com.belrazo.binder.core.config.FeatureConfig;
import com.belrazo.binder.model.entity.Binder;
import com.belrazo.binder.model.entity.PinItem;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.Tag;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserEntity2;
import com.belrazo.binder.model.entity.UserRelation;
import com.belrazo.binder.model.interactor.BinderInteractorContract;
import com.belrazo.binder.model.interactor.BinderInteractorContract.BinderEventListener;
import com.belrazo.binder.model.interactor.BinderInteractorContract.SyncState;
import com.belrazo.binder.model.interactor.BinderInteractorContract.TagListener;
import com.belrazo.binder.model.interactor.BinderInteractorImpl;
import com.belrazo.binder.model.interactor.BinderLookup;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.interactor.UserBindersInteractorImpl;
import com.belrazo.binder.model.interactor.UserRelationInteractorImpl;
import com.belrazo.binder.ui.util.BinderUtils;
import com.belrazo.binder.ui.util.ShareUtils;
import com.belrazo.core.BinderListener;
import com.belrazo.core.CollectionListener;
import com.belrazo.core.ContactCache;
import com.belrazo.core.ContactCache.RelationListener;
import com.belrazo.core.ContactManager;
import com.belrazo.core.FeatureFlags;
import com.belrazo.core.PinList;
import com.belrazo.core.PresenceManager;
import com.belrazo.core.SessionManager;
import com.belrazo.mepsdk.R;
import com.belrazo.binder.config.AppConfig;
import com.belrazo.sdk.chat.impl.ChatControllerImpl;
import com.belrazo.sdk.chat.impl.ChatImpl;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * The constructor registers this class as chatInteractor's TagListener, so tag add, update and
 * remove events each re-run applySettings.
 */
class ChatInfoPresenter implements MemberInfoPresenter, TagListener {
    static final String TAG = "ChatInfoPresenter";
    MemberInfoView view;
    /**
     * False until the subscription reports loaded or up to date, and reset by attachView. While
     * false, ownership, admin-binder and title checks read the UserBinder from initialize instead
     * of the synced board.
     */
    private boolean upToDate = false;

    UserBinder binder;
    /**
     * Starts in initialize as a new Binder carrying only the board id; updateMemberLists and
     * several checks read its members, owner and flags.
     */
    Binder board;

    private UserRelation currentUser;

    /**
     * Holds the fetched members that did not go into the view's active list; its size is passed to
     * the view as the split point of the merged list.
     */
    private final List<Member> memberList = new ArrayList<>();
    /**
     * Holds the board members kept by the filter in updateMemberLists, plus org members and bots
     * in some cases, minus anything already in memberList.
     */
    private final List<Member> extraMemberList = new ArrayList<>();

    /**
     * Receives subscription events from chatInteractor. Most member changes end in loadMembers, so
     * both lists are rebuilt from a fresh fetch rather than patched.
     */
    private final BinderEventListener binderListener = new BinderEventListener() {

        @Override
        public void onMembersAdded(List<Member> addedMembers) {
            Log.d(TAG, "onBinderMembersCreated()");
            loadMembers(false);
        }

        @Override
        public void onBinderDeleted() {
            Log.d(TAG, "onBinderDeleted");
            if (view != null) {
                view.refreshList();
            }
        }

        @Override
        public void onBinderLoaded(boolean upToDate) {
            Log.d(TAG, "onBinderLoadSuccess, upToDate={}", upToDate);
            // Sets the field to true whatever the argument is, so from the first load onward the
            // getters read board instead of binder.
            ChatInfoPresenter.this.upToDate = true;

            // Tag subscription starts only once the binder has loaded; its result goes through
            // applySettings just like later tag events.
            chatInteractor.subscribeTags(new Callback<List<Tag>>() {

                @Override
                public void onCompleted(List<Tag> settings) {
                    applySettings(settings);
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                }
            });

            // memberCountListener only adds or subtracts deltas, so the count is seeded here from
            // the pin list's current size.
            presenceManager.setListener(memberCountListener);
            memberCount = presenceManager.getItems().size();
            if (view != null) {
                view.showMemberCount(memberCount);
            }

            autoJoinBinder(binder);

            if (view != null) {
                view.showEmptyState();
                view.showAddMemberDialog();
                view.clearSelection();
                view.hideEmptyState();
                // Subscribes to member updates; each delivered list rebuilds both lists through
                // updateMemberLists.
                reloadMembers();
                updateActionButtons();
            }
        }

        @Override
        public void onMembersUpdated(List<Member> updatedMembers) {
            Log.d(TAG, "onBinderMembersUpdated()");
            if (view != null) {
                view.showEmptyState();
            }

            loadMembers(false);
            updateActionButtons();
        }

        @Override
        public void onBinderUpToDate() {
            Log.d(TAG, "onBinderUpToDate");
            upToDate = true;

            loadMembers(false);
            autoJoinBinder(binder);
        }

        @Override
        public void onMembersRemoved(List<Member> deletedMembers) {
            Log.d(TAG, "onBinderMembersDeleted()");
            // A removal that includes the current user passes true, so loadMembers checks whether
            // the user is still in the fetched list before rebuilding.
            boolean isLeft = false;
            for (Member member : deletedMembers) {
                if (member.isMyself()) {
                    isLeft = true;
                    break;
                }
            }
            Log.d(TAG, "isLeft = {}", isLeft);
            loadMembers(isLeft);
        }

        @Override
        public void onSubscribeFailed(int resCode, String errorMessage) {
        }

        @Override
        public void onThumbnailUpdated() {
        }

        @Override
        public void onMemberTyping(Member member, long lastAccessTime) {
        }

        @Override
        public void onBinderUnavailable(int errorCode, String errorMsg) {
        }

        @Override
        public void onRoutingStatusUpdated() {
        }

        @Override
        public void onBinderNotAccessible(int errorCode, String errorMsg) {

        }

        @Override
        public void onMemberEntered(SyncState syncState) {
        }

        @Override
        public void onBinderUpdated() {
            Log.d(TAG, "onBinderUpdated");
            if (view != null) {
                view.showEmptyState();
                view.showAddMemberDialog();
                updateActionButtons();
            }
        }

    };

    /**
     * Orders the current user first and standard users before the others. Among standard users,
     * those who are neither manager nor guest come before managers and guests, and ties fall back
     * to case-insensitive name order. Example: myself, standard Ann, standard manager Bob and
     * non-standard Cy sort as myself, Ann, Bob, Cy.
     */
    private final Comparator<Member> memberComparator = new Comparator<Member>() {

        @Override
        public int compare(Member item1, Member item2) {
            if (item1.isMyself()) {
                return -1;
            }

            if (item2.isMyself()) {
                return 1;
            }

            if (item1.isStandardUser() && !item2.isStandardUser()) {
                return -1;
            }

            if (!item1.isStandardUser() && item2.isStandardUser()) {
                return 1;
            }

            if (item1.isStandardUser() && item2.isStandardUser()) {
                if ((item1.isManager() || item1.isGuest()) &&
                        !item2.isManager() && !item2.isGuest()) {
                    return 1;
                }

                if (!item1.isManager() && !item1.isGuest() &&
                        (item2.isManager() || item2.isGuest())) {
                    return -1;
                }
            }

            return item1.getName().compareToIgnoreCase(item2.getName());
        }
    };

    /**
     * Registered in initialize for relation binders with a cached relation. On a relation change
     * it re-merges both lists and updates the view at once, without the presence query that
     * refreshMemberList makes.
     */
    private final RelationListener contactListener = new RelationListener() {

        @Override
        public void onRelationUpdated(UserRelation relation) {
            if (view != null) {
                view.showEmptyState();

                List<Member> members = new ArrayList<>(memberList.size() + extraMemberList.size());
                members.addAll(memberList);
                members.addAll(extraMemberList);

                Collections.sort(members, memberComparator);
                // Only relation binders are split through filterAndShowMembers here, while
                // refreshMemberList also splits inbox binders.
                if (binder.isRelation()) {
                    filterAndShowMembers(members);
                } else {
                    view.updateMemberList(members, memberList.size(), null, 0);
                }

                updateActionButtons();
            }
        }

        @Override
        public void onRelationStatusChanged(UserRelation relation) {
            updateActionButtons();
        }
    };

    /**
     * Tracks the pin list's size as items arrive or leave; updates are ignored because they do not
     * change the count.
     */
    private CollectionListener<PinItem> memberCountListener = new CollectionListener<PinItem>() {
        @Override
        public void onItemsAdded(Collection<PinItem> itemsAdded) {
            memberCount += itemsAdded.size();
            if (view != null) {
                view.showMemberCount(memberCount);
            }
        }

        @Override
        public void onItemsUpdated(Collection<PinItem> itemsUpdated) {

        }

        @Override
        public void onItemsRemoved(Collection<PinItem> itemsRemoved) {
            memberCount -= itemsRemoved.size();
            if (view != null) {
                view.showMemberCount(memberCount);
            }
        }
    };

    /**
     * Seeded in onBinderLoaded and afterwards changed only by memberCountListener deltas.
     */
    private int memberCount;
    /**
     * Whether the current user is a bot user, read once at construction; isEditable returns it,
     * and several checks branch on it.
     */
    private final boolean fullAccess;

    /**
     * Used only by showMemberCount to set the binder's push notification level.
     */
    private final BinderLookup notificationSettings;

    private UserRelationInteractorImpl sessionInteractor;

    private ContactManager contactList;
    private BinderListener<UserRelation> orgMemberListener;

    /**
     * Refreshes presence statuses for memberList before each view update in refreshMemberList.
     */
    private final PresenceManager presenceQuery;
    private final ContactCache userManager;

    final BinderInteractorContract chatInteractor;

    private ChatControllerImpl chatController;

    /**
     * PinList created in initialize for the board id. Its size seeds memberCount, and cleanup
     * refreshes it and then drops it.
     */
    private PinList presenceManager;
    /**
     * Set in initialize from binder.isConversation(). isBlocked returns it, and when it is true
     * updateMemberLists keeps every board member.
     */
    private boolean isRestricted;

    ChatInfoPresenter() {
        fullAccess = MyProfileInteractorImpl.getInstance().getCurrentUser().isBotUser();
        notificationSettings = new UserBindersInteractorImpl();
        chatInteractor = new BinderInteractorImpl();
        chatInteractor.setListeners(binderListener, this);

        presenceQuery = SessionManager.getInstance().getPresenceManager();
        userManager = SessionManager.getInstance().getContactCache();
    }

    /**
     * Returns null until initialize has set binder and sessionInteractor. Social type 0 looks up
     * the relation in the contact cache, and any other social type takes the binder's peer.
     */
    private UserEntity2 getCurrentContact() {
        if (sessionInteractor == null || binder == null) {
            return null;
        }

        if (binder.getSocialType() == 0) {
            return SessionManager.getInstance().getContactCache().getRelation(binder);
        } else {
            return BinderUtils.getPeer(binder);
        }
    }

    /**
     * Only the first tag with this name is applied. Its value "1" sets isSocialSuspended and any
     * other value clears it; the admin visibility, member list and edit state are then refreshed.
     * A null list or no matching tag changes nothing.
     */
    private void applySettings(List<Tag> settings) {
        if (settings == null) {
            return;
        }

        for (Tag tag : settings) {
            if (tag.getName().equals("API_BELRAZO_SOCIAL_SUSPENDED")) {
                isSocialSuspended = "1".equals(tag.getValue());

                if (view != null) {
                    view.setAdminVisible(isSocialSuspended);
                }
                refreshMemberList();
                updateActionButtons();
                break;
            }
        }
    }

    private boolean isSocialSuspended;

    /**
     * Fetches members through chatInteractor, and errors are ignored. With leftBinder true, a
     * fetched list without the current user means the user is no longer a member, so only the
     * view's list refresh runs and the member lists are left as they were.
     */
    private void loadMembers(final boolean leftBinder) {
        if (chatInteractor != null) {
            chatInteractor.retrieveMembers(false, new Callback<List<Member>>() {

                @Override
                public void onCompleted(List<Member> members) {
                    if (leftBinder) {
                        boolean deleted = true;
                        for (Member member : members) {
                            if (member.isMyself()) {
                                deleted = false;
                                break;
                            }
                        }

                        if (deleted) {
                            Log.i(TAG, "I was deleted or leave from this binder");
                            if (view != null) {
                                view.refreshList();
                            }
                            return;
                        }

                        updateMemberLists(members);
                    } else {
                        updateMemberLists(members);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                }

            });
        }
    }

    private void updateMemberLists(List<Member> members) {
        List<Member> activeMembers = new ArrayList<>();
        List<Member> inactiveMembers = new ArrayList<>();
        if (members != null) {
            for (Member member : members) {
                // Active members go to the view at once, except the standard users of a private
                // board. Those join every inactive member in memberList.
                if (member.isActive() && !(board.isPrivate() && member.isStandardUser())) {
                    activeMembers.add(member);
                } else {
                    inactiveMembers.add(member);
                }
            }
        }

        if (view != null) {
            int displayMemberCount =  activeMembers.size();
            view.showMembers(activeMembers, displayMemberCount);
        }

        memberList.clear();
        memberList.addAll(inactiveMembers);

        extraMemberList.clear();
        // The list returned by board.getMembers() is filtered through its own iterator, and
        // whatever survives is copied into extraMemberList.
        List<Member> extraMembers = board.getMembers();
        Iterator<Member> iterator = extraMembers.iterator();
        // Standard users are always kept, and every member is kept while isRestricted is true.
        // Otherwise a non-standard member survives only as a bot in a conversation or private
        // board seen by a non-bot user. Example: a private board with standard A, bot B and
        // non-bot C, seen by a non-bot user, keeps A and B.
        while (iterator.hasNext()) {
            Member member = iterator.next();
            if (member.isStandardUser()) {
                continue;
            }

            if (!isRestricted) {
                if (board.isConversation() || board.isPrivate()) {
                    // Non-bot users keep the bot members of conversations and private binders
                    if (!fullAccess && member.isBotUser()) {
                        continue;
                    }
                }
            } else {
                continue;
            }
            iterator.remove();
        }

        extraMemberList.addAll(extraMembers);

        // Bot users also see the org members of a conversation
        if (board.isConversation() && MyProfileInteractorImpl.getInstance().getCurrentUser().isBotUser()) {
            List<Member> orgMembers = board.getOrgMembers();
            for (Member orgMember : orgMembers) {
                if (!extraMemberList.contains(orgMember)) {
                    extraMemberList.add(orgMember);
                }
            }
        }
        // Admin binders also list their bots
        if (BinderUtils.isAdminBinder(board)) {
            List<Member> admins = board.getBots();
            for (Member admin : admins) {
                if (!extraMemberList.contains(admin) && admin.isBotUser()) {
                    extraMemberList.add(admin);
                }
            }
        }
        // The fetched members are in memberList already, so each member shows once.
        extraMemberList.removeAll(memberList);

        // Sorting, the presence query and the final view update happen in refreshMemberList after
        // both lists are rebuilt.
        refreshMemberList();
        if (view != null) {
            view.showEmptyState();
            view.clearSelection();
            view.hideEmptyState();
        }
    }

    /**
     * Called from onBinderLoaded while a view is attached; errors are ignored.
     */
    private void reloadMembers() {
        chatInteractor.subscribeMembersCallback(new Callback<List<Member>>() {

            @Override
            public void onCompleted(List<Member> members) {
                updateMemberLists(members);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
            }

        });
    }

    /**
     * After sync, true when the board has an owner whose role is 0; before sync, true when the
     * binder status is 0. isChecked returns false without this.
     */
    private boolean hasOwnershipAccess() {
        if (upToDate) {
            Member owner = board.getOwner();
            return owner != null && owner.getRole() == 0;
        } else {
            return binder.getStatus() == 0;
        }
    }

    /**
     * Sorts both lists, then asks presence for statuses of the memberList members. Success and
     * failure run the same task, so a failed presence query still updates the view. The task
     * merges and sorts again, splits relation and inbox binders through filterAndShowMembers, and
     * otherwise passes the full list with memberList.size() as the split point.
     */
    private void refreshMemberList() {
        Collections.sort(memberList, memberComparator);
        Collections.sort(extraMemberList, memberComparator);

        final Runnable refreshTask = () -> {
            if (view != null) {
                List<Member> fullList = new ArrayList<>(memberList.size() + extraMemberList.size());
                fullList.addAll(memberList);
                fullList.addAll(extraMemberList);

                Collections.sort(fullList, memberComparator);
                if (binder.isRelation() || binder.isInbox()) {
                    filterAndShowMembers(fullList);
                } else {
                    view.updateMemberList(fullList, memberList.size(), null, 0);
                }
                view.hideProgress();
            }
        };

        presenceQuery.refreshStatuses(memberList, new Callback<Void>() {
            @Override
            public void onCompleted(Void ret) {
                Log.d(TAG, "query presence status successfully.");
                refreshTask.run();
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.d(TAG, "query presence status failed, code={}, msg={}", errorCode, message);
                refreshTask.run();
            }
        });
    }

    /**
     * Editing needs a non-local binder plus a client who is pending (10) or left (20), or social
     * suspension on an unlocked board.
     */
    private void updateActionButtons() {
        if (view != null) {
            // Example: a local binder is never editable, even with role 10. A non-local binder
            // with any other role is editable only while social suspension is set and the board is
            // unlocked.
            int role = BinderUtils.getBinderType(binder);
            boolean editable = !binder.isLocal()
                    && (role == 10
                    || role == 20
                    || (isSocialSuspended && !board.isLocked()));
            view.setEditable(editable);
        }
    }

    /**
     * Runs on load and on up-to-date; a binder with status 10 is accepted through a user-binders
     * interactor, and the outcome is only logged.
     */
    private void autoJoinBinder(UserBinder binder) {
        if (binder.getStatus() == 10) {
            Log.d(TAG, "acceptBinder(): auto join to the binder");
            InteractorFactory.getInstance().makeUserBindersInteractor().acceptBinder(binder, new Callback<Void>() {

                @Override
                public void onCompleted(Void result) {
                    Log.i(TAG, "acceptBinder: success");
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.w(TAG, "acceptBinder: errorCode={}, message={}", errorCode, errorMessage);
                }

            });
        }
    }

    /**
     * Shows standard users and bots first and leaves the rest in the passed list, which removeAll
     * changes, so callers pass a fresh merged copy. Shown non-managers count, and managers count
     * only as bots of an admin binder. Example: standard A, standard manager B, bot manager C in
     * an admin binder and non-bot D give A, B, C with count 2, and the rest D. An empty or null
     * list updates nothing.
     */
    private void filterAndShowMembers(List<Member> members) {
        if (members != null && !members.isEmpty()) {
            List<Member> shownMembers = new ArrayList<>();
            Iterator<Member> it = members.iterator();
            int displayMemberCount = 0;
            while (it.hasNext()) {
                Member item = it.next();
                if (item.isStandardUser() || (item.isBotUser())) {
                    shownMembers.add(item);
                    if (!item.isManager()) {
                        displayMemberCount++;
                    } else {
                        // Managers are counted only as bots of an admin user binder
                        if (item.isBotUser() && BinderUtils.isAdminBinder(binder)) {
                            displayMemberCount++;
                        }
                    }
                }
            }

            members.removeAll(shownMembers);
            if (view != null) {
                view.updateMemberList(shownMembers, displayMemberCount, members, members.size());
            }
        }
    }

    /**
     * Returns early before initialize has set binder and sessionInteractor, and the retry
     * listeners call it again. For social type 0 it calls confirmRelation when
     * isConversationEnabled is false and the relation has an email, and otherwise shows the menu.
     * Other social types resend the invitation to the binder's peer, or show the conversation with
     * false when there is no peer.
     */
    @Override
    public void onAvatarClicked(final View v) {
        if (sessionInteractor == null || binder == null) {
            return;
        }

        if (binder.getSocialType() == 0) {
            if (!isConversationEnabled() && currentUser != null && !TextUtils.isEmpty(currentUser.getEmail())) {
                UserRelation currentContact = SessionManager.getInstance().getContactCache().getRelation(binder);
                sessionInteractor.confirmRelation(currentContact, true, new OwnerClickCallback(this, v));
            } else {
                if (view != null) {
                    view.showMenu(v);
                }
            }
        } else {
            final UserEntity2 contact = BinderUtils.getPeer(binder);
            if (contact == null) {
                if (view != null) {
                    view.showConversation(binder, false);
                }
                return;
            }

            sessionInteractor.resendSocialInvitation(contact.getUserId(),
                    contact.getEmail(),
                    contact.getPhoneNumber(),
                    binder.getSocialType(),
                    new ContactClickCallback(this, v));
        }
    }


    @Override
    public void onTagsAdded(List<Tag> settings) {
        applySettings(settings);
    }

    /**
     * Deletes the binder through chatInteractor with progress shown. Success hides progress and
     * refreshes the list, while failure only hides progress.
     */
    @Override
    public void dismissDialog() {
        if (view != null) {
            view.showProgress();
        }
        chatInteractor.deleteBinder(new Callback<Void>() {

            @Override
            public void onCompleted(Void ret) {
                Log.d(TAG, "leave conversation[binder={}] successfully.", binder.getBoardId());
                if (view != null) {
                    view.hideProgress();
                    view.refreshList();
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.d(TAG, "leave conversation[binder={}] failed, error={}, msg={}.",
                        binder.getBoardId(), errorCode, message);
                if (view != null) {
                    view.hideProgress();
                }
            }
        });

    }

    /**
     * True only for a non-bot user in an active binder that is neither a conversation nor a
     * relation, when isDeactivated reports the current user as owner.
     */
    @Override
    public boolean isAdmin() {
        return !fullAccess
                && !binder.isConversation()
                && !binder.isRelation()
                && isDeactivated()
                && !binder.isInactive();
    }

    /**
     * False unless chat is enabled in the feature flags and the enable_todo resource is on; then
     * it is the inverse of isSelf.
     */
    @Override
    public boolean isOwner() {
        if (!SessionManager.getInstance().getFeatureFlags().isChatEnabled()) {
            return false;
        }
        if (!FeatureConfig.getInstance().isEnabled(R.bool.enable_todo)) {
            return false;
        }
        return !isSelf();
    }

    /**
     * Returns false for restricted, inactive or conversation binders and whenever isDeactivated is
     * true. Non-bot users then get the meet setting. Bot users get true only in a relation binder
     * with no cached relation while the meet feature is on.
     */
    @Override
    public boolean isMuted() {
        if (BinderUtils.isRestrictedBinder(chatInteractor.getBinder())) {
            return false;
        }

        if (binder.isInactive()) {
            return false;
        }

        if (binder.isConversation()) {
            return false;
        }

        if (isDeactivated()) {
            return false;
        }

        if (!fullAccess) {
            return AppConfig.isMeetFeatureOn();
        }

        if (!binder.isRelation()) {
            return false;
        }

        UserRelation contact = userManager.getRelation(binder);
        if (contact == null) {
            if (AppConfig.isMeetFeatureOn()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Bot users always get false, and other users get the audio-only flag.
     */
    @Override
    public boolean canRemoveMember() {
        if (!fullAccess) {
            return SessionManager.getInstance().getFeatureFlags().isAudioOnly();
        }
        return false;
    }

    public boolean isConversationEnabled() {
        return SessionManager.getInstance().getSession().getSettings().isEnabled();
    }

    /**
     * Sets the binder's push notification level and compares it first with getMemberCount.
     * Example: with a current level of 2, a call with 2 returns at once, while 3 shows progress
     * and calls setNotificationLevel.
     */
    @Override
    public void showMemberCount(final int level) {
        if (getMemberCount() == level) {
            return;
        }

        if (view != null) {
            view.showProgress();
        }
        notificationSettings.setNotificationLevel(binder, level, new Callback<Void>() {
            @Override
            public void onCompleted(Void ret) {
                Log.d(TAG, "update notification level[binder={}, level={}] successfully.", binder.getBoardId(), level);
                if (view != null) {
                    view.showAddMemberDialog();
                    view.hideProgress();
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.d(TAG, "update notification level[binder={}, level={}] failed, error={}, msg={}",
                        binder.getBoardId(), level, errorCode, message);
                if (view != null) {
                    view.hideProgress();
                }
            }
        });
    }

    @Override
    public boolean isEditable() {
        return fullAccess;
    }

    /**
     * Renames the binder through chatInteractor with progress shown; a failure only logs and hides
     * progress.
     */
    @Override
    public void setTitle(final String title) {
        if (view != null) {
            view.showProgress();
        }
        Log.d(TAG, "renameConversation(), name: {}", title);
        chatInteractor.renameBinder(title, new Callback<Void>() {
            @Override
            public void onCompleted(Void ret) {
                Log.d(TAG, "rename conversation[binder={}, name={}] successfully.", binder.getBoardId(), title);
                if (view != null) {
                    view.showEmptyState();
                    view.hideProgress();
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.d(TAG, "rename conversation[binder={}, name={}] failed, error={}, msg={}.",
                        binder.getBoardId(), title, errorCode, message);
                if (view != null) {
                    view.hideProgress();
                }
            }
        });
    }

    /**
     * True only for a non-bot user in an active binder whose board allows invites, with the
     * canView and isUnlocked flags set and a board that is not private. The last three operands
     * are local booleans, so & gives the same result as &&.
     */
    @Override
    public boolean isSelectable() {
        boolean canInvite = SessionManager.getInstance().getFeatureFlags().canView();
        boolean isUnlocked = SessionManager.getInstance().getFeatureFlags().isUnlocked();
        boolean isPrivate = board != null && board.isPrivate();
        return !fullAccess &&
                BinderUtils.canInviteMembers(board) &&
                !binder.isInactive() &&
                canInvite & isUnlocked & !isPrivate;
    }

    /**
     * A null member is ignored. RemoveMemberCallback handles the result, and its retry listener
     * calls this method again with the same member.
     */
    @Override
    public void setMember(final Member member) {
        if (member == null) {
            return;
        }

        chatInteractor.removeMember(member, new RemoveMemberCallback(this, member));
    }

    /**
     * Each guard returns false: restricted, inactive, read-only or chat binders, social
     * suspension, a conversation binder through isBlocked, no ownership access, or members not
     * allowed by the flags. Past these guards, bot users are refused only in relation binders.
     */
    @Override
    public boolean isChecked() {
        FeatureFlags flags = SessionManager.getInstance().getFeatureFlags();
        if (BinderUtils.isRestrictedBinder(chatInteractor.getBinder())) {
            return false;
        }

        if (binder.isInactive()) {
            return false;
        }

        if (binder.isReadOnly()) {
            return false;
        }

        if (BinderUtils.isChatBinder(binder) ||
                isSocialSuspended ||
                isBlocked() ||
                !hasOwnershipAccess()) {
            return false;
        }

        if (!flags.isMemberAllowed()) {
            return false;
        }

        return !binder.isRelation() || !fullAccess;
    }

    @Override
    public void detachView() {
        // Async callbacks that check view for null skip their UI work from here on.
        view = null;
    }

    /**
     * Releases the interactor, the relation and org member listeners, the session interactor and
     * the pin list. With sessionInteractor null, later avatar and more clicks return early.
     */
    @Override
    public void cleanup() {
        chatInteractor.cleanup();
        if (currentUser != null) {
            userManager.removeRelationListener(currentUser, contactListener);
        }
        if (contactList != null) {
            contactList.removeOrgMemberListener(orgMemberListener);
        }
        if (sessionInteractor != null) {
            sessionInteractor.cleanup();
            sessionInteractor = null;
        }

        if (presenceManager != null) {
            presenceManager.refresh();
            presenceManager = null;
        }
    }

    @Override
    public Binder getUser() {
        // Returns the interactor's synced binder, not board.
        return (chatInteractor == null) ? null : chatInteractor.getBinder();
    }

    /**
     * Must run before attachView. For relation binders it registers contactListener and an org
     * member listener. On creation events that listener re-reads the relation when its status is 0
     * and refreshes the empty state. It then builds board with only the board id, initializes
     * sessionInteractor, looks up the ChatController registered under the board id, and creates
     * the pin list.
     */
    @Override
    public void initialize(UserBinder data) {
        binder = data;

        if (binder.isRelation()) {
            currentUser = userManager.getRelation(binder);

            if (currentUser != null) {
                userManager.addRelationListener(currentUser, contactListener);
            }

            contactList = SessionManager.getInstance().getContactManager();
            orgMemberListener = new BinderListener<UserRelation>() {
                @Override
                public void onCreated(Collection<UserRelation> itemsAdded) {
                    if ((currentUser != null) && (currentUser.getRelationStatus() == 0)) {
                        currentUser = userManager.getRelation(binder);
                    }
                    if (view != null) {
                        view.showEmptyState();
                    }
                }

                @Override
                public void onUpdated(Collection<UserRelation> itemsUpdated) {

                }

                @Override
                public void onLoaded(Collection<UserRelation> itemsChanged) {

                }

                @Override
                public void onDeleted(Collection<UserRelation> itemsRemoved) {

                }
            };
            contactList.addOrgMemberListener(orgMemberListener);
        }

        isRestricted = binder.isConversation();

        board = new Binder();
        board.setBoardId(binder.getBoardId());
        sessionInteractor = new UserRelationInteractorImpl();
        sessionInteractor.initialize(AccountProvider.getBinderSdk(), null);

        chatController = (ChatControllerImpl) ActionListenerManager.getInstance()
                .getObject(binder.getBoardId(), "ChatController");
        presenceManager = new PinList(AccountProvider.getBinderSdk(), binder.getBoardId());
    }

    @Override
    public void onTagsUpdated(List<Tag> updatedSettingList) {
        applySettings(updatedSettingList);
    }

    @Override
    public String getEmail() {
        return board.getEmail();
    }

    /**
     * A bot user in an inactive binder sees the admin member's display name when there is one.
     * Otherwise the title comes from the synced board once up to date, and from the binder name
     * before that.
     */
    @Override
    public String getTitle() {
        if (binder.isInactive() && MyProfileInteractorImpl.getInstance().getCurrentUser().isBotUser()) {
            Member member = BinderUtils.getAdminMember(board);
            if (member != null) {
                return ShareUtils.getDisplayName(member);
            }
        }

        if (upToDate) {
            return BinderUtils.getBinderTitle(board);
        }
        return BinderUtils.getBinderName(binder);
    }

    @Override
    public boolean isSelf() {
        // Checks the synced board after sync and the initial UserBinder before it.
        if (upToDate) {
            return BinderUtils.isAdminBinder(board);
        } else {
            return BinderUtils.isAdminBinder(binder);
        }
    }

    @Override
    public boolean isDeactivated() {
        // After sync with a known owner, reports whether that owner is the current user; in every
        // other case binder.isOwner() decides.
        if (upToDate) {
            UserEntity2 owner = board.getOwner();
            if (owner != null) {
                return owner.isMyself();
            }
        }
        return binder.isOwner();
    }

    @Override
    public int getMemberCount() {
        // Returns the push notification level, which showMemberCount compares against the
        // requested level.
        return binder.getPushNotificationLevel();
    }

    /**
     * Local boards are deleted through LocalBoardHelper without progress, and other boards through
     * chatInteractor with progress shown. Both refresh the list on success.
     */
    @Override
    public void refresh() {
        if (board != null && board.isLocal()) {
            LocalBoardHelper.deleteLocalBoard(board.getBoardId(), new Callback<Void>() {

                @Override
                public void onCompleted(Void result) {
                    Log.i(TAG, "deleteLocalBoard: ");
                    if (view != null) {
                        view.refreshList();
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.e(TAG, "deleteLocalBoard: errorCode={}, message={}", errorCode, errorMsg);
                }

            });
        } else {
            if (view != null) {
                view.showProgress();
            }

            chatInteractor.deleteBinder(new Callback<Void>() {
                @Override
                public void onCompleted(Void result) {
                    Log.i(TAG, "deleteBinder: ");
                    if (view != null) {
                        view.hideProgress();
                        view.refreshList();
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "deleteBinder: errorCode={}, message={}", errorCode, errorMessage);
                    if (view != null) {
                        view.hideProgress();
                    }
                }
            });
        }
    }

    /**
     * Reads the interactor's binder, not board, and returns isAllowed of the current user's member
     * entry. It is false when there is no binder or the user is not listed.
     */
    @Override
    public boolean isEnabled() {
        Binder board = chatInteractor.getBinder();
        if (board == null) {
            return false;
        }

        List<Member> members = board.getMembers();
        for (Member member : members) {
            if (member.isMyself()) {
                return member.isAllowed();
            }
        }
        return false;
    }

    /**
     * Asks the chat controller's resend-relation-invitation listener, when both exist, about this
     * binder and the current contact; without a contact the result is false.
     */
    @Override
    public boolean isLoading() {
        if (chatController != null) {
            if (chatController.getResendRelationInvitationListener() != null) {
                UserEntity2 contact = getCurrentContact();
                if (contact == null) {
                    return false;
                }
                return chatController.getResendRelationInvitationListener()
                        .onResendRelationInvite(new ChatImpl(binder), contact);
            }
        }
        return false;
    }

    /**
     * Returns false when the resend-invite callback says it cannot show, when the board is locked,
     * or in an admin binder when the relation is disabled. With no relation, an admin binder also
     * returns false when the user's member is a guest or manager. The binder branch applies only
     * before initialize has created board.
     */
    @Override
    public boolean isHidden() {
        if (chatController != null) {
            if (chatController.getResendInviteCallback() != null) {
                if (!chatController.getResendInviteCallback().canShowResendInviteView()) {
                    return false;
                }
            }
        }

        if (board != null) {
            if (board.isLocked()) {
                return false;
            }

            if (BinderUtils.isAdminBinder(board)) {
                if (currentUser != null) {
                    if (currentUser.isDisabled()) {
                        return false;
                    }
                } else {
                    Member member = ContactCache.getMyMember(board);
                    if (member != null && (member.isGuest() || member.isManager())) {
                        return false;
                    }
                }
            }
        } else if (binder != null) {
            if (binder.isInactive()) {
                return false;
            }

            if (BinderUtils.isAdminBinder(binder)) {
                if (currentUser != null) {
                    if (currentUser.isDisabled()) {
                        return false;
                    }
                } else {
                    Member member = ContactCache.getMyMember(board);
                    if (member != null && (member.isGuest() || member.isManager())) {
                        return false;
                    }
                }
            }
        }

        return true;
    }

    @Override
    public void setVisible(boolean visible) {
        // Only becoming visible re-runs refreshMemberList and resets the view, and hiding does
        // nothing.
        if (visible) {
            refreshMemberList();
            if (view != null) {
                view.showEmptyState();
                view.showAddMemberDialog();
                view.clearSelection();
                view.hideEmptyState();
            }
        }
    }

    /**
     * In admin binders it calls reactivateSocialConnection with InviteClickCallback, whose retry
     * listener calls back into this method.
     */
    @Override
    public void onMoreClicked(final View v) {
        if (sessionInteractor == null) {
            return;
        }

        if (BinderUtils.isAdminBinder(binder)) {
            sessionInteractor.reactivateSocialConnection(binder.getBoardId(),
                    binder.getSocialType(),
                    new InviteClickCallback(this, v));
        }
    }

    /**
     * Requires an attached view, because the view is used without a null check. KickMemberCallback
     * hides progress and offers a retry that calls this method again.
     */
    @Override
    public void updateMember(Member member) {
        view.showProgress();
        chatInteractor.setMemberAsOwner(member, new KickMemberCallback(this, member));
    }

    @Override
    public boolean isBlocked() {
        return isRestricted;
    }

    @Override
    public void onTagsRemoved(List<Tag> updatedSettingList) {
        applySettings(updatedSettingList);
    }

    /**
     * Shows progress, resets upToDate and subscribes chatInteractor to the binder, which starts
     * the binderListener events; initialize must have set binder first.
     */
    @Override
    public void attachView(MemberInfoView view) {
        this.view = view;
        view.showProgress();

        upToDate = false;
        chatInteractor.setBoardAndSubscribe(binder, null);
    }

    /**
     * Returns the social suspension state read from tags in applySettings.
     */
    @Override
    public boolean isJoined() {
        return isSocialSuspended;
    }

}
