package com.belrazo.binder.model.entity;

/**
 * A transaction (an approval, form or other step flow) as a feed refers to it.
 */
public class TransactionEntity extends BaseEntity {

    public TransactionEntity() {
    }

    public TransactionEntity(String objectId, String itemId) {
        super(objectId, itemId);
    }

    public String getPin() {
        return getString("pin");
    }

    public boolean isCompleted() {
        return getBoolean("is_completed");
    }
}
