package com.belrazo.binder.model.entity;

/**
 * A contact of the signed-in user: a user met in a binder, kept under the user's object.
 */
public class BinderMember extends UserEntity2 {

    public BinderMember(String userId, String contactId) {
        super(userId, contactId);
    }
}
