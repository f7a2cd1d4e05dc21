package com.belrazo.binder.core.factory;

import com.belrazo.binder.model.entity.BaseEntity;
import com.belrazo.binder.model.entity.BinderTodo;

/**
 * Makes the entity for a to-do of a binder from its stored todo_type; every type is read as a
 * BinderTodo.
 */
public final class TodoFactory {

    public static BaseEntity create(String todoType) {
        return new BinderTodo();
    }
}
