package com.belrazo.mepsdk.profile;

import android.app.Activity;

import app.link.DeepLinkUtil;
import base.app.module.ModuleManager;

import com.belrazo.binder.model.entity.Binder;
import com.belrazo.binder.model.entity.OrgMember;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.FeedItem;
import com.belrazo.binder.model.entity.AccountEntity;
import com.belrazo.binder.base.push.BaseRegistrar;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.UserTag;
import com.belrazo.binder.model.interactor.MyProfileInteractor;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.ui.util.ActivityTask;
import com.belrazo.binder.ui.util.ActivityQueue;
import com.belrazo.core.BinderManager;
import com.belrazo.core.DataChangeListener;
import com.belrazo.core.FeatureFlags;
import com.belrazo.core.SessionManager;
import com.belrazo.mepsdk.account.AccountManager;
import com.belrazo.mepsdk.dashboard.QuickLinkData;
import com.belrazo.mepsdk.MeetSdk;
import com.belrazo.mepsdk.MepClientInternal;
import com.belrazo.mepsdk.profile.pendinginvites.PendingInvitesPresenterImpl;
import com.belrazo.mepsdk.profile.pendinginvites.TagChangeListener;
import com.belrazo.mepsdk.profile.inbox.CountListener;
import com.belrazo.mepsdk.profile.inbox.InboxPresenterImpl;
import com.belrazo.mepsdk.util.QuickLinksUtil;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.spi.module.QRScannerModule;
import com.belrazo.spi.provider.QRScannerProvider;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Presenter for the current user's profile screen. It relays profile, tag, feed and feature-flag
 * events to one ProfileView. Every callback checks the view for null because events keep arriving
 * between detachView and cleanup.
 */
public class ProfilePresenterImpl implements ProfilePresenter, CountListener, TagChangeListener, MyProfileInteractor.TagListener {

    private static final String TAG = "MyProfile";

    /**
     * The three user-level events all redraw the same user. The remaining events are ignored by
     * this screen.
     */
    private final MyProfileInteractor.ProfileListener interactorListener = new MyProfileInteractor.ProfileListener() {
        @Override
        public void onUserLocalUpdated() {
            if (view != null) {
                view.showUser(binder);
            }
        }

        @Override
        public void onUserLoadComplete() {
            if (view != null) {
                view.showUser(binder);
            }
        }

        @Override
        public void onEmailVerified() {
            if (view != null) {
                view.showUser(binder);
            }
        }

        @Override
        public void onMeetRoomUpdated(Binder binder) {
        }

        @Override
        public void onOrgUpToDate() {
        }

        @Override
        public void onOrgSubscribed() {

        }

        @Override
        public void onUserLoading() {

        }

        @Override
        public void onUserUpgrading() {

        }

        @Override
        public void onUserUpgradeCompleted() {

        }
    };
    private ProfileView view;
    private final MyProfileInteractor interactor;
    private final OrgMember binder;
    private final PresencePresenter presenter;
    private final InboxPresenterImpl quickLinks;
    private final PendingInvitesPresenterImpl linkManager;
    private BinderListener binderListener;
    private SubscriptionListener subscriptionListener;

    /**
     * The profile listener is registered here rather than in initialize, and it is removed only in
     * cleanup.
     */
    public ProfilePresenterImpl() {
        interactor = MyProfileInteractorImpl.getInstance();
        binder = interactor.getCurrentUser();
        presenter = new PresencePresenter(binder);
        interactor.addProfileListener(interactorListener);
        quickLinks = new InboxPresenterImpl();
        linkManager = new PendingInvitesPresenterImpl();
    }

    @Override
    public void onStatusChanged(int count) {
        if (view != null) {
            view.showBadgeCount(count);
        }
    }

    @Override
    public void onCountChanged(int count) {
        if (view != null) {
            view.showTotal(count);
        }
    }

    @Override
    public void initialize(Void data) {
        presenter.initialize(data);

        // One object serves as both the binder listener and the feed listener. Cleanup removes
        // both registrations and the feature-flag listener.
        binderListener = new BinderListener();
        SessionManager.getInstance().getBinderManager().addBinderListener(binderListener);
        SessionManager.getInstance().getBinderManager().addFeedListener(binderListener);
        subscriptionListener = new SubscriptionListener();
        SessionManager.getInstance().getFeatureFlags().addMeetListener(subscriptionListener);
    }

    /**
     * This only drops view references. Listeners stay registered until cleanup, and their events
     * are discarded while view is null.
     */
    @Override
    public void detachView() {
        view = null;
        presenter.detachView();
        quickLinks.detachView();
        linkManager.detachView();
    }

    @Override
    public void cleanup() {
        interactor.removeProfileListener(interactorListener);
        presenter.cleanup();

        SessionManager.getInstance().getBinderManager().removeBinderListener(binderListener);
        SessionManager.getInstance().getBinderManager().removeFeedListener(binderListener);
        SessionManager.getInstance().getFeatureFlags().removeMeetListener(subscriptionListener);
        MyProfileInteractorImpl.getInstance().removeTagListener(this);

        quickLinks.cleanup();
        linkManager.cleanup();
    }

    @Override
    public void attachView(ProfileView view) {
        // The user and the QR avatar are drawn right away. Later tag changes call refreshQrCode
        // again.
        this.view = view;

        view.showUser(binder);
        refreshQrCode();

        MyProfileInteractorImpl.getInstance().removeTagListener(this);
        MyProfileInteractorImpl.getInstance().addTagListener(this);
    }

    @Override
    public void refreshProfile() {
        if (null != view) {
            view.showProgress();
        }
        // On tablets only the current account is logged out, which may switch to another account.
        // Elsewhere the device stops getting pushes and the whole SDK session is logged out. Both
        // success paths leave the view in its error state.
        if (DeepLinkUtil.isTablet()) {
            AccountManager.getInstance().logoutCurrentAccount(new AccountManager.AccountActionCallback() {
                @Override
                public void onSwitched(AccountEntity logoutAccount, AccountEntity switchToAccount) {
                    if (view != null) {
                        view.showError();
                        view.hideProgress();
                        view.hideLoading();
                        // The logged-out message needs an Activity, so it is queued on the
                        // queue instead of going through the view.
                        ActivityQueue.getInstance().enqueue(new ActivityTask() {
                            @Override
                            public void execute(Activity activity) {
                                AccountManager.getInstance().showLoggedOutMessage(activity, logoutAccount);
                            }
                        });
                    }
                }

                @Override
                public void onNoAccountLeft(AccountEntity logoutAccount) {
                    if (view != null) {
                        view.showError();
                        view.hideProgress();
                        ActivityQueue.getInstance().enqueue(new ActivityTask() {
                            @Override
                            public void execute(Activity activity) {
                                AccountManager.getInstance().showLoggedOutMessage(activity, logoutAccount);
                            }
                        });
                    }
                }

                @Override
                public void onOtherAccountActive(AccountEntity account) {

                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    if (view != null) {
                        view.hideProgress();
                    }
                }
            });
        } else {
            if (MepClientInternal.getAppListener() instanceof BaseRegistrar) {
                ((BaseRegistrar) MepClientInternal.getAppListener()).unregister();
            }
            MeetSdk.unlinkDevice(new ApiCallback<Void>() {
                @Override
                public void onCompleted(Void result) {
                    if (view != null) {
                        view.showError();
                        view.hideProgress();
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    if (view != null) {
                        view.hideProgress();
                    }
                }
            });
        }
    }

    private void fetchSubscriptionFeeds() {
        // Local links are read before the remote load starts, so both callbacks can use them.
        final List<QuickLinkData> localLinks = QuickLinksUtil.getLocalQuickLinks(255);
        QuickLinksUtil.loadAllQuickLinks(new Callback<List<QuickLinkData>>() {

            @Override
            public void onCompleted(List<QuickLinkData> shortcuts) {
                Log.i(TAG, "fetchSubscriptionFeeds: success");
                // Remote links come first and local links are appended after them. A null result
                // reaches the view as null, without the local links.
                if (shortcuts != null) {
                    shortcuts.addAll(localLinks);
                }

                if (view != null) {
                    view.showQuickLinks(shortcuts);
                }
            }

            @Override
            public void onError(int errCode, String errMsg) {
                Log.e(TAG, "fetchSubscriptionFeeds: errorCode={}, message={}", errCode, errMsg);
                if (view != null) {
                    // On failure the screen still shows the local links on their own.
                    view.showQuickLinks(localLinks);
                }
            }
        });
    }

    @Override
    public OrgMember getProfileUser() {
        return binder;
    }

    @Override
    public void onProfileChanged() {
        // get quick links
        fetchSubscriptionFeeds();

        // The presence presenter shares this view, so presence fetching and batch updates start
        // here.
        presenter.attachView(view);

        // Both sub-presenters receive this presenter in initialize and get a null view. Their
        // results reach the screen only through the callbacks on this class.
        quickLinks.initialize(this);
        quickLinks.attachView(null);

        linkManager.initialize(this);
        linkManager.attachView(null);
    }

    @Override
    public void onTagAdded(UserTag tag) {
        refreshQrCode();
    }

    @Override
    public void onTagDeleted(UserTag tag) {
        refreshQrCode();
    }

    @Override
    public void onTagUpdated(UserTag tag) {
        refreshQrCode();
    }

    private void refreshQrCode() {
        UserTag tag = null;
        // Only the first tag named qrcode_url is used. Without such a tag, the avatar is shown
        // with no QR code.
        List<UserTag> tagList = MyProfileInteractorImpl.getInstance().getTags();
        for (UserTag userTag : tagList) {
            if ("qrcode_url".equals(userTag.getName())) {
                tag = userTag;
                break;
            }
        }

        if (null != tag) {
            QRScannerModule QRScannerModule = (QRScannerModule) ModuleManager.getModule(QRScannerProvider.class);
            // If the QR scanner module is absent but an installer exists, the module is installed.
            // This method then runs again once the state is INSTALLED, when the module lookup
            // succeeds.
            if (ModuleManager.getInstaller() != null && null == QRScannerModule) {
                ModuleManager.getInstaller().install("QRScanner", new ModuleManager.InstallListener() {
                    @Override
                    public void onInstallStateUpdated(ModuleManager.InstallState state) {
                        Log.i(TAG, "onInstallStateUpdated: module={}, state={}", "QRScanner", state);
                        if (state == ModuleManager.InstallState.INSTALLED) { // module has been installed
                            refreshQrCode();
                        }
                    }
                });
            } else if (null != QRScannerModule) {
                if (null != view) {
                    view.showAvatar(QRScannerModule.generate(tag.getValue(), 600), true);
                }
            }
        } else {
            if (null != view) {
                view.showAvatar(null, false);
            }
        }
    }

    private class BinderListener implements DataChangeListener<UserBinder>, BinderManager.FeedListener {

        @Override
        public void onLinkFeedsUpdated(List<FeedItem> dataList) {
            // A null list leaves the view unchanged, while an empty list clears the links. Feed
            // items that yield no quick links are skipped.
            if (dataList != null) {
                List<QuickLinkData> feedList = new ArrayList<>();
                for (FeedItem item : dataList) {
                    List<QuickLinkData> quickLinks = QuickLinksUtil.toQuickLinks(item);
                    if (quickLinks != null && !quickLinks.isEmpty()) {
                        feedList.addAll(quickLinks);
                    }
                }
                if (view != null) {
                    view.showLinks(feedList);
                }
            }
        }

        @Override
        public void onBinderFeedsUpdated(List<FeedItem> dataList) {
            if (view != null) {
                view.showBinders(dataList);
            }
        }

        @Override
        public void onShortcutFeedsUpdated(List<FeedItem> items) {
            if (items != null) {
                List<QuickLinkData> feedList = new ArrayList<>();
                for (FeedItem item : items) {
                    List<QuickLinkData> quickLinks = QuickLinksUtil.toQuickLinks(item);
                    // Links for other platforms are removed before collecting, so only this
                    // platform's shortcuts are shown.
                    QuickLinksUtil.removeOtherPlatformLinks(quickLinks);
                    if (quickLinks != null && !quickLinks.isEmpty()) {
                        feedList.addAll(quickLinks);
                    }
                }
                if (view != null) {
                    view.showShortcuts(feedList);
                }
            }
        }

        @Override
        public void onBindersUpdated(Collection<UserBinder> binders) {
            // not handle
        }

        @Override
        public void onBindersAdded(Collection<UserBinder> binders) {
            if (binders != null) {
                for (UserBinder binder : binders) {
                    // Each added binder loads its quick links separately, and each result is shown
                    // on its own. Load errors are ignored.
                    QuickLinksUtil.loadQuickLinks(binder, new Callback<List<QuickLinkData>>() {
                        @Override
                        public void onCompleted(List<QuickLinkData> shortcuts) {
                            if (view != null) {
                                view.showShortcuts(shortcuts);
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
        public void onBindersRemoved(Collection<UserBinder> binders) {
            if (view != null) {
                view.showMembers(binders);
            }
        }
    }

    /**
     * Any feature-flag change reloads both the remote and the local quick links.
     */
    private class SubscriptionListener implements FeatureFlags.Listener {

        @Override
        public void onChanged() {
            fetchSubscriptionFeeds();
        }
    }
}
