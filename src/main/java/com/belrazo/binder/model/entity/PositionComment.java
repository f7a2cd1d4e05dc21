package com.belrazo.binder.model.entity;

/**
 * A comment pinned to a position on a page.
 */
public class PositionComment extends BaseEntity {
}
