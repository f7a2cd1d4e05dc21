package com.belrazo.binder.model.interactor;

import com.belrazo.binder.core.AccountProvider;
import com.belrazo.binder.model.entity.Binder;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.isdk.BinderSdk;
import com.belrazo.isdk.json.ApiRequest;
import com.belrazo.isdk.json.JsonData;
import com.belrazo.isdk.json.JsonResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * The binder's to-do list as a "todos" list subscription on the binder.
 */
public class TodoListInteractorImpl implements TodoListInteractor {

    private Binder binder;
    private Listener listener;
    private String requestId;

    @Override
    public void subscribeBinder(Binder binder, Listener listener) {
        if (requestId != null) {
            AccountProvider.getBinderSdk().unsubscribe(requestId);
            requestId = null;
        }
        this.binder = binder;
        this.listener = listener;
        // With no listener, the binder is still stored for loadTodos and reorderTodo, but no
        // subscription is opened.
        if (listener == null) {
            return;
        }
        BinderSdk sdk = AccountProvider.getBinderSdk();
        ApiRequest req = ApiRequests.build("RETRIEVE_LIST", binder.getObjectId(), null);
        requestId = req.getRequestId();
        // The callback is registered under the request id before the request is sent.
        sdk.subscribe(requestId, new BinderSdk.ErrorCallback() {
            @Override
            public void onComplete(JsonResponse resp, String tag) {
                List<BinderObject> created = new ArrayList<>();
                List<BinderObject> updated = new ArrayList<>();
                List<BinderObject> deleted = new ArrayList<>();
                JsonData data = resp.getData();
                // A push arriving after cleanup finds the listener null and is dropped.
                if (data == null || TodoListInteractorImpl.this.listener == null) {
                    return;
                }
                // Example: a push holding items with DELETE, UPDATE and CREATE gives one item in
                // each batch. An item with any other operation, or with none, counts as created.
                for (JsonData item : data.getObjectList("todos")) {
                    BinderObject todo = todo(item.getString("id"));
                    String op = item.getString("operation");
                    if ("DELETE".equals(op)) {
                        deleted.add(todo);
                    } else if ("UPDATE".equals(op)) {
                        updated.add(todo);
                    } else {
                        created.add(todo);
                    }
                }
                // Each non-empty batch goes out in one call: created first, then updated, then
                // deleted. Empty batches make no call.
                if (!created.isEmpty()) {
                    TodoListInteractorImpl.this.listener.onTodoListCreated(created);
                }
                if (!updated.isEmpty()) {
                    TodoListInteractorImpl.this.listener.onTodoListUpdated(updated);
                }
                if (!deleted.isEmpty()) {
                    TodoListInteractorImpl.this.listener.onTodoListDeleted(deleted);
                }
            }

            @Override
            public void onFailure(JsonResponse resp, String tag) {
            }
        });
        req.setSubscribe(true);
        req.putData("property", "todos");
        sdk.send(req);
    }

    /**
     * Builds a to-do holding just the binder id and the given id.
     */
    private BinderObject todo(String id) {
        BinderTodo todo = new BinderTodo();
        todo.setObjectId(binder.getObjectId());
        todo.setItemId(id);
        return todo;
    }

    @Override
    public void loadTodos(Callback<List<BinderObject>> callback) {
        ApiRequest req = ApiRequests.build("RETRIEVE_LIST", binder.getObjectId(), null);
        req.putData("property", "todos");
        ApiRequests.send(req, callback, data -> ApiRequests.items(data, "todos", this::todo));
    }

    @Override
    public void reorderTodo(BinderObject todo, BinderObject anchor, Callback<Void> callback) {
        ApiRequest req = ApiRequests.build("UPDATE_TODO", binder.getObjectId(), todo.getId());
        // A null anchor is sent as an empty string.
        req.putData("before_todo", anchor == null ? "" : anchor.getId());
        ApiRequests.send(req, callback);
    }

    @Override
    public void cleanup() {
        if (requestId != null) {
            AccountProvider.getBinderSdk().unsubscribe(requestId);
            requestId = null;
        }
        listener = null;
    }
}
