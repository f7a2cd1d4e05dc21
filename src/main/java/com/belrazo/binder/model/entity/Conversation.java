/*
 * Marks an org's public board as read with its own request, in place of the one its parent user
 * binder sends. fromUserBinder copies the object and item ids into a new instance. markAsRead then
 * sends one UPDATE_ORG_PUBLIC_BOARD request with those ids and an accessed time of 0, and reports
 * the outcome through the callback.
 */
package com.belrazo.binder.model.entity;

import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.isdk.BinderSdk;
import com.belrazo.isdk.json.ApiRequest;
import com.belrazo.isdk.json.JsonResponse;

import java.util.UUID;

/**
 * A user binder that is an org's public board: it is read by setting its accessed time.
 */
public class Conversation extends UserBinder {

    private Conversation(String objectId, String itemId) {
        super(objectId, itemId);
    }

    public static Conversation fromUserBinder(UserBinder binder) {
        return new Conversation(binder.getObjectId(), binder.getId());
    }

    @Override
    public void markAsRead(boolean keepUnread, final Callback<Void> callback) {
        ApiRequest request = new ApiRequest("UPDATE_ORG_PUBLIC_BOARD");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(objectId);
        request.setItemId(itemId);
        request.putData("accessed_time", 0L);
        sdk.execute(request, new BinderSdk.ResultCallback() {
            @Override
            public void onComplete(JsonResponse response, String requestId) {
                // The callback may be null; the response is then dropped.
                if (callback == null) {
                    return;
                }
                if (response.isSuccess()) {
                    callback.onCompleted(null);
                } else {
                    callback.onError(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }
}
