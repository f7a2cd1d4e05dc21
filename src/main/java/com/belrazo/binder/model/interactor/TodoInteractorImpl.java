/*
 * Carries out the operations on the one to-do chosen by setTodo and reports each result to the
 * caller's callback. Each request is built through ApiRequests from the to-do's binder id as
 * object and its id as item. Some successes also reach the listener: adding attachments and
 * reassigning reload the attachment list, deleting an attachment reports it removed, and a new due
 * date asks for a refresh. fetchComments keeps one comments subscription and reloads the comments
 * on each push; cleanup ends it and drops the listener. setTodo must run first, since every
 * request reads the to-do.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.BaseEntity;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.FeedItem;
import com.belrazo.binder.model.entity.PostEntity;
import com.belrazo.binder.model.entity.TodoReference;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserEntity2;
import com.belrazo.binder.core.AccountProvider;
import com.belrazo.isdk.BinderSdk;
import com.belrazo.isdk.json.ApiRequest;
import com.belrazo.isdk.json.JsonResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * To-do operations as requests on the to-do's binder (object) and the to-do (item).
 */
public class TodoInteractorImpl implements TodoInteractor {

    private BinderTodo todo;
    /**
     * May be null; each use checks it, and cleanup sets it to null so later results no longer
     * reach the old listener.
     */
    private Listener listener;
    /**
     * Id of the comments subscription opened by fetchComments, or null when none is open.
     */
    private String commentsRequestId;

    @Override
    public void setTodo(BinderTodo todo, Listener listener) {
        this.todo = todo;
        this.listener = listener;
    }

    private ApiRequest request(String type) {
        return ApiRequests.build(type, todo.getObjectId(), todo.getId());
    }

    /**
     * Each single-field change is one UPDATE_TODO request carrying only that key and value.
     */
    private void update(String key, Object value, Callback<Void> callback) {
        ApiRequest req = request("UPDATE_TODO");
        req.putData(key, value);
        ApiRequests.send(req, callback);
    }

    @Override
    public void refresh(final Callback<Void> callback) {
        ApiRequest req = request("RETRIEVE_LIST");
        req.putData("property", "attachments");
        // The retrieved attachments are all reported as created, so the listener receives the full
        // current list rather than only what changed.
        ApiRequests.send(req, new Callback<List<TodoReference>>() {
            @Override
            public void onCompleted(List<TodoReference> refs) {
                if (listener != null) {
                    listener.onAttachmentsCreated(refs);
                }
                if (callback != null) {
                    callback.onCompleted(null);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                // On failure the listener hears nothing; only the callback gets the error.
                if (callback != null) {
                    callback.onError(errorCode, message);
                }
            }
        }, data -> ApiRequests.items(data, "attachments", id -> {
            TodoReference ref = new TodoReference();
            ref.setObjectId(todo.getObjectId());
            ref.setItemId(id);
            return ref;
        }));
    }

    @Override
    public void cleanup() {
        if (commentsRequestId != null) {
            AccountProvider.getBinderSdk().unsubscribe(commentsRequestId);
            commentsRequestId = null;
        }
        listener = null;
    }

    /**
     * The to-do's comments; the callback gets them again each time they change.
     */
    @Override
    public void fetchComments(final Callback<List<FeedItem>> callback) {
        // The current comments are requested first, then the subscription is replaced: an older
        // one is unsubscribed and its id overwritten by the new one.
        loadComments(callback);
        if (commentsRequestId != null) {
            AccountProvider.getBinderSdk().unsubscribe(commentsRequestId);
        }
        ApiRequest req = request("RETRIEVE_LIST");
        req.putData("property", "comments");
        req.setSubscribe(true);
        commentsRequestId = req.getRequestId();
        // The callback is registered under the request's own id before the request is sent, so it
        // is in place when the request goes out.
        AccountProvider.getBinderSdk().subscribe(commentsRequestId, new BinderSdk.ErrorCallback() {
            @Override
            public void onComplete(JsonResponse resp, String tag) {
                if (callback != null) {
                    loadComments(callback);
                }
            }

            @Override
            public void onFailure(JsonResponse resp, String tag) {
            }
        });
        AccountProvider.getBinderSdk().send(req);
    }

    private void loadComments(Callback<List<FeedItem>> callback) {
        ApiRequest req = request("RETRIEVE_LIST");
        req.putData("property", "comments");
        // Each id in the comments list becomes a FeedItem on the to-do's binder.
        ApiRequests.send(req, callback, data -> ApiRequests.items(data, "comments", id -> {
            FeedItem feed = new FeedItem();
            feed.setObjectId(todo.getObjectId());
            feed.setItemId(id);
            return feed;
        }));
    }

    @Override
    public void createComment(String text, List<String> mentions, String audioPath, long duration, Callback<PostEntity> callback) {
        ApiRequest req = request("CREATE_TODO_COMMENT");
        // Only the parts given are sent: text and mentions for a text comment, and path and
        // duration for a voice comment. Duration is sent only together with a path.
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
        // The new comment comes back as a PostEntity holding just the binder id and the id the
        // server returns.
        ApiRequests.send(req, callback, data -> {
            PostEntity post = new PostEntity();
            post.setObjectId(todo.getObjectId());
            post.setItemId(data.getString("id"));
            return post;
        });
    }

    @Override
    public void updateComment(PostEntity comment, String text, List<String> mentions, Callback<Void> callback) {
        // Comment requests use the comment's id as item, not the to-do's.
        ApiRequest req = ApiRequests.build("UPDATE_TODO_COMMENT", todo.getObjectId(), comment.getId());
        // Text is sent as given, even when null, while mentions are left out when null.
        req.putData("text", text);
        if (mentions != null) {
            req.putData("mentions", mentions);
        }
        ApiRequests.send(req, callback);
    }

    @Override
    public void deleteComment(PostEntity comment, Callback<Void> callback) {
        ApiRequests.send(ApiRequests.build("DELETE_TODO_COMMENT", todo.getObjectId(), comment.getId()), callback);
    }

    @Override
    public void addAttachments(List<BaseEntity> items, Callback<Void> callback) {
        // Only the ids of the chosen items are sent; items must not be null, and an empty list
        // still sends a request.
        List<String> ids = new ArrayList<>();
        for (BaseEntity item : items) {
            ids.add(item.getId());
        }
        ApiRequest req = request("ADD_TODO_REFERENCES");
        req.putData("references", ids);
        ApiRequests.send(req, refreshed(callback));
    }

    /**
     * Once a change is made, the listener hears of the to-do's attachments, then the callback.
     */
    private Callback<Void> refreshed(final Callback<Void> callback) {
        // An error skips the reload and goes straight to the callback. On success the callback
        // takes the outcome of the reload, so a failed reload reports an error even though the
        // change itself was made.
        return new Callback<Void>() {
            @Override
            public void onCompleted(Void result) {
                refresh(callback);
            }

            @Override
            public void onError(int errorCode, String message) {
                if (callback != null) {
                    callback.onError(errorCode, message);
                }
            }
        };
    }

    @Override
    public void deleteAttachment(final TodoReference attachment, final Callback<Void> callback) {
        ApiRequest req = request("DELETE_TODO_REFERENCE");
        req.putData("reference", attachment.getId());
        ApiRequests.send(req, new Callback<Void>() {
            @Override
            public void onCompleted(Void result) {
                // The listener is told of the removal using the attachment passed in, without
                // reloading the list.
                if (listener != null) {
                    listener.onAttachmentsDeleted(Collections.singletonList(attachment));
                }
                if (callback != null) {
                    callback.onCompleted(null);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                if (callback != null) {
                    callback.onError(errorCode, message);
                }
            }
        });
    }

    @Override
    public void updateName(String name, Callback<Void> callback) {
        update("name", name, callback);
    }

    @Override
    public void setNote(String note, Callback<Void> callback) {
        update("note", note, callback);
    }

    @Override
    public void setDueDate(long dueDate, final Callback<Void> callback) {
        // On success the listener is asked to refresh the due date before the callback completes.
        update("due_date", dueDate, new Callback<Void>() {
            @Override
            public void onCompleted(Void result) {
                if (listener != null) {
                    listener.refreshDueDate();
                }
                if (callback != null) {
                    callback.onCompleted(null);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                if (callback != null) {
                    callback.onError(errorCode, message);
                }
            }
        });
    }

    @Override
    public void setRemindTime(long remindTime, Callback<Void> callback) {
        update("reminder_time", remindTime, callback);
    }

    @Override
    public void setCompleted(boolean completed, Callback<Void> callback) {
        update("is_completed", completed, callback);
    }

    @Override
    public void setFlagged(boolean flagged, Callback<Void> callback) {
        update("is_flagged", flagged, callback);
    }

    /**
     * A null assignee is sent as an empty string.
     */
    @Override
    public void assign(UserEntity2 assignee, Callback<Void> callback) {
        // the details show the new assignee once the to-do is reloaded
        update("assignee", assignee == null ? "" : assignee.getUserId(), refreshed(callback));
    }

    @Override
    public void copyTodo(UserBinder toBinder, Callback<Void> callback) {
        ApiRequest req = request("COPY_TODO");
        // The copy is addressed by the target binder's board id.
        req.putData("to_board_id", toBinder.getBoardId());
        ApiRequests.send(req, callback);
    }

    @Override
    public void deleteTodo(Callback<Void> callback) {
        ApiRequests.send(request("DELETE_TODO"), callback);
    }
}
