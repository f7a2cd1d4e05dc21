/*
 * Subclasses supply two conversions. extractItems turns a whole JSON list into entries, and
 * applyDelta folds a batch of changed items into entries while sorting the affected ones into
 * created, updated and deleted. The base class owns the entries, the request id and one
 * CollectionListener, and forwards each group that is not empty to that listener.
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

/**
 * A list property of one object (RETRIEVE_LIST), subscribed from construction: the first reply
 * fills the entries, later changes go through applyDelta to the listener.
 */
public abstract class SubscriptionRepository<T> {
    private static final String TAG = "SubscriptionRepository";

    protected final BinderSdk sdk;
    /** the object whose list this is (the user, or a binder) */
    protected final String objectId;
    protected final String property;
    protected final List<T> entries = new ArrayList<>();
    private CollectionListener<T> listener;
    private String requestId;

    /**
     * subscribe runs before any subclass constructor body, so subclass fields are still unset when
     * the request goes out. A reply that arrives before setListener reaches no listener.
     */
    protected SubscriptionRepository(BinderSdk sdk, String objectId, String property) {
        this.sdk = sdk;
        this.objectId = objectId;
        this.property = property;
        subscribe();
    }

    protected abstract Collection<T> extractItems(Collection<JsonData> items);

    protected abstract void applyDelta(Collection<JsonData> items, Collection<T> created, Collection<T> updated,
                                       Collection<T> deleted);

    public void setListener(CollectionListener<T> listener) {
        this.listener = listener;
    }

    /**
     * Returns a copy, so callers can't change entries through it.
     */
    public List<T> getItems() {
        return new ArrayList<>(entries);
    }

    /**
     * Ends the subscription and drops the entries; callers call it when they are done with the list.
     */
    public void refresh() {
        // Unsubscribing by the saved id stops further callbacks. A second call skips this step
        // because the id is null by then.
        if (requestId != null) {
            sdk.unsubscribe(requestId);
            requestId = null;
        }
        entries.clear();
        if (listener != null) {
            listener.onDataCleared();
        }
    }

    private void subscribe() {
        // One id ties together the callback, the request and the later unsubscribe.
        requestId = UUID.randomUUID().toString();
        // The callback is registered before the request is sent, so the first reply has a handler.
        sdk.subscribe(requestId, new BinderSdk.ErrorCallback() {
            @Override
            public void onComplete(JsonResponse resp, String tag) {
                List<JsonData> items = list(resp);
                // list gives null for unsuccessful replies and for replies without data. Here
                // these are dropped silently.
                if (items == null) {
                    return;
                }
                List<T> created = new ArrayList<>();
                List<T> updated = new ArrayList<>();
                List<T> deleted = new ArrayList<>();
                // applyDelta changes entries and fills the three lists. The listener then hears
                // added, updated and removed, in that order, each only when its list is not empty.
                applyDelta(items, created, updated, deleted);
                if (listener != null) {
                    if (!created.isEmpty()) {
                        listener.onItemsAdded(created);
                    }
                    if (!updated.isEmpty()) {
                        listener.onItemsUpdated(updated);
                    }
                    if (!deleted.isEmpty()) {
                        listener.onItemsRemoved(deleted);
                    }
                }
            }

            @Override
            public void onFailure(JsonResponse resp, String tag) {
                List<JsonData> items = list(resp);
                if (items == null) {
                    // An unsuccessful reply, or one without data, is only logged.
                    Log.w(TAG, "subscribe(), {}: {}", property, resp);
                    return;
                }
                // A successful reply on this path replaces every entry, and the listener gets a
                // copy through getItems.
                entries.clear();
                entries.addAll(extractItems(items));
                if (listener != null) {
                    listener.onItemsLoaded(getItems());
                }
            }
        });
        ApiRequest req = new ApiRequest("RETRIEVE_LIST");
        req.setRequestId(requestId);
        req.setObjectId(objectId);
        req.setSubscribe(true);
        req.putData("property", property);
        sdk.send(req);
    }

    private List<JsonData> list(JsonResponse resp) {
        // Items are read under the key named by property, the same name sent as the request's
        // "property".
        JsonData data = resp.isSuccess() ? resp.getData() : null;
        return data == null ? null : data.getObjectList(property);
    }
}
