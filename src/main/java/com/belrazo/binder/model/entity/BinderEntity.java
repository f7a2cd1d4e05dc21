package com.belrazo.binder.model.entity;

/**
 * A binder read as a meeting's board, with its host.
 */
public class BinderEntity extends Binder {

    public Member getHost() {
        return member(getString("host"));
    }
}
