/*
 * Follows one meet room through an SDK subscription keyed by a fresh random id and addressed to
 * the session key. setSession sets that key, so it must run before subscribe. Both the success and
 * the failure callbacks feed onEvents, which keeps only successful responses. It turns each named
 * event into the matching listener call, in the order received. subscribe first drops any earlier
 * subscription, so at most one is open at a time, and unsubscribe does nothing when none is open.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.core.AccountProvider;
import com.belrazo.isdk.BinderSdk;
import com.belrazo.isdk.json.ApiRequest;
import com.belrazo.isdk.json.JsonData;
import com.belrazo.isdk.json.JsonResponse;

import java.util.List;
import java.util.UUID;

/**
 * The room's events come through a subscription on the meet's session key.
 */
public class RoomInteractorImpl implements RoomInteractor {

    private final BinderSdk sdk = AccountProvider.getBinderSdk();
    private String sessionKey;
    private Listener listener;
    /**
     * Id of the open room subscription, or null.
     */
    private String subscribeId;

    @Override
    public void setSession(String sessionKey, Listener listener) {
        this.sessionKey = sessionKey;
        this.listener = listener;
    }

    @Override
    public void subscribe() {
        unsubscribe();
        subscribeId = UUID.randomUUID().toString();
        sdk.subscribe(subscribeId, new BinderSdk.ErrorCallback() {
            @Override
            public void onComplete(JsonResponse response, String id) {
                onEvents(response);
            }

            @Override
            public void onFailure(JsonResponse response, String id) {
                onEvents(response);
            }
        });
        ApiRequest req = new ApiRequest("SUBSCRIBE_MEET_ROOM");
        req.setRequestId(subscribeId);
        req.setObjectId(sessionKey);
        req.setSubscribe(true);
        sdk.send(req);
    }

    private void onEvents(JsonResponse response) {
        // Read once into a local, so every event in one batch reaches the same listener.
        Listener l = listener;
        if (l == null || response == null || !response.isSuccess() || response.getData() == null) {
            return;
        }
        List<JsonData> events = response.getData().getObjectList("event");
        if (events == null) {
            return;
        }
        // Events with names other than the four below are skipped.
        for (JsonData event : events) {
            String name = event.getString("name");
            if ("USER_JOINED".equals(name)) {
                l.onUserJoined();
            } else if ("USER_NOT_JOIN".equals(name)) {
                l.onUserNotJoin();
            } else if ("MEET_ENDED".equals(name)) {
                l.onMeetEnded();
            } else if ("RING_DISMISSED".equals(name)) {
                l.onRingDismissed();
            }
        }
    }

    @Override
    public void unsubscribe() {
        if (subscribeId != null) {
            sdk.unsubscribe(subscribeId);
            subscribeId = null;
        }
    }
}
