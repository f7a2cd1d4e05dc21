/*
 * Wraps the binder SDK for presence. queryPresences and the two update calls are one-shot requests
 * addressed with the device id. Listeners share a single presence subscription whose request id is
 * held in requestId. The first addStatusListener made while requestId is null opens it, and each
 * pushed event is parsed into PresenceInfo objects and handed to every listener. A failed
 * subscription clears requestId so the next addStatusListener opens a new one. cleanup
 * unsubscribes and drops all listeners, while removing the last listener leaves the subscription
 * open.
 */
package com.belrazo.binder.model.interactor;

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
 * Queries and sets presence, and hears presence changes through one subscription that starts
 * with the first listener.
 */
public class PresenceInteractorImpl implements PresenceInteractor {
    private static final String TAG = "PresenceInteractorImpl";

    private final BinderSdk sdk;
    /**
     * Copy-on-write, so a listener can add or remove listeners while an event is being delivered
     * without disturbing the loop, which walks a snapshot.
     */
    private final List<StatusListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Id of the open presence subscription; null means none is open, and addStatusListener then
     * starts one.
     */
    private String requestId;

    public PresenceInteractorImpl(BinderSdk sdk) {
        this.sdk = sdk;
    }

    /**
     * A null list gives an empty result; each item maps its JSON fields one to one onto a
     * PresenceInfo, in the order received.
     */
    private static List<PresenceInfo> parse(List<JsonData> items) {
        List<PresenceInfo> infos = new ArrayList<>();
        for (int i = 0; items != null && i < items.size(); i++) {
            JsonData p = items.get(i);
            infos.add(new PresenceInfo(p.getString("user_id"), p.getInt("status"), p.getLong("from_time"),
                    p.getLong("to_time"), p.getString("message"), p.getBoolean("has_custom_message"),
                    p.getLong("last_seen"), p.getBoolean("is_last_seen_based"), p.getLong("updated_time")));
        }
        return infos;
    }

    private void subscribe() {
        requestId = UUID.randomUUID().toString();
        sdk.subscribe(requestId, new BinderSdk.ErrorCallback() {
            @Override
            public void onFailure(JsonResponse response, String id) {
                Log.d(TAG, "subscribe(), response={}", response);
                // Only an ERROR for the subscription that is still current tears it down; a
                // failure carrying an older id leaves the current one alone. Clearing requestId
                // lets the next listener resubscribe.
                if (response.getStatus() == JsonResponse.ResponseCode.ERROR && requestId != null && requestId.equals(id)) {
                    sdk.unsubscribe(id);
                    requestId = null;
                }
            }

            @Override
            public void onComplete(JsonResponse response, String id) {
                JsonData data = response.getData();
                List<PresenceInfo> infos = parse(data == null ? null : data.getObjectList("event"));
                // An event carrying no presences is not forwarded, so listeners never get an empty
                // list.
                if (!infos.isEmpty()) {
                    for (StatusListener listener : listeners) {
                        listener.onPresenceUpdated(infos);
                    }
                }
            }
        });
        ApiRequest req = new ApiRequest("SUBSCRIBE_USER_PRESENCE");
        req.setRequestId(requestId);
        // The subscription, like the other requests here, is addressed to this device's id rather
        // than to a user.
        req.setObjectId(sdk.getDeviceId());
        req.setSubscribe(true);
        sdk.send(req);
    }

    private void execute(ApiRequest req, final Callback<Void> callback) {
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getDeviceId());
        Log.d(TAG, "execute(), req={}", req);
        sdk.execute(req, new BinderSdk.ResultCallback() {
            @Override
            public void onComplete(JsonResponse response, String id) {
                if (callback == null) {
                    return;
                }
                if (response.isSuccess()) {
                    callback.onCompleted(null);
                } else {
                    // Any response that is not a success is passed on as an error.
                    callback.onError(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }

    @Override
    public void addStatusListener(StatusListener listener) {
        // A listener already present is not added twice, but the subscription check below runs
        // either way.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
        if (requestId == null) {
            subscribe();
        }
    }

    @Override
    public void removeStatusListener(StatusListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void queryPresences(Collection<String> userIds, final Callback<List<PresenceInfo>> callback) {
        ApiRequest req = new ApiRequest("QUERY_USER_PRESENCE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getDeviceId());
        // userIds is copied into a list for the request, so a null collection throws
        // NullPointerException here.
        req.putData("user_ids", new ArrayList<>(userIds));
        sdk.execute(req, new BinderSdk.ResultCallback() {
            @Override
            public void onComplete(JsonResponse response, String id) {
                if (callback == null) {
                    return;
                }
                if (response.isSuccess()) {
                    JsonData data = response.getData();
                    // Presences come from the presences list, not from the event list used by the
                    // subscription.
                    callback.onCompleted(parse(data == null ? null : data.getObjectList("presences")));
                } else {
                    callback.onError(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }

    @Override
    public void updatePresence(long startTime, long endTime, int status, String message, Callback<Void> callback) {
        ApiRequest req = new ApiRequest("UPDATE_OUT_OF_OFFICE");
        req.putData("start_time", startTime);
        req.putData("end_time", endTime);
        req.putData("status", status);
        req.putData("message", message);
        execute(req, callback);
    }

    @Override
    public void setPresence(int status, String title, String description, Callback<Void> callback) {
        ApiRequest req = new ApiRequest("UPDATE_USER_PRESENCE");
        req.putData("status", status);
        req.putData("title", title);
        req.putData("description", description);
        execute(req, callback);
    }

    @Override
    public void cleanup() {
        // Unsubscribes only when a subscription is open; after cleanup, a new addStatusListener
        // starts a fresh one.
        if (requestId != null) {
            sdk.unsubscribe(requestId);
            requestId = null;
        }
        listeners.clear();
    }
}
