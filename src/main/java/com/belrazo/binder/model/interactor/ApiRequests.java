package com.belrazo.binder.model.interactor;

import com.belrazo.binder.core.AccountProvider;
import com.belrazo.isdk.BinderSdk;
import com.belrazo.isdk.json.ApiRequest;
import com.belrazo.isdk.json.JsonData;
import com.belrazo.isdk.json.JsonResponse;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Sends one request on an object (and item) and hands the reply to a Callback: the parsed result
 * on success, the error code and message otherwise.
 */
final class ApiRequests {
    private static final String TAG = "ApiRequests";

    interface Parser<T> {
        T parse(JsonData data);
    }

    /**
     * Turns one entry of a reply list into an entity.
     */
    interface ItemParser<T> {
        T parse(String id);
    }

    private ApiRequests() {
    }

    static ApiRequest build(String type, String objectId, String itemId) {
        ApiRequest req = new ApiRequest(type);
        req.setRequestId(UUID.randomUUID().toString());
        if (objectId != null) {
            req.setObjectId(objectId);
        }
        if (itemId != null) {
            req.setItemId(itemId);
        }
        return req;
    }

    static void send(ApiRequest req, Callback<Void> callback) {
        send(req, callback, data -> null);
    }

    static <T> void send(ApiRequest req, final Callback<T> callback, final Parser<T> parser) {
        Log.d(TAG, "send(), req={}", req);
        AccountProvider.getBinderSdk().execute(req, new BinderSdk.ResultCallback() {
            @Override
            public void onComplete(JsonResponse resp, String tag) {
                if (callback == null) {
                    return;
                }
                if (resp.isSuccess()) {
                    callback.onCompleted(parser.parse(resp.getData()));
                } else if (resp.isFinished()) {
                    callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                }
            }
        });
    }

    /**
     * The ids under key, each turned into an entity.
     */
    static <T> List<T> items(JsonData data, String key, ItemParser<T> parser) {
        List<T> result = new ArrayList<>();
        if (data == null) {
            return result;
        }
        for (JsonData item : data.getObjectList(key)) {
            result.add(parser.parse(item.getString("id")));
        }
        return result;
    }
}
