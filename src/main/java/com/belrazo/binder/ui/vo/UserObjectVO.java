/*
 * Converts a UserEntity2 to and from its two ids: from copies them through copyFrom, and
 * toUserObject sets them on a user made with the no-argument constructor, so other user data does
 * not make the trip.
 */
package com.belrazo.binder.ui.vo;

import com.belrazo.binder.model.entity.UserEntity2;

import org.parceler.Parcel;

/**
 * A user (member) passed between screens.
 */
@Parcel
public class UserObjectVO extends EntityVO {

    public static UserObjectVO from(UserEntity2 user) {
        UserObjectVO vo = new UserObjectVO();
        vo.copyFrom(user);
        return vo;
    }

    public UserEntity2 toUserObject() {
        UserEntity2 user = new UserEntity2();
        user.setObjectId(objectId);
        user.setItemId(itemId);
        return user;
    }
}
