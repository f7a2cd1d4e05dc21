/*
 * Parceler carrier of a member's ids; toBinderMember rebuilds a Member holding only the object and
 * item ids.
 */
package com.belrazo.binder.ui.vo;

import com.belrazo.binder.model.entity.Member;

import org.parceler.Parcel;

/**
 * A binder member passed between screens.
 */
@Parcel
public class BinderMemberVO extends EntityVO {

    public Member toBinderMember() {
        Member member = new Member();
        member.setObjectId(objectId);
        member.setItemId(itemId);
        return member;
    }
}
