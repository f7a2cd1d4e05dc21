/*
 * Finds the user's transaction binders by querying the SDK's "boards" list for the device id and
 * wrapping each id in a UserBinder. addListener subscribes each transaction binder's
 * "transactions" list once, keyed by board id. Every change notice reaches all listeners as
 * onUpdated with that binder's current transactions. getTransactions reads the same binders
 * without subscribing. cleanup, called from SessionManager.release, ends all subscriptions, clears
 * listeners and cleanables, then runs the removed cleanables outside the lock.
 */
package com.belrazo.core;

import com.belrazo.binder.core.AccountProvider;
import com.belrazo.binder.model.entity.Transaction;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.isdk.BinderSdk;
import com.belrazo.isdk.json.ApiRequest;
import com.belrazo.isdk.json.JsonResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The signed-in user's transactions: those of the user's transaction binders. Listeners hear of
 * changes to them (each transaction binder's list is subscribed once a listener is added); cleanables
 * are cleaned up with the provider.
 */
public class UserTransactionProvider {

    /**
     * Cleaned up together with the provider.
     */
    public interface Cleanable {
        void cleanup();
    }

    /**
     * Duplicates are refused on add, so each cleanable runs at most once per cleanup.
     */
    private final List<Cleanable> cleanables = new ArrayList<>();
    private final List<EntityListener<Transaction>> listeners = new ArrayList<>();
    /** board id -> id of the subscription to its transactions */
    private final Map<String, String> subscriptions = new HashMap<>();

    public synchronized void addCleanable(Cleanable cleanable) {
        if (!cleanables.contains(cleanable)) {
            cleanables.add(cleanable);
        }
    }

    public synchronized void removeCleanable(Cleanable cleanable) {
        cleanables.remove(cleanable);
    }

    /**
     * Every call scans the boards again, so binders that appeared since the last call get
     * subscribed even when the listener was already present.
     */
    public synchronized void addListener(EntityListener<Transaction> listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
        // Runs under the provider's lock because addListener is synchronized, and that lock guards
        // subscriptions.
        subscribe();
    }

    /**
     * Subscribes to the transactions of each transaction binder not subscribed yet; a change to one
     * reaches the listeners as an update of that binder's transactions.
     */
    private void subscribe() {
        BinderSdk sdk = AccountProvider.getBinderSdk();
        // The device id is both the object whose "boards" list is queried and the user id of each
        // UserBinder.
        String me = sdk.getDeviceId();
        List<String> boards = sdk.queryList(me, "", "boards");
        // With no board list nothing is subscribed; a later addListener call tries again.
        if (boards == null) {
            return;
        }
        for (String id : boards) {
            final UserBinder binder = new UserBinder(me, id);
            // Skips binders that are not transaction binders and those already subscribed, so
            // repeated addListener calls never subscribe a board twice.
            if (!binder.isTransaction() || subscriptions.containsKey(binder.getBoardId())) {
                continue;
            }
            String requestId = UUID.randomUUID().toString();
            // Recorded before the request goes out, so cleanup can unsubscribe it by id.
            subscriptions.put(binder.getBoardId(), requestId);
            sdk.subscribe(requestId, new BinderSdk.ErrorCallback() {
                @Override
                public void onComplete(JsonResponse response, String tag) {
                    // The copy is made under the provider's lock and the listeners are called
                    // outside it, so a listener may add or remove listeners without changing the
                    // list being walked.
                    List<EntityListener<Transaction>> copy;
                    synchronized (UserTransactionProvider.this) {
                        copy = new ArrayList<>(listeners);
                    }
                    for (EntityListener<Transaction> listener : copy) {
                        // Each listener gets the full list the binder holds now, not only the
                        // changed items. retrieveTransactions runs once per listener.
                        listener.onUpdated(binder.retrieveTransactions());
                    }
                }

                @Override
                public void onFailure(JsonResponse response, String tag) {
                }
            });
            ApiRequest req = new ApiRequest("RETRIEVE_LIST");
            req.setRequestId(requestId);
            // The subscription targets the inner board id, while the map is keyed by the board id.
            req.setObjectId(binder.getInnerBoardId());
            req.setSubscribe(true);
            req.putData("property", "transactions");
            sdk.send(req);
        }
    }

    public synchronized void removeListener(EntityListener<Transaction> listener) {
        listeners.remove(listener);
    }

    /**
     * Not synchronized and subscribes to nothing. It returns an empty list when the query gives no
     * boards.
     */
    public List<Transaction> getTransactions() {
        List<Transaction> transactions = new ArrayList<>();
        BinderSdk sdk = AccountProvider.getBinderSdk();
        String me = sdk.getDeviceId();
        List<String> boards = sdk.queryList(me, "", "boards");
        if (boards == null) {
            return transactions;
        }
        for (String id : boards) {
            UserBinder binder = new UserBinder(me, id);
            if (binder.isTransaction()) {
                transactions.addAll(binder.retrieveTransactions());
            }
        }
        return transactions;
    }

    /**
     * Unsubscribes and clears state under the lock, then runs the cleanables after the lock is
     * released. With the map emptied, a later addListener subscribes every transaction binder
     * again.
     */
    public void cleanup() {
        List<Cleanable> copy;
        synchronized (this) {
            copy = new ArrayList<>(cleanables);
            cleanables.clear();
            listeners.clear();
            for (String requestId : subscriptions.values()) {
                AccountProvider.getBinderSdk().unsubscribe(requestId);
            }
            subscriptions.clear();
        }
        for (Cleanable cleanable : copy) {
            cleanable.cleanup();
        }
    }
}
