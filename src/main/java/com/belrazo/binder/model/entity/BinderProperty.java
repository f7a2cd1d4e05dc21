package com.belrazo.binder.model.entity;

/**
 * A named value kept on a binder: an item of its "properties" list.
 */
public class BinderProperty extends BaseEntity {

    public BinderProperty(String binderId, String itemId) {
        super(binderId, itemId);
    }

    public String getName() {
        return getString("name");
    }

    public String getValue() {
        return getString("value");
    }
}
