package com.belrazo.binder.model.entity;

/**
 * A member of a binder (a board user).
 */
public class Member extends UserEntity2 {

    /**
     * The member's access type in the binder; 0 is the owner.
     */
    public int getRole() {
        return getInt("access_type");
    }

    /**
     * When the member was invited.
     */
    public long getTimestamp() {
        return getLong("timestamp");
    }

    public long getLastInvitedTime() {
        return getLong("last_invited_time");
    }

    /**
     * The state of a social-app invitation: 0 before one was sent.
     */
    public int getStatus() {
        return getInt("status");
    }

    public long getUpdatedTime() {
        return getLong("updated_time");
    }

    public boolean isExternal() {
        return getBoolean("is_external");
    }

    public boolean isInactive() {
        return getBoolean("is_inactive");
    }

    /**
     * A member added through a team rather than on their own.
     */
    public boolean isTeamMember() {
        String teamId = getString("team_id");
        return teamId != null && !teamId.isEmpty();
    }

    public Team getTeam() {
        return isTeamMember() ? new Team(getString("team_id"), null) : null;
    }

    /**
     * 0 once the member accepted the invitation.
     */
    public int getAcceptStatus() {
        return getInt("accept_status");
    }

    /**
     * A guest of the binder, invited from outside its team.
     */
    public boolean isGuest() {
        return getBoolean("is_guest");
    }

    public boolean isManager() {
        return getBoolean("is_manager");
    }

    public boolean isDeleted() {
        return getBoolean("is_deleted");
    }

    /**
     * Invited and not accepted yet.
     */
    public boolean isPending() {
        return getAcceptStatus() != 0;
    }

    public boolean isOwner() {
        return getRole() == 0;
    }

    /**
     * Whether the member's owner role is shown next to the member.
     */
    public boolean isOwnerVisible() {
        return isOwner() && !getBoolean("is_owner_hidden");
    }

    public boolean isAvatarHidden() {
        return getBoolean("is_avatar_hidden");
    }

    /**
     * A member who joins calls from Skype and so cannot be called directly.
     */
    public boolean isSkypeUser() {
        return getBoolean("is_skype_user");
    }

    /**
     * Whether the member may manage the binder's members: its owner and editors, not viewers
     * (access type 100).
     */
    public boolean isAllowed() {
        return getRole() != 100;
    }

    /**
     * A member from the local directory rather than the server's.
     */
    public boolean isLocal() {
        return getBoolean("is_local");
    }

    public long getJoinedTime() {
        return getLong("joined_time");
    }

    /**
     * A live agent who answers requests.
     */
    public boolean isAgent() {
        return getBoolean("is_agent");
    }

    /**
     * The current user owns the binder.
     */
    public boolean isBoardOwner() {
        return isOwner() && isMyself();
    }

    /**
     * Acts for the owner (owner delegate).
     */
    public boolean isDelegate() {
        return getBoolean("is_owner_delegate");
    }

    public boolean isEditor() {
        return getRole() == 200;
    }

    public boolean isViewer() {
        return getRole() == 100;
    }
}
