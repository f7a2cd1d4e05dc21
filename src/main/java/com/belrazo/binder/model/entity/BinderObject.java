package com.belrazo.binder.model.entity;

/**
 * An object inside a binder (a to-do, a flow ...), with its type name.
 */
public class BinderObject extends BaseEntity {

    public String getType() {
        return getString("type");
    }

    public String getName() {
        return getString("name");
    }

    public long getSequence() {
        return getLong("sequence");
    }
}
