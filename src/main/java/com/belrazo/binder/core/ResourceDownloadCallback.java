/*
 * Routes each SDK reply to exactly one EntityCallback method, checked in the order pending,
 * success, error; with a null callback every reply is dropped.
 */
package com.belrazo.binder.core;

import com.belrazo.binder.model.entity.BaseEntity;
import com.belrazo.isdk.BinderSdk;
import com.belrazo.isdk.json.JsonData;
import com.belrazo.isdk.json.JsonResponse;

/**
 * Reads a download's reply: progress while pending, then the local path of the property's file
 * (data.properties[property]) or the error.
 */
public class ResourceDownloadCallback implements BinderSdk.ResultCallback {
    private final String property;
    private final BaseEntity.EntityCallback callback;

    public ResourceDownloadCallback(String property, BaseEntity.EntityCallback callback) {
        this.property = property;
        this.callback = callback;
    }

    @Override
    public void onComplete(JsonResponse resp, String requestId) {
        if (callback == null) {
            return;
        }
        JsonData data = resp.getData();
        if (resp.isPending()) {
            // A pending reply without data reports 0 of 0 bytes instead of failing, and the id
            // passed on is the reply's own request id, not the requestId argument.
            callback.onProgress(resp.getRequestId(), data == null ? 0 : data.getLong("bytes"), data == null ? 0 : data.getLong("total"));
        } else if (resp.isSuccess()) {
            JsonData properties = data == null ? null : data.getObject("properties");
            // A success without data, without properties or without this property gives a null
            // path, so onCompleted has to accept null.
            callback.onCompleted(resp.getRequestId(), properties == null ? null : properties.getString(property));
        } else {
            callback.onError(resp.getRequestId(), resp.getErrorCode(), resp.getErrorDescription());
        }
    }
}
