package com.belrazo.binder.model.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * A binder (board): a chat, a meeting or a workspace. Its members are its "users" items.
 */
public class Binder extends BaseEntity {

    public List<Member> getMembers() {
        List<Member> members = new ArrayList<>();
        for (String id : getStringList("users")) {
            members.add(member(id));
        }
        return members;
    }

    public List<Member> getAllMembers() {
        return getMembers();
    }

    public int getAccessType() {
        return getInt("access_type");
    }

    protected Member member(String id) {
        Member member = new Member();
        member.setObjectId(objectId);
        member.setId(id);
        return member;
    }
}
