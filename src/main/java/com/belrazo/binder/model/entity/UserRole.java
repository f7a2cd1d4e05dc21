/*
 * Builds an immutable set of permission flags from a role config object and exposes them as one
 * query method per flag. fromConfig reads five optional sections (chat, meet, relation and file,
 * plus routing). It treats a null config or any missing section as empty and fills each flag from
 * its key or from a default. Some defaults follow the defaultIsTrue argument and some are fixed;
 * the template value follows defaultIsTrue unless the config overrides it. Each section becomes
 * one private holder class, and the can methods only forward to those holders.
 */
package com.belrazo.binder.model.entity;

import android.text.TextUtils;

import com.belrazo.isdk.json.JsonData;

import org.json.JSONObject;

/**
 * Presents for user's role
 */
public final class UserRole {
    /**
     * Read from the config's is_default key, with true as its default; it appears only in
     * toString.
     */
    private final boolean isDefault;
    /**
     * A value of 1 makes isTemplate true; any other number is stored as read.
     */
    private final int template;
    private final ConversationPrivilege conversationPrivilege;
    private final MeetPrivilege meetPrivilege;
    private final RelationPrivilege relationPrivilege;
    private final FilePrivilege filePrivilege;
    /**
     * canAcceptAcd reads this holder's field directly, since RoutingPrivilege has no accessor
     * method.
     */
    private final RoutingPrivilege routingPrivilege;

    /**
     * Private, so instances come only from fromConfig.
     */
    private UserRole(boolean isDefault,
                     int template,
                     ConversationPrivilege conversation,
                     MeetPrivilege meet,
                     RelationPrivilege relation,
                     FilePrivilege file,
                     RoutingPrivilege routingPrivilege
    ) {
        this.isDefault = isDefault;
        this.template = template;
        conversationPrivilege = conversation;
        meetPrivilege = meet;
        relationPrivilege = relation;
        filePrivilege = file;
        this.routingPrivilege = routingPrivilege;
    }

    /**
     * Never returns null: a null config and every missing section fall back to one shared empty
     * JsonData that is only read, so all flags take their defaults. For example, with
     * defaultIsTrue false and no config, can_start_chat is false, can_send_message stays true,
     * can_invite_by_email stays false and template becomes 1.
     */
    public static UserRole fromConfig(JsonData $json, boolean defaultIsTrue) {
        JsonData $empty = new JsonData(new JSONObject());
        JsonData $role = $json;
        if ($role == null) {
            $role = $empty;
        }

        JsonData $chat = $role.getObject("chat");
        if ($chat == null) {
            $chat = $empty;
        }

        JsonData $meet = $role.getObject("meet");
        if ($meet == null) {
            $meet = $empty;
        }

        JsonData $relation = $role.getObject("relation");
        if ($relation == null) {
            $relation = $empty;
        }

        JsonData $file = $role.getObject("file");
        if ($file == null) {
            $file = $empty;
        }

        JsonData $routing = $role.getObject("routing");
        if ($routing == null) {
            $routing = $empty;
        }

        // Start chat, invite from contact and read receipt follow defaultIsTrue. Invite by email
        // defaults to false, and send message and owner removal default to true.
        ConversationPrivilege convPrivilege =
                new ConversationPrivilege(
                        readFlag($chat, "can_start_chat", defaultIsTrue),
                        readFlag($chat, "can_invite_from_contact", defaultIsTrue),
                        readFlag($chat, "can_invite_by_email", false),
                        readFlag($chat, "can_send_message", true),
                        readFlag($chat, "can_show_read_receipt", defaultIsTrue),
                        readFlag($chat, "can_owner_remove_member", true)
                );

        // All meet flags default to true, whatever defaultIsTrue says.
        MeetPrivilege mPrivilege =
                new MeetPrivilege(
                        readFlag($meet, "can_start_instant_meet", true),
                        readFlag($meet, "can_schedule_meet", true),
                        readFlag($meet, "can_share_screen", true),
                        readFlag($meet, "can_share_file", true),
                        readFlag($meet, "can_turn_on_camera", true)
                );

        // The only relation flag follows defaultIsTrue.
        RelationPrivilege rPrivilege =
                new RelationPrivilege(
                        readFlag($relation, "can_add_local_user", defaultIsTrue)
                );

        // Only can_create_sign follows defaultIsTrue. can_share_publiclink defaults to false and
        // the other seven default to true.
        FilePrivilege fPrivilege =
                new FilePrivilege(
                        readFlag($file, "can_add_file", true),
                        readFlag($file, "can_create_clip", true),
                        readFlag($file, "can_share_publiclink", false),
                        readFlag($file, "can_share_internally", true),
                        readFlag($file, "can_create_note", true),
                        readFlag($file, "can_create_sign", defaultIsTrue),
                        readFlag($file, "can_create_location", true),
                        readFlag($file, "can_download_file", true),
                        readFlag($file, "can_create_whiteboard", true)
                );

        // can_accept_acd defaults to true.
        RoutingPrivilege routingPrivilege =
                new RoutingPrivilege(
                        readFlag($routing, "can_accept_acd", true)
                );

        // The default template is 1 when defaultIsTrue is false and 0 when it is true.
        int template = !defaultIsTrue ? 1:0;
        // A present, non-empty template string replaces the default, and an empty value keeps it.
        // For example "1" gives 1, while text that is not an integer makes Integer.parseInt throw
        // NumberFormatException out of fromConfig.
        if ($role.has("template")) {
            String value = $role.getString("template");
            if (!TextUtils.isEmpty(value)) {
                template = Integer.parseInt(value);
            }
        }

        return new UserRole(
                readFlag($role, "is_default", true),
                template,
                convPrivilege,
                mPrivilege,
                rPrivilege,
                fPrivilege,
                routingPrivilege
        );
    }

    /**
     * The default applies only when the key is absent, so a present key wins even when it is set
     * to false.
     */
    private static boolean readFlag(JsonData $json, String key, boolean defaultValue) {
        if ($json.has(key)) {
            return $json.getBoolean(key);
        }

        return defaultValue;
    }

    /**
     * Backed by file.can_add_file, which defaults to true.
     */
    public boolean canAddFile() {
        return filePrivilege.canAddFile();
    }

    /**
     * Backed by routing.can_accept_acd, which defaults to true.
     */
    public boolean canAcceptAcd() {
        return routingPrivilege.mCanAcceptAcd;
    }

    public boolean canCreateClip() {
        return filePrivilege.canCreateClip();
    }

    /**
     * Backed by chat.can_start_chat, which defaults to defaultIsTrue.
     */
    public boolean canCreateConversation() {
        return conversationPrivilege.canCreate();
    }

    public boolean canCreateLocation() {
        return filePrivilege.canCreateLocation();
    }

    public boolean canCreateNote() {
        return filePrivilege.canCreateNote();
    }

    /**
     * Backed by relation.can_add_local_user, which defaults to defaultIsTrue.
     */
    public boolean canCreateRelation() {
        return relationPrivilege.canCreate();
    }

    /**
     * Backed by file.can_create_sign, the only file flag that defaults to defaultIsTrue.
     */
    public boolean canCreateSign() {
        return filePrivilege.canCreateSign();
    }

    public boolean canCreateWhiteboard() {
        return filePrivilege.canCreateWhiteboard();
    }

    public boolean canDownloadFile() {
        return filePrivilege.canDownloadFile();
    }

    public boolean canInviteFromContact() {
        return conversationPrivilege.canInviteFromContact();
    }

    public boolean canOwnerRemoveMember() {
        return conversationPrivilege.canOwnerRemoveMember();
    }

    public boolean canScheduleMeet() {
        return meetPrivilege.canSchedule();
    }

    public boolean canSendMessage() {
        return conversationPrivilege.canSendMessage();
    }

    /**
     * Backed by meet.can_share_file from the meet section, not by the file section.
     */
    public boolean canShareFile() {
        return meetPrivilege.canShareFile();
    }

    public boolean canShareInternally() {
        return filePrivilege.canShareInternally();
    }

    public boolean canShareScreen() {
        return meetPrivilege.canShareScreen();
    }

    /**
     * Backed by meet.can_start_instant_meet, which defaults to true.
     */
    public boolean canStartMeet() {
        return meetPrivilege.canStart();
    }

    public boolean canTurnOnCamera() {
        return meetPrivilege.canTurnOnCamera();
    }

    /**
     * Backed by chat.can_show_read_receipt, which defaults to defaultIsTrue.
     */
    public boolean canShowReadReceipt() {
        return conversationPrivilege.canShowReadReceipt();
    }

    @Override
    public String toString() {
        return "UserRole{" +
                "mIsDefault=" + isDefault +
                ", mTemplate=" + template +
                ", mConversationPrivilege=" + conversationPrivilege +
                ", mMeetPrivilege=" + meetPrivilege +
                ", mRelationPrivilege=" + relationPrivilege +
                ", mFilePrivilege=" + filePrivilege +
                '}';
    }

    /**
     * True for a role built with defaultIsTrue false, unless the config's template key sets
     * another value.
     */
    public boolean isTemplate() {
        return template == 1;
    }

    /**
     * Immutable chat permission flags, set once by fromConfig.
     */
    private static final class ConversationPrivilege {
        final boolean mCanCreate;
        final boolean mCanInviteFromContact;
        final boolean mCanSendMessage;
        final boolean mShowReadReceipt;
        final boolean mCanInviteByEmail;
        final boolean mCanOwnerRemoveMember;

        /**
         * All six parameters are booleans, so only their position decides which flag each value
         * lands in; fromConfig passes them in exactly this order.
         */
        ConversationPrivilege(boolean mCanCreate,
                              boolean mCanInviteFromContact,
                              boolean mCanInviteByEmail,
                              boolean mCanSendMessage,
                              boolean mShowReadReceipt,
                              boolean canOwnerRemoveMember) {
            this.mCanCreate = mCanCreate;
            this.mCanInviteFromContact = mCanInviteFromContact;
            this.mCanInviteByEmail = mCanInviteByEmail;
            this.mCanSendMessage = mCanSendMessage;
            this.mShowReadReceipt = mShowReadReceipt;
            mCanOwnerRemoveMember = canOwnerRemoveMember;
        }

        boolean canCreate() {
            return mCanCreate;
        }

        boolean canInviteFromContact() {
            return mCanInviteFromContact;
        }

        boolean canSendMessage() {
            return mCanSendMessage;
        }

        boolean canShowReadReceipt() {
            return mShowReadReceipt;
        }

        boolean canOwnerRemoveMember() {
            return mCanOwnerRemoveMember;
        }

        @Override
        public String toString() {
            return "ConversationPrivilege{" +
                    "mCanCreate=" + mCanCreate +
                    ", mCanInviteFromContact=" + mCanInviteFromContact +
                    ", mCanInviteByEmail=" + mCanInviteByEmail +
                    ", mCanSendMessage=" + mCanSendMessage +
                    ", mShowReadReceipt=" + mShowReadReceipt +
                    ", mCanOwnerRemoveMember=" + mCanOwnerRemoveMember +
                    '}';
        }
    }

    /**
     * Immutable meet permission flags, set once by fromConfig.
     */
    private static final class MeetPrivilege {
        final boolean mCanStart;
        final boolean mCanSchedule;
        final boolean mCanShareScreen;
        final boolean mCanShareFile;
        final boolean mCanTurnOnCamera;

        /**
         * Positional like the other holders: start, schedule, share screen, share file, camera.
         */
        MeetPrivilege(boolean mCanStart,
                      boolean mCanSchedule,
                      boolean mCanShareScreen,
                      boolean mCanShareFile,
                      boolean mCanTurnOnCamera) {
            this.mCanStart = mCanStart;
            this.mCanSchedule = mCanSchedule;
            this.mCanShareScreen = mCanShareScreen;
            this.mCanShareFile = mCanShareFile;
            this.mCanTurnOnCamera = mCanTurnOnCamera;
        }

        boolean canStart() {
            return mCanStart;
        }

        boolean canSchedule() {
            return mCanSchedule;
        }

        boolean canShareScreen() {
            return mCanShareScreen;
        }

        boolean canShareFile() {
            return mCanShareFile;
        }

        boolean canTurnOnCamera() {
            return mCanTurnOnCamera;
        }

        @Override
        public String toString() {
            return "MeetPrivilege{" +
                    "mCanStart=" + mCanStart +
                    ", mCanSchedule=" + mCanSchedule +
                    ", mCanShareScreen=" + mCanShareScreen +
                    ", mCanShareFile=" + mCanShareFile +
                    ", mCanTurnOnCamera=" + mCanTurnOnCamera +
                    '}';
        }
    }

    /**
     * Holds the single relation flag, read from can_add_local_user.
     */
    private static final class RelationPrivilege {
        final boolean mCanCreate;

        RelationPrivilege(boolean canCreate) {
            mCanCreate = canCreate;
        }

        boolean canCreate() {
            return mCanCreate;
        }

        @Override
        public String toString() {
            return "RelationPrivilege{" +
                    "mCanCreate=" + mCanCreate +
                    '}';
        }
    }

    /**
     * Immutable file permission flags, set once by fromConfig.
     */
    private static final class FilePrivilege {
        final boolean mCanAddFile;
        final boolean mCanCreateClip;
        final boolean mCanSharePublicLink;
        final boolean mCanShareInternally;
        final boolean mCanCreateNote;
        final boolean mCanCreateSign;
        final boolean mCanCreateLocation;
        final boolean mCanDownloadFile;
        final boolean mCanCreateWhiteboard;

        /**
         * The nine booleans must arrive in the order fromConfig passes them, because a swap would
         * compile and silently mix flags.
         */
        FilePrivilege(boolean mCanAddFile,
                      boolean mCanCreateClip,
                      boolean mCanSharePublicLink,
                      boolean mCanShareInternally,
                      boolean mCanCreateNote,
                      boolean mCanCreateSign,
                      boolean mCanCreateLocation,
                      boolean mCanDownloadFile,
                      boolean canCreateWhiteBoard) {
            this.mCanAddFile = mCanAddFile;
            this.mCanCreateClip = mCanCreateClip;
            this.mCanSharePublicLink = mCanSharePublicLink;
            this.mCanShareInternally = mCanShareInternally;
            this.mCanCreateNote = mCanCreateNote;
            this.mCanCreateSign = mCanCreateSign;
            this.mCanCreateLocation = mCanCreateLocation;
            this.mCanDownloadFile = mCanDownloadFile;
            this.mCanCreateWhiteboard = canCreateWhiteBoard;
        }

        boolean canAddFile() {
            return mCanAddFile;
        }

        boolean canCreateClip() {
            return mCanCreateClip;
        }

        boolean canShareInternally() {
            return mCanShareInternally;
        }

        boolean canCreateNote() {
            return mCanCreateNote;
        }

        boolean canCreateSign() {
            return mCanCreateSign;
        }

        boolean canCreateLocation() {
            return mCanCreateLocation;
        }

        boolean canDownloadFile() {
            return mCanDownloadFile;
        }

        boolean canCreateWhiteboard() {
            return mCanCreateWhiteboard;
        }

        @Override
        public String toString() {
            return "FilePrivilege{" +
                    "mCanAddFile=" + mCanAddFile +
                    ", mCanCreateClip=" + mCanCreateClip +
                    ", mCanSharePublicLink=" + mCanSharePublicLink +
                    ", mCanShareInternally=" + mCanShareInternally +
                    ", mCanCreateNote=" + mCanCreateNote +
                    ", mCanCreateSign=" + mCanCreateSign +
                    ", mCanCreateLocation=" + mCanCreateLocation +
                    ", mCanDownloadFile=" + mCanDownloadFile +
                    ", mCanCreateWhiteboard" + mCanCreateWhiteboard +
                    '}';
        }
    }

    /**
     * Holds can_accept_acd, which UserRole.canAcceptAcd reads through the field.
     */
    private static final class RoutingPrivilege {
        final boolean mCanAcceptAcd;
        RoutingPrivilege(boolean canAcceptAcd) {
            mCanAcceptAcd = canAcceptAcd;
        }

        @Override
        public String toString() {
            return "RoutingPrivilege{" +
                    "mCanAcceptACD=" + mCanAcceptAcd +
                    '}';
        }
    }
}
