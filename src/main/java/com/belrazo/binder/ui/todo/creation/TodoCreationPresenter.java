package com.belrazo.binder.ui.todo.creation;

import com.belrazo.binder.common.mvp.Presenter;
import com.belrazo.binder.model.entity.UserBinder;

public interface TodoCreationPresenter extends Presenter<TodoCreationView, UserBinder> {

    public boolean canCreateTodo();
}
