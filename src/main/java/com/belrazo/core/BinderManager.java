package com.belrazo.core;

/**
 * The signed-in user's binders; the contact cache is built on it.
 */
public final class BinderManager {
    BinderManager() {
    }
}
