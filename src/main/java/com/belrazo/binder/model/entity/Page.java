package com.belrazo.binder.model.entity;

/**
 * A page of a binder.
 */
public class Page extends BaseEntity {
}
