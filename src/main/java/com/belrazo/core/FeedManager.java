/*
 * Reads binder feeds through the SDK's BOARD_READ_FEEDS request and turns each entry of the
 * reply's "feeds" list into a FeedItem that carries the binder's board id and the entry's id.
 * loadFeeds serves one binder. loadAllFeeds sends one loadFeeds per binder of the shared
 * BinderManager, gathers their results into one list and answers after the last binder has
 * answered.
 */
package com.belrazo.core;

import com.belrazo.binder.core.AccountProvider;
import com.belrazo.binder.model.entity.FeedItem;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.isdk.json.ApiRequest;
import com.belrazo.isdk.json.JsonData;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Reads the latest feeds of the signed-in user's binders.
 */
public final class FeedManager {
    /**
     * Sent as the "before" value of every request.
     */
    private static final int PAGE = 100;

    private final BinderManager binders;

    /**
     * Package-private: SessionManager builds it with the session's BinderManager.
     */
    FeedManager(BinderManager binders) {
        this.binders = binders;
    }

    /**
     * The binder's latest feeds, oldest first.
     */
    public void loadFeeds(UserBinder binder, final Callback<List<FeedItem>> callback) {
        final String boardId = binder.getBoardId();
        ApiRequest req = new ApiRequest("BOARD_READ_FEEDS");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(boardId);
        req.putData("before", PAGE);
        // The lambda runs when the SDK answers. A reply that is neither successful nor finished
        // calls neither onCompleted nor onError.
        AccountProvider.getBinderSdk().execute(req, (resp, tag) -> {
            if (resp.isSuccess()) {
                List<FeedItem> feeds = new ArrayList<>();
                JsonData data = resp.getData();
                // A success that has no data still completes, with an empty list.
                if (data != null) {
                    for (JsonData item : data.getObjectList("feeds")) {
                        FeedItem feed = new FeedItem();
                        // The object id is the requested binder's board id, not a value read from
                        // the reply.
                        feed.setObjectId(boardId);
                        feed.setItemId(item.getString("id"));
                        feeds.add(feed);
                    }
                }
                callback.onCompleted(feeds);
            } else if (resp.isFinished()) {
                callback.onError(resp.getErrorCode(), resp.getErrorDescription());
            }
        });
    }

    /**
     * The latest feeds of every binder, once all binders answered; binders that fail are left
     * out.
     */
    public void loadAllFeeds(final Callback<List<FeedItem>> callback) {
        final List<UserBinder> all = binders.getBinders();
        final List<FeedItem> feeds = new ArrayList<>();
        // With no binders there is no done() to count down, so the callback would never fire; this
        // answers at once with an empty list.
        if (all.isEmpty()) {
            callback.onCompleted(feeds);
            return;
        }
        // A one-element array lets the anonymous callbacks share a count they can change. For
        // example, three binders start it at 3, and the third answer to arrive brings it to 0 and
        // delivers the gathered list.
        final int[] pending = {all.size()};
        for (UserBinder binder : all) {
            loadFeeds(binder, new Callback<List<FeedItem>>() {
                @Override
                public void onCompleted(List<FeedItem> result) {
                    feeds.addAll(result);
                    done();
                }

                @Override
                public void onError(int errorCode, String message) {
                    // A failing binder counts as answered but adds no feeds.
                    done();
                }

                private void done() {
                    if (--pending[0] == 0) {
                        callback.onCompleted(feeds);
                    }
                }
            });
        }
    }
}
