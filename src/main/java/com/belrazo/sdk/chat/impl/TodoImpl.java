package com.belrazo.sdk.chat.impl;

import com.belrazo.binder.model.entity.BaseEntity;
import com.belrazo.sdk.chat.model.Todo;

/**
 * A to-do over its binder item.
 */
public class TodoImpl implements Todo {

    private final BaseEntity todo;

    public TodoImpl(BaseEntity todo) {
        this.todo = todo;
    }

    public BaseEntity getEntity() {
        return todo;
    }
}
