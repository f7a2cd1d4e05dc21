/*
 * Keeps a live subscription to the "favorites" property of one entity. setEntity must come first,
 * because subscribe only logs a warning and returns without an entity. subscribe cancels any
 * earlier subscription, registers an SDK handler under a new random id and then sends a
 * subscribing RETRIEVE_LIST with that same id. Subclasses parse what arrives: pushes on onComplete
 * go to handleUpdateResponse, while onFailure responses go to handleRetrieveResponse together with
 * the caller's callback. cleanup empties both maps and cancels the subscription.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.core.AccountProvider;
import com.belrazo.binder.model.entity.BaseEntity;
import com.belrazo.binder.model.entity.FeedItem;
import com.belrazo.isdk.BinderSdk;
import com.belrazo.isdk.json.ApiRequest;
import com.belrazo.isdk.json.JsonResponse;
import com.belrazo.util.Log;
import org.apache.commons.lang3.StringUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public abstract class FavoriteFeedInteractor implements FeedInteractor {
    private static final String TAG = "FavoriteFeedInteractor";
    protected BinderSdk sdk = AccountProvider.getBinderSdk();

    /**
     * Id of the active subscription, or null when there is none; unsubscribe resets it so a
     * repeated call does nothing.
     */
    private String requestId;
    protected BaseEntity entity;
    protected FeedListener listener;
    /**
     * Filled by subclasses; this class only empties them in cleanup.
     */
    protected Map<String, FeedItem> feeds = new HashMap<>();
    protected Map<String, String> feedNames = new HashMap<>();

    private void unsubscribe() {
        if (!StringUtils.isEmpty(this.requestId)) {
            this.sdk.unsubscribe(this.requestId);
            this.requestId = null;
        }
    }

    @Override
    public void subscribe(final Callback<List<FeedItem>> callback) {
        if (entity == null) {
            Log.w(TAG, "subscribe(), no entity!");
            return;
        }

        unsubscribe();

        ApiRequest request = new ApiRequest("RETRIEVE_LIST");
        this.requestId = UUID.randomUUID().toString();
        // The handler is registered under the id before the request carrying that id is sent.
        this.sdk.subscribe(this.requestId, new BinderSdk.ErrorCallback() {
            @Override
            public void onComplete(JsonResponse resp, String requestId) {
                handleUpdateResponse(resp);
            }

            @Override
            public void onFailure(JsonResponse resp, String requestId) {
                handleRetrieveResponse(resp, callback);
            }
        });

        request.setRequestId(requestId);
        request.setObjectId(this.entity.getId());
        request.setSubscribe(true);
        request.putData("property", "favorites");
        Log.i(TAG, "retrieveMentionFeeds(), req={}", request);
        this.sdk.send(request);
    }

    protected abstract void handleRetrieveResponse(JsonResponse resp, final Callback<List<FeedItem>> callback);

    protected abstract void handleUpdateResponse(JsonResponse resp);

    @Override
    public void unfavoriteFeed(FeedItem feed, Callback<Void> callback) {
        Log.i(TAG, "unfavoriteFeed()");

        // Delegates with favorite set to false to a new FeedActionInteractor; neither feed map is
        // changed here.
        new FeedActionInteractor().setFeedFavorite(feed, false, callback);
    }

    @Override
    public <T extends BaseEntity> void setEntity(T entity, FeedListener listener) {
        this.entity = entity;
        this.listener = listener;
    }

    @Override
    public void cleanup() {
        if (this.feeds != null) {
            this.feeds.clear();
        }
        if (this.feedNames != null) {
            this.feedNames.clear();
        }
        unsubscribe();
    }
}
