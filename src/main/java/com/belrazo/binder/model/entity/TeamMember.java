package com.belrazo.binder.model.entity;

/**
 * A member of a team.
 */
public class TeamMember extends UserEntity2 {
}
