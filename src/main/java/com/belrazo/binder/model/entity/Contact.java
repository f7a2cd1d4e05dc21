package com.belrazo.binder.model.entity;

import android.text.TextUtils;

/**
 * A member of an org: the org id is the object id, the user the item id.
 */
public class Contact extends UserEntity2 {

    public Contact() {
    }

    public Contact(String orgId, String userId) {
        super(orgId, userId);
    }

    /**
     * A member the org holds no record of.
     */
    public boolean isInvalid() {
        return TextUtils.isEmpty(getUserId());
    }
}
