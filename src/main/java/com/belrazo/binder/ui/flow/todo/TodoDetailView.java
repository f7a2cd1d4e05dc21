package com.belrazo.binder.ui.flow.todo;

import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.ui.flow.BaseFlowView;

public interface TodoDetailView extends BaseFlowView {

    void showTodo(BinderTodo todo);

    void refreshView();

    void showDueDate(long todo);

    void refreshAttachments();

    void showMoveMode(boolean isMove);

    void onCopyFinished();

    void onMoveFinished();
}
