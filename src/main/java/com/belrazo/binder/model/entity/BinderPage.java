package com.belrazo.binder.model.entity;

/**
 * A page of a file in a binder.
 */
public class BinderPage extends BaseEntity {
}
