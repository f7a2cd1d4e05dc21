package com.belrazo.binder.ui.util;

import com.belrazo.binder.model.entity.Binder;

/**
 * What the user may do with a binder's content.
 */
public class BinderPermissionChecker {
    private final Binder binder;

    public BinderPermissionChecker(Binder binder, boolean chat) {
        this.binder = binder;
    }

    /**
     * Content may be forwarded out of any binder but a read-only one.
     */
    public boolean canForward() {
        return !BinderUtils.isBinderReadOnly(binder.getUserBinder());
    }
}
