/*
 * Keeps one process-wide session whose ready flag follows the SDK connection state. Each
 * per-session manager is built on its first request under the object's lock and cached. When the
 * connection leaves CONNECTED, setReady releases those managers so the next getter call builds new
 * ones, and listeners then hear the change outside the lock. The BinderManager is rebuilt whenever
 * the SDK session token differs from the one it was made for. The feed, quick-link, board-feed and
 * contact managers are built on top of it.
 */
package com.belrazo.core;

import com.belrazo.binder.core.AccountProvider;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.ui.util.CurrentSession;
import com.belrazo.isdk.BinderSdk;

import java.util.ArrayList;
import java.util.List;

/**
 * The signed-in session: ready while the SDK core is connected, and the managers that serve it.
 */
public final class SessionManager {

    /**
     * Hears when the session becomes ready or stops being ready.
     */
    public interface ReadyListener {
        void onReady(boolean ready);
    }

    /**
     * Created when the class loads, so the constructor installs the connection listener once.
     */
    private static final SessionManager INSTANCE = new SessionManager();

    private final BinderSdk sdk = AccountProvider.getBinderSdk();
    private final List<ReadyListener> readyListeners = new ArrayList<>();
    private boolean ready;
    private GroupManager groupManager;
    private BinderManager binderManager;
    private String binderSession;
    private ContactManager contactManager;
    private PresenceManager presenceManager;
    private FeatureFlags featureFlags;
    private FeedManager feedManager;
    private QuickLinkManager quickLinkManager;
    private BoardFeedLoader boardFeedLoader;
    private final UserManager userManager = new UserManager();
    private UserTransactionProvider userTransactionProvider;

    private SessionManager() {
        // Any state other than CONNECTED counts as not ready.
        sdk.setConnectionListener((state, pe, ee) -> setReady(state == BinderSdk.ConnectionState.CONNECTED));
        // Seeds the flag from the current state without calling listeners or releasing anything.
        ready = sdk.getConnectionState() == BinderSdk.ConnectionState.CONNECTED;
    }

    public static SessionManager getInstance() {
        return INSTANCE;
    }

    public synchronized boolean isReady() {
        return ready;
    }

    public synchronized void addReadyListener(ReadyListener listener) {
        readyListeners.add(listener);
    }

    public synchronized void removeReadyListener(ReadyListener listener) {
        readyListeners.remove(listener);
    }

    private void setReady(boolean ready) {
        List<ReadyListener> listeners;
        synchronized (this) {
            // Repeated reports of the same state are dropped, so listeners hear only real changes
            // and release runs once per drop.
            if (this.ready == ready) {
                return;
            }
            this.ready = ready;
            if (!ready) {
                // Release runs under the lock and before listeners hear false, so a listener that
                // reacts to the drop finds the managers already cleared.
                release();
            }
            // The copy is taken inside the lock and the listeners are called outside it, so a
            // listener can add or remove listeners without changing the list being walked.
            listeners = new ArrayList<>(readyListeners);
        }
        for (ReadyListener listener : listeners) {
            listener.onReady(ready);
        }
    }

    /**
     * The session's managers and profile go with its user: when the connection drops, and when an
     * account switch serves another account's session (AccountManager.completeAccountSwitch).
     */
    public synchronized void release() {
        // Each manager is cleaned up and its field set to null so the getter builds a new one.
        // binderManager and binderSession are left as they are; getBinderManager replaces them
        // when the token changes.
        if (userTransactionProvider != null) {
            userTransactionProvider.cleanup();
            userTransactionProvider = null;
        }
        if (featureFlags != null) {
            featureFlags.reset();
            featureFlags = null;
        }
        if (presenceManager != null) {
            presenceManager.release();
            presenceManager = null;
        }
        if (contactManager != null) {
            contactManager.clear();
            contactManager = null;
        }
        if (groupManager != null) {
            groupManager.cleanup();
            groupManager = null;
        }
        // These three hold only a BinderManager and are dropped without a cleanup call.
        feedManager = null;
        quickLinkManager = null;
        boardFeedLoader = null;
        // the profile (the user's role, their subscriptions) is the next session user's own
        MyProfileInteractorImpl.getInstance().release();
    }

    /**
     * The org of the signed-in user. Its base domain comes with the app's start.
     */
    public synchronized GroupManager getGroupManager() {
        if (groupManager == null) {
            // The base domain and org id are read at the first call only. Later changes to either
            // don't reach the cached manager until release.
            groupManager = new GroupManager(sdk, com.belrazo.sdk.client.impl.ChatClientDelegateImpl.getInstance().getBaseDomain(), MyProfileInteractorImpl.getInstance().getOrgId());
        }
        return groupManager;
    }

    /**
     * The binders of the session now signed in: a new login (another session token) gets its own,
     * which follows that user's timeline.
     */
    public synchronized BinderManager getBinderManager() {
        // TextUtils.equals treats two nulls as equal. A token change replaces binderManager but
        // leaves the feed, quick-link, board-feed and contact managers that were built on the old
        // one in place until release.
        if (binderManager == null || !android.text.TextUtils.equals(binderSession, sdk.getSessionToken())) {
            binderManager = new BinderManager();
            binderSession = sdk.getSessionToken();
        }
        return binderManager;
    }

    /**
     * Unlike getBinderManager, each call returns a new manager that is not cached, and the method
     * is not synchronized.
     */
    public BinderManager getConversationManager() {
        return new BinderManager(BinderManager.CONVERSATIONS);
    }

    public BinderManager getServiceRequestManager() {
        return new BinderManager(BinderManager.SERVICE_REQUESTS);
    }

    public synchronized FeedManager getFeedManager() {
        if (feedManager == null) {
            // Holds whichever BinderManager is current at this first call.
            feedManager = new FeedManager(getBinderManager());
        }
        return feedManager;
    }

    public synchronized QuickLinkManager getQuickLinkManager() {
        if (quickLinkManager == null) {
            quickLinkManager = new QuickLinkManager(getBinderManager());
        }
        return quickLinkManager;
    }

    public synchronized BoardFeedLoader getBoardFeedLoader() {
        if (boardFeedLoader == null) {
            boardFeedLoader = new BoardFeedLoader(getBinderManager());
        }
        return boardFeedLoader;
    }

    public synchronized ContactManager getContactManager() {
        if (contactManager == null) {
            contactManager = new ContactManager(sdk, getBinderManager());
        }
        return contactManager;
    }

    /**
     * The signed-in user's relations and conversations.
     */
    public ContactCache getContactCache() {
        // Goes through getContactManager, so the cache belongs to the current contact manager and
        // asking for it may build that manager.
        return getContactManager().getContactCache();
    }

    public synchronized PresenceManager getPresenceManager() {
        if (presenceManager == null) {
            presenceManager = new PresenceManager(sdk, MyProfileInteractorImpl.getInstance());
        }
        return presenceManager;
    }

    public synchronized FeatureFlags getFeatureFlags() {
        if (featureFlags == null) {
            // Needs getGroupManager, so asking for flags can build the group manager as well.
            featureFlags = new FeatureFlags(getGroupManager(), MyProfileInteractorImpl.getInstance());
        }
        return featureFlags;
    }

    /**
     * The signed-in session as the screens see it.
     */
    public CurrentSession getSession() {
        return CurrentSession.getInstance();
    }

    public UserManager getUserManager() {
        return userManager;
    }

    /**
     * The settings of the signed-in user's org.
     */
    public com.belrazo.binder.model.entity.GroupEntity getOrgConfig() {
        return getGroupManager().getOrganization();
    }

    public com.belrazo.binder.model.interactor.UserInteractor getUserInteractor() {
        // Returns a new AuthInteractorImpl on every call.
        return new com.belrazo.binder.model.interactor.AuthInteractorImpl();
    }

    public synchronized UserTransactionProvider getUserTransactionProvider() {
        if (userTransactionProvider == null) {
            // Dropped by release, whose cleanup ends the provider's subscriptions and clears its
            // listeners.
            userTransactionProvider = new UserTransactionProvider();
        }
        return userTransactionProvider;
    }
}
