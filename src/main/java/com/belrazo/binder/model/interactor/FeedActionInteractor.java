/*
 * Marks or unmarks one feed as a favorite by sending a single request to the account's SDK. The
 * request is addressed by the feed's object and item ids under a fresh random request id, and the
 * reply is passed back to the caller.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.core.AccountProvider;
import com.belrazo.binder.model.entity.FeedItem;
import com.belrazo.isdk.BinderSdk;
import com.belrazo.isdk.json.ApiRequest;
import com.belrazo.isdk.json.JsonResponse;
import com.belrazo.util.Log;

import java.util.UUID;

/**
 * What the user does with one feed of a binder.
 */
public class FeedActionInteractor {
    private static final String TAG = "FeedActionInteractor";

    /**
     * Adds the feed to, or takes it off, its binder's favorites.
     */
    public void setFeedFavorite(FeedItem feed, boolean favorite, final Callback<Void> callback) {
        ApiRequest req = new ApiRequest(favorite ? "FAVORITE_FEED" : "UNFAVORITE_FEED");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(feed.getObjectId());
        req.setItemId(feed.getId());
        Log.i(TAG, "setFeedFavorite(), req={}", req);
        AccountProvider.getBinderSdk().execute(req, new BinderSdk.ResultCallback() {
            @Override
            public void onComplete(JsonResponse resp, String tag) {
                // With no callback the reply is dropped. Success completes with null; otherwise
                // the reply's error code and description are passed on.
                if (callback == null) {
                    return;
                }
                if (resp.isSuccess()) {
                    callback.onCompleted(null);
                } else {
                    callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                }
            }
        });
    }
}
