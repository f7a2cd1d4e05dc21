package com.belrazo.binder.model.entity;

/**
 * A binder's own settings.
 */
public class BinderInfo extends BaseEntity {
}
