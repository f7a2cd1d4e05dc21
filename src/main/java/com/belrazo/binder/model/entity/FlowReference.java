package com.belrazo.binder.model.entity;

/**
 * A feed item's reference to a flow and the items it links.
 */
public class FlowReference extends TodoReference {
}
