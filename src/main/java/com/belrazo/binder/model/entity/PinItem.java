package com.belrazo.binder.model.entity;

/**
 * A pinned feed or file of a binder: an item of the binder's "pins" list.
 */
public class PinItem extends BaseEntity {

    public PinItem(String objectId, String id) {
        super(objectId, id);
    }

    /**
     * What is pinned: "comment", "file", "signature", "todo" or "transaction".
     */
    public String getType() {
        return getString("base_object_type");
    }

    /**
     * The id of the pinned comment, file, signature, to-do or transaction in the binder.
     */
    public String getItemId() {
        return getString("base_object");
    }

    /**
     * The feed that posted the pinned item.
     */
    public String getFeedId() {
        return getString("feed");
    }

    public long getTimestamp() {
        return getLong("created_time");
    }
}
