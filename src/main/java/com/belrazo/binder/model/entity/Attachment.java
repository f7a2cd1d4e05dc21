package com.belrazo.binder.model.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * A file a feed, to-do or flow links to.
 */
public class Attachment extends AttachmentEntity {

    /**
     * The linked items ("references"), each an item of this binder.
     */
    public List<BaseEntity> getItems() {
        List<BaseEntity> items = new ArrayList<>();
        for (String id : getStringList("references")) {
            items.add(new BaseEntity(objectId, id));
        }
        return items;
    }
}
