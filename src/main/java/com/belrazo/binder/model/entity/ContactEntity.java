package com.belrazo.binder.model.entity;

/**
 * An entry of a contact list that is not a user, such as an org's routing channel.
 */
public class ContactEntity extends BaseEntity {
}
