/*
 * Turns the signed-in user's mention list into FeedItem objects, with the user's object standing
 * as the base class's entity. fetchMentions and subscribe read the whole list, and subscribe also
 * passes later changes to one listener. handleRetrieveResponse reports full lists, and
 * handleUpdateResponse splits changes into added, updated and deleted batches. Both map items
 * through toFeed, which keeps one FeedItem per id in the shared feeds cache.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.BaseEntity;
import com.belrazo.binder.model.entity.FeedItem;
import com.belrazo.binder.model.entity.OrgMember;
import com.belrazo.isdk.json.JsonData;
import com.belrazo.isdk.json.JsonResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's "mentionmes" list: each item names a feed by its id and, in "board_id", its binder.
 */
public class MentionsInteractorImpl extends MentionFeedInteractor implements MentionsInteractor {
    /**
     * The single change listener; a later subscribe replaces it.
     */
    private OnMentionsChangedListener changedListener;

    @Override
    public void fetchMentions(Callback<List<FeedItem>> callback) {
        // Without an entity, the current user from the profile singleton is used; after a
        // subscribe, the subscribed user is kept.
        if (entity == null) {
            setUser(MyProfileInteractorImpl.getInstance().getCurrentUser());
        }
        retrieveInitialMentions(callback);
    }

    /**
     * The first full list reaches the listener as added.
     */
    @Override
    public void subscribe(OrgMember user, OnMentionsChangedListener listener) {
        changedListener = listener;
        setUser(user);
        subscribe(new Callback<List<FeedItem>>() {
            @Override
            public void onCompleted(List<FeedItem> result) {
                if (changedListener != null) {
                    changedListener.onMentionsAdded(result);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
            }
        });
    }

    /**
     * A null listener stops the subscription whoever listens.
     */
    @Override
    public void unsubscribe(OnMentionsChangedListener listener) {
        if (listener == null || listener == changedListener) {
            changedListener = null;
            cleanup();
        }
    }

    private void setUser(OrgMember user) {
        // The list is on the user's object, which the base class reads as the entity's id.
        setEntity(new BaseEntity(user.getObjectId(), user.getObjectId()), null);
    }

    private FeedItem toFeed(JsonData data) {
        String id = data.getString("id");
        // A cached feed is reused, so every report for one id returns the same object; the board
        // id is read only once, when the feed is first created.
        FeedItem feed = feeds.get(id);
        if (feed == null) {
            feed = FeedItem.createFeed(id, sdk.queryString(entity.getId(), id, "board_id"));
            feeds.put(id, feed);
        }
        return feed;
    }

    @Override
    protected void handleRetrieveResponse(JsonResponse resp, Callback<List<FeedItem>> callback) {
        if (!resp.isSuccess()) {
            if (callback != null) {
                callback.onError(resp.getErrorCode(), resp.getErrorDescription());
            }
            return;
        }
        List<FeedItem> list = new ArrayList<>();
        if (resp.getData() != null) {
            // A success without data yields an empty list.
            for (JsonData data : resp.getData().getObjectList("mentionmes")) {
                list.add(toFeed(data));
            }
        }
        if (callback != null) {
            callback.onCompleted(list);
        }
    }

    @Override
    protected void handleUpdateResponse(JsonResponse resp) {
        // Changes are dropped while no listener is set.
        if (!resp.isSuccess() || resp.getData() == null || changedListener == null) {
            return;
        }
        List<FeedItem> added = new ArrayList<>();
        List<FeedItem> updated = new ArrayList<>();
        List<FeedItem> deleted = new ArrayList<>();
        for (JsonData data : resp.getData().getObjectList("mentionmes")) {
            String operation = data.getString("operation");
            if ("DELETE".equals(operation)) {
                deleted.add(toFeed(data));
                // The feed is removed from the cache only after toFeed, so the deleted batch still
                // holds it; a delete for an unknown id creates a feed just for the report.
                feeds.remove(data.getString("id"));
            } else if ("UPDATE".equals(operation)) {
                updated.add(toFeed(data));
            } else {
                added.add(toFeed(data));
            }
        }
        // The listener is called in the order added, updated, deleted, and only for non-empty
        // batches.
        if (!added.isEmpty()) {
            changedListener.onMentionsAdded(added);
        }
        if (!updated.isEmpty()) {
            changedListener.onMentionsUpdated(updated);
        }
        if (!deleted.isEmpty()) {
            changedListener.onMentionsDeleted(deleted);
        }
    }
}
