package com.belrazo.binder.model.entity;

/**
 * A member of an org: the org id is the object id, the user the item id.
 */
public class Contact extends BaseEntity {

    public Contact() {
    }

    public Contact(String orgId, String userId) {
        super(orgId, userId);
    }
}
