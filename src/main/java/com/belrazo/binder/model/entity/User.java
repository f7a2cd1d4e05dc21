package com.belrazo.binder.model.entity;

/**
 * A user listed with binders.
 */
public class User extends BaseEntity {
}
