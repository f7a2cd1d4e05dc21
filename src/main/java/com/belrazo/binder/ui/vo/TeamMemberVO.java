/*
 * Rebuilds a TeamMember from the two ids that EntityVO carries: toTeamMember sets only the object
 * id and item id on a new instance and leaves every other field at its default.
 */
package com.belrazo.binder.ui.vo;

import com.belrazo.binder.model.entity.TeamMember;

import org.parceler.Parcel;

/**
 * A team member passed between screens.
 */
@Parcel
public class TeamMemberVO extends EntityVO {

    public TeamMember toTeamMember() {
        TeamMember member = new TeamMember();
        member.setObjectId(objectId);
        member.setItemId(itemId);
        return member;
    }
}
