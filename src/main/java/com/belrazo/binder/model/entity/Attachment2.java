package com.belrazo.binder.model.entity;

/**
 * A file attached to a feed item or e-mail.
 */
public class Attachment2 extends BaseEntity {

    public String getName() {
        return getString("name");
    }

    public long getTimestamp() {
        return getLong("timestamp");
    }
}
