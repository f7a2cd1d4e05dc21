/*
 * Works on one flow of a binder. bind stores the flow and the listener, then asks once for the
 * flow's feeds and, if wanted, the binder's users. It also opens a feed subscription whose changes
 * are sorted into added, updated and removed lists for the listener. Every other operation builds
 * a request from the stored flow, so bind must run before them. cleanup stops the listener and
 * ends the subscription.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.core.AccountProvider;
import com.belrazo.binder.model.entity.BaseEntity;
import com.belrazo.binder.model.entity.BinderComment;
import com.belrazo.binder.model.entity.BinderInfo;
import com.belrazo.binder.model.entity.FeedItem;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.PostEntity;
import com.belrazo.binder.model.entity.UserEntity2;
import com.belrazo.isdk.BinderSdk;
import com.belrazo.isdk.json.ApiRequest;
import com.belrazo.isdk.json.JsonData;
import com.belrazo.isdk.json.JsonResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * Flow operations as requests on the flow's binder (object) and the flow (item). The flow's feed
 * is watched from bind until cleanup.
 */
public class BinderInfoInteractorImpl implements BinderInfoInteractor {

    /**
     * Set only by bind. Each request method reads it, so none of them can run before bind.
     */
    private BinderInfo flow;
    private Listener listener;
    /**
     * The feed request's own id, which is also the key used to unsubscribe. It is null while no
     * subscription is open.
     */
    private String subscribeId;

    @Override
    public void bind(BinderInfo flow, Listener listener, Callback<List<FeedItem>> feedsCallback,
                     Callback<List<Member>> membersCallback, Callback<Void> callback) {
        this.flow = flow;
        this.listener = listener;
        // The request is sent even when feedsCallback is null, because ApiRequests.send just drops
        // the reply in that case.
        ApiRequest req = request("RETRIEVE_LIST");
        req.putData("property", "feeds");
        ApiRequests.send(req, feedsCallback, data -> ApiRequests.items(data, "feeds", this::feed));
        if (membersCallback != null) {
            // Only the binder's id is sent, with no item, so the list comes from the binder rather
            // than the flow. Each user id becomes a Member of that binder.
            ApiRequest members = ApiRequests.build("RETRIEVE_LIST", flow.getObjectId(), null);
            members.putData("property", "users");
            ApiRequests.send(members, membersCallback, data -> ApiRequests.items(data, "users", id -> {
                Member member = new Member();
                member.setObjectId(flow.getObjectId());
                member.setId(id);
                return member;
            }));
        }
        if (listener != null) {
            subscribeFeeds();
        }
        // This completes right after the requests go out, not after their replies arrive.
        if (callback != null) {
            callback.onCompleted(null);
        }
    }

    /**
     * Reads the flow field at call time, so feed ids always belong to the binder of the currently
     * bound flow.
     */
    private FeedItem feed(String id) {
        return FeedItem.createFeed(id, flow.getObjectId());
    }

    private void subscribeFeeds() {
        ApiRequest req = request("RETRIEVE_LIST");
        req.putData("property", "feeds");
        // The handler is registered under the request's id before the request is sent with the
        // subscribe flag.
        subscribeId = req.getRequestId();
        BinderSdk sdk = AccountProvider.getBinderSdk();
        sdk.subscribe(subscribeId, new BinderSdk.ErrorCallback() {
            @Override
            public void onComplete(JsonResponse resp, String tag) {
                // Reads the listener into a local once, so a cleanup that clears the field during
                // dispatch cannot make it null between the check and the calls.
                Listener l = listener;
                JsonData data = resp.getData();
                if (l == null || data == null) {
                    return;
                }
                List<FeedItem> added = new ArrayList<>();
                List<FeedItem> updated = new ArrayList<>();
                List<FeedItem> removed = new ArrayList<>();
                // "DELETE" means removed, "UPDATE" means updated, and any other or missing
                // operation means added. For example, [{id a, UPDATE}, {id b}] leads to
                // onFeedsAdded([b]) followed by onFeedsUpdated([a]).
                for (JsonData item : data.getObjectList("feeds")) {
                    String op = item.getString("operation");
                    FeedItem feed = feed(item.getString("id"));
                    if ("DELETE".equals(op)) {
                        removed.add(feed);
                    } else if ("UPDATE".equals(op)) {
                        updated.add(feed);
                    } else {
                        added.add(feed);
                    }
                }
                // Empty groups are skipped. The calls go in the order added, updated, removed.
                if (!added.isEmpty()) {
                    l.onFeedsAdded(added);
                }
                if (!updated.isEmpty()) {
                    l.onFeedsUpdated(updated);
                }
                if (!removed.isEmpty()) {
                    l.onFeedsRemoved(removed);
                }
                // Called for every notification that has data, even one whose feeds list is empty.
                l.onFlowUpdated();
            }

            @Override
            public void onFailure(JsonResponse resp, String tag) {
            }
        });
        req.setSubscribe(true);
        sdk.send(req);
    }

    private ApiRequest request(String type) {
        return ApiRequests.build(type, flow.getObjectId(), flow.getId());
    }

    /**
     * Sends a single-field UPDATE_FLOW on the flow. Most setters below go through here.
     */
    private void update(String key, Object value, Callback<Void> callback) {
        ApiRequest req = request("UPDATE_FLOW");
        req.putData(key, value);
        ApiRequests.send(req, callback);
    }

    @Override
    public void flag(boolean flagged, Callback<Void> callback) {
        update("is_priority", flagged, callback);
    }

    @Override
    public void complete(boolean completed, Callback<Void> callback) {
        update("is_completed", completed, callback);
    }

    @Override
    public void bookmark(boolean bookmarked, Callback<Void> callback) {
        update("is_bookmarked", bookmarked, callback);
    }

    @Override
    public void setDueDate(long dueDate, Callback<Void> callback) {
        update("due_date", dueDate, callback);
    }

    @Override
    public void setReminder(long reminderTime, Callback<Void> callback) {
        update("reminder_time", reminderTime, callback);
    }

    @Override
    public void assign(UserEntity2 assignee, Callback<Void> callback) {
        // A null assignee is sent as an empty string.
        update("assignee", assignee == null ? "" : assignee.getUserId(), callback);
    }

    @Override
    public void rename(String name, List<String> mentions, Callback<Void> callback) {
        update("name", name, callback);
    }

    @Override
    public void setDescription(String description, Callback<Void> callback) {
        update("description", description, callback);
    }

    @Override
    public void makeTodo(String name, List<String> mentions, Callback<Void> callback) {
        // Sets is_todo and the name together in one request.
        ApiRequest req = request("UPDATE_FLOW");
        req.putData("is_todo", true);
        req.putData("name", name);
        ApiRequests.send(req, callback);
    }

    @Override
    public void removeTodo(Callback<Void> callback) {
        update("is_todo", false, callback);
    }

    @Override
    public void postComment(String text, List<String> mentions, String audioPath, long duration, Callback<Void> callback) {
        ApiRequest req = request("CREATE_FLOW_COMMENT");
        // Each part is sent only when non-null. The duration goes out only with an audio path, so
        // a text comment ignores it.
        if (text != null) {
            req.putData("text", text);
        }
        if (mentions != null) {
            req.putData("mentions", mentions);
        }
        if (audioPath != null) {
            req.putData("media_path", audioPath);
            req.putData("media_duration", duration);
        }
        ApiRequests.send(req, callback);
    }

    @Override
    public void updateComment(PostEntity comment, String text, List<String> mentions, Callback<Void> callback) {
        // The item is the comment rather than the flow. The text is always sent, even when null.
        ApiRequest req = ApiRequests.build("UPDATE_FLOW_COMMENT", flow.getObjectId(), comment.getId());
        req.putData("text", text);
        if (mentions != null) {
            req.putData("mentions", mentions);
        }
        ApiRequests.send(req, callback);
    }

    @Override
    public void deleteFeed(FeedItem feed, Callback<Void> callback) {
        // The item is the feed and the object is the flow's binder.
        ApiRequests.send(ApiRequests.build("BOARD_DELETE_FEED", flow.getObjectId(), feed.getId()), callback);
    }

    @Override
    public void deleteComment(BinderComment comment, Callback<Void> callback) {
        ApiRequests.send(ApiRequests.build("DELETE_FLOW_COMMENT", flow.getObjectId(), comment.getId()), callback);
    }

    @Override
    public void addAttachments(List<BaseEntity> items, Callback<Void> callback) {
        // Ids are collected in list order. The list must not be null, and an empty list sends an
        // empty attachments array.
        List<String> ids = new ArrayList<>();
        for (BaseEntity item : items) {
            ids.add(item.getId());
        }
        ApiRequest req = request("ADD_FLOW_ATTACHMENTS");
        req.putData("attachments", ids);
        ApiRequests.send(req, callback);
    }

    @Override
    public void deleteAttachment(BaseEntity attachment, Callback<Void> callback) {
        ApiRequest req = request("DELETE_FLOW_ATTACHMENT");
        req.putData("attachment", attachment.getId());
        ApiRequests.send(req, callback);
    }

    @Override
    public void cleanup() {
        // The listener is cleared first, so later notifications from the subscription stop at the
        // null check. Unsubscribing happens only while one is open, so a second cleanup does
        // nothing more.
        listener = null;
        if (subscribeId != null) {
            AccountProvider.getBinderSdk().unsubscribe(subscribeId);
            subscribeId = null;
        }
    }
}
