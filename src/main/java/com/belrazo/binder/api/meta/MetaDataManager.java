/*
 * Fetches the user's tags with one RETRIEVE_LIST request on the device id, asking for the tags
 * property, and turns each returned tag into a key/value entry of a map handed to the caller's
 * callback. The single instance holds no state; each call builds its own request with a fresh
 * random id.
 */
package com.belrazo.binder.api.meta;

import com.belrazo.binder.core.AccountProvider;
import com.belrazo.binder.model.interactor.UserTag;
import com.belrazo.isdk.BinderSdk;
import com.belrazo.isdk.json.ApiRequest;
import com.belrazo.isdk.json.JsonData;
import com.belrazo.isdk.json.JsonResponse;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The signed-in user's meta data: the key/value tags the server keeps for the user.
 */
public class MetaDataManager {
    private static final MetaDataManager instance = new MetaDataManager();

    public static MetaDataManager getInstance() {
        return instance;
    }

    public abstract static class MetaDataCallback {
        /**
         * The argument is not used.
         */
        public MetaDataCallback(Object owner) {
        }

        public abstract void onMetaData(Map<String, String> meta);
    }

    /**
     * Reads the tags from the server; the callback hears only a successful read.
     */
    public void fetchMetaData(final MetaDataCallback callback) {
        // The same SDK instance serves the request and, inside the callback, the device id each
        // tag is tied to.
        final BinderSdk sdk = AccountProvider.getBinderSdk();
        ApiRequest req = new ApiRequest("RETRIEVE_LIST");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getDeviceId());
        req.putData("property", "tags");
        sdk.execute(req, new BinderSdk.ResultCallback() {
            @Override
            public void onComplete(JsonResponse response, String requestId) {
                if (!response.isSuccess()) {
                    return;
                }
                Map<String, String> meta = new HashMap<>();
                JsonData data = response.getData();
                // A success with no data still reaches the callback, with an empty map.
                if (data != null) {
                    for (JsonData tagData : data.getObjectList("tags")) {
                        // Each tag is built from its id and the device id alone; the key and value
                        // put into the map are whatever UserTag derives from those. A later tag
                        // with the same key replaces the earlier entry.
                        UserTag tag = new UserTag();
                        tag.setId(tagData.getString("id"));
                        tag.setObjectId(sdk.getDeviceId());
                        meta.put(tag.getKey(), tag.getValue());
                    }
                }
                callback.onMetaData(meta);
            }
        });
    }
}
