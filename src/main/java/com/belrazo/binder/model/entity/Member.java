package com.belrazo.binder.model.entity;

/**
 * A member of a binder (a board user).
 */
public class Member extends UserEntity2 {

    /**
     * The member's access type in the binder; 0 is the owner.
     */
    public int getRole() {
        return getInt("access_type");
    }

    public boolean isExternal() {
        return getBoolean("is_external");
    }

    public boolean isInactive() {
        return getBoolean("is_inactive");
    }
}
