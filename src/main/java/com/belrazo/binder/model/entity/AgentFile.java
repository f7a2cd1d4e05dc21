package com.belrazo.binder.model.entity;

/**
 * A file shared by an agent.
 */
public class AgentFile extends BaseEntity {
}
