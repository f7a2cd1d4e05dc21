package com.belrazo.binder.model.entity;

/**
 * A user listed with binders: the org id is the object id, the user the item id.
 */
public class User extends UserEntity2 {

    public User() {
    }

    public User(String orgId, String userId) {
        super(orgId, userId);
    }
}
