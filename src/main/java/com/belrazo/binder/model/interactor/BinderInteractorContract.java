/*
 * Declares the operations on one binder and the listeners through which it reports changes. Binder
 * events, transactions, tags and room users each get a listener interface with added, updated and
 * removed lists. Most operations report through a Callback, while the getters, the meet-record
 * lookups and the recording switch return at once. SyncState is the plain holder used both for a
 * member entering and for per-feed read status.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.core.BinderState;
import com.belrazo.binder.model.entity.Attachment2;
import com.belrazo.binder.model.entity.BaseEntity;
import com.belrazo.binder.model.entity.BaseItem;
import com.belrazo.binder.model.entity.Binder;
import com.belrazo.binder.model.entity.BinderInfo;
import com.belrazo.binder.model.entity.Bot;
import com.belrazo.binder.model.entity.FeedItem;
import com.belrazo.binder.model.entity.FileEntity;
import com.belrazo.binder.model.entity.Folder;
import com.belrazo.binder.model.entity.MeetRecording;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.Tag;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.vo.InviteesVO;

import java.util.List;
import java.util.Map;

/**
 * One binder (chat or meeting): its subscription, members, tags, transactions, files, signatures
 * and settings. Implemented by BinderInteractorImpl.
 */
public interface BinderInteractorContract {

    /**
     * Load state, events and member changes of the subscribed binder.
     */
    interface BinderEventListener {
        void onBinderLoaded(boolean upToDate);

        void onBinderUpToDate();

        void onSubscribeFailed(int errorCode, String message);

        void onBinderUnavailable(int errorCode, String message);

        void onBinderNotAccessible(int errorCode, String message);

        void onThumbnailUpdated();

        void onBinderUpdated();

        void onBinderDeleted();

        void onRoutingStatusUpdated();

        void onMemberTyping(Member member, long timestamp);

        void onMemberEntered(SyncState state);

        void onMembersAdded(List<Member> members);

        void onMembersUpdated(List<Member> members);

        void onMembersRemoved(List<Member> members);
    }

    /**
     * A BinderEventListener that hears only the events it overrides.
     */
    interface OnBinderListener extends BinderEventListener {
        /**
         * Every method has an empty default and none is abstract, so this is not a functional
         * interface: implementations are classes that override only the events they need.
         */
        default void onBinderLoaded(boolean upToDate) {
        }

        default void onBinderUpToDate() {
        }

        default void onSubscribeFailed(int errorCode, String message) {
        }

        default void onBinderUnavailable(int errorCode, String message) {
        }

        default void onBinderNotAccessible(int errorCode, String message) {
        }

        default void onThumbnailUpdated() {
        }

        default void onBinderUpdated() {
        }

        default void onBinderDeleted() {
        }

        default void onRoutingStatusUpdated() {
        }

        default void onMemberTyping(Member member, long timestamp) {
        }

        default void onMemberEntered(SyncState state) {
        }

        default void onMembersAdded(List<Member> members) {
        }

        default void onMembersUpdated(List<Member> members) {
        }

        default void onMembersRemoved(List<Member> members) {
        }
    }

    /**
     * Transactions arrive as BaseItem, so listeners receive the common base type rather than a
     * concrete one.
     */
    interface TransactionListener {
        void onTransactionsAdded(List<BaseItem> transactions);

        void onTransactionsUpdated(List<BaseItem> transactions);

        void onTransactionsRemoved(List<BaseItem> transactions);
    }

    interface TagListener {
        void onTagsAdded(List<Tag> tags);

        void onTagsUpdated(List<Tag> tags);

        void onTagsRemoved(List<Tag> tags);
    }

    /**
     * Room users are delivered as MeetRecording entries, not as Member.
     */
    interface RoomUserListener {
        void onRoomUsersAdded(List<MeetRecording> users);

        void onRoomUsersUpdated(List<MeetRecording> users);

        void onRoomUsersRemoved(List<MeetRecording> users);
    }

    /**
     * Where a member has read up to (or entered the binder): the time, and whether it is exact.
     */
    class SyncState {
        /**
         * A plain mutable holder with no constructor: fields left unset stay null, 0 and false, so
         * an unset timestamp reads the same as zero.
         */
        public Member member;
        public long timestamp;
        public boolean exactTime;
    }

    void setListener(BinderEventListener listener);

    void setListeners(BinderEventListener eventListener, TagListener tagListener);

    void setTransactionListener(TransactionListener listener);

    /**
     * Two ways to bind and subscribe, by id or by an already loaded UserBinder; both report a
     * BinderState through the callback.
     */
    void setBinderIdAndSubscribe(String binderId, Callback<BinderState> callback);

    void setBoardAndSubscribe(UserBinder board, Callback<BinderState> callback);

    /**
     * Synchronous getters that return directly rather than through a Callback.
     */
    Binder getBinder();

    String getBinderId();

    UserBinder getBoard();

    List<Member> getBoardUsers();

    void subscribeMembers(boolean all, Callback<List<Member>> callback);

    void subscribeMembersCallback(Callback<List<Member>> callback);

    void retrieveMembers(boolean all, Callback<List<Member>> callback);

    void retrieveAllMembers(Callback<List<Member>> callback);

    void subscribeTags(Callback<List<Tag>> callback);

    void subscribeTransactions(Callback<List<BaseItem>> callback);

    /**
     * The invite variants take invitees either as an InviteesVO or as separate lists of emails,
     * user ids, unique ids, team ids and cross-org id maps; only the latter two variants take
     * inviteDirectly.
     */
    void inviteUsers(InviteesVO invitees, int accessType, String message, boolean emailOff, Callback<Void> callback);

    void inviteUsersWithOwnerCheck(InviteesVO invitees, int accessType, String message, boolean emailOff,
                                   boolean inviteDirectly, Callback<Void> callback);

    void sendInviteWithMeet(List<String> emails, List<String> userIds, List<String> uniqueIds, List<String> teamIds,
                            List<Map<String, Object>> crossOrgUniqueIds, int accessType, String message,
                            boolean emailOff, boolean inviteDirectly, boolean isMeet, Callback<Void> callback);

    void fetchOwnerCapabilities(Callback<Map<String, Object>> callback);

    void removeMember(Member member, Callback<Void> callback);

    void changeMemberRole(Member member, int role, Callback<Void> callback);

    void setMemberAsOwner(Member member, Callback<Void> callback);

    /**
     * Read status comes back as a list of SyncState, the same holder that onMemberEntered carries.
     */
    void fetchFeedReadStatus(FeedItem feed, Callback<List<SyncState>> callback);

    void setFeedUnread(FeedItem feed, Callback<Void> callback);

    void sendTypingIndication(Callback<Void> callback);

    void renameBinder(String name, Callback<Void> callback);

    void updateDescription(String description, Callback<Void> callback);

    void uploadBoardCover(String coverPath, String coverName, Callback<Void> callback);

    void deleteBinder(Callback<Void> callback);

    void duplicateBinder(String newName, Callback<UserBinder> callback);

    void createTags(Map<String, String> params, Callback<Void> callback);

    void createUniqueTags(Map<String, String> params, Callback<Void> callback);

    void fetchBots(Callback<List<Bot>> callback);

    /**
     * Unlike the operations around it, this takes an InvitationInteractor as its result parameter
     * rather than a Callback.
     */
    void fetchPublicViewUrl(Attachment2 resource, InvitationInteractor callback);

    void emailPublicViewUrl(Attachment2 resource, List<String> emails, String message, Callback<Void> callback);

    void copyResource(Attachment2 resource, UserBinder binder, Folder parentFolder, String newFileName,
                      Callback<Void> callback);

    /**
     * These four work without a Callback: two return their result directly and two read or set the
     * recording flag.
     */
    List<Attachment2> fetchMeetRecordResources();

    Attachment2 findMeetRecordByTime(long time);

    void setRecordingEnabled(boolean enabled);

    boolean isAutoRecordingEnabled();

    /**
     * The signature-file operations all take a FileEntity; only creation returns a result, the
     * SignatureFile, and only decline carries a reason.
     */
    void createSignatureFile(FileEntity file, boolean copyAnnotation, String name, Callback<SignatureFile> callback);

    void deleteSignatureFile(FileEntity file, Callback<Void> callback);

    void submitSignatureFile(FileEntity file, Callback<Void> callback);

    void declineSignatureFile(FileEntity file, String reason, Callback<Void> callback);

    void finalizeSignatureFile(FileEntity file, Callback<Void> callback);

    void fetchFlow(BaseEntity entity, Callback<BinderInfo> callback);

    void copyTodo(BinderInfo flow, UserBinder destBinder, Callback<Void> callback);

    void deleteTodo(BinderInfo todo, Callback<Void> callback);

    /**
     * The type and sequence select an entity, which comes back as a BaseEntity.
     */
    void fetchEntityBySequence(String type, long sequence, Callback<BaseEntity> callback);

    void updateAcdRequest(int status, String subject, String message, Callback<Void> callback);

    void cleanup();
}
