/*
 * Exposes a UserEntity2 as the SDK's parcelable User. Only the entity's object id and item id
 * cross a parcel, and CREATOR rebuilds a new entity from those two strings, so other entity state
 * is not carried over.
 */
package com.belrazo.sdk.common.impl;

import android.os.Parcel;

import com.belrazo.binder.model.entity.UserEntity2;
import com.belrazo.sdk.common.model.User;

/**
 * A user over its entity; parcelled by its object and item ids.
 */
public class UserImpl implements User {

    private final UserEntity2 entity;

    public UserImpl(UserEntity2 entity) {
        this.entity = entity;
    }

    public String getUserId() {
        return entity.getUserId();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The object id is written before the item id, and createFromParcel reads them in that
        // order; a null entity writes two nulls.
        dest.writeString(entity == null ? null : entity.getObjectId());
        dest.writeString(entity == null ? null : entity.getId());
    }

    public static final Creator<UserImpl> CREATOR = new Creator<UserImpl>() {
        @Override
        public UserImpl createFromParcel(Parcel in) {
            UserEntity2 entity = new UserEntity2();
            entity.setObjectId(in.readString());
            entity.setId(in.readString());
            return new UserImpl(entity);
        }

        @Override
        public UserImpl[] newArray(int size) {
            return new UserImpl[size];
        }
    };
}
