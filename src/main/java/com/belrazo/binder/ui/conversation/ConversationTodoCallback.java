package com.belrazo.binder.ui.conversation;

import com.belrazo.binder.model.entity.Binder;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.todo.detail.TodoDetailFragment;

public interface ConversationTodoCallback extends TodoDetailFragment.Listener {

    void onBinderSelected(Binder binder);

    void onUserBinderSelected(UserBinder userBinder);

    void onTodoSelected(BinderTodo todo);

    void onTodoItemClick(BinderTodo todo);

    void addMembers(Binder binder);

    void jumpToBinder(UserBinder binder);
}
