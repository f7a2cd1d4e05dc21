/*
 * Keeps a sorted list of relation items for a dashboard view. Each item pairs an org member
 * relation with that user's conversation binder, and binders that match no relation are added as
 * items of their own. Any create, update or delete from the contact manager or the binder manager
 * rebuilds the list, sorts it, pushes it to the view and requests presence statuses. Batched
 * presence updates then write statuses into the listed relations. Starting an audio call may first
 * create an internal channel and fetch its binder, then look up the peer member and hand off to
 * the live meet manager. initialize must run before attachView so the repositories and manager are
 * set, and cleanup unregisters the listeners.
 */
package com.belrazo.mepsdk.dashboard;

import com.belrazo.binder.core.AccountProvider;
import com.belrazo.binder.model.entity.BaseEntity;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserEntity2;
import com.belrazo.binder.model.entity.UserRelation;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.interactor.PresenceInteractor;
import com.belrazo.binder.model.interactor.UserRelationInteractor;
import com.belrazo.binder.model.interactor.UserRelationInteractorImpl;
import com.belrazo.binder.ui.call.AudioCall;
import com.belrazo.binder.ui.call.session.CallSessionHolder;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.BinderUtils;
import com.belrazo.core.BinderListener;
import com.belrazo.core.BinderManager;
import com.belrazo.core.ContactManager;
import com.belrazo.core.SessionManager;
import com.belrazo.mepsdk.util.MepCommonUtil;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.sdk.common.impl.UserImpl;
import com.belrazo.sdk2.meet.CallSession;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class RelationPresenterImpl implements RelationPresenter, BinderListener<UserBinder>, com.belrazo.core.PresenceManager.BatchListener {
    static final String TAG = "RelationPresenterImpl";
    /**
     * Null while no view is attached; every callback checks it before use, so async results that
     * arrive after detachView are dropped.
     */
    RelationView view;
    private BinderManager userRepo;
    private ContactManager relationRepo;
    private com.belrazo.core.PresenceManager presenceManager;
    private UserRelationInteractorImpl relationInteractor;
    private UserRelationInteractor presenceInteractor;
    /**
     * Created on the first refresh and then cleared and refilled in place, so the view keeps
     * receiving the same list instance.
     */
    private List<RelationItem> items;
    // Active binders first, then most recent first, then by relation order number.
    private final Comparator<RelationItem> itemComparator = new Comparator<RelationItem>() {
        @Override
        public int compare(RelationItem first, RelationItem second) {
            UserBinder firstBinder = first.getBinder();
            UserBinder secondBinder = second.getBinder();
            // An item with no binder counts as active, so relation-only items sort with the active
            // group.
            boolean firstInactive = firstBinder != null ? firstBinder.isInactive() : false;
            boolean secondInactive = secondBinder != null ? secondBinder.isInactive() : false;
            if (firstInactive && !secondInactive) {
                return 1;
            } else if (!firstInactive && secondInactive) {
                return -1;
            } else {
                // Same activity, so the newer sort time goes first; for example, times 200 and 100
                // give -1, placing 200 ahead.
                long firstTime = this.getSortTime(first);
                long secondTime = this.getSortTime(second);
                if (firstTime < secondTime) {
                    return 1;
                } else if (firstTime > secondTime) {
                    return -1;
                } else {
                    UserRelation firstRelation = first.getRelation();
                    UserRelation secondRelation = second.getRelation();
                    // Lower order number goes first, so orders 3 and 5 give -1. If either item has
                    // no relation, the items compare equal and keep their order, because
                    // Collections.sort is stable.
                    if (firstRelation != null && secondRelation != null) {
                        int firstOrder = firstRelation.getOrderNumberValue();
                        int secondOrder = secondRelation.getOrderNumberValue();
                        if (firstOrder > secondOrder) {
                            return 1;
                        }

                        if (firstOrder < secondOrder) {
                            return -1;
                        }
                    }

                    return 0;
                }
            }
        }

        // A binder's sort time comes from BinderUtils; otherwise the relation's created time is
        // used. With neither, the time is 0, which sorts the item last within its activity group.
        public long getSortTime(RelationItem item) {
            UserBinder binder = item.getBinder();
            UserEntity2 relation = item.getRelation();
            if (binder != null) {
                return BinderUtils.getSortTime(binder);
            } else {
                return relation != null ? relation.getCreatedTime() : 0L;
            }
        }
    };
    private final BinderListener<UserRelation> relationListener = new BinderListener<UserRelation>() {
        // Initial loads are ignored; only create, update and delete events trigger a rebuild.
        @Override
        public void onLoaded(Collection<UserRelation> collection) {
        }

        @Override
        public void onUpdated(Collection<UserRelation> collection) {
            RelationPresenterImpl.this.refreshRelations();
        }

        @Override
        public void onDeleted(Collection<UserRelation> collection) {
            RelationPresenterImpl.this.refreshRelations();
        }

        @Override
        public void onCreated(Collection<UserRelation> collection) {
            RelationPresenterImpl.this.refreshRelations();
        }
    };

    /**
     * The relation must be non-null, since its user id picks the peer among the binder's inner
     * board members. The peer must not be the current user, and if several members match, the last
     * one wins.
     */
    final void placeAudioCall(UserBinder binder, final UserRelation relation) {
        Log.d(TAG, "doStartAudioCall()");
        List<Member> members = binder.getInnerBoard().getMembers(true);
        Member peer = null;
        Iterator memberIterator = members.iterator();

        while (memberIterator.hasNext()) {
            Member member = (Member) memberIterator.next();
            if (!member.isMyself() && member.getUserId().equals(relation.getUserId())) {
                peer = member;
            }
        }

        final Member callPeer = peer;
        if (peer != null) {
            // An audio-only, unrecorded call whose topic is the current user's name.
            AudioCall.CallOptions options = new AudioCall.CallOptions();
            options.audio = true;
            options.videoEnabled = false;
            options.topic = MyProfileInteractorImpl.getInstance().getCurrentUser().getName();
            options.userBinder = binder;
            options.recording = false;
            LiveMeetManager.getInstance().startAudioCallWithUser(null, new UserImpl(peer), options, new ApiCallback<CallSession>() {
                @Override
                public void onCompleted(CallSession session) {
                    // The session is stored in the holder before the view is told the call
                    // started.
                    CallSessionHolder.getInstance().setSession(session);
                    if (RelationPresenterImpl.this.view != null) {
                        RelationPresenterImpl.this.view.onCallStarted(callPeer);
                        RelationPresenterImpl.this.view.hideProgress();
                    }

                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.w(RelationPresenterImpl.TAG, "startAudioCall() onError, errorCode={}, message={}", Integer.valueOf(errorCode), message);
                    if (RelationPresenterImpl.this.view != null) {
                        RelationPresenterImpl.this.view.onCallFailed();
                        RelationPresenterImpl.this.view.hideProgress();
                    }

                }
            });
        } else {
            // Without a matching peer the call fails at once. Progress shown by startAudioCall is
            // hidden on every exit path, including this one.
            Log.w(TAG, "Peer is null.");
            if (this.view != null) {
                this.view.onCallFailed();
                this.view.hideProgress();
            }
        }

    }

    /**
     * Rebuilds the items from the relations and binders, sorts them, shows them and requests
     * presence. If the contact manager is missing, the list is left empty and nothing is shown or
     * queried.
     */
    private void refreshRelations() {
        Log.i(TAG, "handleRelationDataChange");
        if (this.items == null) {
            this.items = new ArrayList<RelationItem>();
        }

        this.items.clear();
        if (this.relationRepo == null) {
            return;
        }
        List<UserRelation> relations = this.relationRepo.getOrgMembers();
        // Binders not matched to a relation remain here and are listed on their own.
        List remainingBinders = new ArrayList(this.userRepo.getBinders());
        // When the relation list is null, leftover binders are not added either, so the view gets
        // an empty list.
        if (relations != null) {
            Iterator relationIterator = relations.iterator();

            // The outer loop runs once; the break after the leftover-binder pass ends it.
            while (true) {
                while (relationIterator.hasNext()) {
                    UserRelation relation = (UserRelation) relationIterator.next();
                    RelationItem item = new RelationItem();
                    item.setRelation(relation);
                    // The matching binder is found in the contact cache by the relation's user id.
                    // A match is removed from the leftovers, so the same binder is not listed
                    // twice.
                    UserBinder binder = SessionManager.getInstance().getContactCache().findConversationWith(relation.getUserId());
                    if (binder != null) {
                        item.setBinder(binder);
                        remainingBinders.remove(binder);
                    } else if (relation.isDisabled()) {
                        continue;
                    }

                    this.items.add(item);
                }

                Iterator binderIterator = remainingBinders.iterator();

                while (binderIterator.hasNext()) {
                    UserBinder binder = (UserBinder) binderIterator.next();
                    // Inactive leftover binders are dropped only when the feature flag asks to
                    // hide them.
                    if (!com.belrazo.mepsdk.MepFeatures.shouldHideInactiveBinders() || !binder.isInactive()) {
                        RelationItem item = new RelationItem();
                        item.setBinder(binder);
                        this.items.add(item);
                    }
                }
                break;
            }
        }

        this.sortItems(this.items);
        if (this.view != null) {
            this.view.showItems(this.items);
        }

        // Presence is requested after every rebuild, so each binder or relation event also
        // triggers a status query.
        this.queryPresenceStatus();
    }

    /**
     * Collects each item's relation, in list order, with null for binder-only items, and asks the
     * presence manager to refresh their statuses.
     */
    private void queryPresenceStatus() {
        if (this.items == null) {
            return;
        }

        List relations = new ArrayList();
        Iterator itemIterator = this.items.iterator();

        while (itemIterator.hasNext()) {
            RelationItem item = (RelationItem) itemIterator.next();
            relations.add(item.getRelation());
        }

        // Success only tells the view that presence changed; a failure is only logged and the view
        // is not notified.
        this.presenceManager.refreshStatuses(relations, new Callback<Void>() {
            @Override
            public void onCompleted(Void result) {
                Log.d(RelationPresenterImpl.TAG, "query presence status successfully.");
                if (RelationPresenterImpl.this.view != null) {
                    RelationPresenterImpl.this.view.onPresenceUpdated();
                }

            }

            @Override
            public void onError(int errorCode, String message) {
                Log.d(RelationPresenterImpl.TAG, "query presence status failed, code={}, msg={}", errorCode, message);
            }
        });
    }

    /**
     * Caching is switched on for each binder only while the sort runs, since the comparator reads
     * sort times repeatedly, and it is switched off again afterwards.
     */
    private void sortItems(List<RelationItem> list) {
        for (RelationItem item : list) {
            UserBinder binder = item.getBinder();
            if (binder != null) {
                binder.setCacheEnabled(true);
            }
        }

        Collections.sort(list, this.itemComparator);
        for (RelationItem item : list) {
            UserBinder binder = item.getBinder();
            if (binder != null) {
                binder.setCacheEnabled(false);
            }
        }

    }

    @Override
    public void startAudioCall(UserBinder binder, final UserRelation relation) {
        Log.d(TAG, "startAudioCall()");
        if (this.view != null) {
            this.view.showProgress();
        }

        if (binder == null) {
            Log.d(TAG, "confirmRelation()");
            this.relationInteractor.createInternalChannel(relation, MepCommonUtil.getWelcomeMessage(), false, new Callback<String>() {
                @Override
                public void onCompleted(String binderId) {
                    Log.d(RelationPresenterImpl.TAG, "confirmRelation: onCompleted binderId = {}", binderId);
                    InteractorFactory.getInstance().makeUserBindersInteractor().getBinder(binderId, new Callback<UserBinder>() {
                        @Override
                        public void onCompleted(UserBinder userBinder) {
                            Log.d(RelationPresenterImpl.TAG, "queryBinder() onCompleted, userBinder={}", userBinder);
                            RelationPresenterImpl.this.placeAudioCall(userBinder, relation);
                        }

                        @Override
                        public void onError(int errorCode, String message) {
                            Log.w(RelationPresenterImpl.TAG, "queryBinder() onError, errorCode={}, message={}", errorCode, message);
                            if (RelationPresenterImpl.this.view != null) {
                                RelationPresenterImpl.this.view.onCallFailed();
                                RelationPresenterImpl.this.view.hideProgress();
                            }

                        }
                    });
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.w(RelationPresenterImpl.TAG, "confirmRelation: errorCode = {}, message = {}", errorCode, message);
                    if (RelationPresenterImpl.this.view != null) {
                        RelationPresenterImpl.this.view.onCallFailed();
                        RelationPresenterImpl.this.view.hideProgress();
                    }

                }
            });
        } else {
            this.placeAudioCall(binder, relation);
        }

    }

    @Override
    public void onPresenceBatch(Collection<PresenceInteractor.PresenceInfo> presences) {
        Log.i(TAG, "PresenceData: " + presences);
        // A null or empty batch is only logged, and the view is not notified.
        if (presences != null && !presences.isEmpty()) {
            if (this.items == null) {
                return;
            }

            List relations = new ArrayList();
            Iterator iterator = this.items.iterator();

            while (iterator.hasNext()) {
                RelationItem item = (RelationItem) iterator.next();
                UserRelation relation = item.getRelation();
                if (relation != null) {
                    relations.add(relation);
                }
            }

            iterator = presences.iterator();

            while (iterator.hasNext()) {
                PresenceInteractor.PresenceInfo presence = (PresenceInteractor.PresenceInfo) iterator.next();
                Iterator relationIterator = relations.iterator();

                while (relationIterator.hasNext()) {
                    UserEntity2 entity = (UserEntity2) relationIterator.next();
                    if (presence.userId.equals(entity.getUserId())) {
                        entity.setPresenceStatus(presence.status);
                        relationIterator.remove();
                    }
                }
            }

            if (this.view != null) {
                this.view.onPresenceUpdated();
            }

        } else {
            Log.e(TAG, "onPresentitiesUpdated data is null or empty");
        }
    }

    @Override
    public void onDeleted(Collection<UserBinder> collection) {
        Log.i(TAG, "onUserBindersDeleted: " + collection);
        this.refreshRelations();
    }

    @Override
    public void initialize(Void unused) {
        this.presenceManager = SessionManager.getInstance().getPresenceManager();
        this.relationRepo = SessionManager.getInstance().getContactManager();
        this.relationRepo.addOrgMemberListener(this.relationListener);
        this.userRepo = SessionManager.getInstance().getBinderManager();
        this.userRepo.addFilteredListener(this);
        this.relationInteractor = new UserRelationInteractorImpl();
        this.relationInteractor.initialize(AccountProvider.getBinderSdk(), null);
    }

    @Override
    public void detachView() {
        // Only the view reference is cleared; listeners stay registered, so events keep rebuilding
        // the items until cleanup runs.
        this.view = null;
    }

    @Override
    public void cleanup() {
        if (this.relationRepo != null) {
            this.relationRepo.removeOrgMemberListener(this.relationListener);
        }

        if (this.userRepo != null) {
            this.userRepo.removeFilteredListener(this);
        }

        if (this.presenceManager != null) {
            this.presenceManager.removeBatchListener(this);
        }

        if (this.presenceInteractor != null) {
            this.presenceInteractor.cleanup();
            this.presenceInteractor = null;
        }

        if (this.relationInteractor != null) {
            this.relationInteractor.cleanup();
            this.relationInteractor = null;
        }

    }

    @Override
    public void onCreated(Collection<UserBinder> collection) {
        Log.i(TAG, "onUserBindersCreated: " + collection);
        this.refreshRelations();
    }

    @Override
    public void onUpdated(Collection<UserBinder> collection) {
        Log.i(TAG, "onUserBindersUpdated: " + collection);
        this.refreshRelations();
    }

    @Override
    public void onLoaded(Collection<UserBinder> collection) {
    }

    @Override
    public void attachView(RelationView relationView) {
        this.view = relationView;
        this.refreshRelations();
        if (this.presenceManager != null) {
            this.presenceManager.addBatchListener(this);
        }

    }
}
