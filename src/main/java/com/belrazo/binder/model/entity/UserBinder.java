/*
 * Wraps a user's binder entry, reading fields by key from the base entity and reaching its inner
 * board through a cached MeetEntity. Three kinds of caching sit side by side. Board id, inner
 * board id and the meet flag are memoized in atomic references whatever cacheEnabled is. Meet
 * times, topic, host, session key, member list, member total and last feed timestamp use atomic
 * references only while cacheEnabled is true, and clearCaches resets them. The type flags in plain
 * Boolean and Integer fields are memoized on first read and never reset. Tags, transactions and
 * marking read go through SDK requests whose callbacks feed the returned values or the caller's
 * callback.
 */
package com.belrazo.binder.model.entity;

import android.support.v4.util.ArraySet;
import android.text.TextUtils;

import com.belrazo.binder.core.ResourceDownloadCallback;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.isdk.BinderSdk;
import com.belrazo.isdk.json.ApiRequest;
import com.belrazo.isdk.json.JsonData;
import com.belrazo.isdk.json.JsonResponse;
import com.belrazo.util.Log;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

public class UserBinder extends BaseEntity {
    private static final String TAG = "UserBinder";

    /**
     * Memoized by getBoardId whatever cacheEnabled is. clearCaches does not reset it, and
     * setBoardId overrides it.
     */
    private AtomicReference<String> boardId = new AtomicReference<>();
    private AtomicReference<String> innerBoardId = new AtomicReference<>();
    private AtomicReference<Boolean> isMeet = new AtomicReference<>();
    /**
     * Set directly by setLastFeedTimestamp, but returned by getLastFeedTimestamp only while
     * cacheEnabled is true.
     */
    private AtomicReference<Long> lastFeedTimestamp = new AtomicReference<>();
    private AtomicReference<String> meetTopic = new AtomicReference<>();
    private AtomicReference<Boolean> isMeetStarted = new AtomicReference<>();
    private AtomicReference<Boolean> isMeetEnded = new AtomicReference<>();
    private AtomicReference<Long> meetStartTime = new AtomicReference<>();
    private AtomicReference<Long> meetEndTime = new AtomicReference<>();
    private AtomicReference<Long> scheduledStartTime = new AtomicReference<>();
    private AtomicReference<Long> scheduledEndTime = new AtomicReference<>();
    private AtomicReference<Member> meetHost = new AtomicReference<>();
    private AtomicReference<String> meetSessionKey = new AtomicReference<>();
    private AtomicReference<Integer> totalMembers = new AtomicReference<>();
    private AtomicReference<List<Member>> members = new AtomicReference<>();

    /**
     * Off by default. While it is false, the cached getters read through to the entity on every
     * call and ignore their atomic references.
     */
    private boolean cacheEnabled = false;
    /**
     * Reused by getCategory while the category id stays the same.
     */
    private Category categoryCache;
    /**
     * Reused by getInnerBoard while its parent id equals the inner board id.
     */
    private MeetEntity innerBoardCache;

    /**
     * Flags memoized on first read. clearCaches and setCacheEnabled do not reset them, so later
     * changes to these fields are not seen by this object.
     */
    private Boolean isLocalCache;
    private Boolean isRelationCache;

    private Boolean isSrCache;
    private Boolean isAcdCache;
    private Boolean isSubscriptionCache;
    private Integer socialTypeCache;

    private Boolean isTransactionCache;
    private Boolean isConversationCache;

    /**
     * Request id of a pending cover download. While it is non-empty, no new download starts; it is
     * cleared once the response reports finished.
     */
    private String coverPathCache;
    /**
     * Reused by getMeetRecordResource while the resource id stays the same.
     */
    private Attachment2 meetRecordCache;

    public UserBinder() {
        super();
    }

    public UserBinder(String objectId, String itemId) {
        super(objectId, itemId);
    }

    public int getPushNotificationLevel() {
        return super.getInt("push_notification_level");
    }

    public boolean hasPushNotificationLevel() {
        return super.getBoolean("has_push_notification_level");
    }

    public int getStatus() {
        return super.getInt("status");
    }

    public boolean isInbox() {
        return super.getBoolean("is_inbox");
    }

    public boolean isOwner() {
        return super.getBoolean("is_owner");
    }

    public String getBoardId() {
        // A null board_id leaves the reference null, so the next call reads the field again.
        if (this.boardId.get() == null) {
            this.boardId.set(super.getString("board_id"));
        }
        return this.boardId.get();
    }

    public void setBoardId(String value) {
        this.boardId.set(value);
    }

    /** The address whose mail arrives in this binder: its board's. */
    public String getBoardEmail() {
        // getInnerBoard never returns null here, since it falls back to a new MeetEntity.
        return getInnerBoard().getEmail();
    }

    /**
     * The binder of a user binder is its board.
     */
    @Override
    public String getBinderId() {
        return getBoardId();
    }

    public String getInnerBoardId() {
        if (this.innerBoardId.get() == null) {
            this.innerBoardId.set(super.getString("inner_board_id"));
        }
        return this.innerBoardId.get();
    }

    public void setInnerBoardId(String value) {
        this.innerBoardId.set(value);
    }

    public boolean hasCover() {
        return super.getBoolean("has_cover");
    }

    public String getCoverPath() {
        return super.getString("cover_path");
    }

    // Starts a cover download unless one is already pending.
    public void updateCoverPath(EntityCallback callback) {
        // An empty cache means no download is pending. Otherwise the call returns at once, without
        // starting a download or touching the callback.
        if (StringUtils.isEmpty(this.coverPathCache)) {
            String requestId = UUID.randomUUID().toString();
            this.coverPathCache = requestId;
            super.downloadFile("cover_path", requestId, new ResourceDownloadCallback("cover_path", callback) {
                @Override
                public void onComplete(JsonResponse jsonResponse, String requestId) {
                    // The base callback handles the cover_path response first. Only a finished
                    // response frees the slot, so unfinished responses keep blocking new requests.
                    super.onComplete(jsonResponse, requestId);
                    if (jsonResponse.isFinished()) {
                        UserBinder.this.coverPathCache = null;
                    }
                }
            });
        }
    }

    /**
     * With caching on, the inner board's member list is fetched once and kept until clearCaches.
     * With caching off, every call asks the inner board.
     */
    public List<Member> getMembers() {
        if (this.cacheEnabled) {
            if (this.members.get() == null) {
                this.members.set(getInnerBoard().getMembers());
            }
            return this.members.get();
        }
        return getInnerBoard().getMembers();
    }

    public int getTotalMembers() {
        if (this.cacheEnabled) {
            if (this.totalMembers.get() == null) {
                // total_members is read as a long and narrowed to int.
                this.totalMembers.set(Integer.valueOf((int) super.getLong("total_members")));
            }
            return this.totalMembers.get().intValue();
        }
        return (int) super.getLong("total_members");
    }

    public boolean isFavorite() {
        return super.getBoolean("is_favorite");
    }

    public boolean isMeet() {
        // Memoized whatever cacheEnabled is. setMeet can override it, and clearCaches does not
        // reset it.
        if (this.isMeet.get() == null) {
            this.isMeet.set(Boolean.valueOf(super.getBoolean("is_meet")));
        }
        return this.isMeet.get().booleanValue();
    }

    public void setMeet(Boolean meet) {
        this.isMeet.set(meet);
    }

    public boolean isRecurringMeet() {
        return super.getBoolean("is_recurring_meet");
    }

    public String getRrule() {
        return super.getString("rrule");
    }

    public String getExDate() {
        return super.getString("exdate");
    }

    public String getAgenda() {
        return super.getString("meet_agenda");
    }

    public boolean isJbhMeet() {
        return super.getBoolean("is_jbh_meet");
    }

    public String getMeetUrl() {
        return super.getString("meet_url");
    }

    public String getMeetTimezone() {
        return super.getString("meet_timezone");
    }

    /**
     * is_exception_meet is read only for recurring meets; a non-recurring meet is never an
     * exception.
     */
    public boolean isExceptionMeet() {
        if (isRecurringMeet()) {
            return super.getBoolean("is_exception_meet");
        }
        return false;
    }

    public long getAcdSrStatus() {
        return getLong("acd_sr_status");
    }

    /**
     * Same pattern as the other cached getters: with caching on, the first read is kept, so later
     * changes to meet_end_time go unseen until clearCaches.
     */
    public long getMeetEndTime() {
        if (this.cacheEnabled) {
            if (this.meetEndTime.get() == null) {
                this.meetEndTime.set(Long.valueOf(super.getLong("meet_end_time")));
            }
            return this.meetEndTime.get().longValue();
        }
        return super.getLong("meet_end_time");
    }

    public long getMeetStartTime() {
        if (this.cacheEnabled) {
            if (this.meetStartTime.get() == null) {
                this.meetStartTime.set(Long.valueOf(super.getLong("meet_start_time")));
            }
            return this.meetStartTime.get().longValue();
        }
        return super.getLong("meet_start_time");
    }

    public long getScheduledStartTime() {
        if (this.cacheEnabled) {
            if (this.scheduledStartTime.get() == null) {
                this.scheduledStartTime.set(Long.valueOf(super.getLong("scheduled_start_time")));
            }
            return this.scheduledStartTime.get().longValue();
        }
        return super.getLong("scheduled_start_time");
    }

    public long getScheduledEndTime() {
        if (this.cacheEnabled) {
            if (this.scheduledEndTime.get() == null) {
                this.scheduledEndTime.set(Long.valueOf(super.getLong("scheduled_end_time")));
            }
            return this.scheduledEndTime.get().longValue();
        }
        return super.getLong("scheduled_end_time");
    }

    public Member getMeetHost() {
        if (this.cacheEnabled) {
            if (this.meetHost.get() == null) {
                this.meetHost.set(getInnerBoard().getHost());
            }
            return this.meetHost.get();
        }
        return getInnerBoard().getHost();
    }

    public String getMeetTopic() {
        if (this.cacheEnabled) {
            if (this.meetTopic.get() == null) {
                this.meetTopic.set(super.getString("meet_topic"));
            }
            return this.meetTopic.get();
        }
        return super.getString("meet_topic");
    }

    public String getItemType() {
        return super.getString("item_type");
    }

    public String getItemId() {
        return super.getString("item_id");
    }

    /**
     * A meet with a non-empty topic shows the topic. Otherwise, including when the topic is empty,
     * the name field is used.
     */
    public String getName() {
        if (isMeet()) {
            String meetTopic = getMeetTopic();
            if (!TextUtils.isEmpty(meetTopic)) {
                return meetTopic;
            }
        }
        return super.getString("name");
    }

    public int getSocialType() {
        // Memoized on first read, like the Boolean flags, and never reset.
        if (this.socialTypeCache == null) {
            this.socialTypeCache = getInt("social_type");
        }
        return this.socialTypeCache.intValue();
    }

    public boolean isMeetStarted() {
        if (this.cacheEnabled) {
            if (this.isMeetStarted.get() == null) {
                this.isMeetStarted.set(Boolean.valueOf(super.getBoolean("is_meet_started")));
            }
            return this.isMeetStarted.get().booleanValue();
        }
        return super.getBoolean("is_meet_started");
    }

    public boolean isMeetEnded() {
        if (this.cacheEnabled) {
            if (this.isMeetEnded.get() == null) {
                this.isMeetEnded.set(Boolean.valueOf(super.getBoolean("is_meet_ended")));
            }
            return this.isMeetEnded.get().booleanValue();
        }
        return super.getBoolean("is_meet_ended");
    }

    /**
     * Started and not ended.
     */
    public boolean isInProgress() {
        return isMeetStarted() && !isMeetEnded();
    }

    /**
     * The meet took place: it has an actual start.
     */
    public boolean wasStarted() {
        return getMeetStartTime() > 0;
    }

    public String getMeetSessionKey() {
        if (this.cacheEnabled) {
            if (this.meetSessionKey.get() == null) {
                this.meetSessionKey.set(super.getString("meet_session_key"));
            }
            return this.meetSessionKey.get();
        }
        return super.getString("meet_session_key");
    }

    public String getPassword() {
        return getString("password");
    }

    public long getUpdatedTime() {
        return super.getLong("updated_time");
    }

    public long getCreatedTime() {
        return super.getLong("created_time");
    }

    public boolean isPasswordProtected() {
        return getBoolean("is_password_protected");
    }

    public boolean isInactive() {
        // A conversation with a single member counts as inactive even without the flag. For
        // example, a conversation with total_members 1 gives true, and one with 2 gives false.
        return getBoolean("is_inactive") || (isConversation() && getTotalMembers() == 1);
    }

    public long getInactiveTime() {
        return getLong("inactive_time");
    }

    public boolean isOrgPublicBoard() {
        return super.getBoolean("is_org_public_board");
    }

    public boolean isSubscription() {
        if (this.isSubscriptionCache == null) {
            this.isSubscriptionCache = getBoolean("is_subscription");
        }
        return this.isSubscriptionCache.booleanValue();
    }

    public boolean isExternal() {
        // is_external is reported only while the profile interactor says the user is active;
        // otherwise the result is false.
        if (MyProfileInteractorImpl.getInstance().isUserActive()) {
            return super.getBoolean("is_external");
        }
        return false;
    }

    public int getAccessType() {
        return super.getInt("access_type");
    }

    public int getInnerBoardAccessType() {
        Binder innerBoard = getInnerBoard();
        if (innerBoard != null) {
            return innerBoard.getAccessType();
        }
        return 0;
    }

    public boolean isPlainBinder() {
        // True for anything that is not a meet, a relation or an inbox.
        return !isMeet() && !isRelation() && !isInbox();
    }

    public boolean isSocialSuspended() {
        // Each call issues a fresh tag request. The first tag named API_BELRAZO_SOCIAL_SUSPENDED
        // decides the result: value 1 gives true and any other value gives false. Later tags with
        // the same name are not checked.
        List<Tag> tags = getTags();
        if (tags != null) {
            for (Tag tag : tags) {
                if (tag != null && "API_BELRAZO_SOCIAL_SUSPENDED".equals(tag.getName())) {
                    return tag.getValue().equals("1");
                }
            }
        }
        return false;
    }

    public String getMeetOriginalBoardId() {
        return super.getString("meet_original_board_id");
    }

    /**
     * Returns a bare handle with the same parent and the original recurrent userboard id as its
     * id. No cached values are carried over.
     */
    public UserBinder copyForRecurrence() {
        UserBinder userBoard = new UserBinder();
        userBoard.setParentId(getParentId());
        userBoard.setId(super.getString("original_recurrent_meet_userboard"));
        return userBoard;
    }

    public void markAsRead(Callback<Void> callback) {
        markAsRead(false, callback);
    }

    public void markAsRead(boolean keepUnread, final Callback<Void> callback) {
        // Org public boards are marked read through their Conversation form, which receives
        // keepUnread and the callback unchanged.
        if (isOrgPublicBoard()) {
            Conversation.fromUserBinder(this).markAsRead(keepUnread, callback);
            return;
        }
        ApiRequest apiRequest = new ApiRequest("USER_CLEAR_USERBOARD_UNREAD_BADGE");
        apiRequest.setRequestId(UUID.randomUUID().toString());
        apiRequest.setObjectId(this.objectId);
        apiRequest.putData("userboard_id", this.itemId);
        // keepUnread is sent as keep_unread_feed_timestamp. markAsRead(callback) always sends false.
        apiRequest.putData("keep_unread_feed_timestamp", keepUnread);
        Log.d(TAG, "markAsRead(), req={}", apiRequest);
        // On success the callback completes with null; other statuses pass the server code and
        // description. A null callback is allowed.
        this.sdk.execute(apiRequest, new BinderSdk.ResultCallback() {
            @Override
            public void onComplete(JsonResponse jsonResponse, String requestId) {
                if (jsonResponse.getStatus() == JsonResponse.ResponseCode.SUCCESS) {
                    Callback callback2 = callback;
                    if (callback2 != null) {
                        callback2.onCompleted(null);
                        return;
                    }
                    return;
                }
                Callback callback3 = callback;
                if (callback3 != null) {
                    callback3.onError(jsonResponse.getErrorCode(), jsonResponse.getErrorDescription());
                }
            }
        });
    }

    /**
     * Resets only the atomic references used under cacheEnabled. Board id, inner board id, the
     * meet flag and the plain Boolean, Integer and object caches keep their values.
     */
    public void clearCaches() {
        this.lastFeedTimestamp.set(null);
        this.meetTopic.set(null);
        this.isMeetStarted.set(null);
        this.isMeetEnded.set(null);
        this.meetStartTime.set(null);
        this.meetEndTime.set(null);
        this.scheduledStartTime.set(null);
        this.scheduledEndTime.set(null);
        this.meetHost.set(null);
        this.meetSessionKey.set(null);
        this.totalMembers.set(null);
        this.members.set(null);
    }

    /**
     * getLastFeedTimestamp sees this value only while cacheEnabled is true, and clearCaches or
     * setCacheEnabled wipe it.
     */
    public void setLastFeedTimestamp(Long l) {
        this.lastFeedTimestamp.set(l);
    }

    public long getLastFeedTimestamp() {
        if (this.cacheEnabled) {
            if (this.lastFeedTimestamp.get() == null) {
                this.lastFeedTimestamp.set(Long.valueOf(super.getLong("last_feed_timestamp")));
            }
            return this.lastFeedTimestamp.get().longValue();
        }
        return super.getLong("last_feed_timestamp");
    }

    /**
     * Clears on every toggle, so turning caching on always starts from fresh reads rather than
     * values stored earlier.
     */
    public void setCacheEnabled(boolean enabled) {
        this.cacheEnabled = enabled;
        clearCaches();
    }

    /**
     * A group conversation: a chat that is not the 1:1 chat of a relation.
     */
    public boolean isProject() {
        return isConversation() && !isRelation();
    }

    /**
     * A binder only its owner can see into (created restricted).
     */
    public boolean isPrivateBinder() {
        return getBoolean("is_restricted");
    }

    /**
     * A meet its owner deleted; it stays on the timeline until it ends.
     */
    public boolean isMeetDeleted() {
        return getBoolean("is_meet_deleted");
    }

    public boolean isConversation() {
        if (this.isConversationCache == null) {
            this.isConversationCache = getBoolean("isconversation");
        }
        return this.isConversationCache.booleanValue();
    }

    public boolean isLocal() {
        if (this.isLocalCache == null) {
            this.isLocalCache = getBoolean("is_local");
        }
        return this.isLocalCache.booleanValue();
    }

    public boolean isRelation() {
        if (this.isRelationCache == null) {
            this.isRelationCache = getBoolean("is_relation");
        }
        return this.isRelationCache.booleanValue();
    }

    public boolean isSr() {
        if (this.isSrCache == null) {
            this.isSrCache = getBoolean("is_sr");
        }
        return this.isSrCache.booleanValue();
    }

    public boolean isAcd() {
        if (this.isAcdCache == null) {
            this.isAcdCache = getBoolean("is_acd");
        }
        return this.isAcdCache.booleanValue();
    }

    public boolean isTransaction() {
        if (this.isTransactionCache == null) {
            this.isTransactionCache = getBoolean("is_transaction");
        }
        return this.isTransactionCache.booleanValue();
    }

    public long getRoutingChannel() {
        return getInt("routing_channel");
    }

    /**
     * Returns the same Category while the category id is unchanged. A new id builds a new Category
     * under this object id, and an empty id clears the cache and returns null.
     */
    public Category getCategory() {
        String categoryId = super.getString("category");
        if (!StringUtils.isEmpty(categoryId)) {
            Category category = this.categoryCache;
            if (category == null || !StringUtils.equals(category.getId(), categoryId)) {
                Category newCategory = new Category();
                this.categoryCache = newCategory;
                newCategory.setId(categoryId);
                this.categoryCache.setParentId(this.objectId);
            }
        } else {
            this.categoryCache = null;
        }
        return this.categoryCache;
    }

    /**
     * Asks for the tags property of the inner board and adds one Tag per returned object, with the
     * inner board as parent. The list is returned right after execute. A failed status, missing
     * data or a missing tag list leaves it empty.
     */
    public List<Tag> getTags() {
        final List<Tag> tags = new ArrayList<>();
        ApiRequest apiRequest = new ApiRequest("RETRIEVE_LIST");
        apiRequest.setRequestId(UUID.randomUUID().toString());
        final String innerBoardId = getInnerBoardId();
        apiRequest.setObjectId(innerBoardId);
        apiRequest.putData("property", "tags");
        this.sdk.execute(apiRequest, new BinderSdk.ResultCallback() {
            @Override
            public void onComplete(JsonResponse jsonResponse, String requestId) {
                if (jsonResponse.isSuccess()) {
                    JsonData data = jsonResponse.getData();
                    if (data == null) {
                        return;
                    }
                    List<JsonData> objectList = data.getObjectList("tags");
                    if (objectList == null) {
                        return;
                    }
                    for (JsonData jsonData : objectList) {
                        Tag tag = new Tag();
                        tag.setId(jsonData.getString("id"));
                        tag.setParentId(innerBoardId);
                        tags.add(tag);
                    }
                }
            }
        });
        return tags;
    }

    /**
     * Each tag check calls getTags and so issues a fresh request. Here the tag value must be 1.
     */
    public boolean isParticipantVideoOn() {
        List<Tag> tags = getTags();
        if (tags != null) {
            for (Tag tag : tags) {
                if (tag != null && "API_participant_video_on".equals(tag.getName()) && tag.getValue().equals("1")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Unlike hasMXCallFlag, the tag value must equal the string true.
     */
    public boolean isUCMeet() {
        List<Tag> tags = getTags();
        if (tags != null) {
            for (Tag tag : tags) {
                if (tag != null && "API_MXCallFlag".equals(tag.getName()) && Boolean.TRUE.toString().equals(tag.getValue())) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean hasAllVideoOn() {
        List<Tag> tags = getTags();
        if (tags != null) {
            for (Tag tag : tags) {
                if (tag != null && "API_all_video_on".equals(tag.getName()) && tag.getValue().equals("1")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Any value counts; only the tag name is checked.
     */
    public boolean hasMXCallFlag() {
        List<Tag> tags = getTags();
        if (tags != null) {
            for (Tag tag : tags) {
                if (tag != null && "API_MXCallFlag".equals(tag.getName())) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isHostVideoOn() {
        List<Tag> tags = getTags();
        if (tags != null) {
            for (Tag tag : tags) {
                if (tag != null && "API_host_video_on".equals(tag.getName()) && tag.getValue().equals("1")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Keeps one MeetEntity per inner board id, reused while its parent id matches and replaced
     * when the id changes. With no inner board id, a new parentless MeetEntity is returned on each
     * call, so the result is never null.
     */
    public MeetEntity getInnerBoard() {
        String innerBoardId = getInnerBoardId();
        if (StringUtils.isNotEmpty(innerBoardId)) {
            MeetEntity meetEntity = this.innerBoardCache;
            if (meetEntity == null || !StringUtils.equals(meetEntity.getParentId(), innerBoardId)) {
                MeetEntity newBoard = new MeetEntity();
                this.innerBoardCache = newBoard;
                newBoard.setParentId(innerBoardId);
            }
        } else {
            this.innerBoardCache = new MeetEntity();
        }
        return this.innerBoardCache;
    }

    public long getFeedSequence() {
        return super.getLong("feed_sequence");
    }

    public int getUnreadFeedCount() {
        // Inactive binders report no unread items. For example, a one-member conversation with
        // feed_unread_count 3 gives 0.
        if (isInactive()) {
            return 0;
        }
        return (int) super.getLong("feed_unread_count");
    }

    public int getTotalOpenTodos() {
        return (int) getLong("total_open_todos");
    }

    public int getTotalTodos() {
        return (int) getLong("total_todos");
    }

    public long getFirstUnreadFeedTimestamp() {
        return super.getLong("first_unread_feed_timestamp");
    }

    public long getAccessedTime() {
        return super.getLong("accessed_time");
    }

    public long getEnabledTime() {
        return super.getLong("enabled_time");
    }

    public long getBoardTotalSignatures() {
        return super.getLong("board_total_signatures");
    }

    public long getUserBoardWaitingSignatures() {
        return super.getLong("user_board_waiting_signatures");
    }

    /**
     * Reads the resource id from the SDK under the inner board id and keeps one Attachment2 per
     * id. The Attachment2 is replaced when the id changes and cleared when the id is empty.
     */
    public Attachment2 getMeetRecordResource() {
        String innerBoardId = getInnerBoardId();
        String resourceId = this.sdk.queryString(innerBoardId, "", "meet_record_resource");
        if (!StringUtils.isEmpty(resourceId)) {
            Attachment2 attachment2 = this.meetRecordCache;
            if (attachment2 == null || !StringUtils.equals(attachment2.getId(), resourceId)) {
                Attachment2 newRecord = new Attachment2();
                this.meetRecordCache = newRecord;
                newRecord.setId(resourceId);
                this.meetRecordCache.setParentId(innerBoardId);
            }
        } else {
            this.meetRecordCache = null;
        }
        return this.meetRecordCache;
    }

    /**
     * Requests the transactions property of the inner board, and each returned id becomes a
     * Transaction bound to this binder. The ArraySet drops duplicates by Transaction equality
     * before its contents are copied into the returned list. A failed request is logged and leaves
     * the list empty.
     */
    public List<Transaction> retrieveTransactions() {
        final String simpleName = UserBinder.class.getSimpleName();
        final ArraySet<Transaction> transactions = new ArraySet<>();
        String innerBoardId = getInnerBoardId();
        ApiRequest apiRequest = new ApiRequest("RETRIEVE_LIST");
        apiRequest.setRequestId(UUID.randomUUID().toString());
        apiRequest.setObjectId(innerBoardId);
        apiRequest.putData("property", "transactions");
        Log.d(simpleName, "retrieveTransactions, req={}", apiRequest);
        this.sdk.execute(apiRequest, new BinderSdk.ResultCallback() {
            // Returns an empty collection when the data is null or has no transactions list.
            private Collection<Transaction> parseTransactions(JsonData jsonData) {
                ArrayList<Transaction> result = new ArrayList<>();
                if (jsonData != null) {
                    List<JsonData> objectList = jsonData.getObjectList("transactions");
                    if (objectList != null) {
                        for (JsonData transactionData : objectList) {
                            result.add(Transaction.create(UserBinder.this, transactionData.getString("id")));
                        }
                    }
                }
                return result;
            }

            @Override
            public void onComplete(JsonResponse jsonResponse, String requestId) {
                if (jsonResponse.isSuccess()) {
                    transactions.addAll(parseTransactions(jsonResponse.getData()));
                    Log.d(simpleName, "retrieveTransactions, transactions={}", transactions.toArray());
                    return;
                }
                Log.w(simpleName, "retrieveTransactions failed, code={}, msg={}", Integer.valueOf(jsonResponse.getErrorCode()), jsonResponse.getErrorDescription());
            }
        });
        return new ArrayList<>(transactions);
    }

    @Override
    public String toString() {
        // Calls getBoardId, so printing may memoize the board id.
        return "UserBinder{mItemId='" + this.itemId + "', mBinderId='" + getBoardId() + "'}";
    }

    public boolean isArchived() {
        return getBoolean("is_archived");
    }

    public boolean isDeleted() {
        return getBoolean("is_deleted");
    }

    /**
     * Whether the user may only view the binder.
     */
    public boolean isReadOnly() {
        return getBoolean("is_read_only");
    }

    /**
     * A conversation between two users only.
     */
    public boolean isDirectConversation() {
        // Needs exactly two members; for example, a conversation with total_members 3 is not
        // direct.
        return isConversation() && getTotalMembers() == 2;
    }

    /**
     * A conversation with a service (routing channel) rather than with people.
     */
    public boolean isServiceConversation() {
        // routing_channel is read as an int and widened to long; any non-zero channel counts.
        return isConversation() && getRoutingChannel() != 0;
    }

    /**
     * A conversation of a team, whose members came in with the team.
     */
    public boolean isTeamConversation() {
        return getBoolean("is_team_conversation");
    }

    /**
     * The board of this binder.
     */
    public Binder getBoard() {
        // Builds a fresh Binder on each call, keyed by object id rather than by parent id.
        Binder board = new Binder();
        board.setObjectId(getBoardId());
        return board;
    }

    /**
     * The binder has an enabled time (it was turned on as an action item).
     */
    public boolean isEnabledTime() {
        // Any positive enabled time counts; 0 or a negative value means not enabled.
        return getEnabledTime() > 0;
    }

    public boolean isInternal() {
        return getBoolean("is_internal");
    }

    public boolean isMessagingDisabled() {
        return getBoolean("is_messaging_disabled");
    }
}
