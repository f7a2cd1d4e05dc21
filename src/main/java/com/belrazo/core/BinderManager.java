/*
 * Lists the signed-in user's binders of one kind and bridges listeners onto a lazily created
 * ConversationCache. A binder is classed as a conversation when isAcd holds, else as a service
 * request when isSr holds, else as a plain binder. The manager's kind filters lists and filtered
 * events. Listener adapters are kept in one map keyed by the caller's listener, so the matching
 * remove call can find and unregister them.
 */
package com.belrazo.core;

import com.belrazo.binder.core.AccountProvider;
import com.belrazo.binder.model.entity.FeedItem;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.isdk.BinderSdk;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The signed-in user's binders; the contact cache is built on it.
 */
public final class BinderManager {
    /**
     * These are the three kinds a manager can be built for; the no-argument constructor picks
     * BINDERS.
     */
    static final int BINDERS = 0;
    static final int CONVERSATIONS = 1;
    static final int SERVICE_REQUESTS = 2;
    private final int kind;
    private ConversationCache cache;
    /**
     * This map is shared by the three add/remove pairs. An object registered through two of them
     * would have its entries overwrite each other.
     */
    private final Map<Object, BinderListener<UserBinder>> adapters = new HashMap<>();
    /**
     * Copy-on-write, so adding or removing while the list is walked does not disturb the walk.
     */
    private final List<FeedListener> feedListeners = new CopyOnWriteArrayList<>();

    /**
     * Hears the feeds that carry the user's quick links, shortcuts and binder updates.
     */
    public interface FeedListener {
        void onLinkFeedsUpdated(List<FeedItem> feeds);

        void onBinderFeedsUpdated(List<FeedItem> feeds);

        void onShortcutFeedsUpdated(List<FeedItem> feeds);
    }

    BinderManager() {
        this(BINDERS);
    }

    BinderManager(int kind) {
        this.kind = kind;
    }

    /**
     * The signed-in user's binders of this manager's kind (conversations are the ACD chats,
     * service requests the SR binders), as the SDK core holds them.
     */
    public List<UserBinder> getBinders() {
        BinderSdk sdk = AccountProvider.getBinderSdk();
        String user = sdk.getDeviceId();
        List<UserBinder> binders = new ArrayList<>();
        // Ids come fresh from the SDK on each call, and a UserBinder is built for each one. A null
        // id list yields an empty result.
        List<String> ids = sdk.queryList(user, "", "boards");
        if (ids != null) {
            for (String id : ids) {
                UserBinder binder = new UserBinder(user, id);
                // Example: a binder with isAcd true is CONVERSATIONS (1) and is kept only by a
                // manager built with kind 1. isAcd is tested before isSr.
                int binderKind = binder.isAcd() ? CONVERSATIONS : binder.isSr() ? SERVICE_REQUESTS : BINDERS;
                if (binderKind == kind) {
                    binders.add(binder);
                }
            }
        }
        return binders;
    }

    /**
     * The signed-in user's binder of the board id, of any kind; null when the user has none.
     */
    public UserBinder getBinder(String boardId) {
        BinderSdk sdk = AccountProvider.getBinderSdk();
        String user = sdk.getDeviceId();
        List<String> ids = sdk.queryList(user, "", "boards");
        // Unlike getBinders, this ignores the kind. A null boardId returns null without scanning.
        if (ids != null && boardId != null) {
            for (String id : ids) {
                UserBinder binder = new UserBinder(user, id);
                if (boardId.equals(binder.getBoardId())) {
                    return binder;
                }
            }
        }
        return null;
    }

    /**
     * Synchronized so that concurrent first calls build a single cache. The cache is built on the
     * first listener or query, not in the constructor.
     */
    private synchronized ConversationCache cache() {
        if (cache == null) {
            cache = new ConversationCache(AccountProvider.getBinderSdk());
        }
        return cache;
    }

    private int kindOf(UserBinder binder) {
        return binder.isAcd() ? CONVERSATIONS : binder.isSr() ? SERVICE_REQUESTS : BINDERS;
    }

    private List<UserBinder> ofKind(Collection<UserBinder> binders) {
        List<UserBinder> result = new ArrayList<>();
        for (UserBinder binder : binders) {
            if (kindOf(binder) == kind) {
                result.add(binder);
            }
        }
        return result;
    }

    /**
     * Every binder of the user's timeline: the loaded list arrives as added.
     */
    public void addBinderListener(final DataChangeListener<UserBinder> listener) {
        BinderListener<UserBinder> adapter = new BinderListener<UserBinder>() {
            @Override
            public void onLoaded(Collection<UserBinder> items) {
                // The initial load and later creations both arrive as onBindersAdded, so the
                // listener cannot tell them apart, and no kind filter applies.
                listener.onBindersAdded(items);
            }

            @Override
            public void onCreated(Collection<UserBinder> items) {
                listener.onBindersAdded(items);
            }

            @Override
            public void onUpdated(Collection<UserBinder> items) {
                listener.onBindersUpdated(items);
            }

            @Override
            public void onDeleted(Collection<UserBinder> items) {
                listener.onBindersRemoved(items);
            }
        };
        adapters.put(listener, adapter);
        cache().addListener(adapter);
    }

    public void removeBinderListener(DataChangeListener<UserBinder> listener) {
        BinderListener<UserBinder> adapter = adapters.remove(listener);
        if (adapter != null) {
            cache().removeListener(adapter);
        }
    }

    /**
     * Only the binders of this manager's kind reach the listener.
     */
    public void addFilteredListener(final BinderListener<UserBinder> listener) {
        BinderListener<UserBinder> adapter = new BinderListener<UserBinder>() {
            @Override
            public void onLoaded(Collection<UserBinder> items) {
                listener.onLoaded(ofKind(items));
            }

            @Override
            public void onCreated(Collection<UserBinder> items) {
                List<UserBinder> binders = ofKind(items);
                // Empty filtered batches are dropped for created, updated and deleted. onLoaded is
                // passed on even when nothing of this kind is loaded, so the listener still learns
                // that the load finished.
                if (!binders.isEmpty()) {
                    listener.onCreated(binders);
                }
            }

            @Override
            public void onUpdated(Collection<UserBinder> items) {
                List<UserBinder> binders = ofKind(items);
                if (!binders.isEmpty()) {
                    listener.onUpdated(binders);
                }
            }

            @Override
            public void onDeleted(Collection<UserBinder> items) {
                List<UserBinder> binders = ofKind(items);
                if (!binders.isEmpty()) {
                    listener.onDeleted(binders);
                }
            }
        };
        adapters.put(listener, adapter);
        cache().addListener(adapter);
    }

    public void removeFilteredListener(BinderListener<UserBinder> listener) {
        BinderListener<UserBinder> adapter = adapters.remove(listener);
        if (adapter != null) {
            cache().removeListener(adapter);
        }
    }

    /**
     * Hears created, updated and deleted binders of this manager's kind.
     */
    public void addListener(final EntityListener<UserBinder> listener) {
        BinderListener<UserBinder> adapter = new BinderListener<UserBinder>() {
            @Override
            public void onLoaded(Collection<UserBinder> items) {
            }

            @Override
            public void onCreated(Collection<UserBinder> items) {
                listener.onCreated(items);
            }

            @Override
            public void onUpdated(Collection<UserBinder> items) {
                listener.onUpdated(items);
            }

            @Override
            public void onDeleted(Collection<UserBinder> items) {
                listener.onDeleted(items);
            }
        };
        // The outer listener maps to its adapter, and addFilteredListener then maps that adapter
        // to a second, filtering adapter. removeListener unwinds both entries in the same order.
        adapters.put(listener, adapter);
        addFilteredListener(adapter);
    }

    public void removeListener(EntityListener<UserBinder> listener) {
        BinderListener<UserBinder> adapter = adapters.remove(listener);
        if (adapter != null) {
            removeFilteredListener(adapter);
        }
    }

    public void addFeedListener(FeedListener listener) {
        feedListeners.add(listener);
    }

    public void removeFeedListener(FeedListener listener) {
        feedListeners.remove(listener);
    }

    /**
     * The cached conversations each of the users shares with the signed-in user, by user id.
     */
    public Map<String, Collection<UserBinder>> queryBinders(Set<String> userIds) {
        // Delegates to the lazily built cache; the result is not filtered by this manager's kind.
        return cache().findRelationConversations(userIds);
    }
}
