package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.Tag;

/**
 * A tag of the signed-in user: a key and a value, with the time it last changed.
 */
public class UserTag extends Tag {

    public String getKey() {
        return getName();
    }

    public long getUpdatedTime() {
        return getLong("updated_time");
    }
}
