package com.belrazo.core;

/**
 * The signed-in user's relations as seen from binders: built on the binder manager and the
 * relation cache of the contact manager.
 */
public final class ContactCache {
    private final BinderManager binderManager;
    private final RelationCache relationCache;

    ContactCache(BinderManager binderManager, RelationCache relationCache) {
        this.binderManager = binderManager;
        this.relationCache = relationCache;
    }

    /**
     * The relation cache belongs to the contact manager, which releases it after this.
     */
    void cleanup() {
    }
}
