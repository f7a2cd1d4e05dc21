package com.belrazo.binder.model.vo;

/**
 * The privileges of a board role, as the bit set the server sends.
 */
public class PrivilegesVO {
    private final long privileges;

    public PrivilegesVO(long privileges) {
        this.privileges = privileges;
    }
}
