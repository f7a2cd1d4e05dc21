package com.belrazo.binder.service.helper;

import com.belrazo.binder.model.entity.Member;

import java.util.ArrayList;
import java.util.List;

/**
 * The members a chat lists.
 */
public class MemberFilter {

    /**
     * Hidden members are left out.
     */
    public static List<Member> filterChatMembers(List<Member> members) {
        List<Member> result = new ArrayList<>();
        for (Member member : members) {
            if (!member.isHidden()) {
                result.add(member);
            }
        }
        return result;
    }
}
