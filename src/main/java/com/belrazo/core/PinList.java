/*
 * Tracks the pins of one binder through the subscription repository, which supplies it with full
 * item lists and deltas, and sends pin creation and deletion requests. extractItems turns a full
 * list into PinItem objects identified by binder and pin id. applyDelta edits the inherited
 * entries collection and reports what was added, updated or removed. createPin and deletePin only
 * send requests and do not touch the entries collection themselves.
 */
package com.belrazo.core;

import com.belrazo.binder.model.entity.PinItem;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.isdk.BinderSdk;
import com.belrazo.isdk.json.ApiRequest;
import com.belrazo.isdk.json.JsonData;
import com.belrazo.isdk.json.JsonResponse;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.UUID;

public class PinList extends SubscriptionRepository<PinItem> {
    private static final String logTag = "PinList";

    private BinderSdk client;
    private String binderId;

    public PinList(BinderSdk client, String binderId) {
        // Registers under the "pins" key with the base repository. client and binderId are kept
        // here for the pin requests.
        super(client, binderId, "pins");

        this.client = client;
        this.binderId = binderId;
    }

    @Override
    public void refresh() {
        super.refresh();
    }

    @Override
    protected Collection<PinItem> extractItems(Collection<JsonData> items) {
        Collection<PinItem> pins = new ArrayList<>();

        for (JsonData pin : items) {
            String pinId = pin.getString("id");

            // Each pin is identified only by the inherited objectId and its own id; no other
            // fields of the JSON row are read.
            PinItem pinImp = new PinItem(objectId, pinId);
            pins.add(pinImp);
        }

        return pins;
    }

    @Override
    protected void applyDelta(Collection<JsonData> items, Collection<PinItem> added, Collection<PinItem> updated, Collection<PinItem> removed) {
        // Membership is decided by PinItem.equals. ADD for a pin already held is reported as updated,
        // UPDATE for an unknown pin is added, and other operations are ignored.
        for (JsonData pinData : items) {
            String pinId = pinData.getString("id");
            PinItem pin = new PinItem(objectId, pinId);

            String operation = pinData.getString("operation");
            if ("ADD".equals(operation) || "UPDATE".equals(operation)) { // ADD or UPDATE
                if (entries.contains(pin)) {
                    updated.add(pin);
                    continue;
                }
                entries.add(pin);
                added.add(pin);
            } else if ("DELETE".equals(operation)) { // delete
                // Scans the whole collection and removes every entry equal to the pin, reporting
                // each removed instance, so duplicates are all dropped. An unknown pin is ignored.
                for (Iterator<PinItem> itr = entries.iterator(); itr.hasNext(); ) {
                    PinItem p = itr.next();
                    if (pin.equals(p)) {
                        itr.remove();
                        removed.add(p);
                    }
                }
            }
        }
    }
    
    /**
     * objectId here is the pinned object's id and shadows the inherited field; the request itself
     * targets binderId. Success is judged by the response status, and a null callback is allowed.
     */
    public void createPin(String objectType, String objectId, final Callback<Void> callback) {
        ApiRequest request = new ApiRequest("CREATE_PIN");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binderId);

        request.putData("base_object_type", objectType);
        request.putData("base_object", objectId);

        Log.d(logTag, "createPin(), req={}", request);
        client.execute(request, new BinderSdk.ResultCallback() {
            @Override
            public void onComplete(JsonResponse resp, String requestId) {
                Log.d(logTag, "createPin(), response={}", resp);
                if (resp.getStatus() == JsonResponse.ResponseCode.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Mirrors createPin with DELETE_PIN; the same object type and id pair identifies which pin to
     * remove.
     */
    public void deletePin(String objectType, String objectId, final Callback<Void> callback) {
        ApiRequest request = new ApiRequest("DELETE_PIN");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binderId);
        
        request.putData("base_object_type", objectType);
        request.putData("base_object", objectId);

        Log.d(logTag, "deletePin(), req={}", request);
        client.execute(request, new BinderSdk.ResultCallback() {
            @Override
            public void onComplete(JsonResponse resp, String requestId) {
                Log.d(logTag, "deletePin(), response={}", resp);
                if (resp.getStatus() == JsonResponse.ResponseCode.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                    }
                }
            }
        });
    }
}
