package com.belrazo.binder.model.entity;

/**
 * A to-do in a binder.
 */
public class BinderTodo extends BaseEntity {
}
