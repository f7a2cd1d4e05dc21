package com.belrazo.binder.model.entity;

/**
 * A category of binders in a user's list.
 */
public class Category extends BaseEntity {
}
