package com.belrazo.binder.model.entity;

/**
 * An annotation (signature field, text, shape) placed on a page.
 */
public class Annotation extends BaseEntity {

    public Annotation(String objectId, String itemId) {
        super(objectId, itemId);
    }
}
