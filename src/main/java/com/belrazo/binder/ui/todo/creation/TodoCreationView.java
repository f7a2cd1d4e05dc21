package com.belrazo.binder.ui.todo.creation;

import com.belrazo.binder.core.mvp.BaseView;

public interface TodoCreationView extends BaseView {
    public void onTodoListChanged();

    public void updateAddButton();
}
