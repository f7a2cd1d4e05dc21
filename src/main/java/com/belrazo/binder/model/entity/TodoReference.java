package com.belrazo.binder.model.entity;

/**
 * A feed item's reference to a to-do, with the items it links.
 */
public class TodoReference extends Attachment {
}
