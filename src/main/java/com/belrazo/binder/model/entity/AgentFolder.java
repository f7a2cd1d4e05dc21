package com.belrazo.binder.model.entity;

/**
 * A folder of agent files.
 */
public class AgentFolder extends BaseEntity {
}
