package com.belrazo.binder.model.entity;

/**
 * One element (drawing, text, signature field ...) on a page.
 */
public class PageElement extends BaseEntity {

    public PageElement(String objectId, String itemId) {
        super(objectId, itemId);
    }
}
