package com.belrazo.binder.model.entity;

/**
 * One signer of a signature file.
 */
public class Signee extends BaseEntity {

    public Signee(String objectId, String itemId) {
        super(objectId, itemId);
    }
}
