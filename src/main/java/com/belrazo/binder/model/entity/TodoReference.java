package com.belrazo.binder.model.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * A feed item's reference to a to-do, with the items it links.
 */
public class TodoReference extends BaseEntity {

    /**
     * The linked items ("references"), each an item of this binder.
     */
    public List<BaseEntity> w() {
        List<BaseEntity> items = new ArrayList<>();
        for (String id : getStringList("references")) {
            items.add(new BaseEntity(objectId, id));
        }
        return items;
    }
}
