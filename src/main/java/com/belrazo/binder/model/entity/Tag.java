/*
 * Reads a tag's name from its key field and its value from its value field.
 */
package com.belrazo.binder.model.entity;

public class Tag extends BaseEntity {
    public String getName() {
        return getString("key");
    }

    public String getValue() {
        return getString("value");
    }
}
