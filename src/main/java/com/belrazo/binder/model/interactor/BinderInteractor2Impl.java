/*
 * Keeps a cache of one binder's feeds, keyed by feed id, and turns the chat's actions into board
 * requests sent through the SDK client. setBinderListener must come first, because every request
 * takes its object id from the binder set there. subscribeFeeds sends one subscribed RETRIEVE_LIST
 * request: its first reply goes to the caller's callback, and later pushes go through
 * handleFeedsUpdate, which sorts feeds into created, updated and deleted lists for the listener.
 * Most actions build a request with request() and pass it to execute(), which maps the reply to
 * onCompleted or onError. cleanup ends the subscription and empties the cache.
 */
package com.belrazo.binder.model.interactor;

import android.text.TextUtils;

import com.belrazo.binder.core.AccountProvider;
import com.belrazo.binder.model.entity.Attachment2;
import com.belrazo.binder.model.entity.Binder;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.FeedItem;
import com.belrazo.binder.model.entity.Folder;
import com.belrazo.binder.model.entity.PostEntity;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.isdk.BinderSdk;
import com.belrazo.isdk.BinderSdk.ErrorCallback;
import com.belrazo.isdk.BinderSdk.ResultCallback;
import com.belrazo.isdk.json.ApiRequest;
import com.belrazo.isdk.json.JsonData;
import com.belrazo.isdk.json.JsonResponse;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The feeds of one binder (its chat): loads and pages them, keeps them subscribed, and sends the
 * chat's messages, to-dos and feed actions.
 */
public class BinderInteractor2Impl implements BinderInteractor2 {

    private static final String TAG = "BinderInteractor2Impl";

    /**
     * Taken once from AccountProvider in the constructor; every request, subscribe and unsubscribe
     * in this class goes through it.
     */
    private final BinderSdk client;
    private Binder binder;
    private BinderListener listener;
    /**
     * Every feed seen so far, keyed by feed id; the LinkedHashMap keeps first-seen order for the
     * cached answer in subscribeFeeds. Entries are added only by feed() and removed only by a
     * DELETE push or cleanup.
     */
    private final Map<String, FeedItem> feedMap = new LinkedHashMap<>();
    /**
     * Non-null while the feeds subscription is active; it serves as both the subscription key and
     * the RETRIEVE_LIST request id, and subscribeFeeds checks it to decide whether to subscribe
     * again.
     */
    private String feedsSubscribeId;
    /** Until loadMyBinders is called, only member requests (feed types 1100 and 1110) are reported. */
    private boolean requestsOnly = true;

    public BinderInteractor2Impl() {
        client = AccountProvider.getBinderSdk();
    }

    /**
     * Only stores the two references; boardId() reads the binder on each request, so calls made
     * before this, or with a null binder, send a null object id.
     */
    @Override
    public void setBinderListener(Binder binder, BinderListener listener) {
        this.binder = binder;
        this.listener = listener;
    }

    private String boardId() {
        return binder == null ? null : binder.getObjectId();
    }

    /**
     * Get-or-create: an unknown id gets a fresh FeedItem for this board and is cached, so a
     * repeated id in replies and pushes maps to the same object.
     */
    private FeedItem feed(String id) {
        FeedItem feed = feedMap.get(id);
        if (feed == null) {
            feed = FeedItem.createFeed(id, boardId());
            feedMap.put(id, feed);
        }
        return feed;
    }

    private static boolean isRequest(FeedItem feed) {
        return feed.getFeedType() == 1100 || feed.getFeedType() == 1110;
    }

    /**
     * Every id in the reply's feeds list is cached through feed(), even ones filtered out here;
     * requests only narrows the returned list. Null data or a missing list gives an empty list.
     */
    private List<FeedItem> feeds(JsonData data, boolean requests) {
        List<FeedItem> result = new ArrayList<>();
        List<JsonData> items = data == null ? null : data.getObjectList("feeds");
        if (items != null) {
            for (JsonData item : items) {
                FeedItem feed = feed(item.getString("id"));
                if (!requests || isRequest(feed)) {
                    result.add(feed);
                }
            }
        }
        return result;
    }

    /**
     * Subscribes to the binder's feeds once; the first reply goes to the callback, later changes to
     * the listener: created feeds to onBindersChanged, updated ones to onBindersAdded (as the
     * chat's listeners take them), deleted ones to onBindersRemoved.
     */
    private void subscribeFeeds(final boolean requests, final Callback<Collection<FeedItem>> callback) {
        // Already subscribed: the answer comes from the cache, filtered by this call's flag. For
        // example, after loadAllBinders has subscribed, a later loadMyBinders returns every cached
        // feed without sending a request.
        if (feedsSubscribeId != null) {
            if (callback != null) {
                List<FeedItem> result = new ArrayList<>();
                for (FeedItem feed : feedMap.values()) {
                    if (!requests || isRequest(feed)) {
                        result.add(feed);
                    }
                }
                callback.onCompleted(result);
            }
            return;
        }
        // The id is set before the request goes out, so a second call made before the reply
        // arrives takes the cached path with whatever is cached so far.
        feedsSubscribeId = UUID.randomUUID().toString();
        // Pushes arrive in onComplete. handleFeedsUpdate filters them by the requestsOnly field,
        // not by this call's requests flag.
        client.subscribe(feedsSubscribeId, new ErrorCallback() {
            @Override
            public void onComplete(JsonResponse resp, String tag) {
                handleFeedsUpdate(resp);
            }

            // The reply to the RETRIEVE_LIST request arrives here. If it reports success, its
            // feeds are parsed for the callback; otherwise its error code and description are
            // passed on.
            @Override
            public void onFailure(JsonResponse resp, String tag) {
                if (resp.isSuccess()) {
                    if (callback != null) {
                        callback.onCompleted(feeds(resp.getData(), requests));
                    }
                } else if (callback != null) {
                    callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                }
            }
        });
        // The shared request id together with setSubscribe(true) ties later pushes to the
        // subscription registered above.
        ApiRequest req = new ApiRequest("RETRIEVE_LIST");
        req.setRequestId(feedsSubscribeId);
        req.setObjectId(boardId());
        req.setSubscribe(true);
        req.putData("property", "feeds");
        Log.i(TAG, "subscribeFeeds(), req={}", req);
        client.send(req);
    }

    /**
     * Sorts one push by each item's operation and calls the listener once per non-empty list. A
     * mixed push gives up to three calls, in created, updated, deleted order.
     */
    private void handleFeedsUpdate(JsonResponse resp) {
        if (!resp.isSuccess() || resp.getData() == null) {
            return;
        }
        List<FeedItem> created = new ArrayList<>();
        List<FeedItem> updated = new ArrayList<>();
        List<FeedItem> deleted = new ArrayList<>();
        List<JsonData> items = resp.getData().getObjectList("feeds");
        for (JsonData item : items == null ? new ArrayList<JsonData>() : items) {
            String id = item.getString("id");
            String operation = item.getString("operation");
            // A DELETE takes the feed out of the cache, and an id that was never cached gives null
            // and is skipped. Any other operation goes through feed(), so even an unrecognised
            // operation caches the id without reporting it.
            FeedItem feed = "DELETE".equals(operation) ? feedMap.remove(id) : feed(id);
            // Filtered feeds are not reported, but an ADD or UPDATE still leaves them in the
            // cache, and a DELETE has already removed them.
            if (feed == null || (requestsOnly && !isRequest(feed))) {
                continue;
            }
            if ("ADD".equals(operation)) {
                created.add(feed);
            } else if ("UPDATE".equals(operation)) {
                updated.add(feed);
            } else if ("DELETE".equals(operation)) {
                deleted.add(feed);
            }
        }
        // With no listener set the lists are built and dropped, but the cache changes above still
        // take effect.
        if (listener != null) {
            if (!created.isEmpty()) {
                listener.onBindersChanged(created);
            }
            if (!updated.isEmpty()) {
                listener.onBindersAdded(updated);
            }
            if (!deleted.isEmpty()) {
                listener.onBindersRemoved(deleted);
            }
        }
    }

    /**
     * requestsOnly is cleared before subscribing and nothing in this class sets it back, so from
     * here on pushes of every feed type reach the listener.
     */
    @Override
    public void loadMyBinders(Callback<Collection<FeedItem>> callback) {
        requestsOnly = false;
        subscribeFeeds(false, callback);
    }

    /**
     * Leaves requestsOnly unchanged, so pushes stay limited to member requests unless
     * loadMyBinders has run.
     */
    @Override
    public void loadAllBinders(Callback<Collection<FeedItem>> callback) {
        subscribeFeeds(true, callback);
    }

    /**
     * A page of feeds by sequence: before feeds older than the base and after feeds newer than it,
     * with the base itself when both are asked for. With no base, before counts back from the
     * newest feed.
     */
    @Override
    public void loadBinders(Long since, Integer page, Integer pageSize, final Callback<Collection<FeedItem>> callback) {
        // A one-off read, not tied to feedsSubscribeId; its result still fills the cache through
        // feeds().
        ApiRequest req = request("BOARD_READ_FEEDS", null);
        // since is sent as sequence, page as before and pageSize as after, each left out when
        // null. For example, since 40, page 20 and pageSize null send sequence 40 and before 20.
        if (since != null) {
            req.putData("sequence", since);
        }
        if (page != null) {
            req.putData("before", page);
        }
        if (pageSize != null) {
            req.putData("after", pageSize);
        }
        client.execute(req, new ResultCallback() {
            @Override
            public void onComplete(JsonResponse resp, String tag) {
                if (resp.isSuccess()) {
                    if (callback != null) {
                        callback.onCompleted(feeds(resp.getData(), false));
                    }
                } else if (callback != null) {
                    callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                }
            }
        });
    }

    @Override
    public FeedItem findBinderById(String binderId) {
        // Looks only in the cache, so a feed is found only after a subscription reply, a push or a
        // page has included it.
        FeedItem feed = feedMap.get(binderId);
        // a voice message being recorded (its local file) is a pending message of its own
        if (feed == null && binderId != null && new java.io.File(binderId).isFile()) {
            // The placeholder is built anew on each call and never cached, so two lookups of the
            // same path return different objects.
            feed = new FeedItem(true);
            feed.setOfflineType(102);
        }
        return feed;
    }

    @Override
    public void deleteFeed(FeedItem feedItem, boolean recall, Callback<Void> callback) {
        // feedItem must be non-null; its id becomes the item id, and is_recall is sent whether
        // true or false.
        ApiRequest req = request("BOARD_DELETE_FEED", feedItem.getId());
        req.putData("is_recall", recall);
        execute(req, callback);
    }

    /**
     * Posts a text (and its plain text, when given) to the binder, as a copy of a message.
     */
    @Override
    public void renameBinder(String binderId, String binderName, Callback<Void> callback) {
        // binderId is passed as the text and binderName as the plain text. When binderName is
        // non-empty, putText sends binderName as text and binderId as rich_text; otherwise
        // binderId alone is sent as text.
        sendTextMessage(binderId, binderName, null, callback);
    }

    @Override
    public void setBinderStatus(FeedItem feedItem, int binderstatus, Callback<Void> callback) {
        ApiRequest req = request("BOARD_UPDATE_REQUEST", feedItem.getId());
        req.putData("status", binderstatus);
        execute(req, callback);
    }

    @Override
    public void setBinderLocked(FeedItem feedItem, boolean locked, Callback<Void> callback) {
        execute(request(locked ? "FAVORITE_FEED" : "UNFAVORITE_FEED", feedItem.getId()), callback);
    }

    /**
     * Edits a message: its new text, the plain text when it differs, and the users it mentions.
     */
    @Override
    public void addUsers(FeedItem feedItem, String screenName, String firstName, List<String> users, Callback<Void> listener) {
        // The item id is the feed's comment id; with no comment the request has no item id,
        // because request() skips a null one. screenName goes to putText as the text, firstName as
        // the plain text and users as the mentions.
        PostEntity comment = feedItem.getBoardComment();
        ApiRequest req = request("BOARD_UPDATE_COMMENT", comment == null ? null : comment.getId());
        putText(req, screenName, firstName, users);
        execute(req, listener);
    }

    @Override
    public void getBinderUrl(FeedItem feedItem, final Callback<String> callback) {
        client.execute(request("FEED_GET_ACCOUNT_LINK_URL", feedItem.getId()), new ResultCallback() {
            @Override
            public void onComplete(JsonResponse resp, String tag) {
                if (resp.isSuccess()) {
                    if (callback != null) {
                        callback.onCompleted(resp.getData().getString("url"));
                    }
                } else if (callback != null) {
                    callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                }
            }
        });
    }

    @Override
    public void sendTextMessage(String text, String plainText, List<String> mentions, Callback<Void> callback) {
        ApiRequest req = request("BOARD_CREATE_COMMENT", null);
        putText(req, text, plainText, mentions);
        execute(req, callback);
    }

    /**
     * With a non-empty plain text, text carries the plain text and rich_text carries the given
     * text. For example, text "<b>hi</b>" with plainText "hi" sends text "hi" and rich_text
     * "<b>hi</b>", while a null or empty plainText sends text "<b>hi</b>" alone. Mentions are left
     * out when null or empty.
     */
    private static void putText(ApiRequest req, String text, String plainText, List<String> mentions) {
        if (TextUtils.isEmpty(plainText)) {
            req.putData("text", text);
        } else {
            req.putData("text", plainText);
            req.putData("rich_text", text);
        }
        if (mentions != null && !mentions.isEmpty()) {
            req.putData("mentions", mentions);
        }
    }

    @Override
    public void sendVoiceMessage(FeedItem feedItem, String title, long duration, String path, Callback<Void> callback) {
        // Uses the same request type as a text message: the title is sent as text, with the media
        // path and duration added.
        ApiRequest req = request("BOARD_CREATE_COMMENT", null);
        req.putData("text", title);
        req.putData("media_path", path);
        req.putData("media_duration", duration);
        execute(req, callback);
    }

    @Override
    public void createTodo(String title, String description, List<String> mentions, final Callback<BinderTodo> callback) {
        ApiRequest req = request("BOARD_CREATE_TODO", null);
        req.putData("name", title);
        if (description != null) {
            req.putData("description", description);
        }
        if (mentions != null && !mentions.isEmpty()) {
            req.putData("mentions", mentions);
        }
        client.execute(req, new ResultCallback() {
            @Override
            public void onComplete(JsonResponse resp, String tag) {
                if (resp.isSuccess()) {
                    if (callback != null) {
                        BinderTodo todo = new BinderTodo();
                        todo.setObjectId(boardId());
                        todo.setId(resp.getData().getString("todo_id"));
                        callback.onCompleted(todo);
                    }
                } else if (callback != null) {
                    callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                }
            }
        });
    }

    @Override
    public void deleteComment(PostEntity comment, Callback<Void> callback) {
        execute(request("BOARD_DELETE_COMMENT", comment.getId()), callback);
    }

    @Override
    public void cancelUploading(FeedItem feedItem, Callback<Void> callback) {
        execute(request("BOARD_CANCEL_UPLOAD", feedItem.getId()), callback);
    }

    @Override
    public void copyFeedResource(FeedItem feedItem, UserBinder toBinder, Folder toFolder, String newName, Callback<Void> callback) {
        // A feed without a resource sends a null resource_id. toBinder must be non-null; toFolder
        // and newName are optional.
        Attachment2 resource = feedItem.getResource();
        ApiRequest req = request("BOARD_COPY_RESOURCE", null);
        req.putData("resource_id", resource == null ? null : resource.getId());
        req.putData("to_board_id", toBinder.getBoardId());
        if (toFolder != null) {
            req.putData("to_folder_id", toFolder.getId());
        }
        if (newName != null) {
            req.putData("new_file_name", newName);
        }
        execute(req, callback);
    }

    @Override
    public void cleanup() {
        // Clearing the id lets a later load subscribe again. The cache is emptied and the listener
        // dropped, but the binder set by setBinderListener is kept.
        if (feedsSubscribeId != null) {
            client.unsubscribe(feedsSubscribeId);
            feedsSubscribeId = null;
        }
        feedMap.clear();
        listener = null;
    }

    /**
     * Each request gets a fresh random request id and this board's object id; the item id is set
     * only when one is given.
     */
    private ApiRequest request(String type, String itemId) {
        ApiRequest req = new ApiRequest(type);
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(boardId());
        if (itemId != null) {
            req.setItemId(itemId);
        }
        return req;
    }

    /**
     * Shared by the actions that return nothing: with a null callback the reply is ignored,
     * success gives onCompleted(null), and failure passes on the reply's error code and
     * description.
     */
    private void execute(ApiRequest req, final Callback<Void> callback) {
        Log.i(TAG, "execute(), req={}", req);
        client.execute(req, new ResultCallback() {
            @Override
            public void onComplete(JsonResponse resp, String tag) {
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
