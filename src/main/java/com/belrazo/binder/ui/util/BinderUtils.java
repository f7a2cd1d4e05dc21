package com.belrazo.binder.ui.util;

import android.text.TextUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.belrazo.binder.model.entity.Binder;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.app.AppResources;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.binder.ui.vo.RepeatEntity;
import com.belrazo.core.SessionManager;
import com.belrazo.mepsdk.R;

public class BinderUtils {

    /**
     * A binder the user can put files in: one with a board.
     */
    public static boolean isValidBinder(UserBinder binder) {
        return binder != null && !TextUtils.isEmpty(binder.getBoardId());
    }

    public static String getBinderName(UserBinder binder) {
        return binder == null ? null : binder.getName();
    }

    public static boolean isOwner(UserBinder binder) {
        return binder != null && binder.isOwner();
    }

    public static boolean isSameBinder(UserBinder binder1, UserBinder binder2) {
        return binder1 != null && binder2 != null && TextUtils.equals(binder1.getBoardId(), binder2.getBoardId());
    }

    /**
     * A meet whose scheduled end has passed.
     */
    public static boolean isPastMeet(UserBinder meet) {
        return meet.getScheduledEndTime() < System.currentTimeMillis();
    }

    /**
     * Times can still change: the meet (null for a new one) has not started and is not over.
     */
    public static boolean canEditMeet(UserBinder meet) {
        return meet == null || !meet.isMeetStarted() && !isPastMeet(meet);
    }

    public static boolean canDeleteMeet(UserBinder meet) {
        return isOwner(meet);
    }

    /**
     * Invitees can be added while the meet is not over.
     */
    public static boolean isInviteAllowed(UserBinder meet) {
        return meet != null && !meet.isMeetEnded();
    }

    /**
     * A meet in progress cannot be edited; a new one (null), one not started or already ended can.
     */
    public static boolean isRepeatEditable(UserBinder meet) {
        return meet == null || !(meet.isMeetStarted() && !meet.isMeetEnded());
    }

    /**
     * When the binder last changed: its last feed, else its last update.
     */
    public static long getSortTime(UserBinder binder) {
        long time = binder.getLastFeedTimestamp();
        return time > 0 ? time : binder.getUpdatedTime();
    }

    /**
     * Not started yet and not over.
     */
    public static boolean isUpcoming(UserBinder meet) {
        return !meet.isMeetStarted() && !isPastMeet(meet);
    }

    /**
     * A meet in progress can be joined; without inProgressOnly an upcoming one too.
     */
    public static boolean canJoin(UserBinder meet, boolean inProgressOnly) {
        return meet.isInProgress() || (!inProgressOnly && isUpcoming(meet));
    }

    /**
     * Only its host starts an upcoming meet.
     */
    public static boolean canStart(UserBinder meet) {
        return isUpcoming(meet) && meet.getMeetHost() != null && meet.getMeetHost().isMyself();
    }

    /**
     * The contacts are exactly the members, by user id; the current user is left out of both.
     */
    public static boolean isSameInvitees(List<Member> members, List<ContactInfo> contacts) {
        Set<String> memberIds = new HashSet<>();
        for (Member member : members) {
            if (!member.isMyself()) {
                memberIds.add(member.getUserId());
            }
        }
        Set<String> contactIds = new HashSet<>();
        for (ContactInfo contact : contacts) {
            if (!contact.isMyself()) {
                contactIds.add(contact.getUserId());
            }
        }
        return memberIds.equals(contactIds);
    }

    /**
     * Some member of the meet other than the current user, or null.
     */
    public static Member getPeer(UserBinder meet) {
        for (Member member : meet.getInnerBoard().getMembers()) {
            if (!member.isMyself()) {
                return member;
            }
        }
        return null;
    }

    /**
     * A conversation whose other member has not accepted the invitation yet.
     */
    public static boolean isPending(UserBinder binder) {
        Member peer = binder.isConversation() ? getPeer(binder) : null;
        return peer != null && peer.isPending();
    }

    /**
     * A conversation of the user with one other person.
     */
    public static boolean isPeerChat(UserBinder binder) {
        return binder.isConversation() && binder.getTotalMembers() == 2;
    }

    public static long getActualStartTime(UserBinder meet) {
        return meet.getMeetStartTime();
    }

    public static long getActualEndTime(UserBinder meet) {
        return meet.getMeetEndTime();
    }

    public static long getStartTime(UserBinder meet) {
        return meet.getScheduledStartTime();
    }

    public static long getEndTime(UserBinder meet) {
        return meet.getScheduledEndTime();
    }

    /**
     * "Every day", "Every week on Mon, Wed" or "Every month on day 5, 20", with the interval when
     * it is more than one.
     */
    public static String getRepeatSummary(RepeatEntity entity) {
        String days = entity.getSelectDays() == null ? "" : TextUtils.join(", ", entity.getSelectDays());
        switch (entity.getFreqType()) {
            case 1:
                return entity.getInterval() > 1 ? AppResources.getString(R.string.Every_x_days, entity.getInterval())
                        : AppResources.getString(R.string.Every_day);
            case 2:
                return entity.getInterval() > 1 ? AppResources.getString(R.string.Every_x_weeks_on_x, entity.getInterval(), days)
                        : AppResources.getString(R.string.Every_week_on_x, days);
            case 3:
                return AppResources.getString(R.string.Every_month_on_day_x, days);
            default:
                return AppResources.getString(R.string.Never);
        }
    }

    /**
     * The binder's name; a conversation without one is titled with its other members' names.
     */
    public static String getBinderTitle(UserBinder binder) {
        String name = binder.getName();
        if (TextUtils.isEmpty(name) && binder.isConversation()) {
            name = joinOtherNames(binder.getMembers());
        }
        return name;
    }

    public static String getBinderTitle(Binder binder) {
        String name = binder.getName();
        if (TextUtils.isEmpty(name) && binder.isConversation()) {
            name = joinOtherNames(binder.getMembers());
        }
        return name;
    }

    private static String joinOtherNames(List<Member> members) {
        StringBuilder names = new StringBuilder();
        for (Member member : members) {
            if (!member.isMyself()) {
                if (names.length() > 0) {
                    names.append(", ");
                }
                names.append(ShareUtils.getDisplayName(member));
            }
        }
        return names.toString();
    }

    /**
     * A social binder: the connection of a client the org manages for its users.
     */
    public static boolean isAdminBinder(UserBinder binder) {
        return binder.getSocialType() != 0;
    }

    public static boolean isAdminBinder(Binder binder) {
        return binder.getInt("social_type") != 0;
    }

    /**
     * The member who manages an admin binder: its owner.
     */
    public static Member getAdminMember(Binder binder) {
        return binder.getOwner();
    }

    /**
     * A binder whose members may not be changed from the app.
     */
    public static boolean isRestrictedBinder(UserBinder binder) {
        return binder.getBoolean("is_restricted");
    }

    public static boolean isRestrictedBinder(Binder binder) {
        return binder != null && binder.getBoolean("is_restricted");
    }

    /**
     * Meets have no pins.
     */
    public static boolean isPinDisabled(UserBinder binder) {
        return binder.isMeet();
    }

    /**
     * A chat of a client with the org's inbox, whose members the inbox keeps.
     */
    public static boolean isChatBinder(UserBinder binder) {
        return binder.isInbox();
    }

    /**
     * Whether the current user may invite into the binder: a member who is not a viewer of a
     * binder that is not read-only.
     */
    public static boolean canInviteMembers(Binder binder) {
        if (binder == null || binder.isReadOnly()) {
            return false;
        }
        for (Member member : binder.getMembers()) {
            if (member.isMyself()) {
                return member.isAllowed();
            }
        }
        return false;
    }

    /**
     * The state of the conversation's client, as the pending-client banner shows it: 10 invited and
     * not joined yet, 20 left; 0 without such a client.
     */
    public static int getBinderType(UserBinder binder) {
        for (Member member : binder.getInnerBoard().getMembers()) {
            if (!member.isMyself() && (member.isPending() || member.isDeleted())) {
                return member.isPending() ? 10 : 20;
            }
        }
        return 0;
    }

    /**
     * A relation with a service (routing channel) rather than with a person.
     */
    public static boolean isServiceRelation(UserBinder binder) {
        return binder.isRelation() && binder.getRoutingChannel() != 0;
    }

    public static boolean isServiceRelation(Binder binder) {
        return binder.isRelation() && binder.getInt("routing_channel") != 0;
    }

    public static boolean isMemberListHidden(Binder binder) {
        return binder != null && binder.getBoolean("is_member_list_hidden");
    }

    /**
     * Whether an owner delegate must be set when members leave: binders of an org.
     */
    public static boolean isOwnerDelegateRequired(Binder binder) {
        return binder.getBoolean("is_owner_delegate_required");
    }

    /**
     * Whether users other than members (subscribers) are listed with them.
     */
    public static boolean shouldShowOtherMembers(Binder binder) {
        return binder.isShowAllMembers();
    }

    /**
     * A binder the user may only view (access type 100), or none.
     */
    public static boolean isBinderReadOnly(UserBinder binder) {
        return binder == null || binder.getAccessType() == 100;
    }

    public static boolean isEditable(Binder binder) {
        return binder != null && !isBinderReadOnly(binder.getUserBinder());
    }

    public static boolean isAvailable(UserBinder binder) {
        return isValidBinder(binder);
    }

    public static boolean isMeetBinder(Binder binder) {
        return binder != null && binder.isMeet();
    }

    public static boolean isExternalBinder(UserBinder binder) {
        return binder != null && binder.isExternal();
    }

    /**
     * Whose messages of a chat the user may edit: the user's own.
     */
    public static int getEditPermission(com.belrazo.sdk.chat.controller.ChatConfig config) {
        return FeedUtils.PERMISSION_OWN;
    }

    public static int getDeletePermission(com.belrazo.sdk.chat.controller.ChatConfig config) {
        return FeedUtils.PERMISSION_OWN;
    }

    public static int getExportPermission(com.belrazo.sdk.chat.controller.ChatConfig config) {
        return FeedUtils.PERMISSION_ALL;
    }

    /**
     * How long after posting a message may be edited (ms), as the org sets it; -1 for no limit.
     */
    public static long getEditTimeLimit(com.belrazo.sdk.chat.controller.ChatConfig config) {
        return SessionManager.getInstance().getFeatureFlags().getDuration();
    }

    public static long getDeleteTimeLimit(com.belrazo.sdk.chat.controller.ChatConfig config) {
        return getEditTimeLimit(config);
    }

    public static long getFileDeleteTimeLimit(com.belrazo.sdk.chat.controller.ChatConfig config) {
        return getEditTimeLimit(config);
    }

    public static String getBinderName(Binder binder) {
        return binder == null ? null : binder.getName();
    }

    /**
     * A meet whose files are shown only to its host.
     */
    public static boolean isFileHidden(UserBinder meet) {
        return meet != null && meet.getBoolean("is_file_hidden");
    }

    /**
     * The current user hosts the meet.
     */
    public static boolean isOrganizer(UserBinder meet) {
        Member host = meet == null ? null : meet.getMeetHost();
        return host != null && host.isMyself();
    }

    public static boolean isConversationBinder(Binder binder) {
        return binder != null && binder.isConversation();
    }

    /**
     * A conversation among the org's own users: no member is external.
     */
    public static boolean isEnterpriseConversation(Binder binder) {
        if (!isConversationBinder(binder)) {
            return false;
        }
        for (Member member : binder.getMembers()) {
            if (member.isExternal()) {
                return false;
            }
        }
        return true;
    }

    /**
     * The other member of a conversation, or null.
     */
    public static Member getConversationPartner(Binder binder) {
        for (Member member : binder.getMembers(true)) {
            if (!member.isMyself()) {
                return member;
            }
        }
        return null;
    }

    /**
     * Someone invited has not accepted yet.
     */
    public static boolean hasUnacceptedMember(Binder binder) {
        return binder != null && !binder.getInvitees().isEmpty();
    }

    public static int getRoutingStatus(Binder binder) {
        return binder == null ? 0 : (int) binder.getRoutingStatus();
    }
}
