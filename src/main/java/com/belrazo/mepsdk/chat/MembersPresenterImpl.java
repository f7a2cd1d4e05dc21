/*
 * Keeps the member list for one binder current and carries out member actions for a
 * BinderChatView. initialize subscribes an interactor whose event listener reloads members on
 * binder, member and load events. Each load passes through rebuildMemberLists, which adds joined
 * members, contacts and bot subscribers from membersModel to the returned members; queryPresence
 * then refreshes presence and sends one sorted list to the view. Remove and make-owner requests go
 * to the interactor with static callback classes that reach the view through the presenter, show a
 * retry dialog on error, and re-run the same request when retry is pressed. The view can be null
 * at any time, and the callbacks check for that.
 */
package com.belrazo.mepsdk.chat;

import android.content.DialogInterface;

import com.belrazo.binder.model.entity.Binder;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.BinderInteractorContract;
import com.belrazo.binder.model.interactor.BinderInteractorContract.BinderEventListener;
import com.belrazo.binder.model.interactor.BinderInteractorContract.SyncState;
import com.belrazo.binder.model.interactor.BinderInteractorImpl;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.ui.util.BinderUtils;
import com.belrazo.core.FeatureFlags;
import com.belrazo.core.PresenceManager;
import com.belrazo.core.SessionManager;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

class MembersPresenterImpl implements BinderChatPresenter {
    static final String TAG = "MembersPresenterImpl";
    /**
     * Used for the joined-member, contact, subscriber and owner lookups. initialize creates it
     * holding only the board id.
     */
    Binder membersModel;
    BinderChatView view;

    final BinderInteractorContract interactor;
    private UserBinder binder;
    /**
     * Set by onBinderLoaded and onBinderUpToDate. Until then, hasOwnerRole decides from the
     * UserBinder's access type instead of from membersModel's owner.
     */
    private boolean hasLoaded = false;
    /**
     * members holds the interactor's latest result and otherMembers the extra joined, contact and
     * bot entries. Both are replaced on each rebuild and merged only for display.
     */
    private final List<Member> members = new ArrayList<>();
    private final List<Member> otherMembers = new ArrayList<>();

    private final PresenceManager presenceManager;

    private final BinderEventListener interactorListener = new BinderEventListener() {
        @Override
        public void onThumbnailUpdated() {
        }

        @Override
        public void onRoutingStatusUpdated() {
        }

        @Override
        public void onBinderUpdated() {
            // Incremental events re-read members through retrieveMembers, while onBinderLoaded
            // uses subscribeMembers.
            loadMembers();
        }

        @Override
        public void onMembersAdded(List<Member> members) {
            loadMembers();
        }

        @Override
        public void onMembersRemoved(List<Member> members) {
            loadMembers();
        }

        @Override
        public void onMembersUpdated(List<Member> members) {
            loadMembers();
        }

        @Override
        public void onBinderLoaded(boolean isNeedReset) {
            // Setting the flag first lets hasOwnerRole switch to membersModel before the fresh
            // member list arrives.
            hasLoaded = true;
            loadMembersFresh();
        }

        @Override
        public void onSubscribeFailed(int resultCode, String errorMessage) {

        }

        @Override
        public void onBinderUnavailable(int errCode, String errorMsg) {

        }

        @Override
        public void onMemberTyping(Member member, long lastModified) {
        }

        @Override
        public void onBinderNotAccessible(int errCode, String errorMsg) {

        }

        @Override
        public void onMemberEntered(SyncState syncState) {
        }

        @Override
        public void onBinderUpToDate() {
            hasLoaded = true;
            loadMembers();
        }

        @Override
        public void onBinderDeleted() {
        }
    };

    private final Comparator<Member> memberComparator = new Comparator<Member>() {
        @Override
        public int compare(Member o1, Member o2) {
            // The order is the current user first, then team members before others, then
            // non-guests before guests among team members, then names ignoring case. For example,
            // the current user, a team-member guest Ann and a non-team member Bob sort as current
            // user, Ann, Bob.
            if (o1.isMyself()) {
                return -1;
            }

            if (o2.isMyself()) {
                return 1;
            }

            if (o1.isTeamMember() && !o2.isTeamMember()) {
                return -1;
            } else if (!o1.isTeamMember() && o2.isTeamMember()) {
                return 1;
            }

            if (o1.isTeamMember() && o2.isTeamMember()) {
                if (o1.isGuest() && !o2.isGuest()) {
                    return 1;
                } else if (!o1.isGuest() && o2.isGuest()) {
                    return -1;
                }
            }
            // A null name on either member would throw here, so names must be set.
            return (o1.getName().compareToIgnoreCase(o2.getName()));
        }
    };

    public MembersPresenterImpl() {
        interactor = new BinderInteractorImpl();
        // The listener is set before initialize subscribes, so binder events reach it from the
        // first subscription onward.
        interactor.setListener(interactorListener);

        presenceManager = SessionManager.getInstance().getPresenceManager();
    }

    @Override
    public void attachView(BinderChatView v) {
        view = v;
    }

    @Override
    public void detachView() {
        view = null;
    }

    @Override
    public void cleanup() {
        interactor.cleanup();
    }

    @Override
    public Binder getBinderObject() {
        if (interactor == null) {
            return null;
        }
        return interactor.getBinder();
    }

    @Override
    public void initialize(UserBinder binder) {
        this.binder = binder;
        membersModel = new Binder();
        membersModel.setBoardId(binder.getBoardId());
        hasLoaded = false;
        // Resetting hasLoaded makes a re-initialised presenter fall back to the access type until
        // the new binder reports loaded.
        interactor.setBoardAndSubscribe(this.binder, null);
    }

    private void queryPresence() {
        // Only members is sorted here; the combined list is sorted again after presence returns,
        // because otherMembers is appended after it.
        Collections.sort(members, memberComparator);
        presenceManager.refreshStatuses(members, new Callback<Void>() {
            @Override
            public void onCompleted(Void result) {
                Log.d(TAG, "query presence status successfully.");
                if (view != null) {
                    List<Member> list = new ArrayList<>(members.size() + otherMembers.size());
                    list.addAll(members);
                    list.addAll(otherMembers);
                    Collections.sort(list, memberComparator);
                    view.showBinderMembers(list);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                // On error nothing reaches the view, and the last shown list stays.
                Log.d(TAG, "query presence status failed, code={}, msg={}", errorCode, errorMessage);
            }
        });
    }

    private void loadMembers() {
        if (interactor != null) {
            interactor.retrieveMembers(true, new Callback<List<Member>>() {
                @Override
                public void onCompleted(List<Member> result) {
                    rebuildMemberLists(result);
                }

                @Override
                public void onError(int errorCode, String errorMessage) {

                }
            });
        }
    }

    private void loadMembersFresh() {
        if (interactor != null) {
            interactor.subscribeMembers(true, new Callback<List<Member>>() {
                @Override
                public void onCompleted(List<Member> result) {
                    rebuildMemberLists(result);
                }

                @Override
                public void onError(int errorCode, String errorMessage) {

                }
            });
        }
    }

    private void rebuildMemberLists(List<Member> list) {
        members.clear();
        members.addAll(list);

        otherMembers.clear();
        boolean isShowAllMembers = membersModel.isShowAllMembers();
        boolean isShowContacts = membersModel.isShowContacts();
        boolean isUserStandard = MyProfileInteractorImpl.getInstance().getCurrentUser().isStandardUser();
        List<Member> joins = membersModel.getJoinedMembers();
        // Non-team joined members are dropped unless all members are shown, or unless contacts are
        // shown to a standard user and the member is a bot; team members always stay. For example,
        // with showAllMembers false, showContacts true and a standard user, a non-team bot stays
        // and a non-team person is removed.
        for (Iterator<Member> iterator = joins.iterator(); iterator.hasNext(); ) {
            Member stranger = iterator.next();
            if (!stranger.isTeamMember()) {
                if (isShowAllMembers) {
                    continue;
                }

                if (isShowContacts && isUserStandard && (stranger.isBotUser())) {
                    continue;
                }

                iterator.remove();
            }
        }

        otherMembers.addAll(joins);

        // Contacts are added only for non-standard users, skipping any already present by equals.
        if (isShowContacts && !isUserStandard) {
            List<Member> contacts = membersModel.getContacts();
            for (Member contact : contacts) {
                if (!otherMembers.contains(contact)) {
                    otherMembers.add(contact);
                }
            }
        }

        // Only bot subscribers are added, again skipping members already present.
        if (BinderUtils.shouldShowOtherMembers(membersModel)) {
            List<Member> subscribers = membersModel.getSubscribers();
            for (Member member : subscribers) {
                if (!otherMembers.contains(member) && (member.isBotUser())) {
                    otherMembers.add(member);
                }
            }
        }

        queryPresence();
    }

    private boolean hasOwnerRole() {
        // After load, the owner role comes from membersModel's owner. Before load, only the
        // UserBinder's access type is checked, and any non-zero value denies the role.
        if (hasLoaded) {
            Member owner = membersModel.getOwner();
            // role 0 is the owner role
            if(owner == null || owner.getRole() != 0) {
                return false;
            }
        } else if (binder.getAccessType() != 0) {
            return false;
        }
        return true;
    }

    @Override
    public void setVisible(boolean visible) {
        // Hiding skips all work. Each time visibility turns on, presence is refreshed and, on
        // success, the list is sent to the view again.
        if (visible) {
            queryPresence();
        }
    }

    @Override
    public boolean isMemberVisible() {
        if (interactor == null) {
            return false;
        }
        Binder binder = interactor.getBinder();
        if (binder == null) {
            return false;
        }
        // The answer is the current user's allowed flag in the interactor's binder. It is false
        // when there is no binder or when the current user is not among its members.
        for (Member m : binder.getMembers()) {
            if (m.isMyself()) {
                return m.isAllowed();
            }
        }
        return false;
    }

    @Override
    public void removeMember(Member member) {
        if(member == null) {
            return;
        }

        if(interactor != null) {
            // Each attempt gets a new callback carrying the member, so a retry can repeat the same
            // removal.
            interactor.removeMember(member, new RemoveMemberCallback(this, member));
        }
    }

    private static class RemoveMemberCallback implements Callback<Void> {
        final MembersPresenterImpl presenter;
        final Member member;

        RemoveMemberCallback(MembersPresenterImpl presenter, Member member) {
            this.presenter = presenter;
            this.member = member;
        }

        @Override
        public void onCompleted(Void result) {
            Log.i(TAG, "removeMember: completed");

            // After a successful removal, owner capabilities are fetched only when membersModel
            // needs an owner delegate. A true has_board_owner_delegate value then makes the view
            // show the invite-sent tip.
            if(presenter.interactor != null && BinderUtils.isOwnerDelegateRequired(presenter.membersModel)) {
                presenter.interactor.fetchOwnerCapabilities(new FetchOwnerCapCallback(this));
            }
        }

        @Override
        public void onError(int errorCode, String errorMessage) {
            Log.e(TAG, "removeMember: errorCode={}, message={}", errorCode, errorMessage);

            if(presenter.view != null) {
                presenter.view.showDialog(errorCode, new RetryRemoveMemberListener(this));
            }
        }

        private static class FetchOwnerCapCallback implements Callback<Map<String, Object>> {
            final RemoveMemberCallback removeMemberCallback;

            FetchOwnerCapCallback(RemoveMemberCallback removeMemberCallback) {
                this.removeMemberCallback = removeMemberCallback;
            }

            @Override
            public void onCompleted(Map<String, Object> capMap) {
                if(capMap.containsKey("has_board_owner_delegate")) {
                    // The value is cast to Boolean and unboxed, so a null or non-Boolean value
                    // under this key would throw.
                    boolean isDelegate = (Boolean)capMap.get("has_board_owner_delegate");
                    Log.i(TAG, "fetchOwnerCap: value={}", isDelegate);

                    if(removeMemberCallback.presenter.view != null && isDelegate) {
                        removeMemberCallback.presenter.view.showInviteSentTip();
                    }
                }
            }

            @Override
            public void onError(int errorCode, String message) {

            }
        }

        private static class RetryRemoveMemberListener implements DialogInterface.OnClickListener {
            final RemoveMemberCallback removeMemberCallback;

            RetryRemoveMemberListener(RemoveMemberCallback removeMemberCallback) {
                this.removeMemberCallback = removeMemberCallback;
            }

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Calls removeMember again with the stored member, which creates a fresh
                // RemoveMemberCallback.
                removeMemberCallback.presenter.removeMember(removeMemberCallback.member);
            }
        }
    }

    @Override
    public boolean canAddMember() {
        FeatureFlags featureFlags = SessionManager.getInstance().getFeatureFlags();
        // Adding needs an active, unrestricted, non-conversation binder, the owner role and the
        // member-allowed flag. Relations also require the current user to be standard.
        if (binder.isInactive()) {
            return false;
        }

        if (BinderUtils.isRestrictedBinder(binder)) {
            return false;
        }

        if (!binder.isConversation() && hasOwnerRole()) {
            if (!featureFlags.isMemberAllowed()) {
                return false;
            }

            if (!binder.isRelation() || MyProfileInteractorImpl.getInstance().getCurrentUser().isStandardUser()) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void makeOwner(Member member) {
        // Progress shows before the request. MakeOwnerCallback hides it on both outcomes when a
        // view is attached.
        view.showProgress();
        interactor.setMemberAsOwner(member, new MakeOwnerCallback(this, member));
    }

    private static class MakeOwnerCallback implements Callback<Void> {
        final MembersPresenterImpl presenter;
        final Member member;

        MakeOwnerCallback(MembersPresenterImpl presenter, Member member) {
            this.presenter = presenter;
            this.member = member;
        }

        @Override
        public void onCompleted(Void result) {
            if (presenter.view != null) {
                presenter.view.hideProgress();
            }
        }

        @Override
        public void onError(int errorCode, String errorMessage) {
            if (presenter.view != null) {
                presenter.view.hideProgress();
                presenter.view.showDialog(errorCode, new RetryMakeOwnerListener(this));
            }
        }

        private static class RetryMakeOwnerListener implements DialogInterface.OnClickListener {

            final MakeOwnerCallback makeOwnerCallback;

            RetryMakeOwnerListener(MakeOwnerCallback makeOwnerCallback) {
                this.makeOwnerCallback = makeOwnerCallback;
            }

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Retrying re-enters makeOwner, which shows progress again and issues a new
                // request with a new callback.
                makeOwnerCallback.presenter.makeOwner(makeOwnerCallback.member);
            }
        }
    }
}
