package com.belrazo.binder.model.entity;

/**
 * A to-do as a feed refers to it.
 */
public class TodoInfo extends BinderObject {

    public String getPin() {
        return getString("pin");
    }

    public boolean isCompleted() {
        return getBoolean("is_completed");
    }
}
