/*
 * Converts a UserBinder to and from its two ids: fromUserBinder copies them through copyFrom, and
 * toUserBinder passes the object id and then the item id to the UserBinder constructor.
 */
package com.belrazo.binder.ui.vo;

import com.belrazo.binder.model.entity.UserBinder;

import org.parceler.Parcel;

/**
 * A user's binder (timeline entry) passed between screens.
 */
@Parcel
public class UserBinderVO extends EntityVO {

    public static UserBinderVO fromUserBinder(UserBinder binder) {
        UserBinderVO vo = new UserBinderVO();
        vo.copyFrom(binder);
        return vo;
    }

    public UserBinder toUserBinder() {
        return new UserBinder(objectId, itemId);
    }
}
