package com.belrazo.binder.model.entity;

import java.util.ArrayList;
import java.util.Iterator;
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

    /**
     * With all set, members whose role is 100 are left out, as BinderInteractorImpl does.
     */
    public List<Member> getMembers(boolean all) {
        List<Member> members = getMembers();
        for (Iterator<Member> iter = members.iterator(); all && iter.hasNext(); ) {
            if (iter.next().getRole() == 100) {
                iter.remove();
            }
        }
        return members;
    }

    /**
     * The member stored as the binder's "owner", or null.
     */
    public Member getOwner() {
        String id = getString("owner");
        return id == null || id.isEmpty() ? null : member(id);
    }

    /**
     * The current user's timeline entry (an item of the user's "boards" list) for this binder, or
     * null.
     */
    public UserBinder getUserBinder() {
        String me = sdk.getDeviceId();
        for (String id : sdk.queryList(me, "", "boards")) {
            UserBinder userBinder = new UserBinder(me, id);
            if (objectId != null && objectId.equals(userBinder.getBoardId())) {
                return userBinder;
            }
        }
        return null;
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
