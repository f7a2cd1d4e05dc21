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
        List<String> boards = sdk.queryList(me, "", "boards");
        if (boards == null) {
            return null;
        }
        for (String id : boards) {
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

    /**
     * Whether the user may only view the binder.
     */
    public boolean isReadOnly() {
        return getBoolean("is_read_only");
    }

    protected Member member(String id) {
        Member member = new Member();
        member.setObjectId(objectId);
        member.setId(id);
        return member;
    }

    public String getName() {
        return getString("name");
    }

    /**
     * The meet options of this binder, read from the user's timeline entry for it.
     */
    public boolean isHostVideoOn() {
        UserBinder userBinder = getUserBinder();
        return userBinder != null && userBinder.isHostVideoOn();
    }

    public boolean isParticipantVideoOn() {
        UserBinder userBinder = getUserBinder();
        return userBinder != null && userBinder.isParticipantVideoOn();
    }

    public boolean isMeet() {
        return getBoolean("is_meet");
    }

    /**
     * A meet room that belongs to one user, who hosts every meet in it.
     */
    public boolean isPersonalRoom() {
        return getBoolean("is_personal_room");
    }

    public List<BinderProperty> getProperties() {
        List<BinderProperty> properties = new ArrayList<>();
        for (String id : getStringList("properties")) {
            properties.add(new BinderProperty(objectId, id));
        }
        return properties;
    }

    public String getPassword() {
        return getString("password");
    }

    /**
     * The binder of a meet room, which users wait in before they are admitted.
     */
    public boolean isMeetRoom() {
        return getBoolean("is_meet_room");
    }

    public boolean isMeetInProgress() {
        return getBoolean("is_meet_started") && !getBoolean("is_meet_ended");
    }

    public Binder() {
    }

    public Binder(String objectId) {
        super(objectId);
    }

    public String getBoardId() {
        return objectId;
    }

    public void setBoardId(String boardId) {
        setObjectId(boardId);
    }

    public boolean isConversation() {
        return getBoolean("isconversation");
    }

    public boolean isRelation() {
        return getBoolean("is_relation");
    }

    /**
     * A conversation between two users only.
     */
    public boolean isDirectConversation() {
        return isConversation() && getMembers(true).size() == 2;
    }

    /**
     * Created on the device and not yet synced to the server.
     */
    public boolean isLocal() {
        return getBoolean("is_local");
    }

    public boolean isLocked() {
        return getBoolean("is_locked");
    }

    public boolean isPrivate() {
        return getBoolean("is_private");
    }

    public boolean isShowAllMembers() {
        return getBoolean("show_all_members");
    }

    public boolean isShowContacts() {
        return getBoolean("show_contacts");
    }

    /**
     * The address that posts mail into the binder.
     */
    public String getEmail() {
        return getString("email");
    }

    public int getBinderType() {
        return getInt("type");
    }

    public List<Member> getBots() {
        List<Member> bots = new ArrayList<>();
        for (Member member : getMembers()) {
            if (member.isBotUser()) {
                bots.add(member);
            }
        }
        return bots;
    }

    /**
     * The members of the user's own org.
     */
    public List<Member> getOrgMembers() {
        List<Member> orgMembers = new ArrayList<>();
        for (Member member : getMembers()) {
            if (member.isStandardUser()) {
                orgMembers.add(member);
            }
        }
        return orgMembers;
    }

    /**
     * The members who accepted their invitation.
     */
    public List<Member> getJoinedMembers() {
        List<Member> joined = new ArrayList<>();
        for (Member member : getMembers()) {
            if (!member.isPending()) {
                joined.add(member);
            }
        }
        return joined;
    }

    /**
     * Users the binder shares as contacts without making them members: its "contacts" items.
     */
    public List<Member> getContacts() {
        List<Member> contacts = new ArrayList<>();
        for (String id : getStringList("contacts")) {
            contacts.add(member(id));
        }
        return contacts;
    }

    /**
     * Users who follow the binder without being members: its "subscribers" items.
     */
    public List<Member> getSubscribers() {
        List<Member> subscribers = new ArrayList<>();
        for (String id : getStringList("subscribers")) {
            subscribers.add(member(id));
        }
        return subscribers;
    }

    public long getUpdatedTime() {
        return getLong("updated_time");
    }

    /**
     * The live-agent routing status of this binder, as the current user's binder holds it.
     */
    public long getRoutingStatus() {
        UserBinder userBinder = getUserBinder();
        return userBinder == null ? 0 : userBinder.getAcdSrStatus();
    }

    /**
     * A live-agent (ACD) binder.
     */
    public boolean isAcdEnabled() {
        return getBoolean("is_acd");
    }

    /**
     * Who made the binder; its owner when no creator is stored.
     */
    public Member getCreator() {
        String id = getString("creator");
        return id == null || id.isEmpty() ? getOwner() : member(id);
    }

    public String getDescription() {
        return getString("description");
    }

    /**
     * The member requests (feed types 1100 and 1110) still waiting for approval (status 10).
     */
    public int getInboxCount() {
        int count = 0;
        for (String id : getStringList("feeds")) {
            FeedItem feed = FeedItem.createFeed(id, objectId);
            if ((feed.getFeedType() == 1100 || feed.getFeedType() == 1110) && feed.getStatus() == 10) {
                count++;
            }
        }
        return count;
    }

    /**
     * The members who have not accepted their invitation yet.
     */
    public List<Member> getInvitees() {
        List<Member> invitees = new ArrayList<>();
        for (Member member : getMembers()) {
            if (member.isPending()) {
                invitees.add(member);
            }
        }
        return invitees;
    }

    public String getUrl() {
        return getString("url");
    }

    /**
     * Live agents answer in this binder (it is an ACD binder).
     */
    public boolean isAllowed() {
        return getBoolean("is_acd");
    }

    /**
     * More than two members.
     */
    public boolean isGroup() {
        return getMembers(true).size() > 2;
    }

    public boolean isGroupConversation() {
        return isConversation() && isGroup();
    }

    /**
     * The binder is shown to the current user as an inbox.
     */
    public boolean isInboxVisible() {
        UserBinder userBinder = getUserBinder();
        return userBinder != null && userBinder.isInbox();
    }

    /**
     * Requests in this binder are routed to agents through a channel, which keeps office hours.
     */
    public boolean isOfficeRouting() {
        return getLong("routing_channel") != 0;
    }

    /**
     * The current user owns the binder.
     */
    public boolean isOwner() {
        Member owner = getOwner();
        return owner != null && owner.isMyself();
    }

    public boolean isRestricted() {
        return getBoolean("is_restricted");
    }

    public boolean isTeamBinder() {
        return getBoolean("is_team");
    }
}
