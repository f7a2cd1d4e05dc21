package com.belrazo.binder.ui.todo.list;

import com.belrazo.binder.core.mvp.BaseView;

import java.util.List;

/**
 * An interface works as a MVP view.
 */
public interface TodoListView extends BaseView {

    void onTodosLoaded(List<com.belrazo.binder.model.entity.BinderObject> todoList);

    void openTodoDetail(com.belrazo.binder.model.entity.BinderObject todo);

    void onTodosUpdated(List<com.belrazo.binder.model.entity.BinderObject> todoList);

    void onTodosCreated(List<com.belrazo.binder.model.entity.BinderObject> todoList);

    void onTodosDeleted(List<com.belrazo.binder.model.entity.BinderObject> todoList);

    /**
     * The presenter passes its read-only state, so true means the list must not be edited.
     */
    void onEditableChanged(boolean isViewMode);
}
