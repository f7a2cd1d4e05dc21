package com.belrazo.core;

import com.belrazo.binder.core.AccountProvider;
import com.belrazo.binder.model.entity.Transaction;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.isdk.BinderSdk;

import java.util.ArrayList;
import java.util.List;

/**
 * The signed-in user's transactions: those of the user's transaction binders. Listeners hear of
 * changes to them; cleanables are cleaned up with the provider.
 */
public class UserTransactionProvider {

    /**
     * Cleaned up together with the provider.
     */
    public interface Cleanable {
        void cleanup();
    }

    private final List<Cleanable> cleanables = new ArrayList<>();
    private final List<EntityListener<Transaction>> listeners = new ArrayList<>();

    public synchronized void addCleanable(Cleanable cleanable) {
        if (!cleanables.contains(cleanable)) {
            cleanables.add(cleanable);
        }
    }

    public synchronized void removeCleanable(Cleanable cleanable) {
        cleanables.remove(cleanable);
    }

    public synchronized void addListener(EntityListener<Transaction> listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void removeListener(EntityListener<Transaction> listener) {
        listeners.remove(listener);
    }

    public List<Transaction> getTransactions() {
        List<Transaction> transactions = new ArrayList<>();
        BinderSdk sdk = AccountProvider.getBinderSdk();
        String me = sdk.getDeviceId();
        for (String id : sdk.queryList(me, "", "boards")) {
            UserBinder binder = new UserBinder(me, id);
            if (binder.isTransaction()) {
                transactions.addAll(binder.retrieveTransactions());
            }
        }
        return transactions;
    }

    public void cleanup() {
        List<Cleanable> copy;
        synchronized (this) {
            copy = new ArrayList<>(cleanables);
            cleanables.clear();
            listeners.clear();
        }
        for (Cleanable cleanable : copy) {
            cleanable.cleanup();
        }
    }
}
