package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.isdk.json.ApiRequest;

import java.util.List;

/**
 * Loads the signed-in user's to-dos: a list whose entries name their binder and item.
 */
public class TodoLoadInteractorImpl implements TodoLoadInteractor {

    @Override
    public void subscribe() {
    }

    @Override
    public void load(Callback<List<BinderObject>> callback) {
        ApiRequest req = ApiRequests.build("RETRIEVE_USER_TODOS", null, null);
        ApiRequests.send(req, callback, data -> ApiRequests.items(data, "todos", id -> {
            // The limit of 2 splits at the first slash only: "b1/i2/x" gives binder "b1" and item
            // "i2/x", and an id with no slash gives a binder id and a null item id.
            String[] ids = id.split("/", 2);
            BinderTodo todo = new BinderTodo();
            todo.setObjectId(ids[0]);
            todo.setItemId(ids.length > 1 ? ids[1] : null);
            return todo;
        }));
    }
}
