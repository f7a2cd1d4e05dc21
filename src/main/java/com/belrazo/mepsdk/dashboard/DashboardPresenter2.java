/*
 * Keeps the dashboard view in step with session-wide managers by turning binder, relation,
 * calendar, presence, transaction, quick-link and feed events into view calls. The shared state is
 * a set of in-memory lists. Ongoing meets, inbox binders and project binders are filled by
 * categorizeMeets() and the onBinders* callbacks. The relation list is rebuilt, sorted and cut to
 * three by handleRelationDataChange(). A relation without a binder goes from onActionItemClicked()
 * through ConfirmRelationCallback and QueryBinderCallback to doStartAudioCall(). A Timer started
 * by onRetry() and stopped by onLoadMore() re-queries upcoming meets on the handler thread.
 */
package com.belrazo.mepsdk.dashboard;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.belrazo.binder.model.entity.Binder;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.ContactEntity;
import com.belrazo.binder.model.entity.FeedItem;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.Transaction;
import com.belrazo.binder.model.entity.UserEntity2;
import com.belrazo.binder.model.entity.UserRelation;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.interactor.BinderLookup;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.CalendarInteractor;
import com.belrazo.binder.model.interactor.CalendarInteractorImpl;
import com.belrazo.binder.model.interactor.MyProfileInteractor;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.interactor.OrgContactsInteractor;
import com.belrazo.binder.model.interactor.PresenceInteractor;
import com.belrazo.binder.model.interactor.UserBindersInteractorImpl;
import com.belrazo.binder.model.interactor.UserRelationInteractorImpl;
import com.belrazo.binder.model.interactor.UserTag;
import com.belrazo.binder.core.AccountProvider;
import com.belrazo.binder.ui.call.AudioCall.CallOptions;
import com.belrazo.binder.ui.call.session.CallSessionHolder;
import com.belrazo.binder.ui.util.ConnectionMonitor;
import com.belrazo.binder.ui.util.StringHelper;
import com.belrazo.binder.ui.util.BinderUtils;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.meet.floating.FloatingMeetManager;
import com.belrazo.binder.ui.flow.transaction.detail.TransactionProcessor;
import com.belrazo.core.BinderListener;
import com.belrazo.core.FeatureFlags;
import com.belrazo.core.BinderManager;
import com.belrazo.core.BoardFeedLoader;
import com.belrazo.core.ContactManager;
import com.belrazo.core.PresenceManager;
import com.belrazo.core.QuickLinkManager;
import com.belrazo.core.EntityListener;
import com.belrazo.core.SessionManager;
import com.belrazo.core.UserTransactionProvider;
import com.belrazo.mepsdk.MepClientInternal;
import com.belrazo.mepsdk.MepFeatures;
import com.belrazo.mepsdk.contacts.BoundContactsRepo;
import com.belrazo.mepsdk.util.GeneralFeedUtil;
import com.belrazo.mepsdk.util.MepCommonUtil;
import com.belrazo.mepsdk.util.QuickLinksUtil;
import com.belrazo.mepsdk.util.TransactionUtil;
import com.belrazo.binder.ui.app.AppResources;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.BaseRepo;
import com.belrazo.sdk.common.impl.UserImpl;
import com.belrazo.sdk.meet.impl.MeetImpl;
import com.belrazo.sdk2.meet.CallSession;
import com.belrazo.spi.module.QRScannerModule;
import com.belrazo.spi.provider.QRScannerProvider;
import com.belrazo.util.Log;

import base.app.module.ModuleManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Presenter for the dashboard screen. initialize() creates interactors and listeners that don't
 * need a view, attachView() attaches the view and loads data, and cleanup() detaches every
 * listener. Every view call is null-checked because callbacks keep arriving after
 * detachView().
 */
public class DashboardPresenter2
    implements DashboardPresenter, BinderLookup.Listener, CalendarInteractor.OnMeetsChangedListener, PresenceManager.BatchListener, MyProfileInteractor.ProfileListener,
    EntityListener<Transaction>, TransactionProcessor.ProcessListener, FeatureFlags.Listener, MyProfileInteractor.TagListener
{
    /**
     * Package-private because ConfirmRelationCallback and QueryBinderCallback also use it as their
     * log tag.
     */
    static final String TAG = "DashboardPresenter2";

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the presenter. The
     * refresh timer posts refreshMeetList() through it, so the meet query and the view calls run
     * there and not on the Timer's own thread.
     */
    private Handler uiHandler = new Handler();

    /**
     * Package-private so that ConfirmRelationCallback and QueryBinderCallback can reach the view
     * directly.
     */
    DashboardView view;
    /**
     * This presenter is set as its listener in initialize(). attachView() also takes the initial
     * full binder list from it, and cleanup() nulls it.
     */
    private BinderLookup meetInteractor;
    private PresenceManager presenceRepo;

    /**
     * These three lists are changed in place by the onBinders* callbacks and rebuilt as a whole by
     * categorizeMeets(). The category tests are independent, so one binder can sit in more than
     * one list.
     */
    private List<UserBinder> ongoingMeets = new ArrayList<>();
    private List<UserBinder> projectBinders = new ArrayList<>();
    private List<UserBinder> inboxBinders = new ArrayList<>();
    /**
     * Rebuilt by handleRelationDataChange(). When more than three items exist it is replaced by a
     * copy of its first three items, so presence code only ever sees the shown relations.
     */
    private List<RelationItem> relations;
    /**
     * Stays true until the first rebuild that gets past the binderRepo check, so
     * confirmRelations() runs at most once per presenter.
     */
    private boolean initialRelationLoad = true;
    private CalendarInteractor meetListInteractor;
    /**
     * Non-null only between onRetry() and onLoadMore(). onRetry() checks it so that a second timer
     * is never scheduled.
     */
    private Timer refreshTimer;
    private ConnectionMonitor connectionMonitor;
    private UserTransactionProvider contactRepo;
    private TransactionProcessor transactionDetail;
    private ContactManager binderRepo;
    private BinderManager relationRepo;
    /**
     * Holds the first entry of the most recent non-empty org contact result. An empty result does
     * not clear it, and it drives updateEmptyState().
     */
    private ContactEntity firstRelation;
    private UserRelationInteractorImpl relationInteractor;
    private BoundContactsRepo boundList;
    private QuickLinkDataListener quickLinkListener;
    private FeedDataListener feedListener;
    private OrgContactsInteractor orgBinderInteractor;

    /**
     * Registered on binderRepo in initialize(). onLoaded is ignored, while each create, update or
     * delete rebuilds the relation list from scratch.
     */
    private final BinderListener<UserRelation> relationChangeListener = new BinderListener<UserRelation>() {
        @Override
        public void onLoaded(Collection<UserRelation> items) {

        }

        @Override
        public void onDeleted(Collection<UserRelation> items) {
            handleRelationDataChange();
        }

        @Override
        public void onCreated(Collection<UserRelation> items) {
            handleRelationDataChange();
        }

        @Override
        public void onUpdated(Collection<UserRelation> items) {
            handleRelationDataChange();
        }
    };

    // private binders last, then by sort time (newest first), then by the
    // relation's order number
    private final Comparator<RelationItem> relationComparator = new Comparator<RelationItem>() {
        // A null binder counts as not private. Example: a non-private item with sort time 200
        // comes before one with 100. Two items that both have time 100 and order numbers 2 and 5
        // come out with 2 first.
        @Override
        public int compare(RelationItem o1, RelationItem o2) {
            UserBinder b1 = o1.getBinder();
            UserBinder b2 = o2.getBinder();
            boolean d1 = b1 != null ? b1.isPrivateBinder() : false;
            boolean d2 = b2 != null ? b2.isPrivateBinder() : false;
            if (d1 && !d2) {
                return 1;
            } else if (!d1 && d2) {
                return -1;
            }

            long t1 = sortTime(o1);
            long t2 = sortTime(o2);
            if (t1 < t2) {
                return 1;
            } else if (t1 > t2) {
                return -1;
            }

            // same sort time: order by the relation's order number
            UserRelation relation1 = o1.getRelation();
            UserRelation relation2 = o2.getRelation();
            // If either relation is missing, the items compare as equal. Collections.sort is
            // stable, so they keep their earlier relative order.
            if (relation1 != null && relation2 != null) {
                int n1 = relation1.getOrderNumberValue();
                int n2 = relation2.getOrderNumberValue();
                if (n1 > n2) {
                    return 1;
                } else if (n1 < n2) {
                    return -1;
                }
            }
            return 0;
        }

        public long sortTime(RelationItem relationItem) {
            // sort time of the linked binder, otherwise the relation's creation time
            UserBinder binder = relationItem.getBinder();
            UserEntity2 u = relationItem.getRelation();
            if (binder != null) {
                return BinderUtils.getSortTime(binder);
            } else if (u != null) {
                return u.getCreatedTime();
            } else {
                return 0;
            }
        }
    };

    /**
     * Uses the same first two keys as relationComparator: non-private before private, then newest
     * sort time first. There is no order-number tie-break, so ties keep their list order under the
     * stable sort.
     */
    private final Comparator<UserBinder> projectComparator = new Comparator<UserBinder>() {
        @Override
        public int compare(UserBinder o1, UserBinder o2) {
            boolean d1 = o1.isPrivateBinder();
            boolean d2 = o2.isPrivateBinder();
            if (d1 && !d2) {
                return 1;
            } else if (!d1 && d2) {
                return -1;
            }

            long t1 = BinderUtils.getSortTime(o1);
            long t2 = BinderUtils.getSortTime(o2);
            if (t1 < t2) {
                return 1;
            } else if (t1 > t2) {
                return -1;
            }

            return 0;
        }
    };

    /**
     * Set on boundList in initialize(), and set again in onUserLoadComplete() when isAcdEnabled()
     * holds. Each kind of repo event forwards the changed list to a different view method.
     */
    BaseRepo.OnRepoChangedListener<ContactEntity> listChangedListener = new BaseRepo.OnRepoChangedListener<ContactEntity>() {
        @Override
        public void onCreated(List<ContactEntity> list) {
            if (view != null) {
                view.showBinders(list);
            }
        }

        @Override
        public void onDeleted(List<ContactEntity> list) {
            if (view != null) {
                view.showSearchBinders(list);
            }
        }

        @Override
        public void onUpdated(List<ContactEntity> list) {
            if (view != null) {
                view.showContacts(list);
            }
        }
    };

    /**
     * Gives each bound contact the session binder that has the same binder id, then shows the
     * whole bound list as recent binders. Nothing happens unless both boundList and a view exist.
     * The nested loops compare every binder with every contact, and if several binders share an
     * id, the last one iterated is kept.
     */
    private void syncBoundRelations() {
        if (boundList != null && view != null) {
            List<UserBinder> binders = SessionManager.getInstance().getBinderManager().getBinders();
            List<ContactEntity> boundItems = boundList.getList();
            // An empty bound list skips the matching but is still passed to the view below.
            if (binders != null && boundItems.size() > 0) {
                for (UserBinder binder : binders) {
                    for (ContactEntity item : boundItems) {
                        if (StringHelper.isEqual(binder.getBinderId(), item.getBinderId())) {
                            item.setUserBinder(binder);
                        }
                    }
                }
            }
            view.showRecentBinders(boundItems);
        }
    }

    /**
     * Registered on the session binder manager in initialize(). Created binders may match bound
     * contacts, so they resync them. Updates and deletions only call showContacts(null).
     */
    EntityListener<UserBinder> meetRepoListener = new EntityListener<UserBinder>() {
        @Override
        public void onDeleted(Collection<UserBinder> userBinders) {
            if (view != null) {
                view.showContacts(null);
            }
        }

        @Override
        public void onCreated(Collection<UserBinder> userBinders) {
            syncBoundRelations();
        }

        @Override
        public void onUpdated(Collection<UserBinder> userBinders) {
            if (view != null) {
                view.showContacts(null);
            }
        }
    };

    /**
     * Listens to the service request manager once service requests are enabled. A creation reloads
     * the full list through refreshBinderList(), while updates and deletions pass only the changed
     * binders to the view.
     */
    EntityListener<UserBinder> binderRepoListener = new EntityListener<UserBinder>() {
        @Override
        public void onDeleted(Collection<UserBinder> userBinders) {
            if (view != null) {
                view.showRemovedMeetings(userBinders);
            }
        }

        @Override
        public void onCreated(Collection<UserBinder> userBinders) {
            refreshBinderList();
        }

        @Override
        public void onUpdated(Collection<UserBinder> userBinders) {
            if (view != null) {
                view.showUpdatedMeetings(userBinders);
            }
        }
    };

    /**
     * Each org member becomes an item paired with its existing conversation binder, and members
     * with no binder are dropped while pending. The leftover binders from relationRepo are only
     * counted, not shown. The list is then sorted and capped at three. It is shown with the count
     * of everything not displayed and the unread sum of the cut items, and presence is refreshed
     * for what remains.
     */
    private void handleRelationDataChange() {
        Log.i(TAG, "handleRelationDataChange");

        if (relations == null) {
            relations = new ArrayList<>();
        }
        // Cleared before the binderRepo check, so an early return leaves an empty list and not the
        // previous relations.
        relations.clear();
        if (binderRepo == null) {
            return;
        }

        final List<RelationItem> pendingList = new ArrayList<>();
        List<UserRelation> ucs = binderRepo.getOrgMembers();
        Collection<UserBinder> binders = relationRepo.getBinders();
        if (ucs != null) {
            for (UserRelation c : ucs) {
                RelationItem ri = new RelationItem();
                ri.setRelation(c);
                UserBinder binder = SessionManager.getInstance().getContactCache().findConversationWith(c.getUserId());
                if (binder != null) {
                    ri.setBinder(binder);
                    // Removing the matched binder keeps it out of the leftover loop below, so it
                    // is not also counted as an extra binder.
                    binders.remove(binder);
                } else {
                    if (c.isPending()) {// pending review relation
                        continue;
                    }
                }
                relations.add(ri);
            }

            // add other existing binders
            for (UserBinder binder : binders) {
                // With hidePrivateBinders() on, leftover private binders are neither shown nor
                // counted as extras.
                if (MepFeatures.hidePrivateBinders() && binder.isPrivateBinder()) {
                    continue;
                }
                RelationItem ri = new RelationItem();
                ri.setBinder(binder);
                // These items are never displayed. Only pendingList.size() is used, and it is
                // added to the extra count.
                pendingList.add(ri);
            }
        }

        // Sorting comes before both the one-time confirmation and the cut, so the three items kept
        // are the highest ranked by relationComparator.
        sortRelations(relations);
        if (initialRelationLoad) {
            initialRelationLoad = false;
            // Runs on the full sorted list before it is cut to three, so relations beyond the
            // first three are confirmed too.
            confirmRelations(relations);
        }

        if (relations.size() <= 3) {
            // nothing beyond the first three, so no unread sum
            int extraCount = pendingList.size();
            if (view != null) {
                view.showCalendarEvents(relations, extraCount, 0);
            }
        } else {
            final int firstN = 3;
            int sum = 0;
            for (int i = firstN; i < relations.size(); i++) {
                RelationItem t = relations.get(i);
                UserBinder binder = t.getBinder();
                if (binder != null) {
                    sum += binder.getUnreadFeedCount();
                }
            }
            // Example: five sorted relations, where the 4th and 5th have binders with 1 and 4
            // unread, plus 2 leftover binders. That gives extraCount 5 - 3 + 2 = 4 and sum 5.
            int extraCount = relations.size() - firstN + pendingList.size();
            // From here relations is a copy of the first three items of the sorted list.
            relations = new ArrayList<>(relations.subList(0, firstN));
            if (view != null) {
                view.showCalendarEvents(relations, extraCount, sum);
            }
        }

        if (view != null) {
            // firstRelation stays null until the org contact query returns data, so until then the
            // refreshing flag is not touched from here.
            if (firstRelation != null) {
                updateEmptyState(firstRelation);
            }
        }

        // Reaching this point means binderRepo was set in initialize(), after presenceRepo, so
        // presenceRepo is available to queryPresenceStatus().
        queryPresenceStatus();
    }

    /**
     * Must run before attachView(), which uses contactRepo, transactionDetail, presenceRepo and
     * binderRepo without creating them. orgBinderInteractor exists only if the org directory was
     * enabled at this point; otherwise subscribeOrgBinders() does nothing.
     */
    @Override
    public void initialize(Void aVoid) {
        Log.i(TAG, "initialize");
        meetInteractor = new UserBindersInteractorImpl();
        meetInteractor.setListener(this);
        presenceRepo = SessionManager.getInstance().getPresenceManager();

        meetListInteractor = new CalendarInteractorImpl();
        meetListInteractor.setOnMeetsChangedListener(this);

        connectionMonitor = new ConnectionMonitor();

        contactRepo = SessionManager.getInstance().getUserTransactionProvider();

        transactionDetail = TransactionProcessor.getInstance();

        // Relation
        binderRepo = SessionManager.getInstance().getContactManager();
        // Registered before any view is attached, so relation changes that arrive early still
        // rebuild relations; the view gets them on the rebuild in attachView().
        binderRepo.addOrgMemberListener(relationChangeListener);

        relationRepo = SessionManager.getInstance().getBinderManager();

        // init interactor
        relationInteractor = new UserRelationInteractorImpl();
        relationInteractor.initialize(AccountProvider.getBinderSdk(), null);

        boundList = new BoundContactsRepo();
        boundList.setOnChangedListener(listChangedListener);

        SessionManager.getInstance().getBinderManager().addListener(meetRepoListener);

        quickLinkListener = new QuickLinkDataListener();
        SessionManager.getInstance().getQuickLinkManager().addListener(quickLinkListener);
        SessionManager.getInstance().getQuickLinkManager().addFeedListener(quickLinkListener);

        feedListener = new FeedDataListener();
        SessionManager.getInstance().getBoardFeedLoader().addListener(feedListener);
        SessionManager.getInstance().getBoardFeedLoader().addFeedListener(feedListener);

        if (SessionManager.getInstance().getGroupManager().getOrganization().isServiceRequestEnabled()) {
            orgBinderInteractor = new OrgContactsInteractor();
        }

        SessionManager.getInstance().getFeatureFlags().addSessionListener(this);
    }

    @Override
    public void attachView(DashboardView dashboardView) {
        Log.i(TAG, "onViewCreate");
        // Set before any loading below, because the load methods and their callbacks write to view
        // as soon as results arrive.
        this.view = dashboardView;

        // With view now set, this rebuild pushes the current relations that earlier rebuilds could
        // only compute.
        handleRelationDataChange();
        // fetch all binders of the user
        if (meetInteractor != null) {
            // The full binder list replaces the three category lists through categorizeMeets().
            // Errors are ignored, and an empty result leaves the lists as the listener events
            // filled them.
            meetInteractor.retrieveBinders(false, new Callback<Collection<UserBinder>>() {
                @Override
                public void onCompleted(Collection<UserBinder> userBinders) {
                    ArrayList<UserBinder> binders = new ArrayList<>(userBinders);
                    categorizeMeets(binders);
                }

                @Override
                public void onError(int errorCode, String message) {
                }
            });
        }
        if (meetListInteractor != null) {
            meetListInteractor.subscribeMeets(new Callback<Collection<UserBinder>>() {
                @Override
                public void onCompleted(Collection<UserBinder> userBinders) {
                    // DO NOTHING
                }

                @Override
                public void onError(int errorCode, String message) {
                }
            });
        }

        if (connectionMonitor != null) {
            // Each connection status change is forwarded as an integer to showUnreadCount().
            connectionMonitor.start(new Callback<Integer>() {
                @Override
                public void onCompleted(Integer connStatus) {
                    Log.i(TAG, "Connection status changed to {}", connStatus);
                    if (view != null) {
                        view.showUnreadCount(connStatus);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.i(TAG, "Connection status errorCode = {}, message = {}", errorCode, message);
                }
            });

            // The profile and presence listeners are only added while connectionMonitor exists,
            // that is after initialize() and before cleanup().
            MyProfileInteractorImpl.getInstance().addProfileListener(this);

            if (presenceRepo != null) {
                presenceRepo.addBatchListener(this);
            }
        }

        // Registers this presenter's Transaction listener methods, each of which calls
        // loadDashboardData().
        contactRepo.addListener(this);

        loadDashboardData();

        if (transactionDetail != null) {
            transactionDetail.addListener(this);
        }
        // Counts are read once here. Later updates come through onProgress() on the listener added
        // just above.
        updateProcessingInfo();

        loadQuickLinks();

        // While the profile is UPGRADING, general feeds, bound contacts and org binders are
        // skipped here. onUserLoadComplete() loads them.
        if (MyProfileInteractorImpl.getInstance().getUpgradeStatus() != MyProfileInteractor.UpgradeStatus.UPGRADING) {
            loadGeneralFeeds();

            // sync bound relations
            syncBoundRelations();

            if (SessionManager.getInstance().getGroupManager().getOrganization().isServiceRequestEnabled()) {
                subscribeOrgBinders();
                SessionManager.getInstance().getServiceRequestManager().addListener(binderRepoListener);
                refreshBinderList();
            }
        }

        // Shows or clears the QR avatar from the current profile tags. The onTag* callbacks rerun
        // it when tags change.
        refreshQrCode();

        MyProfileInteractorImpl.getInstance().addTagListener(this);
    }

    /**
     * Appends the loaded general feeds to the view. A failure is only logged, and feeds already
     * shown stay in place.
     */
    private void loadGeneralFeeds() {
        GeneralFeedUtil.loadGeneralFeeds(new Callback<List<GeneralFeedData>>() {
            @Override
            public void onCompleted(List<GeneralFeedData> generalFeedEntities) {
                if (view != null) {
                    view.appendFeeds(generalFeedEntities);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "onError: errorCode={}, message={}", errorCode, message);
            }
        });
    }

    /**
     * Looks for a profile tag keyed qrcode_url. If the tag exists, the scanner module is missing
     * and an installer exists, it installs the module and reruns itself on INSTALLED. Otherwise,
     * with the module present, it shows an avatar generated from the tag value. Without the tag it
     * hides the avatar.
     */
    private void refreshQrCode() {
        UserTag qrcodeTag = null;
        for (UserTag tag : MyProfileInteractorImpl.getInstance().getTags()) {
            if ("qrcode_url".equals(tag.getKey())) {
                qrcodeTag = tag;
                break;
            }
        }

        if (qrcodeTag != null) {
            QRScannerModule module = (QRScannerModule) ModuleManager.getModule(QRScannerProvider.class);
            // If neither the module nor an installer is available, neither branch shows anything
            // and the current avatar stays as it is.
            if (ModuleManager.getInstaller() != null && module == null) {
                ModuleManager.getInstaller().install("QRScanner", new ModuleManager.InstallListener() {

                    @Override
                    public void onInstallStateUpdated(ModuleManager.InstallState state) {
                        Log.i(TAG, "onInstallStateUpdated: module={}, state={}", "QRScanner", state);
                        if (state == ModuleManager.InstallState.INSTALLED) {
                            // The rerun rereads the tags, so a tag removed during installation
                            // leads to the avatar being hidden instead.
                            refreshQrCode();
                        }
                    }
                });
            } else {

                if (view != null && module != null) {
                    view.showAvatar(module.generate(qrcodeTag.getValue(), 600), true);
                }
            }
        } else {
            if (view != null) {
                view.showAvatar(null, false);
            }
        }

    }

    /**
     * Releases interactors and removes every listener added in initialize() and attachView().
     * The org binder listener is removed unconditionally.
     */
    @Override
    public void cleanup() {
        Log.i(TAG, "cleanup");
        if (meetInteractor != null) {
            meetInteractor.cleanup();
            meetInteractor = null;
        }
        if (meetListInteractor != null) {
            meetListInteractor.cleanup();
            meetListInteractor = null;
        }
        if (connectionMonitor != null) {
            connectionMonitor.stop();
            connectionMonitor = null;
        }
        // presenceRepo, contactRepo and transactionDetail are only detached here, not nulled,
        // unlike the interactors above.
        if (presenceRepo != null) {
            presenceRepo.removeBatchListener(this);
        }
        if (contactRepo != null) {
            contactRepo.removeListener(this);
        }
        if (transactionDetail != null) {
            transactionDetail.removeListener(this);
        }
        if (binderRepo != null) {
            binderRepo.removeOrgMemberListener(this.relationChangeListener);
        }
        if (relationInteractor != null) {
            relationInteractor.cleanup();
            relationInteractor = null;
        }

        if (boundList != null) {
            boundList.cleanup();
        }

        if (orgBinderInteractor != null) {
            orgBinderInteractor.release();
        }

        // These listeners were added straight to the session managers, so they are removed the
        // same way and not through a field.
        SessionManager.getInstance().getBinderManager().removeListener(meetRepoListener);

        MyProfileInteractorImpl.getInstance().removeProfileListener(this);

        SessionManager.getInstance().getQuickLinkManager().removeListener(quickLinkListener);
        SessionManager.getInstance().getQuickLinkManager().removeFeedListener(quickLinkListener);

        SessionManager.getInstance().getBoardFeedLoader().removeListener(feedListener);
        SessionManager.getInstance().getBoardFeedLoader().removeFeedListener(feedListener);

        SessionManager.getInstance().getServiceRequestManager().removeListener(binderRepoListener);

        MyProfileInteractorImpl.getInstance().removeTagListener(this);

        SessionManager.getInstance().getFeatureFlags().removeSessionListener(this);
    }

    @Override
    public void detachView() {
        // Only drops the view. Listeners stay registered until cleanup() and keep updating the
        // presenter's lists and relations in the meantime.
        view = null;
    }

    @Override
    public void onRefresh() {
        // Only asks the processor to retry failed transactions; no dashboard data is reloaded
        // here.
        if (transactionDetail != null) {
            transactionDetail.retryFailed();
        }
    }

    /**
     * Always passes the full current service request binder list to the view, not just the changed
     * items.
     */
    private void refreshBinderList() {
        List<UserBinder> binders = SessionManager.getInstance().getServiceRequestManager().getBinders();

        if (view != null) {
            view.showRecentMeets(binders);
        }
    }

    /**
     * Rebuilds the grouped dashboard data from all transactions, on every transaction event. The
     * list is copied before grouping so that TransactionUtil gets its own list.
     */
    public void loadDashboardData() {

        List<Transaction> list = contactRepo.getTransactions();
        DashboardData dashboardData = TransactionUtil.groupTransactions(new ArrayList<>(list));
        if (view != null) {
            view.showDashboardData(dashboardData);
        }
    }

    /**
     * progress is indexed in the order showCounts() takes in onProgress(): total, done, failed.
     * When done plus failed equals total, nothing is outstanding and all three counts show as
     * zero. Example: 5, 3, 2 shows (0, 0, 0), while 5, 3, 1 is shown as is.
     */
    private void updateProcessingInfo() {
        Log.d(TAG, "getProcessingInfo");
        int[] progress = transactionDetail.getProgressCounts();

        if (progress[0] == (progress[1] + progress[2])) {
            if (view != null) {
                view.showCounts(0, 0, 0);
            }
        } else {
            if (view != null) {
                view.showCounts(progress[0], progress[1], progress[2]);
            }
        }
    }

    /**
     * The org config is refreshed first because the checks below read it. This also loads what
     * attachView() skipped while the profile was upgrading.
     */
    @Override
    public void onUserLoadComplete() {
        SessionManager.getInstance().getGroupManager().setDomain(MyProfileInteractorImpl.getInstance().getOrgId());

        Intent intent = new Intent("ACTION_SHOW_COLOR_MAIN_LOGO");
        LocalBroadcastManager.getInstance(AppResources.getAppContext()).sendBroadcast(intent);

        loadGeneralFeeds();

        // The bound list listener is reattached and resynced only when isAcdEnabled() holds,
        // whereas attachView() syncs without this check.
        if (SessionManager.getInstance().getGroupManager().getOrganization().isAcdEnabled()) {
            boundList.setOnChangedListener(listChangedListener);
            syncBoundRelations();
        }

        if (SessionManager.getInstance().getGroupManager().getOrganization().isServiceRequestEnabled()) {
            subscribeOrgBinders();
            SessionManager.getInstance().getServiceRequestManager().addListener(binderRepoListener);
            refreshBinderList();
        }
    }

    /**
     * Adds each new binder to every list whose flag it carries: started meets, inbox and project.
     * Only the views whose lists changed are refreshed. Started binders that are not meets are
     * pruned later by refreshOngoingMeetView().
     */
    @Override
    public void onBindersAdded(List<UserBinder> binders) {
        Log.i(TAG, "onUserBindersCreated: " + binders);
        // handle the ongoing meets
        boolean changed = false;
        boolean inboxChanged = false;
        boolean projectChanged = false;
        for (UserBinder b : binders) {
            if (b.isMeetStarted()) {
                ongoingMeets.add(b);
                changed = true;
            }
            if (b.isInbox()) {
                inboxBinders.add(b);
                inboxChanged = true;
            }
            if (b.isProject()) {
                projectBinders.add(b);
                projectChanged = true;
            }
        }

        if (inboxChanged) {
            refreshInboxView();
        }
        // refresh meet view
        if (changed) {
            refreshOngoingMeetView();
        }

        if (projectChanged) {
            refreshProjectView();
        }
    }

    @Override
    public void onBindersDeleted(List<UserBinder> binders) {
        // Each deleted binder is removed by equals() from every list whose category test it
        // passes, and that view is refreshed even when the binder was not in the list. The meet
        // test here is isMeet(), not isMeetStarted().
        Log.i(TAG, "onUserBindersDeleted: " + binders);
        boolean onOngoingMeetViewChanged = false;
        boolean onInboxViewChanged = false;
        boolean onProjectViewChanged = false;
        for (UserBinder b : binders) {
            if (b.isMeet()) {
                ongoingMeets.remove(b);
                onOngoingMeetViewChanged = true;
            }
            if (b.isInbox()) {
                inboxBinders.remove(b);
                onInboxViewChanged = true;
            }
            if (b.isProject()) {
                projectBinders.remove(b);
                onProjectViewChanged = true;
            }
        }

        if (onOngoingMeetViewChanged) {
            refreshOngoingMeetView();
        }
        if (onInboxViewChanged) {
            refreshInboxView();
        }
        if (onProjectViewChanged) {
            refreshProjectView();
        }
    }

    @Override
    public void onBindersUpdated(List<UserBinder> binders) {
        // Reconciles each updated binder. A meet moves into or out of ongoingMeets as its started
        // state changes. Inbox and project binders are added when missing, and any relation binder
        // triggers a full relation rebuild.
        Log.i(TAG, "onUserBindersUpdated: " + binders);
        boolean onOngoingMeetViewChanged = false;
        boolean onInboxViewChanged = false;
        boolean onProjectViewChanged = false;
        boolean onRelationViewChanged = false;
        for (UserBinder b : binders) {
            if (b.isMeet()) {
                if (ongoingMeets.contains(b)) {
                    if (!b.isMeetStarted()) {
                        ongoingMeets.remove(b);
                    }
                } else {
                    if (b.isMeetStarted()) {
                        ongoingMeets.add(b);
                    }
                }
                // The view is refreshed for any meet update, even when membership did not change,
                // so changed meet details reach the screen.
                onOngoingMeetViewChanged = true;
            }
            if (b.isInbox()) {
                if (!inboxBinders.contains(b)) {
                    inboxBinders.add(b);
                }
                onInboxViewChanged = true;
            }
            if (b.isRelation()) {
                onRelationViewChanged = true;
            }
            if (b.isProject()) {
                if (!projectBinders.contains(b)) {
                    projectBinders.add(b);
                }
                onProjectViewChanged = true;
            }
        }

        if (onInboxViewChanged) {
            refreshInboxView();
        }
        if (onOngoingMeetViewChanged) {
            refreshOngoingMeetView();
        }
        if (onRelationViewChanged) {
            // Relation items are sorted by binder sort time and summed by unread count, so the
            // whole relation list is rebuilt and re-sorted rather than patched.
            handleRelationDataChange();
        }
        if (onProjectViewChanged) {
            refreshProjectView();
        }
    }

    /**
     * Shows the first three projects in sorted order, plus how many more there are and their
     * unread total. Example: 5 projects whose 4th and 5th have 2 and 7 unread show (first three,
     * 2, 9).
     */
    private void refreshProjectView() {
        Log.i(TAG, "handleProjectDataChange");
        final int firstN = 3;
        // Sorts projectBinders in place. Binders added later are appended unsorted until the next
        // refresh sorts the list again.
        sortProjectBinders();
        if (projectBinders.size() <= firstN) {
            if (view != null) {
                view.showMeetingsPage(projectBinders, 0, 0);
            }

        } else {
            List<UserBinder> binders = new ArrayList<>();
            int extraCount = 0;
            int sum = 0;

            for (int i = 0; i < projectBinders.size(); i++) {
                UserBinder binder = projectBinders.get(i);
                if (i < firstN) {
                    binders.add(binder);
                } else {
                    sum += binder.getUnreadFeedCount();
                    extraCount++;
                }
            }
            if (view != null) {
                view.showMeetingsPage(binders, extraCount, sum);
            }
        }
    }

    /**
     * Queries meets scheduled from now to four calendar months ahead. It drops meets that are both
     * ended and deleted, removes instant meets with a zero scheduled start, and shows the rest as
     * upcoming.
     */
    private void refreshMeetList() {
        Log.i(TAG, "refreshMeetList");

        Calendar c = Calendar.getInstance();
        long since = c.getTimeInMillis();
        c.add(Calendar.MONTH, 4);
        long until = c.getTimeInMillis();

        if (meetListInteractor != null) {
            meetListInteractor.queryMeets(since, until, new Callback<Collection<UserBinder>>() {
                @Override
                public void onCompleted(Collection<UserBinder> userBinders) {
                    // Copied so that filtering removes items from this list and not from the
                    // collection handed to the callback.
                    List<UserBinder> list = new ArrayList<>(userBinders);
                    Iterator<UserBinder> it = list.iterator();
                    while (it.hasNext()) {
                        UserBinder binder = it.next();
                        if (binder.isMeetEnded() && binder.isMeetDeleted()) {
                            it.remove();
                        }
                    }
                    if (view != null) {
                        view.showUpcomingMeets(filterInstantMeets(list));
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                }
            });
        }
    }

    @Override
    public void onUserLoading() {

    }

    @Override
    public void onUserLocalUpdated() {

    }

    @Override
    public void onMeetRoomUpdated(Binder binder) {

    }

    /**
     * Only switches the view to its empty state. Loading resumes in onUserLoadComplete().
     */
    @Override
    public void onUserUpgrading() {
        if (view != null) {
            view.showEmptyState();
        }
    }

    @Override
    public void onOrgUpToDate() {

    }

    @Override
    public void onOrgSubscribed() {

    }

    @Override
    public void onEmailVerified() {

    }

    /**
     * Stops the periodic meet refresh and so must follow onRetry(), which sets refreshTimer. A
     * cancelled Timer cannot be rescheduled, so the field is nulled and the next onRetry() creates
     * a new one.
     */
    @Override
    public void onLoadMore() {
        Log.i(TAG, "stopTimer");
        refreshTimer.cancel();
        refreshTimer.purge();
        refreshTimer = null;
    }

    /**
     * Schedules a Timer that fires at once and then every 300000 ms, which is five minutes, at a
     * fixed rate. Each tick posts refreshMeetList() to uiHandler because TimerTask.run() runs on
     * the Timer's background thread.
     */
    @Override
    public void onRetry() {
        Log.i(TAG, "startTimer");
        if (refreshTimer == null) {
            refreshTimer = new Timer();
            refreshTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            refreshMeetList();
                        }
                    });
                }
            }, 0, 300000);
        }
    }

    @Override
    public void onMeetsUpdated(List<UserBinder> list) {
        Log.i(TAG, "onMeetsUpdated: " + list);
        Calendar c = Calendar.getInstance();
        long since = c.getTimeInMillis();
        c.add(Calendar.MONTH, 4);
        long until = c.getTimeInMillis();

        if (view != null) {
            List<UserBinder> deleteList = new ArrayList<>();
            if (list != null) {
                Iterator<UserBinder> it = list.iterator();
                while (it.hasNext()) {
                    UserBinder binder = it.next();
                    if (binder.isMeetEnded() && binder.isMeetDeleted()) {
                        deleteList.add(binder);
                        it.remove();
                    } else if (binder.getScheduledStartTime() > until || binder.getScheduledStartTime() < since) {
                        deleteList.add(binder);
                        it.remove();
                    }
                }
            }

            if (deleteList.size() > 0) {
                view.showProjects(deleteList);
            }

            if (list != null && list.size() > 0) {
                view.showActionItems(list);
            }
        }
    }

    @Override
    public void onMeetsCreated(List<UserBinder> binders) {
        // Instant meets are removed before the time-range check. Both filters remove items from
        // the given list in place.
        Log.i(TAG, "onMeetsCreated: " + binders);
        if (view != null) {
            view.showTodoList(filterOutOfTimeRangeMeets(filterInstantMeets(binders)));
        }
    }

    /**
     * Removes, in place, meets whose scheduled start is before now or more than four months ahead,
     * and returns the same list. A null or empty list passes through unchanged. A start of 0 is
     * before now, so instant meets would also go here.
     */
    private List<UserBinder> filterOutOfTimeRangeMeets(List<UserBinder> list) {
        if (list != null && !list.isEmpty()) {
            Log.d(TAG, "filterMeetOutOfTimeRange meets:" + list.size());
            Calendar c = Calendar.getInstance();
            long fromMs = c.getTimeInMillis();
            c.add(Calendar.MONTH, 4);
            long toMs = c.getTimeInMillis();
            for (Iterator<UserBinder> it = list.iterator(); it.hasNext(); ) {
                UserBinder t = it.next();
                if (t.getScheduledStartTime() > toMs || t.getScheduledStartTime() < fromMs) {
                    it.remove();
                    Log.d(TAG, "filterMeetOutOfTimeRange remove instant meet: " + t);
                }
            }
            Log.d(TAG, "filterMeetOutOfTimeRange meets:" + list.size());
        }
        return list;
    }

    /**
     * Removes, in place, meets whose scheduled start time is 0 and returns the same list. A null
     * or empty list is returned as is.
     */
    private List<UserBinder> filterInstantMeets(List<UserBinder> list) {
        if (list != null && !list.isEmpty()) {
            Log.d(TAG, "filterInstantMeet meets:" + list.size());
            for (Iterator<UserBinder> it = list.iterator(); it.hasNext(); ) {
                UserBinder t = it.next();
                if (t.getScheduledStartTime() == 0) {
                    it.remove();
                    Log.d(TAG, "filterInstantMeet remove instant meet: " + t);
                }
            }
            Log.d(TAG, "filterInstantMeet meets:" + list.size());
        }
        return list;
    }

    @Override
    public void onMeetsDeleted(List<UserBinder> list) {
        // Deleted meets go to the same view method that onMeetsUpdated() uses for meets that ended
        // or fell out of range.
        Log.i(TAG, "onMeetsDeleted: " + list);
        if (view != null) {
            view.showProjects(list);
        }
    }

    /**
     * Each transaction create, update or delete reloads the whole grouped dashboard, not just the
     * affected items.
     */
    @Override
    public void onDeleted(Collection<Transaction> collection) {
        loadDashboardData();
    }

    @Override
    public void onCreated(Collection<Transaction> collection) {
        loadDashboardData();
    }

    @Override
    public void onUpdated(Collection<Transaction> collection) {
        loadDashboardData();
    }

    /**
     * The view update is posted to the main looper, so the view is touched on the main thread
     * whatever thread the processor calls from. Unlike updateProcessingInfo(), counts are shown as
     * received, without zeroing them when done plus failed equals total.
     */
    @Override
    public void onProgress(final int total, final int done, final int failed) {
        Log.d(TAG, "onProcessResult");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (view != null) {
                    view.showCounts(total, done, failed);
                }
            }
        });
    }

    /**
     * Shows loading, then starts an audio call with the relation. Without a binder, an internal
     * channel is created first, and ConfirmRelationCallback continues to doStartAudioCall() once
     * the channel's binder is fetched. Each failure path along either route hides progress on an
     * attached view.
     */
    @Override
    public void onActionItemClicked(final UserBinder userBinder, final UserRelation userRelation) {
        Log.d(TAG, "startAudioCall()");
        if (view != null) {
            view.showLoading();
        }
        if (userBinder == null) {
            Log.d(TAG, "confirmRelation()");
            relationInteractor.createInternalChannel(userRelation, MepCommonUtil.getWelcomeMessage(), false, new ConfirmRelationCallback(this, userRelation));
        } else {
            doStartAudioCall(userBinder, userRelation);
        }
    }

    /**
     * Starts a one-to-one, audio-only call that requires confirmation, with the current user as
     * caller. On success the session goes into CallSessionHolder and the peer's profile is shown.
     * A missing peer or a call error shows the no-network state. It is package-private so that
     * QueryBinderCallback can call it.
     */
    final void doStartAudioCall(UserBinder userBinder, UserRelation userRelation) {
        Log.d(TAG, "doStartAudioCall()");

        Member peer = null;
        // The loop does not stop at the first hit, so if the member list holds the relation's user
        // more than once, the last match is used.
        for (Member f : userBinder.getInnerBoard().getMembers(true)) {
            if (!f.isMyself() && f.getUserId().equals(userRelation.getUserId())) {
                peer = f;
            }
        }

        if (peer != null) {
            CallOptions options = new CallOptions();
            options.requireConfirm = true;
            options.videoEnabled = false;
            options.caller = MyProfileInteractorImpl.getInstance().getCurrentUser();
            options.userBinder = userBinder;
            options.groupCall = false;
            final Member finalPeer = peer;
            LiveMeetManager.getInstance().startAudioCallWithUser(null, new UserImpl(peer), options, new ApiCallback<CallSession>() {
                public void onCompleted(CallSession t) {
                    CallSessionHolder.getInstance().setSession(t);
                    if (view != null) {
                        view.showUserProfile(finalPeer);
                        view.hideProgress();
                    }
                }

                public void onError(int errorCode, String message) {
                    Log.w(TAG, "startAudioCall() onError, errorCode={}, message={}", errorCode, message);
                    if (view != null) {
                        view.showNoNetwork();
                        view.hideProgress();
                    }
                }
            });

        } else {
            Log.w(TAG, "Peer is null.");
            if (view != null) {
                view.showNoNetwork();
                view.hideProgress();
            }
        }
    }

    /**
     * Starts a scheduled meet. A null or non-meet binder is ignored, an already started meet is
     * joined through onItemDeleted(), and nothing happens while another meet is in progress.
     */
    @Override
    public void onItemDismissed(UserBinder userBinder) {
        if (userBinder == null || !userBinder.isMeet()) {
            Log.w(TAG, "startScheduledMeet(), the parameter is invalid!");
            return;
        }
        // already started: join it
        if (userBinder.isMeetStarted()) {
            onItemDeleted(userBinder);
            return;
        }

        // check if any meet is ongoing
        if (LiveMeetManager.isMeetInProgress()) {
            Log.w(TAG, "startScheduledMeet(), meet already started!");
            return;
        }

        // peer is only logged; startMeetForBinder() does not use it.
        Member peer = BinderUtils.getPeer(userBinder);
        Log.i(TAG, "startScheduledMeet: peer={}", peer);
        startMeetForBinder(userBinder);
    }

    /**
     * Joins a meet by its session key. It returns before showing loading if a meet is in progress
     * or the key is empty. When the host is available, the floating meet goes full screen and the
     * meet id is passed to showError(). Host state changes are ignored.
     */
    @Override
    public void onItemDeleted(UserBinder userBinder) {
        if (LiveMeetManager.isMeetInProgress()) {
            Log.w(TAG, "startScheduledMeet(), meet already started!");
            return;
        }
        Log.d(TAG, "joinMeet meetId" + userBinder.getMeetSessionKey());
        if (TextUtils.isEmpty(userBinder.getMeetSessionKey())) {
            return;
        }
        if (view != null) {
            view.showLoading();
        }
        LiveMeetManager.getInstance().joinMeetByMeetId(userBinder.getMeetSessionKey(), new LiveMeetManager.MeetStatusListener() {
            @Override
            public void onError(int errorCode, String errorMessage) {
                if (view != null) {
                    view.hideProgress();
                }
            }

            @Override
            public void onHostAvailable(String meetId) {

                FloatingMeetManager.getInstance().showFullScreen();
                if (view != null) {
                    view.showError(meetId);
                    view.hideProgress();
                }
            }

            @Override
            public void onHostStateChanged(LiveMeetManager.HostStatus status) {

            }
        }, null);
    }

    /**
     * Joins the binder's meet as an audio call. On success the session is stored in
     * CallSessionHolder and the binder is shown through showProject(); on error progress is only
     * hidden.
     */
    @Override
    public void onItemOpened(final UserBinder userBinder) {
        if (view != null) {
            view.showLoading();
        }
        MeetImpl meet = new MeetImpl(userBinder);
        LiveMeetManager.getInstance().joinAudioCall(meet, new ApiCallback<CallSession>() {
            @Override
            public void onCompleted(CallSession t) {
                Log.i(TAG, "joinAudioCall: completed");
                CallSessionHolder.getInstance().setSession(t);

                if (view != null) {
                    view.hideProgress();
                    view.showProject(userBinder);
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(TAG, "joinAudioCall: errorCode={}, errorMsg={}", errorCode, errorMsg);
                if (view != null) {
                    view.hideProgress();
                }
            }
        });
    }

    /**
     * Dismisses any dialog, then starts the scheduled meet. On success the floating meet goes full
     * screen and the meet id goes to showError(), the same as the host-available path in
     * onItemDeleted().
     */
    private void startMeetForBinder(final UserBinder userBinder) {
        if (view != null) {
            view.dismissDialog();
        }
        LiveMeetManager.getInstance().startScheduledMeet(userBinder, null, new LiveMeetManager.MeetStartCallback() {
            @Override
            public void onCompleted(String meetId) {
                FloatingMeetManager.getInstance().showFullScreen();
                if (view != null) {
                    view.showError(meetId);
                    view.hideProgress();
                }
            }

            @Override
            public void onFailed(int errorCode, String errorMessage) {
                if (view != null) {
                    view.hideProgress();
                }
            }
        });
    }

    /**
     * Rebuilds all three lists from a full binder snapshot and refreshes every view. A null or
     * empty snapshot returns early and keeps the previous lists and views.
     */
    private void categorizeMeets(List<UserBinder> binders) {
        if (binders == null || binders.isEmpty()) {
            return;
        }

        ongoingMeets.clear();
        projectBinders.clear();
        inboxBinders.clear();
        for (UserBinder b : binders) {
            if (b.isMeetStarted()) {
                ongoingMeets.add(b);
            }
            if (b.isInbox()) {
                inboxBinders.add(b);
            }
            if (b.isProject()) {
                projectBinders.add(b);
            }
        }

        refreshDataViews();
    }

    private void refreshDataViews() {
        refreshOngoingMeetView();
        refreshInboxView();
        refreshProjectView();
    }

    /**
     * Sets the view's refreshing flag from the first org contact. With no relations the flag is
     * true whenever a contact exists. With relations it is true only if the contact exists and is
     * not hidden.
     */
    private void updateEmptyState(ContactEntity contactEntity) {
        if (view != null) {
            if (relations == null || relations.size() == 0) {
                view.setRefreshing(contactEntity == null ? false : true);
            } else {
                boolean hidden = contactEntity == null || contactEntity.isHidden();
                view.setRefreshing(!hidden);
            }
        }
    }

    private void refreshInboxView() {
        Log.i(TAG, "handleInboxDataChange");
        if (view != null) {
            view.showMeetings(inboxBinders);
        }
    }

    /**
     * Prunes entries that are no longer meets, no longer in progress or have no name before showing
     * them.
     */
    private void refreshOngoingMeetView() {
        Log.i(TAG, "handleOngoingMeetDataChange");
        for (Iterator<UserBinder> it = ongoingMeets.iterator(); it.hasNext(); ) {
            UserBinder t = it.next();
            // Entries are removed from ongoingMeets itself, so a pruned meet stays out until a
            // later event adds it again.
            if (!t.isMeet() || !t.isInProgress() || TextUtils.isEmpty(t.getName())) {
                it.remove();
            }
        }
        if (view != null) {
            view.showRecentProjects(ongoingMeets);
        }
    }

    /**
     * Subscribes and also runs an immediate query with the same callback, so both the current
     * contacts and later changes update firstRelation.
     */
    private void subscribeOrgBinders() {
        if (orgBinderInteractor != null) {
            orgBinderInteractor.subscribeContacts(MyProfileInteractorImpl.getInstance().getOrgId(), relationQueryCallback);
            orgBinderInteractor.queryContacts(MyProfileInteractorImpl.getInstance().getOrgId(), relationQueryCallback);
        }
    }

    /**
     * An empty result still re-evaluates the empty state using the previous firstRelation. An
     * error turns refreshing off.
     */
    private Callback<List<ContactEntity>> relationQueryCallback = new Callback<List<ContactEntity>>() {
        @Override
        public void onCompleted(List<ContactEntity> relationEntities) {
            if (relationEntities != null && relationEntities.size() > 0) {
                firstRelation = relationEntities.get(0);
            }
            updateEmptyState(firstRelation);
        }

        @Override
        public void onError(int errorCode, String message) {
            if (view != null) {
                view.setRefreshing(false);
            }
        }
    };

    /**
     * Requests presence for the users of the at most three relations kept by
     * handleRelationDataChange(). The callback only hides progress, and statuses are written onto
     * the relations by onPresenceBatch().
     */
    private void queryPresenceStatus() {
        if (relations == null) {
            return;
        }

        List users = new ArrayList<>();
        for (RelationItem r : relations) {
            users.add(r.getRelation());
        }

        presenceRepo.refreshStatuses(users, new Callback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                Log.d(TAG, "query presence status successfully.");
                if (view != null) {
                    view.hideProgress();
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.d(TAG, "query presence status failed, code={}, msg={}", errorCode, errorMessage);
            }
        });
    }

    /**
     * Caching is switched on for every linked binder only while Collections.sort runs, then
     * switched off again. The comparator calls getSortTime() and isPrivateBinder() many times per
     * binder during one sort.
     */
    private void sortRelations(List<RelationItem> relations) {
        for (RelationItem r : relations) {
            UserBinder c = r.getBinder();
            if (c != null) {
                c.setCacheEnabled(true);
            }
        }

        Collections.sort(relations, relationComparator);

        for (RelationItem r : relations) {
            UserBinder c = r.getBinder();
            if (c != null) {
                c.setCacheEnabled(false);
            }
        }
    }

    /**
     * Brackets the in-place sort of projectBinders with the same cache switching as
     * sortRelations().
     */
    private void sortProjectBinders() {
        for (UserBinder binder : projectBinders) {
            binder.setCacheEnabled(true);
        }

        Collections.sort(projectBinders, projectComparator);

        for (UserBinder binder : projectBinders) {
            binder.setCacheEnabled(false);
        }
    }

    /**
     * Creates an internal channel with the welcome message for every relation in the list that has
     * no linked binder; results are only logged. Pending relations without a binder were already
     * dropped by handleRelationDataChange(). Example: order numbers 1, 4 and 2 are requested as 4,
     * 2, 1.
     */
    private void confirmRelations(List<RelationItem> relations) {
        if (relationInteractor == null) {
            return;
        }
        List<UserRelation> confirmRelations = new ArrayList<>(relations.size());
        for (RelationItem relationItem : relations) {
            if (relationItem.getBinder() == null) { // only confirm those don't have binder link
                confirmRelations.add(relationItem.getRelation());
            }
        }

        // sort confirmRelations by orderNumber, descending
        Collections.sort(confirmRelations, (c1, c2) -> Long.compare(c2.getOrderNumberValue(), c1.getOrderNumberValue()));

        for (UserRelation relation : confirmRelations) {
            Log.d(TAG, "confirmRelation: email = {}", relation.getEmail());
            relationInteractor.createInternalChannel(relation, MepCommonUtil.getWelcomeMessage(), false, new Callback<String>() {
                @Override
                public void onCompleted(String meetId) {
                    Log.d(TAG, "confirmRelation: onCompleted response = {}", meetId);
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.d(TAG, "confirmRelation: errorCode = {}, message = {}", errorCode, message);
                }
            });
        }
    }

    /**
     * Writes each received status onto the matching relation user, covering only the capped
     * relation list. A user is removed from the candidates once matched, so a later entry in the
     * same batch with that user id is ignored. The relation objects themselves change, so the view
     * is only told to hide progress.
     */
    @Override
    public void onPresenceBatch(Collection<PresenceInteractor.PresenceInfo> list) {
        if (list == null || list.isEmpty()) {
            Log.e(TAG, "onPresentitiesUpdated data is null or empty");
            return;
        }

        if (relations == null) {
            return;
        }
        Log.i(TAG, "PresenceData: " + list);

        boolean relationChanged = false;
        List<UserEntity2> ucs = new ArrayList<>();
        for (RelationItem r : relations) {
            UserRelation c = r.getRelation();
            if (c != null) {
                ucs.add(c);
            }
        }

        // Update presence batch of relations.
        for (PresenceInteractor.PresenceInfo data : list) {
            for (Iterator<UserEntity2> it = ucs.iterator(); it.hasNext(); ) {
                UserEntity2 user = it.next();
                // Users without an id are skipped but stay in the candidate list.
                if (user == null || user.getUserId() == null || TextUtils.isEmpty(user.getUserId())) {
                    Log.e(TAG, "onPresentitiesUpdated user is null or userId is null");
                    continue;
                }

                if (data.userId.equals(user.getUserId())) {
                    user.setPresenceStatus(data.status);
                    it.remove();
                    relationChanged = true;
                }
            }
        }

        if (relationChanged && view != null) {
            Log.i(TAG, "updateRelationData");
            view.hideProgress();
        }
    }

    @Override
    public void onUserUpgradeCompleted() {

    }

    /**
     * refreshQrCode() rescans all tags, so each tag add, update or delete reruns it regardless of
     * which tag changed.
     */
    @Override
    public void onTagAdded(UserTag tag) {
        refreshQrCode();
    }

    @Override
    public void onTagUpdated(UserTag tag) {
        refreshQrCode();
    }

    @Override
    public void onTagDeleted(UserTag tag) {
        refreshQrCode();
    }

    /**
     * Notifies the refresh listener, then reloads quick links.
     */
    @Override
    public void onChanged() {
        MepClientInternal.RefreshListener refreshListener = MepClientInternal.getRefreshListener();
        if (refreshListener != null) {
            refreshListener.onRefresh();
        }


        loadQuickLinks();
    }

    /**
     * Local quick links are read up front. On success they are appended to the remote list; on
     * error only the local links are shown. A null remote result reaches the view as null, without
     * the local links.
     */
    private void loadQuickLinks() {
        final List<QuickLinkData> localList = QuickLinksUtil.getLocalQuickLinks(1);

        QuickLinksUtil.loadAllQuickLinks(new Callback<List<QuickLinkData>>() {
            @Override
            public void onCompleted(List<QuickLinkData> quickLinkEntities) {
                if (quickLinkEntities != null) {
                    quickLinkEntities.addAll(localList);
                }
                if (view != null) {
                    view.showQuickLinks(quickLinkEntities);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "onError: errorCode={}, message={}", errorCode, message);
                if (view != null) {
                    view.showQuickLinks(localList);
                }
            }
        });
    }

    /**
     * Receives both binder events and feed events from the quick link manager. Each created binder
     * loads its own quick links and appends them. Created feeds have other-platform links removed
     * before appending, while updated feeds keep them and go to updateQuickLinks(). Deletions go
     * to showMeetingsUpdate() and showTasks().
     */
    private class QuickLinkDataListener implements EntityListener<UserBinder>, QuickLinkManager.FeedListener {
        @Override
        public void onDeleted(Collection<UserBinder> collection) {
            if (view != null) {
                view.showMeetingsUpdate(collection);
            }
        }

        @Override
        public void onCreated(Collection<UserBinder> collection) {
            // Each binder gets its own load and its own append call, so links arrive in separate
            // batches.
            if (collection != null) {
                for (UserBinder binder : collection) {
                    QuickLinksUtil.loadQuickLinks(binder, new Callback<List<QuickLinkData>>() {
                        @Override
                        public void onCompleted(List<QuickLinkData> quickLinkEntities) {
                            if (view != null) {
                                view.appendQuickLinks(quickLinkEntities);
                            }
                        }

                        @Override
                        public void onError(int errorCode, String message) {

                        }
                    });
                }
            }
        }

        @Override
        public void onUpdated(Collection<UserBinder> collection) {

        }

        @Override
        public void onFeedsDeleted(List<FeedItem> list) {
            if (view != null) {
                view.showTasks(list);
            }
        }

        @Override
        public void onFeedsCreated(List<FeedItem> list) {
            if (list != null) {
                List<QuickLinkData> quickLinks = new ArrayList<>();
                for (FeedItem feed : list) {
                    List<QuickLinkData> data = QuickLinksUtil.toQuickLinks(feed);
                    QuickLinksUtil.removeOtherPlatformLinks(data);
                    if (data != null && !data.isEmpty()) {
                        quickLinks.addAll(data);
                    }
                }

                if (view != null) {
                    view.appendQuickLinks(quickLinks);
                }
            }
        }

        @Override
        public void onFeedsUpdated(List<FeedItem> list) {
            if (list != null) {
                List<QuickLinkData> quickLinks = new ArrayList<>();
                for (FeedItem feed : list) {
                    List<QuickLinkData> data = QuickLinksUtil.toQuickLinks(feed);
                    if (data != null && !data.isEmpty()) {
                        quickLinks.addAll(data);
                    }
                }

                if (view != null) {
                    view.updateQuickLinks(quickLinks);
                }
            }
        }
    }

    /**
     * Receives binder events and feed events from the board feed loader. Each created binder loads
     * its own general feeds for showFeeds(). Created feed items are converted and go to
     * showFeeds(), and updated ones go to showFeedUpdates(). Deletions go to showAddedMeetings()
     * and showNotifications().
     */
    private class FeedDataListener implements EntityListener<UserBinder>, BoardFeedLoader.FeedListener {

        @Override
        public void onDeleted(Collection<UserBinder> collection) {
            if (view != null) {
                view.showAddedMeetings(collection);
            }
        }

        @Override
        public void onCreated(Collection<UserBinder> collection) {
            if (collection != null) {
                for (UserBinder binder : collection) {
                    GeneralFeedUtil.loadBinderFeeds(binder, new Callback<List<GeneralFeedData>>() {
                        @Override
                        public void onCompleted(List<GeneralFeedData> generalFeedEntities) {
                            if (view != null) {
                                view.showFeeds(generalFeedEntities);
                            }
                        }

                        @Override
                        public void onError(int errorCode, String message) {

                        }
                    });
                }
            }
        }

        @Override
        public void onUpdated(Collection<UserBinder> collection) {

        }

        @Override
        public void onFeedsDeleted(List<FeedItem> list) {
            if (view != null) {
                view.showNotifications(list);
            }
        }

        @Override
        public void onFeedsCreated(List<FeedItem> list) {
            if (list != null) {
                List<GeneralFeedData> generalFeedEntities = new ArrayList<>();
                for (FeedItem feed : list) {
                    List<GeneralFeedData> data = GeneralFeedUtil.toGeneralFeeds(feed);
                    if (data != null && !data.isEmpty()) {
                        generalFeedEntities.addAll(data);
                    }
                }

                if (view != null) {
                    view.showFeeds(generalFeedEntities);
                }
            }
        }

        @Override
        public void onFeedsUpdated(List<FeedItem> list) {
            if (list != null) {
                List<GeneralFeedData> generalFeedEntities = new ArrayList<>();
                for (FeedItem feed : list) {
                    List<GeneralFeedData> data = GeneralFeedUtil.toGeneralFeeds(feed);
                    if (data != null && !data.isEmpty()) {
                        generalFeedEntities.addAll(data);
                    }
                }

                if (view != null) {
                    view.showFeedUpdates(generalFeedEntities);
                }
            }
        }
    }
}
