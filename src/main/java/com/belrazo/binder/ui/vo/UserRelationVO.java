/*
 * Converts a UserRelation to and from its two ids: from copies them through copyFrom, and
 * toUserRelation builds a relation with null for both constructor arguments and then sets only the
 * object id and the item id.
 */
package com.belrazo.binder.ui.vo;

import com.belrazo.binder.model.entity.UserRelation;

import org.parceler.Parcel;

/**
 * A client relation passed between screens.
 */
@Parcel
public class UserRelationVO extends EntityVO {

    public static UserRelationVO from(UserRelation relation) {
        UserRelationVO vo = new UserRelationVO();
        vo.copyFrom(relation);
        return vo;
    }

    public UserRelation toUserRelation() {
        UserRelation relation = new UserRelation(null, null);
        relation.setObjectId(objectId);
        relation.setItemId(itemId);
        return relation;
    }
}
