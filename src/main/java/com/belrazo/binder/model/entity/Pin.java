package com.belrazo.binder.model.entity;

/**
 * A pinned feed or file of a binder: an item of the binder's "pins" list.
 */
public class Pin extends BaseEntity {

    public Pin(String objectId, String id) {
        super(objectId, id);
    }
}
