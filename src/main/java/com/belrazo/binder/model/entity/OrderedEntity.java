/*
 * Reads a name and a float order number from entity properties by key, passing Float.MAX_VALUE to
 * the order lookup.
 */
package com.belrazo.binder.model.entity;

public class OrderedEntity extends BaseEntity {

    public OrderedEntity() {
    }

    public String getName() {
        return super.getStringProperty("name");
    }

    public float getOrderNumber() {
        return super.getFloatProperty("order_number", Float.MAX_VALUE);
    }

}
