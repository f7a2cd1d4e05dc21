package com.belrazo.binder.model.entity;

/**
 * A binder as it stands in a user's list.
 */
public class UserboardRef extends Binder {
}
