/*
 * Parceler carrier of a to-do's ids; toBinderTodo rebuilds a BinderTodo holding only the object
 * and item ids.
 */
package com.belrazo.binder.ui.vo;

import com.belrazo.binder.model.entity.BinderTodo;

import org.parceler.Parcel;

/**
 * A to-do passed between screens.
 */
@Parcel
public class BinderTodoVO extends EntityVO {

    public BinderTodo toBinderTodo() {
        BinderTodo todo = new BinderTodo();
        todo.setObjectId(objectId);
        todo.setItemId(itemId);
        return todo;
    }
}
