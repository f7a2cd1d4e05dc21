/*
 * Carries an entity's object id and item id as two plain fields that Parceler serializes; copyFrom
 * fills them from any BaseEntity, and the subclasses turn them back into entities.
 */
package com.belrazo.binder.ui.vo;

import com.belrazo.binder.model.entity.BaseEntity;

import org.parceler.Parcel;

/**
 * An entity's ids, to pass the entity between screens.
 */
@Parcel
public class EntityVO {
    String objectId;
    String itemId;

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public void copyFrom(BaseEntity entity) {
        objectId = entity.getObjectId();
        itemId = entity.getId();
    }
}
