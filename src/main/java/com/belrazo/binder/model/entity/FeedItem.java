/*
 * Wraps one feed entry of a binder and exposes its stored properties, read through the BaseEntity
 * getters by string key, as typed values and entity handles. Most related-entity getters share one
 * pattern: read an id, rebuild the cached handle only when that id changed, and clear it when the
 * id is empty, so repeated calls return the same instance. Pages, email attachments and affected
 * users come instead from a RETRIEVE_LIST request whose callback fills the returned list. The
 * offline flag decides whether actor, owner delegate, times and type come from stored properties
 * or from fields that only offline-mode setters may write.
 */
package com.belrazo.binder.model.entity;

import com.belrazo.isdk.BinderSdk.ResultCallback;
import com.belrazo.isdk.json.ApiRequest;
import com.belrazo.isdk.json.JsonData;
import com.belrazo.isdk.json.JsonResponse;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import org.apache.commons.lang3.StringUtils;

public class FeedItem extends BaseEntity {
    private final static String TAG = "FeedItem";

    /**
     * Cached handles below are rebuilt by their getters whenever the matching property id changes,
     * so a caller holding an old instance keeps a handle to the previous id.
     */
    private Member actor;
    private Folder folder;
    private Member ownerDelegate;
    private float progress;
    private BinderInfo flowActivity;
    private PostEntity flowComment;
    private BaseItem transaction;
    private List<Attachment2> emailAttachmentFiles;

    private PostEntity boardComment;
    private SignatureFile signatureFile;
    private SignatureRequest signatureSignee;
    private SignatureFile originalSignatureFile;
    private PostEntity todoComment;
    private Attachment2 resource;
    private Attachment2 originalResource;

    private BinderTodo activityTodo;
    private PostEntity pageComment;

    private BinderPage firstPage;
    private BinderTodo todo;
    private UserboardRef userboardRef;
    private UserBinder meet;
    private PositionComment pagePositionComment;

    private UserBinder userboard;
    /**
     * Zero means the type has not been read yet; getFeedType fills it from "type" on its first
     * online call.
     */
    private int feedType = 0;
    private FileEntity file;

    /**
     * Together with offlineType, these hold the values written by the offline-only setters; online
     * getters overwrite createdTime and updatedTime on every call.
     */
    private long createdTime;
    private long updatedTime;
    private int offlineType;
    /**
     * Stage and progress come only from setStage and setProgress, never from stored properties,
     * and are read only by getCompletionPercent.
     */
    private int stage = 0;
    private boolean offline;

    /**
     * Creates an online item, the same mode createFeed produces.
     */
    public FeedItem() {
        this(false);
    }

    /**
     * The flag is fixed here but can be changed later with setOffline; it must be true before any
     * of the offline-only setters are called, or they throw.
     */
    public FeedItem(boolean offline) {
        this.offline = offline;
    }

    /**
     * Sends a RETRIEVE_LIST request for the "pages" property of this item in its binder, tagged
     * with a fresh random request id. Each entry of a successful response becomes a BinderPage
     * carrying only its id and this binder id. The list is returned right after execute, so it
     * holds the pages only once onComplete has run; it stays empty on a failed status or when the
     * response has no "pages" list.
     */
    public List<BinderPage> getPages() {
        final List<BinderPage> pages = new ArrayList<>();
        String requestId = UUID.randomUUID().toString();
        String targetId = binderId;
        ApiRequest apiRequest = new ApiRequest("RETRIEVE_LIST");
        apiRequest.setRequestId(requestId);
        apiRequest.setObjectId(targetId);
        apiRequest.setItemId(itemId);
        apiRequest.putData("property", "pages");
        sdk.execute(apiRequest, new ResultCallback() {
            @Override
            public void onComplete(JsonResponse resp, String requestId) {
                if (resp.getStatus() == JsonResponse.ResponseCode.SUCCESS) {
                    List<JsonData> pageList = resp.getData().getObjectList("pages");
                    if (pageList != null) {
                        for (JsonData item : pageList) {
                            String pageId = item.getString("id");
                            BinderPage r = new BinderPage();
                            r.setId(pageId);
                            r.setBinderId(binderId);
                            pages.add(r);
                        }
                    }
                }
            }
        });
        return pages;
    }

    /**
     * Reuses one list across calls: it is cleared before the request is sent, so a caller holding
     * an earlier result sees that same list emptied and then refilled by the callback.
     */
    public List<Attachment2> getEmailAttachmentFiles() {
        if (emailAttachmentFiles == null) {
            emailAttachmentFiles = new ArrayList<>();
        }
        emailAttachmentFiles.clear();

        String requestId = UUID.randomUUID().toString();
        ApiRequest apiRequest = new ApiRequest("RETRIEVE_LIST");
        apiRequest.setItemId(itemId);
        apiRequest.setObjectId(binderId);
        apiRequest.setRequestId(requestId);
        apiRequest.putData("property", "email_attachment_files");
        // Same request shape as getPages, but for "email_attachment_files", and the callback
        // appends into the shared field rather than a local list.
        sdk.execute(apiRequest, new ResultCallback() {
            @Override
            public void onComplete(JsonResponse resp, String requestId) {
                if (resp.getStatus() == JsonResponse.ResponseCode.SUCCESS) {
                    List<JsonData> attachments = resp.getData().getObjectList("email_attachment_files");
                    if (attachments != null) {
                        for (JsonData item : attachments) {
                            String attachmentId = item.getString("id");
                            // Duplicate ids within one response are added once: for ids a, b, a
                            // the third lookup finds the first a and skips it, leaving two
                            // attachments.
                            Attachment2 attachment = findAttachmentById(attachmentId);
                            if (attachment == null) {
                                attachment = new Attachment2();
                                attachment.setBinderId(binderId);
                                attachment.setId(attachmentId);

                                emailAttachmentFiles.add(attachment);
                            }
                        }
                    }
                }
            }
        });

        return emailAttachmentFiles;
    }

    /**
     * Linear scan with a null-safe id comparison; a null or empty list gives null. The parameter
     * shadows the itemId field, so the field is not used here.
     */
    private Attachment2 findAttachmentById(String itemId) {
        if (emailAttachmentFiles == null || emailAttachmentFiles.isEmpty())
            return null;

        for (Attachment2 item : emailAttachmentFiles) {
            if (item != null && StringUtils.equals(item.getId(), itemId))
                return item;
        }
        return null;
    }

    public String getBoardId() {
        return getString("board_id");
    }

    public String getBoardName() {
        return getString("board_name");
    }

    /**
     * Online, the handle tracks "board_comment": a new PostEntity is made only when the id differs
     * from the cached one, and an empty id clears it to null. Offline, the property is ignored and
     * whatever setBoardComment stored is returned.
     */
    public PostEntity getBoardComment() {
        if (!offline) {
            String id = getString("board_comment");
            if (!StringUtils.isEmpty(id)) {
                BaseEntity current = boardComment;
                if (current == null || !StringUtils.equals(current.getId(), id)) {
                    boardComment = new PostEntity();
                    boardComment.setId(id);
                    boardComment.setBinderId(binderId);
                }
            } else {
                boardComment = null;
            }
        }
        return boardComment;
    }

    /**
     * Only offline items accept a value; online, getBoardComment derives the handle from the
     * stored property instead, so the setter throws.
     */
    public void setBoardComment(PostEntity comment) {
        if (!offline) {
            throw new UnsupportedOperationException("The operation is only supported in offline mode.");
        }
        boardComment = comment;
    }

    /**
     * Unlike the cached getters, builds a new BinderInfo on every call, so two calls give distinct
     * instances; null when "flow" is empty.
     */
    public BinderInfo getFlow() {
        String id = getString("flow");
        BinderInfo result = null;
        if (!StringUtils.isEmpty(id)) {
            result = new BinderInfo();
            result.setId(id);
            result.setBinderId(binderId);
        }
        return result;
    }

    public boolean isFlowReply() {
        return getBoolean("is_flow_reply");
    }

    /**
     * Same rule as getBoardComment with "flow_comment"; offline it returns whatever the last
     * online call cached, or null if none ran.
     */
    public PostEntity getFlowComment() {
        if (!offline) {
            String id = getString("flow_comment");
            if (!StringUtils.isEmpty(id)) {
                BaseEntity current = flowComment;
                if (current == null || !StringUtils.equals(current.getId(), id)) {
                    flowComment = new PostEntity();
                    flowComment.setId(id);
                    flowComment.setBinderId(binderId);
                }
            } else {
                flowComment = null;
            }
        }
        return flowComment;
    }

    public boolean isFeedSelfSign() {
        return getBoolean("feed_is_self_sign");
    }

    /**
     * Fresh FlowReference on every call, no caching; getReferenceItems reads it for every feed
     * type except 606.
     */
    public FlowReference getFlowReference() {
        String id = getString("flow_reference");
        FlowReference result = null;
        if (!StringUtils.isEmpty(id)) {
            result = new FlowReference();
            result.setId(id);
            result.setBinderId(binderId);
        }
        return result;
    }

    /**
     * Example: with "folder" = f1 the first call creates a Folder and later calls return that same
     * object; once the property reads f2 a new Folder replaces it, and an empty value clears it to
     * null.
     */
    public Folder getFolder() {
        String id = getString("folder");
        if (!StringUtils.isEmpty(id)) {
            BaseEntity current = folder;
            if (current == null || !StringUtils.equals(current.getId(), id)) {
                folder = new Folder();
                folder.setId(id);
                folder.setBinderId(binderId);
            }
        } else {
            folder = null;
        }
        return folder;
    }

    /**
     * Prefers the name held by the Folder entity and falls back to "folder_name" only when no
     * folder id is set.
     */
    public String getFolderName() {
        Folder folder = getFolder();
        if (folder != null) {
            return folder.getName();
        }

        return getString("folder_name");
    }

    /**
     * Never returns null. Only when "userboard" is non-empty and differs from the id of the
     * userboard field does it return the inner board of a new UserBinder whose binder id is the
     * device id; otherwise it returns a blank MeetEntity.
     */
    public MeetEntity getUserboard() {
        MeetEntity result = new MeetEntity();
        String userBinderId = getString("userboard");
        if (!StringUtils.isEmpty(userBinderId)) {
            BaseEntity current = userboard;
            if (current == null || !StringUtils.equals(userBinderId, current.getId())) {
                UserBinder newUserBinder = new UserBinder();
                newUserBinder.setBinderId(sdk.getDeviceId());
                newUserBinder.setId(userBinderId);
                result = newUserBinder.getInnerBoard();
            }
        }
        return result;
    }

    public boolean isTodoFeed() {
        return getBoolean("is_todo_feed");
    }

    public boolean isPositionComment() {
        return getBoolean("is_position_comment");
    }

    /**
     * Same id-keyed caching on "page_position_comment"; an empty id clears the cached handle.
     */
    public PositionComment getPagePositionComment() {
        String id = getString("page_position_comment");
        if (!StringUtils.isEmpty(id)) {
            BaseEntity current = pagePositionComment;
            if (current == null || !StringUtils.equals(current.getId(), id)) {
                pagePositionComment = new PositionComment();
                pagePositionComment.setId(id);
                pagePositionComment.setBinderId(binderId);
            }
        } else {
            pagePositionComment = null;
        }
        return pagePositionComment;
    }

    public PostEntity getPageComment() {
        String id = getString("page_comment");
        if (!StringUtils.isEmpty(id)) {
            BaseEntity current = pageComment;
            if (current == null || !StringUtils.equals(current.getId(), id)) {
                pageComment = new PostEntity();
                pageComment.setId(id);
                pageComment.setBinderId(binderId);
            }
        } else {
            pageComment = null;
        }
        return pageComment;
    }

    public int getPagesCount() {
        return getInt("pages_count");
    }

    public int getPinnedContentType() {
        return getInt("pinned_content_type");
    }

    public long getFavoriteTimestamp() {
        return getLong("favorite_timestamp");
    }

    public boolean isFlowAttachmentDeleted() {
        return getBoolean("flow_attachment_is_deleted");
    }

    public boolean isTodoAttachmentDeleted() {
        return getBoolean("todo_attachment_is_deleted");
    }

    /**
     * Reads "feed_activity_flow", a different key from getFlow, and caches its BinderInfo by id.
     */
    public BinderInfo getFlowActivity() {
        String id = getString("feed_activity_flow");
        if (!StringUtils.isEmpty(id)) {
            BaseEntity current = flowActivity;
            if (current == null || !StringUtils.equals(current.getId(), id)) {
                flowActivity = new BinderInfo();
                flowActivity.setId(id);
                flowActivity.setBinderId(binderId);
            }
        } else {
            flowActivity = null;
        }
        return flowActivity;
    }

    public BinderTodo getActivityTodo() {
        String id = getString("activity_todo");
        if (!StringUtils.isEmpty(id)) {
            BaseEntity current = activityTodo;
            if (current == null || !StringUtils.equals(current.getId(), id)) {
                activityTodo = new BinderTodo();
                activityTodo.setId(id);
                activityTodo.setBinderId(binderId);
            }
        } else {
            activityTodo = null;
        }
        return activityTodo;
    }

    public Attachment2 getResource() {
        String id = getString("resource");
        if (!StringUtils.isEmpty(id)) {
            BaseEntity current = resource;
            if (current == null || !StringUtils.equals(current.getId(), id)) {
                resource = new Attachment2();
                resource.setId(id);
                resource.setBinderId(binderId);
            }
        } else {
            resource = null;
        }
        return resource;
    }

    /**
     * Null when the item has no "resource" id; otherwise the name comes from the cached
     * Attachment2.
     */
    public String getResourceName() {
        Attachment2 resource = getResource();
        return resource != null ? resource.getName() : null;
    }

    public int getFilesCount() {
        // The property is read as a long and narrowed, so a value outside the int range wraps.
        return (int) getLong("files_count");
    }

    public String getFileName() {
        return getString("file_name");
    }

    /**
     * Kept in its own field so the original and current resources can both be held without
     * replacing each other.
     */
    public Attachment2 getOriginalResource() {
        String id = getString("original_resource");
        if (!StringUtils.isEmpty(id)) {
            BaseEntity current = originalResource;
            if (current == null || !StringUtils.equals(current.getId(), id)) {
                originalResource = new Attachment2();
                originalResource.setId(id);
                originalResource.setBinderId(binderId);
            }
        } else {
            originalResource = null;
        }
        return originalResource;
    }

    public TodoReference getTodoReference() {
        String id = getString("todo_reference");
        TodoReference result = null;
        if (!StringUtils.isEmpty(id)) {
            result = new TodoReference();
            result.setId(id);
            result.setBinderId(binderId);
        }
        return result;
    }

    public FileEntity getFile() {
        String id = getString("file");
        if (!StringUtils.isEmpty(id)) {
            BaseEntity current = file;
            if (current == null || !StringUtils.equals(current.getId(), id)) {
                file = new FileEntity();
                file.setId(id);
                file.setBinderId(binderId);
            }
        } else {
            file = null;
        }
        return file;
    }

    /**
     * Builds a new FileEntity per id, in stored order, on every call; returns an empty list, never
     * null, when "files" is missing.
     */
    public List<FileEntity> getFiles() {
        final List<FileEntity> attachments = new ArrayList<>();
        ArrayList<String> ids = getStringList("files");
        if (ids != null) {
            for (String id : ids) {
                FileEntity e = new FileEntity();
                e.setId(id);
                e.setBinderId(binderId);
                attachments.add(e);
            }
        }
        return attachments;
    }

    public String getFileDisplayName() {
        // getFile is called twice, but both calls return the same cached instance because the id
        // is unchanged between them.
        if (getFile() != null) {
            return getFile().getName();
        } else {
            return getString("file_name");
        }
    }

    public boolean isMeetFeed() {
        return getBoolean("is_meet_feed");
    }

    public int getMeetLastStatus() {
        return getInt("meet_last_status");
    }

    /**
     * Online, the field is refreshed from "created_time" on each call, so after a switch to
     * offline the last online value stays until setCreatedTime replaces it.
     */
    public long getCreatedTime() {
        if (!offline) {
            createdTime = getLong("created_time");
        }
        return createdTime;
    }

    /**
     * Same refresh-then-return rule as getCreatedTime, with "updated_time".
     */
    public long getUpdatedTime() {
        if (!offline) {
            updatedTime = getLong("updated_time");
        }
        return updatedTime;
    }

    /**
     * The handle's binder id is the device id rather than this item's binderId, unlike the other
     * cached handles.
     */
    public UserBinder getMeet() {
        String id = getString("meet");
        if (!StringUtils.isEmpty(id)) {
            BaseEntity current = meet;
            if (current == null || !StringUtils.equals(current.getId(), id)) {
                meet = new UserBinder();
                meet.setId(id);
                meet.setBinderId(sdk.getDeviceId());
            }
        } else {
            meet = null;
        }
        return meet;
    }

    public String getMeetTopic() {
        return getString("meet_topic");
    }

    public long getMeetStartedTime() {
        return getLong("meet_started_time");
    }

    public long getMeetEndedTime() {
        return getLong("meet_ended_time");
    }

    public long getMeetScheduleStartTime() {
        return getLong("meet_schedule_start_time");
    }

    public long getMeetScheduleEndTime() {
        return getLong("meet_schedule_end_time");
    }

    /**
     * Built through BaseItem.createTransaction rather than a constructor, but cached by id like
     * the other handles.
     */
    public BaseItem getTransaction() {
        String id = getString("transaction");
        if (!StringUtils.isEmpty(id)) {
            BaseEntity current = transaction;
            if (current == null || !StringUtils.equals(current.getId(), id)) {
                transaction = BaseItem.createTransaction(binderId, id);
            }
        } else {
            transaction = null;
        }
        return transaction;
    }

    public String getEmailSubject() {
        return getString("email_subject");
    }

    /**
     * Keyed by this item's binder id rather than a property; the cached ref is replaced when the
     * binder id changes, and an empty binder id yields a new UserboardRef on every call.
     */
    public UserboardRef getUserboardRef() {
        String id = getBinderId();
        if (!StringUtils.isEmpty(id)) {
            UserboardRef current = userboardRef;
            if (current == null || !StringUtils.equals(id, current.getBinderId())) {
                userboardRef = new UserboardRef();
                userboardRef.setBinderId(id);
            }
        } else {
            userboardRef = new UserboardRef();
        }
        return userboardRef;
    }

    /**
     * Parses "display_status" as JSON; an empty value or malformed text (whose exception is
     * printed) both give an empty JSONObject, never null.
     */
    public JSONObject getDisplayStatus() {
        String result = getString("display_status");
        try {
            if (!StringUtils.isEmpty(result)) {
                return new JSONObject(result);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new JSONObject();
    }

    public int getTransactionStatus() {
        return getInt("transaction_status");
    }

    /**
     * Returns null rather than an empty list when "transaction_steps" is missing or holds no ids,
     * since the list is allocated only on the first id. Example: ids s1, s2 give two Participants
     * bound to this binder.
     */
    public List<BaseItem.Participant> getTransactionSteps() {
        List<BaseItem.Participant> result = null;
        ArrayList<String> ids = getStringList("transaction_steps");
        if (ids != null) {
            for (String id : ids) {
                BaseItem.Participant e = new BaseItem.Participant(binderId, id);
                if (result == null)
                    result = new ArrayList<>();
                result.add(e);
            }
        }
        return result;
    }

    /**
     * Same null-for-none rule as getTransactionSteps, building one TransactionStepLog per id of
     * "transaction_step_logs".
     */
    public List<BaseItem.TransactionStepLog> getTransactionStepLogs() {
        List<BaseItem.TransactionStepLog> result = null;
        ArrayList<String> ids = getStringList("transaction_step_logs");
        if (ids != null) {
            for (String id : ids) {
                BaseItem.TransactionStepLog e = new BaseItem.TransactionStepLog(binderId, id);
                if (result == null)
                    result = new ArrayList<>();
                result.add(e);
            }
        }
        return result;
    }

    public String getViewTokensToken() {
        return getString("view_tokens_token");
    }

    public String getTitle() {
        return getString("title");
    }

    /**
     * Reads "view_token_actor_file_as" and returns a new Member on every call, or null when that
     * id is empty.
     */
    public Member getViewTokenActor() {
        String id = getString("view_token_actor_file_as");
        Member result = null;
        if (!StringUtils.isEmpty(id)) {
            result = new Member();
            result.setId(id);
            result.setBinderId(binderId);
        }
        return result;
    }

    public String getDescription() {
        return null;
    }

    /**
     * Returns the ID of current user.
     *
     * @return the ID of current user.
     */
    public String getCurrentUserId() {
        return getString("current_user_id");
    }

    /**
     * Returns the Token of current user.
     *
     * @return the Token of current user.
     */
    public String getCurrentUserToken() {
        return getString("current_user_token");
    }

    /**
     * Returns the ID of actor.
     *
     * @return the user ID
     */
    public String getActorId() {
        // getActor returns null offline when no actor was set, and getId is called on the result.
        // Set an actor before calling this in offline mode.
        return getActor().getId();
    }

    /**
     * Returns the actor of this feed item.
     *
     * @return the actor.
     */
    public Member getActor() {
        // For feed type 1200 with a signature file in status 30, the actor comes from the signature file.
        if (getFeedType() == 1200) {
            SignatureFile signatureFile = getSignatureFile();
            if (signatureFile != null && signatureFile.getStatus() == 30) {
                return signatureFile.getOwner();
            }
        }

        // Stays null offline, so the warnings below log null as the id in that mode.
        String id = null;
        if (!offline) {
            id = getString("actor");
            if (!StringUtils.isEmpty(id)) {
                BaseEntity current = actor;
                if (current == null || !StringUtils.equals(current.getId(), id)) {
                    actor = new Member();
                    actor.setId(id);
                    actor.setBinderId(binderId);
                }
            } else {
                // Online, an empty "actor" still yields a blank Member, so callers get a non-null
                // value there.
                actor = new Member();
            }
        }

        // The three warnings record the id read, the mode and the feed type, which together show
        // which path left the actor unset.
        if (actor == null) {
            Log.w(TAG, "getActor(), id={}", id);
            Log.w(TAG, "getActor(), mIsOffline={}", offline);
            Log.w(TAG, "getActor(), feed type={}", getFeedType());
        }
        return actor;
    }

    /**
     * Offline only; the stored member is what getActor returns in offline mode unless the
     * signature-file rule applies first.
     */
    public void setActor(Member actor) {
        if (!offline) {
            throw new UnsupportedOperationException("The operation is only supported in offline mode.");
        }
        this.actor = actor;
    }

    public String getSenderEmail() {
        return getString("sender_email");
    }

    public long getTimestamp() {
        return getLong("timestamp");
    }

    public boolean isServerFeed() {
        return getBoolean("is_server_feed");
    }

    public String getSessionRecordingName() {
        return getString("session_recording_name");
    }

    public long getSessionRecordingSequence() {
        return getLong("session_recording_sequence");
    }

    public String getSessionRecordingUrl() {
        return getString("session_recording_url");
    }

    public long getFeedSequence() {
        return getLong("feed_sequence");
    }

    public int getStatus() {
        return getInt("status");
    }

    public List<BaseEntity> getReferenceItems() {
        List<BaseEntity> result = null;
        if (getFeedType() == 606) {
            TodoReference todoReference = getTodoReference();
            if (todoReference != null) {
                result = todoReference.getItems();
            }
        } else {
            FlowReference flowReference = getFlowReference();
            if (flowReference != null) {
                result = flowReference.getItems();
            }
        }
        return result;
    }

    /**
     * Returns the users which were affected by the action of the feed.
     *
     * @return the affected users.
     */
    public List<Member> getEffectedUsers() {
        // Same request shape as getPages for "effected_users"; each entry becomes a Member with
        // its id and this binder id, and the list stays empty on a failed response.
        final List<Member> users = new ArrayList<>();
        String requestId = UUID.randomUUID().toString();
        String targetId = binderId;
        ApiRequest apiRequest = new ApiRequest("RETRIEVE_LIST");
        apiRequest.setRequestId(requestId);
        apiRequest.setObjectId(targetId);
        apiRequest.setItemId(itemId);
        apiRequest.putData("property", "effected_users");
        sdk.execute(apiRequest, new ResultCallback() {
            @Override
            public void onComplete(JsonResponse resp, String requestId) {
                if (resp.getStatus() == JsonResponse.ResponseCode.SUCCESS) {
                    List<JsonData> memberList = resp.getData().getObjectList("effected_users");
                    if (memberList != null) {
                        for (JsonData item : memberList) {
                            BaseEntity selected = new Member();
                            selected.setId(item.getString("id"));
                            selected.setBinderId(binderId);
                            users.add((Member) selected);
                        }
                    }
                }
            }
        });
        return users;
    }

    /**
     * Returns the first user which was affected by the action of the feed.
     *
     * @return the first affect user.
     */
    public Member getFirstEffectedUser() {
        // Issues a new request on each call and returns null whenever the list is still empty when
        // getEffectedUsers returns.
        List<Member> users = getEffectedUsers();
        if (users != null && !users.isEmpty()) {
            return users.get(0);
        }
        return null;
    }

    public long getTodoDueDate() {
        return getLong("todo_due_date");
    }

    /**
     * False when getActor yields null, which happens only offline with no actor set; otherwise the
     * member's own isMyself decides.
     */
    public boolean isActorMyself() {
        UserEntity2 actor = getActor();
        if (actor == null) {
            return false;
        }
        return actor.isMyself();
    }

    public long getFlowDueDate() {
        return getLong("flow_due_date");
    }

    public boolean isMeetWithEmptyDisplayStatus() {
        // For type 1222, a missing, empty, unparseable or "{}" display status all give a
        // zero-length object and satisfy this check.
        return getFeedType() == 1222 && getDisplayStatus().length() == 0;

    }

    public boolean isMeetActive() {
        return getFeedType() == 1222 && getTransactionStatus() == 10;
    }

    public boolean isMeetDeleted() {
        return getBoolean("is_meet_deleted");
    }

    /**
     * Example: stage 10 with progress 0.25 gives 25.0; stage 30 gives 100 whatever the progress;
     * any other stage, including the default 0, gives 0.
     */
    public float getCompletionPercent() {
        final int COMPLETION_PERCENT_BASE = 100;
        float percent = 0.0f;
        // Stage 10 scales the progress, stage 30 counts as complete.
        switch (stage) {
            case 10:
                percent = COMPLETION_PERCENT_BASE * progress;
                break;
            case 30:
                percent = 100;
                break;
            default:
                break;
        }
        return percent;
    }

    public void setStage(int stage) {
        this.stage = stage;
    }

    public int getStage() {
        return stage;
    }

    public boolean isFavorite() {
        return getBoolean("is_favorite");
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }

    public boolean isOffline() {
        return offline;
    }

    /**
     * Switching mode clears no cached field, so after going offline the getters return the actor,
     * times and comments last derived online.
     */
    public void setOffline(boolean offline) {
        if (this.offline != offline) {
            this.offline = offline;
        }
    }

    /**
     * Offline only; getFeedType returns this value in offline mode and 0 until it is set.
     */
    public void setOfflineType(int type) {
        if (!offline) {
            throw new UnsupportedOperationException("The operation is only supported in offline mode.");
        }
        offlineType = type;
    }

    public int getFeedType() {
        if (offline) {
            return offlineType;
        }

        // A stored type of 0 cannot be told apart from "not read", so such items re-read "type" on
        // every call; a nonzero type is cached and later changes to the property are not seen.
        if (feedType == 0)
            feedType = getInt("type");
        return feedType;
    }

    /**
     * Offline only, because getCreatedTime overwrites the field from properties while online.
     */
    public void setCreatedTime(long time) {
        if (!offline) {
            throw new UnsupportedOperationException("The operation is only supported in offline mode.");
        }
        createdTime = time;
    }

    /**
     * Offline only, mirroring setCreatedTime for the updated time.
     */
    public void setUpdatedTime(long time) {
        if (!offline) {
            throw new UnsupportedOperationException("The operation is only supported in offline mode.");
        }
        updatedTime = time;
    }

    public String getSignatureName() {
        return getString("signature_name");
    }

    /**
     * Same id-keyed caching on "first_page"; an empty id clears the cached page.
     */
    public BinderPage getFirstPage() {
        String id = getString("first_page");
        if (!StringUtils.isEmpty(id)) {
            BaseEntity current = firstPage;
            if (current == null || !StringUtils.equals(current.getId(), id)) {
                firstPage = new BinderPage();
                firstPage.setId(id);
                firstPage.setBinderId(binderId);
            }
        } else {
            firstPage = null;
        }
        return firstPage;
    }

    public boolean isPositionCommentReply() {
        return super.getBoolean("is_position_comment_reply");
    }


    public BinderTodo getTodo() {
        String id = getString("todo");
        if (!StringUtils.isEmpty(id)) {
            BaseEntity current = todo;
            if (current == null || !StringUtils.equals(current.getId(), id)) {
                todo = new BinderTodo();
                todo.setId(id);
                todo.setBinderId(binderId);
            }
        } else {
            todo = null;
        }
        return todo;
    }

    public PostEntity getTodoComment() {
        String id = getString("todo_comment");
        if (!StringUtils.isEmpty(id)) {
            BaseEntity current = todoComment;
            if (current == null || !StringUtils.equals(current.getId(), id)) {
                todoComment = new PostEntity();
                todoComment.setId(id);
                todoComment.setBinderId(binderId);
            }
        } else {
            todoComment = null;
        }
        return todoComment;
    }

    /**
     * Mirrors getActor without the signature-file rule, reading "owner_delegate" instead.
     */
    public Member getOwnerDelegate() {
        String userId = null;
        // Same rule as getActor: online, a blank Member stands in for an empty id, so null is
        // only possible offline.
        if (!offline) {
            userId = getString("owner_delegate");
            if (!StringUtils.isEmpty(userId)) {
                BaseEntity current = ownerDelegate;
                if (current == null || !StringUtils.equals(current.getId(), userId)) {
                    ownerDelegate = new Member();
                    ownerDelegate.setId(userId);
                    ownerDelegate.setBinderId(binderId);
                }
            } else {
                ownerDelegate = new Member();
            }
        }

        // Logged under getDelegate labels, with the id read (null offline), the mode and the feed
        // type.
        if (ownerDelegate == null) {
            Log.w(TAG, "getDelegate(), id={}", userId);
            Log.w(TAG, "getDelegate(), mIsOffline={}", offline);
            Log.w(TAG, "getDelegate(), feed type={}", getFeedType());
        }
        return ownerDelegate;
    }

    /**
     * Cached by "feed_signature_signee"; an empty id clears it.
     */
    public SignatureRequest getSignatureSignee() {
        String id = getString("feed_signature_signee");
        if (!StringUtils.isEmpty(id)) {
            BaseEntity current = signatureSignee;
            if (current == null || !StringUtils.equals(current.getId(), id)) {
                signatureSignee = new SignatureRequest();
                signatureSignee.setId(id);
                signatureSignee.setBinderId(binderId);
            }
        } else {
            signatureSignee = null;
        }
        return signatureSignee;
    }

    public SignatureFile getSignatureFile() {
        // getActor reads this for feed type 1200. The cached SignatureFile is reused while the id
        // matches.
        String id = getString("feed_signature_file");
        if (!StringUtils.isEmpty(id)) {
            BaseEntity current = signatureFile;
            if (current == null || !StringUtils.equals(current.getId(), id)) {
                signatureFile = new SignatureFile();
                signatureFile.setId(id);
                signatureFile.setBinderId(binderId);
            }
        } else {
            signatureFile = null;
        }
        return signatureFile;
    }

    /**
     * Uses its own key and field so the original and current signature files can be held side by
     * side.
     */
    public SignatureFile getOriginalSignatureFile() {
        String id = getString("feed_original_signature_file");
        if (!StringUtils.isEmpty(id)) {
            BaseEntity current = originalSignatureFile;
            if (current == null || !StringUtils.equals(current.getId(), id)) {
                originalSignatureFile = new SignatureFile();
                originalSignatureFile.setId(id);
                originalSignatureFile.setBinderId(binderId);
            }
        } else {
            originalSignatureFile = null;
        }
        return originalSignatureFile;
    }

    /**
     * The item is online, so the offline-only setters throw on it unless setOffline(true) is
     * called first.
     */
    public static FeedItem createFeed(String feedId, String binderId) {
        FeedItem item = new FeedItem();
        item.setId(feedId);
        item.setBinderId(binderId);
        return item;
    }

    /**
     * The id of the feed's resource, or null.
     */
    public String getResourceId() {
        // Goes through getResource, so it also refreshes that cached handle.
        Attachment2 resource = getResource();
        return resource == null ? null : resource.getId();
    }

    /**
     * The bot that posted this feed, or null.
     */
    public Bot getBot() {
        // Builds a new Bot on every call with no caching; null when "bot" is empty.
        String id = getString("bot");
        if (StringUtils.isEmpty(id)) {
            return null;
        }
        Bot bot = new Bot();
        bot.setId(id);
        bot.setBinderId(binderId);
        return bot;
    }

    /**
     * The member a feed is about (invited, removed, given a role ...), or null.
     */
    public Member getTarget() {
        // New Member on every call, bound to this binder; null when "target" is empty.
        String id = getString("target");
        if (StringUtils.isEmpty(id)) {
            return null;
        }
        Member target = new Member();
        target.setId(id);
        target.setBinderId(binderId);
        return target;
    }

    /**
     * Who approved or declined a member request, or null.
     */
    public Member getReviewer() {
        // Same fresh-instance rule as getTarget, reading "reviewer".
        String id = getString("reviewer");
        if (StringUtils.isEmpty(id)) {
            return null;
        }
        Member reviewer = new Member();
        reviewer.setId(id);
        reviewer.setBinderId(binderId);
        return reviewer;
    }

    public int getDeletedFileCount() {
        return getInt("deleted_file_count");
    }

    /**
     * The key of a message that can still be recalled; empty otherwise.
     */
    public String getMessageKey() {
        return getString("message_key");
    }

    /**
     * When the meet session of this feed was recorded.
     */
    public long getMeetSession() {
        return getLong("meet_session");
    }

    /**
     * A message of the chat itself (type 102), rather than a comment on a flow.
     */
    public boolean isChatComment() {
        // Uses getFeedType, so offline items compare the type set through setOfflineType.
        return getFeedType() == 102;
    }

    public PostEntity getMeetComment() {
        return comment("meet_comment");
    }

    public PostEntity getSignatureComment() {
        return comment("signature_comment");
    }

    /**
     * Shared by getMeetComment and getSignatureComment: unlike the cached comment getters it
     * builds a fresh PostEntity on every call, or returns null when the key's id is empty.
     */
    private PostEntity comment(String key) {
        String id = getString(key);
        if (StringUtils.isEmpty(id)) {
            return null;
        }
        PostEntity comment = new PostEntity();
        comment.setId(id);
        comment.setBinderId(binderId);
        return comment;
    }

    /**
     * The flow this feed reminds of, which can be marked done.
     */
    public BinderInfo getReminder() {
        // Fresh BinderInfo on every call, bound to this binder; null when "reminder" is empty.
        String id = getString("reminder");
        if (StringUtils.isEmpty(id)) {
            return null;
        }
        BinderInfo reminder = new BinderInfo();
        reminder.setId(id);
        reminder.setBinderId(binderId);
        return reminder;
    }
}
