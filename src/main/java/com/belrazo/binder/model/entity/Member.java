package com.belrazo.binder.model.entity;

/**
 * A member of a binder (a board user).
 */
public class Member extends UserEntity2 {
}
