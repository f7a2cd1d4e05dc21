/*
 * Keeps one subscription request per cache. load registers callbacks under a random request id and
 * sends the subscribing request, and a non-null id stops a second subscribe. A successful response
 * delivered to onFailure is taken as the full list: it goes through applyFullSync and then
 * onLoaded to each listener. Successful onComplete responses go through applyDelta and the three
 * change callbacks. cleanup unsubscribes, resets the loaded flag, drops the listeners and clears
 * the cached items, after which load can subscribe again.
 */
package com.belrazo.core;

import com.belrazo.isdk.BinderSdk;
import com.belrazo.isdk.json.ApiRequest;
import com.belrazo.isdk.json.JsonData;
import com.belrazo.isdk.json.JsonResponse;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A list kept live by one subscription: the first full reply fills the cache (applyFullSync), later
 * replies carry changes (applyDelta). Listeners hear both. The subscription starts on initialize,
 * load or the first listener.
 */
abstract class CacheBase<T> {
    protected final BinderSdk sdk;
    protected String tag = "CacheBase";
    private final List<BinderListener<T>> listeners = new CopyOnWriteArrayList<>();
    private String requestId;
    /**
     * Set in the subscription callback and read by addListener; volatile makes the write visible
     * to other threads.
     */
    private volatile boolean loaded;

    CacheBase(BinderSdk sdk) {
        this.sdk = sdk;
    }

    protected abstract ApiRequest createRequest();

    protected abstract Collection<T> getItems();

    protected abstract void clearCache();

    protected abstract Collection<JsonData> extractItems(JsonData data);

    protected abstract Collection<T> applyFullSync(Collection<JsonData> items);

    protected abstract void applyDelta(Collection<JsonData> items, Collection<T> added, Collection<T> updated, Collection<T> removed);

    void initialize(BinderListener<T> listener) {
        if (listener != null) {
            listeners.add(listener);
        }
        load();
    }

    /**
     * Starts the subscription unless it runs already.
     */
    void load() {
        if (requestId != null) {
            return;
        }
        // The id is set before subscribe and send, so a call to load made while the reply is
        // pending returns early.
        requestId = UUID.randomUUID().toString();
        sdk.subscribe(requestId, new BinderSdk.ErrorCallback() {
            @Override
            public void onFailure(JsonResponse response, String id) {
                if (!response.isSuccess()) {
                    Log.w(tag, "load failed: {}", response);
                    return;
                }
                Collection<T> items = applyFullSync(extractItems(response.getData()));
                loaded = true;
                for (BinderListener<T> listener : listeners) {
                    // Each listener gets its own list of the items, so adding to or removing from
                    // it does not touch the cache or other listeners.
                    listener.onLoaded(new ArrayList<>(items));
                }
            }

            @Override
            public void onComplete(JsonResponse response, String id) {
                if (!response.isSuccess()) {
                    return;
                }
                List<T> added = new ArrayList<>();
                List<T> updated = new ArrayList<>();
                List<T> removed = new ArrayList<>();
                // The subclass sorts the changed items into the three lists. A callback is made
                // only for a non-empty list, in the order created, updated, deleted.
                applyDelta(extractItems(response.getData()), added, updated, removed);
                for (BinderListener<T> listener : listeners) {
                    if (!added.isEmpty()) listener.onCreated(added);
                    if (!updated.isEmpty()) listener.onUpdated(updated);
                    if (!removed.isEmpty()) listener.onDeleted(removed);
                }
            }
        });
        ApiRequest req = createRequest();
        req.setRequestId(requestId);
        req.setSubscribe(true);
        Log.d(tag, "load, req={}", req);
        sdk.send(req);
    }

    void addListener(BinderListener<T> listener) {
        // A listener already present is not added again. load still runs, so the first listener
        // starts the subscription.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
            // a listener added after the first reply hears the list as it is now
            if (loaded) {
                listener.onLoaded(new ArrayList<>(getItems()));
            }
        }
        load();
    }

    void removeListener(BinderListener<T> listener) {
        listeners.remove(listener);
    }

    void cleanup() {
        if (requestId != null) {
            sdk.unsubscribe(requestId);
            requestId = null;
            loaded = false;
        }
        listeners.clear();
        clearCache();
    }
}
