/*
 * Tracks the "mentionmes" list of one entity in two ways. subscribeMentions keeps a live
 * subscription under a stored request id. retrieveInitialMentions is a one-off execute under a
 * throwaway id. Both need setEntity first and otherwise only log a warning. Subclasses parse
 * responses: handleRetrieveResponse receives results with the caller's callback, and
 * handleUpdateResponse receives subscription pushes. cleanup empties the maps and cancels only the
 * stored subscription.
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

public abstract class MentionFeedInteractor implements MentionFeedApi {
    private static final String TAG = "MentionFeedInteractor";
    protected BinderSdk sdk = AccountProvider.getBinderSdk();

    private String requestId;
    protected BaseEntity entity;
    protected MentionFeedListener listener;
    protected Map<String, FeedItem> feeds = new HashMap<>();
    protected Map<String, String> feedNames = new HashMap<>();

    private void unsubscribe() {
        if (!StringUtils.isEmpty(this.requestId)) {
            sdk.unsubscribe(this.requestId);
            this.requestId = null;
        }
    }

    @Override
    public void subscribe(Callback<List<FeedItem>> callback) {
        // Plain subscribe always asks for the initial set of all mentions.
        subscribeMentions(callback, true);
    }

    /**
     * The flag is sent as the request option "is_initall_mentiones"; the subscription itself is
     * set up the same way whatever its value.
     */
    public void subscribeMentions(final Callback<List<FeedItem>> callback, boolean isSubInitAllMentions) {
        if (entity == null) {
            Log.w(TAG, "subscribe(), no entity!");
            return;
        }

        // Only one subscription per instance: calling again replaces the previous one.
        unsubscribe();

        ApiRequest request = new ApiRequest("RETRIEVE_LIST");
        requestId = UUID.randomUUID().toString();
        // onComplete pushes go to handleUpdateResponse; onFailure responses go to
        // handleRetrieveResponse with the caller's callback.
        sdk.subscribe(requestId, new BinderSdk.ErrorCallback() {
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
        request.setObjectId(entity.getId());
        request.setSubscribe(true);
        request.putData("property", "mentionmes");
        request.putOption("is_initall_mentiones", isSubInitAllMentions);
        Log.i(TAG, "retrieveMentionFeeds(), req={}", request);
        sdk.send(request);
    }

    protected abstract void handleRetrieveResponse(JsonResponse resp, final Callback<List<FeedItem>> callback);

    protected abstract void handleUpdateResponse(JsonResponse resp);

    @Override
    public <T extends BaseEntity> void setEntity(T entity, MentionFeedListener listener) {
        this.entity = entity;
        this.listener = listener;
    }

    @Override
    public void retrieveInitialMentions(final Callback<List<FeedItem>> callback) {
        if (entity == null) {
            Log.w(TAG, "retrieveMentionFeeds(), no entity!");
            return;
        }

        // Not a subscription, and its id is not stored, so unsubscribe and cleanup have no effect
        // on it.
        ApiRequest request = new ApiRequest("RETRIEVE_LIST");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(entity.getId());
        request.putData("property", "mentionmes");
        request.putOption("is_initall_mentiones", Boolean.TRUE);
        Log.i(TAG, "retrieveMentionFeeds(), req={}", request);
        // Only onComplete is overridden, so every response handled here reaches
        // handleRetrieveResponse.
        sdk.execute(request, new BinderSdk.ResultCallback() {
            @Override
            public void onComplete(JsonResponse resp, String requestId) {
                handleRetrieveResponse(resp, callback);
            }
        });

    }

    @Override
    public void cleanup() {
        if (feeds != null) {
            feeds.clear();
        }
        if (feedNames != null) {
            feedNames.clear();
        }
        unsubscribe();
    }
}
