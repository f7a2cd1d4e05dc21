package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.Binder;
import com.belrazo.binder.model.entity.BinderObject;

import java.util.List;

/**
 * The to-dos of a binder: loading, watching and ordering them.
 */
public interface TodoListInteractor {

    /**
     * Changes to the binder's to-dos.
     */
    interface Listener {
        void onTodoListCreated(List<BinderObject> todos);

        void onTodoListUpdated(List<BinderObject> todos);

        void onTodoListDeleted(List<BinderObject> todos);
    }

    /**
     * Watches the binder's to-dos; the listener may be null.
     */
    void subscribeBinder(Binder binder, Listener listener);

    void loadTodos(Callback<List<BinderObject>> callback);

    /**
     * Moves a to-do in front of the anchor.
     */
    void reorderTodo(BinderObject todo, BinderObject anchor, Callback<Void> callback);

    void cleanup();
}
