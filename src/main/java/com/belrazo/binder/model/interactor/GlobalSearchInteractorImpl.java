/*
 * Sends each search criteria to the server as a GLOBAL_SEARCH request addressed by the device id,
 * and turns the reply's "items" into a SearchResult for the callback. Replies are filtered by two
 * pieces of state that the other methods set: the sequences passed to removeHistory and the flag
 * set by cleanup. Both are checked only when a reply arrives, so they also silence requests that
 * are already in flight.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.core.AccountProvider;
import com.belrazo.isdk.BinderSdk;
import com.belrazo.isdk.json.ApiRequest;
import com.belrazo.isdk.json.JsonData;
import com.belrazo.isdk.json.JsonResponse;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Runs searches with the server's "GLOBAL_SEARCH". A search whose history was removed, or any
 * search after cleanup, no longer reaches its callback.
 */
public class GlobalSearchInteractorImpl implements GlobalSearchInteractor {
    private final BinderSdk sdk = AccountProvider.getBinderSdk();
    /**
     * Sequences passed to removeHistory; nothing here takes entries out, so a sequence stays
     * silenced for the life of this object.
     */
    private final Set<String> removed = new HashSet<>();
    /**
     * Set by cleanup and not reset here, so every later search, and any still waiting, is dropped.
     */
    private boolean cleanedUp;

    @Override
    public void search(final SearchCriteria criteria, final Callback<SearchResult> callback) {
        // The key matched against removed: after removeHistory("7"), a reply to criteria whose
        // sequence is "7" is discarded, even if the request went out before the removal.
        final String sequence = criteria.toJson().optString("sequence");
        ApiRequest req = new ApiRequest("GLOBAL_SEARCH");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getDeviceId());
        req.setData(criteria.toJson());
        sdk.execute(req, new BinderSdk.ResultCallback() {
            @Override
            public void onComplete(JsonResponse response, String requestId) {
                if (cleanedUp || removed.contains(sequence) || callback == null) {
                    return;
                }
                // A failed reply still reaches onError unless the checks above dropped it.
                if (!response.isSuccess()) {
                    callback.onError(response.getErrorCode(), response.getErrorDescription());
                    return;
                }
                SearchResult result = new SearchResult();
                JsonData data = response.getData();
                // With no data the caller still gets an empty SearchResult, and its sequence is
                // left unset.
                if (data != null) {
                    for (JsonData hit : data.getObjectList("items")) {
                        Item item = new Item();
                        item.setBoardId(hit.getString("board_id"));
                        item.setType(hit.getString("type"));
                        item.setEntityId(hit.getString("id"));
                        item.setFeedSequence(hit.getLong("feed_sequence"));
                        item.setTitle(hit.getString("title"));
                        item.setUserBoardId(hit.getString("user_board_id"));
                        result.addItem(item);
                    }
                    // The sequence comes from the reply's data, not from the criteria sent.
                    result.setSequence(data.getInt("sequence"));
                }
                callback.onCompleted(result);
            }
        });
    }

    @Override
    public void cleanup() {
        cleanedUp = true;
    }

    @Override
    public void removeHistory(String sequence) {
        if (sequence != null) {
            removed.add(sequence);
        }
    }
}
