/*
 * Reads a task's name and completion flag from entity properties by key.
 */
package com.belrazo.binder.model.entity;

public class Task extends BaseEntity {
    public Task() {
    }

    public String getName() {
        return super.getStringProperty("name");
    }

    public boolean isCompleted() {
        return super.getBooleanProperty("is_completed");
    }

}
