package com.belrazo.binder.model.entity;

/**
 * A to-do as a feed refers to it.
 */
public class TodoInfo extends BinderObject {

    public boolean isCompleted() {
        return getBoolean("is_completed");
    }
}
