package com.belrazo.binder.model.entity;

/**
 * A file attached to a flow or to-do.
 */
public class AttachmentEntity extends Attachment2 {

    public boolean isDeleted() {
        return getBoolean("is_deleted");
    }
}
