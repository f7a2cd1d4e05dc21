package com.belrazo.binder.ui.todo.list;

import com.belrazo.binder.common.mvp.Presenter;
import com.belrazo.binder.model.entity.UserBinder;

/**
 * Presenter of the todo list screen.
 */
public interface TodoListPresenter2 extends Presenter<TodoListView, UserBinder> {
    void openTodo(com.belrazo.binder.model.entity.BinderObject todo);

    void updateTodoStatus(com.belrazo.binder.model.entity.BinderObject todo, boolean completed);

    void updateTodoImportance(com.belrazo.binder.model.entity.BinderObject todo, boolean important);

    void reorderTodo(com.belrazo.binder.model.entity.BinderObject moveTodo, com.belrazo.binder.model.entity.BinderObject nextTodo);
}
