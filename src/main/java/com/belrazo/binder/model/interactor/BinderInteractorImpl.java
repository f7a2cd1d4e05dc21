/*
 * Drives a single binder through the SDK client. It subscribes to the board and to its members,
 * tags, transactions and waiting users, and it sends one-shot requests such as invites, renames,
 * signature steps and lookups. Each one-shot method builds an ApiRequest with a new random request
 * id, runs it with client.execute, and routes SUCCESS to callback.onCompleted and any other status
 * to callback.onError with the response's code and description. A subscription first registers a
 * handler under a stored id with client.subscribe, then uses client.send to send a request that
 * carries that same id. The handlers keep id-keyed maps in step with ADD, UPDATE and DELETE
 * operations and pass the changes to the listeners set through the setters, and cleanup() ends
 * every subscription.
 */
package com.belrazo.binder.model.interactor;

import android.os.Build;
import android.text.TextUtils;

import org.apache.commons.lang3.StringUtils;

import com.belrazo.binder.core.AccountProvider;
import com.belrazo.binder.core.BinderState;
import com.belrazo.binder.common.PendingState;
import com.belrazo.binder.core.factory.TodoFactory;
import com.belrazo.binder.model.entity.Attachment2;
import com.belrazo.binder.model.entity.BaseEntity;
import com.belrazo.binder.model.entity.BaseItem;
import com.belrazo.binder.model.entity.Binder;
import com.belrazo.binder.model.entity.BinderInfo;
import com.belrazo.binder.model.entity.BinderPage;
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
import com.belrazo.binder.model.vo.PrivilegesVO;
import com.belrazo.isdk.BinderSdk;
import com.belrazo.isdk.BinderSdk.ErrorCallback;
import com.belrazo.isdk.BinderSdk.ResultCallback;
import com.belrazo.isdk.json.ApiRequest;
import com.belrazo.isdk.json.JsonData;
import com.belrazo.isdk.json.JsonResponse;
import com.belrazo.isdk.json.JsonResponse.ResponseCode;
import com.belrazo.util.JsonHelper;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most requests read binder.getObjectId(), so the binder's object id must be set, through
 * setBinderIdAndSubscribe, setBoardAndSubscribe or a Binder passed in already carrying one, before
 * those methods are called. The constructors guarantee the binder object itself is never null, so
 * the null checks on binder in some methods only guard against that case.
 */
public class BinderInteractorImpl implements BinderInteractorContract {

    private static final String TAG = "BinderInteractorImpl";

    private Binder binder;
    /**
     * Member cache keyed by board-user id. handleMembersResponse clears and rebuilds it,
     * handleMembersUpdate edits it, and the typing and enter events add placeholder members to it,
     * so one id keeps mapping to the same Member instance across those paths.
     */
    private Map<String, Member> memberMap;
    /**
     * Waiting-room entries keyed by their server id. The list handler only adds ids that are
     * missing and never clears the map, so ids from an earlier load stay until a DELETE operation
     * removes them.
     */
    private Map<String, MeetRecording> waitingUserMap;
    /**
     * Transactions keyed by id. handleTransactionsResponse overwrites entries for ids it receives
     * without clearing others, and handleTransactionsUpdate adds or removes entries one operation
     * at a time.
     */
    private Map<String, BaseItem> transactionMap;
    /**
     * Unlike the other maps, this one is created at its declaration rather than in the
     * constructor. handleTagsResponse merges into it without clearing it, so a tag stays here
     * until a DELETE operation arrives for its id.
     */
    private Map<String, Tag> tagMap = new HashMap<>();

    /**
     * For all five ids, null or empty means there is no live subscription. Each unsubscribe helper
     * checks for that before it acts and resets the id to null afterwards, so calling a helper
     * twice does nothing the second time.
     */
    private String boardSubscribeId; //used to subscribe/unsubscribe the binder
    private String memberSubscribeId; //used to subscribe/unsubscribe the binder members
    private String roomUserSubscribeId; //used to subscribe/unsubscribe the room user
    private String transactionSubscribeId; //used to subscribe/unsubscribe the binder transactions
    private String tagSubscribeId; //used to subscribe/unsubscribe the binder tags

    /**
     * Null until the first subscribe response arrives. handleSubscribeResponse moves it to READY,
     * UPTODATE or MEET_UPTODATE, or to NONE on an error that carries no data, and cleanup() resets
     * it to null so that the next UPTODATE counts as a first load again.
     */
    private BinderState boardState;

    /**
     * Fetched once in the constructor from AccountProvider. Every request, subscription and local
     * query in this class goes through this single client.
     */
    private BinderSdk client;
    /**
     * Set by setListeners or setListener and cleared by cleanup(). Board state changes, board
     * events and member changes all go here, and each call site checks it for null first.
     */
    private BinderEventListener eventListener;
    /**
     * Receives only the incremental changes from subscribeTransactions. cleanup() does not clear
     * this listener.
     */
    private TransactionListener transactionListener;
    /**
     * Set only through setListeners; setListener passes null for it. It receives tag ADD, UPDATE
     * and DELETE batches, and cleanup() does not clear it.
     */
    private TagListener tagListener;
    /**
     * Receives waiting-user batches from subscribeRoomUsers and is reset to null by cleanup().
     */
    private RoomUserListener roomUserListener;

    /**
     * Static, so every instance shares this count. Each subscribeBoard call raises it by one and
     * each unsubscribeBoard call that holds an id lowers it by one. It is only written to the log.
     */
    private static int subscribeCount = 0;

    /**
     * Delegates to the main constructor with a new Binder that has no object id yet, so one of the
     * set...AndSubscribe methods has to supply the id.
     */
    public BinderInteractorImpl() {
        this(new Binder());
    }

    /**
     * A null argument is replaced with a new Binder, so binder is never null after construction.
     * The member, waiting-user and transaction maps start empty, and the tag map was already
     * created at its field.
     */
    public BinderInteractorImpl(Binder binder) {
        this.client = AccountProvider.getBinderSdk();

        this.binder = binder;
        if (binder == null) {
            this.binder = new Binder();
        }
        memberMap = new HashMap<String, Member>();
        waitingUserMap = new HashMap<String, MeetRecording>();
        transactionMap = new HashMap<String, BaseItem>();
    }

    /**
     * Turns each subscribe response into a state change and listener calls. A non-error response
     * reads data.state. READY sets READY and calls onBinderLoaded(false). UPTODATE calls
     * onBinderLoaded(true) if no earlier state was recorded (null or NONE), otherwise
     * onBinderUpToDate, then stores UPTODATE and completes the callback. MEET_UPTODATE only stores
     * its state and completes the callback. An ERROR response can still carry READY. It then sends
     * the listener call that matches the error code and always reports onError to the callback.
     */
    private void handleSubscribeResponse(JsonResponse resp,
                                         final Callback<BinderState> callback) {
        ResponseCode respCode = resp.getStatus();
        Log.i(TAG, "onSubscribeResponse(), code={}", respCode);
        JsonData data = resp.getData();
        // Every status except ERROR counts as usable here, so a response whose data is null
        // changes nothing and does not call the callback.
        if (respCode != ResponseCode.ERROR) {
            if (data != null) {
                final String state = data.getString("state");
                // READY does not complete the callback. A caller waiting on
                // setBinderIdAndSubscribe hears back only at UPTODATE, at MEET_UPTODATE or on an
                // error.
                if ("BOARD_STATE_READY".equals(state)) {
                    boardState = BinderState.READY;
                    if (eventListener != null) {
                        eventListener.onBinderLoaded(false);
                    }
                } else if ("BOARD_STATE_UPTODATE".equals(state)) {
                    Log.i(TAG, "onSubscribeResponse: mState={}", boardState);
                    if (eventListener != null) {
                        // This check reads the state as it was before this response. For example,
                        // the sequence null → READY → UPTODATE calls onBinderLoaded(false) and
                        // then onBinderUpToDate(), while a direct null → UPTODATE calls
                        // onBinderLoaded(true).
                        if (boardState == null || boardState == BinderState.NONE) {
                            eventListener.onBinderLoaded(true);
                        } else {
                            eventListener.onBinderUpToDate();
                        }
                    }
                    // The state is assigned after the listener calls so that the branch above
                    // still sees the previous value.
                    boardState = BinderState.UPTODATE;
                    if (callback != null) {
                        callback.onCompleted(boardState);
                    }
                } else if ("MEET_STATE_UPTODATE".equals(state)) {
                    boardState = BinderState.MEET_UPTODATE;
                    if (callback != null) {
                        callback.onCompleted(boardState);
                    }
                }
                // Board events are only handled on the non-error path and only when data is
                // present. Any "event" list that arrives on an error response is ignored.
                handleEvents(resp);
            }
        } else {  //Error response
            // An error that carries data but whose state is not READY leaves boardState unchanged.
            // Only an error without data resets it to NONE.
            if (data != null) {
                final String state = data.getString("state");
                if ("BOARD_STATE_READY".equals(state)) {
                    boardState = BinderState.READY;
                    if (eventListener != null) {
                        eventListener.onBinderLoaded(false);
                    }
                }
            } else {
                boardState = BinderState.NONE;
            }

            int errorCode = resp.getErrorCode();
            // Each numbered error code picks one listener method: 1001 goes to onSubscribeFailed,
            // 1002 and 3000 go to onBinderUnavailable, and 406 goes to onBinderNotAccessible. Any
            // other code reaches only the callback below.
            switch (errorCode) {
                case 1001:
                    if (eventListener != null) {
                        eventListener.onSubscribeFailed(resp.getErrorCode(), resp.getErrorDescription());
                    }
                    break;
                case 1002:
                case 3000:
                    if (eventListener != null) {
                        eventListener.onBinderUnavailable(resp.getErrorCode(), resp.getErrorDescription());
                    }
                    break;
                case 406:
                    if (eventListener != null) {
                        eventListener.onBinderNotAccessible(errorCode, resp.getErrorDescription());
                    }
                    break;
            }
            // The callback receives onError for every error response, in addition to any listener
            // call made above.
            if (callback != null) {
                callback.onError(resp.getErrorCode(), resp.getErrorDescription());
            }
        }
    }

    /**
     * Returns false if the binder has an owner who is marked external or inactive, and true
     * otherwise, including when there is no owner. inviteUsersWithOwnerCheck uses the result to
     * decide whether to look up org capabilities first.
     */
    private boolean canSendInvites() {
        boolean isBinderOwnerExternal = false;
        boolean isBinderOwnerInactive = false;
        Binder binder = this.binder;
        if (binder != null) {
            Member binderOwner = binder.getOwner();
            // A null owner leaves both flags false, so a binder with no owner is still allowed to
            // send invites.
            isBinderOwnerExternal =
                    ((binderOwner != null) && binderOwner.isExternal() ? true : false);
            isBinderOwnerInactive =
                    ((binderOwner != null) && binderOwner.isInactive() ? true : false);
        }

        if (isBinderOwnerExternal || isBinderOwnerInactive) {
            return false;
        }
        return true;
    }

    /**
     * Sends all invitees in one BOARD_INVITE request, so the callback fires once for the whole
     * batch. sendSeparatedInvites is the per-invitee alternative.
     */
    private void sendInvites(final InviteesVO invitees, final int accessType, final String message,
                             final boolean emailOff, final boolean inviteDirectly, final Callback<Void> callback) {
        Log.i(TAG, "sendInvites()");
        ApiRequest req = new ApiRequest("BOARD_INVITE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        // Requests for a board that the client reports as local are flagged local on the request
        // itself.
        if (client.isLocalBoard(binder.getObjectId())) {
            req.setLocal(true);
        }
        // access_type, email_off and invite_directly are always sent. Each list of ids is added
        // only when it is non-null and non-empty, so an empty list leaves its key out of the
        // payload instead of sending [].
        req.putData("access_type", accessType);
        List<String> emails = invitees.getEmails();
        if (emails != null && !emails.isEmpty()) {
            req.putData("emails", emails);
        }
        List<String> userIds = invitees.getUserIds();
        if (userIds != null && !userIds.isEmpty()) {
            req.putData("user_ids", userIds);
        }
        List<String> uniqueIds = invitees.getUniqueIds();
        if (uniqueIds != null && !uniqueIds.isEmpty()) {
            req.putData("unique_ids", uniqueIds);
        }
        List<String> teamIds = invitees.getTeamIds();
        if (teamIds != null && !teamIds.isEmpty()) {
            req.putData("team_ids", teamIds);
        }
        if (!StringUtils.isEmpty(message)) {
            req.putData("message", message);
        }
        // Regroups the org-id-to-unique-ids map into a list with one entry per org. For example,
        // {o1:[u1,u2], o2:[u3]} becomes [{org_id:o1, unique_ids:[u1,u2]}, {org_id:o2,
        // unique_ids:[u3]}], and the order follows the map's key set.
        Map<String, List<String>> orgUniqueIds = invitees.getOrgUniqueIds();
        if (orgUniqueIds != null && !orgUniqueIds.isEmpty()) {
            List<Map<String, Object>> crossOrgUniqueIds = new ArrayList<Map<String, Object>>();
            Set<String> keys = orgUniqueIds.keySet();
            for (String key : keys) {
                Map<String, Object> orgInvitees = new HashMap<String, Object>();
                orgInvitees.put("org_id", key);
                orgInvitees.put("unique_ids", orgUniqueIds.get(key));
                crossOrgUniqueIds.add(orgInvitees);
            }
            // Below API level KITKAT the list is turned into a JSON string with
            // JsonHelper.stringify before it is attached; from KITKAT up the list object itself is
            // put in the request.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                req.putData("cross_org_unique_ids", JsonHelper.stringify(crossOrgUniqueIds));
            } else {
                req.putData("cross_org_unique_ids", crossOrgUniqueIds);
            }
        }

        req.putData("email_off", emailOff);
        req.putData("invite_directly", inviteDirectly);
        Log.i(TAG, "sendInvites(), request={}", req);
        // A null callback is allowed. The request still runs, and its result is dropped.
        client.execute(req, new ResultCallback() {
            @Override
            public void onComplete(JsonResponse resp, String tag) {
                if (resp.getStatus() == ResponseCode.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Sends one sendInvite request for every single invitee, so the shared callback can fire many
     * times. For example, two emails, one user id and an org with three unique ids make six
     * requests and up to six onCompleted or onError calls, in whatever order the responses arrive.
     */
    private void sendSeparatedInvites(final InviteesVO invitees, final int accessType, final String message,
                                      final boolean emailOff, final boolean inviteDirectly, final Callback<Void> callback) {
        Log.i(TAG, "sendSeparatedInvites()");

        List<String> emails = invitees.getEmails();
        if (emails != null && !emails.isEmpty()) {
            Iterator<String> iter = emails.iterator();
            while (iter.hasNext()) {
                String email = iter.next();
                // Each request carries a one-element list in the matching slot and nulls in the
                // other slots, and sendInvite leaves null slots out of the payload.
                sendInvite(Arrays.asList(email), null, null, null
                        , null, accessType, message, emailOff, inviteDirectly, callback);
            }
        }

        List<String> userIds = invitees.getUserIds();
        if (userIds != null && !userIds.isEmpty()) {
            Iterator<String> iter = userIds.iterator();
            while (iter.hasNext()) {
                String userId = iter.next();
                sendInvite(null, Arrays.asList(userId), null, null
                        , null, accessType, message, emailOff, inviteDirectly, callback);
            }
        }

        List<String> uniqueIds = invitees.getUniqueIds();
        if (uniqueIds != null && !uniqueIds.isEmpty()) {
            Iterator<String> iter = uniqueIds.iterator();
            while (iter.hasNext()) {
                String uniqueId = iter.next();
                sendInvite(null, null, Arrays.asList(uniqueId), null
                        , null, accessType, message, emailOff, inviteDirectly, callback);
            }
        }

        List<String> teamIds = invitees.getTeamIds();
        if (teamIds != null && !teamIds.isEmpty()) {
            Iterator<String> iter = teamIds.iterator();
            while (iter.hasNext()) {
                String teamId = iter.next();
                sendInvite(null, null, null, Arrays.asList(teamId)
                        , null, accessType, message, emailOff, inviteDirectly, callback);
            }
        }

        Map<String, List<String>> orgUniqueIds = invitees.getOrgUniqueIds();
        if (orgUniqueIds != null && !orgUniqueIds.isEmpty()) {
            Set<String> orgKeys = orgUniqueIds.keySet();
            for (String orgKey : orgKeys) {
                List<String> uniqueIdss = orgUniqueIds.get(orgKey);
                if (uniqueIdss != null && !uniqueIdss.isEmpty()) {
                    // Each cross-org unique id gets its own single-entry list holding its org id,
                    // so an org with several ids is split into several requests.
                    for (String uniqueId : uniqueIdss) {
                        List<Map<String, Object>> crossOrgUniqueIds = new ArrayList<Map<String, Object>>();
                        Map<String, Object> orgInvitees = new HashMap<String, Object>();
                        orgInvitees.put("org_id", orgKey);
                        orgInvitees.put("unique_ids", Arrays.asList(uniqueId));
                        crossOrgUniqueIds.add(orgInvitees);
                        sendInvite(null, null, null, null, crossOrgUniqueIds
                                , accessType, message, emailOff, inviteDirectly, callback);
                    }
                }
            }
        }
    }

    /**
     * Sends UNSUBSCRIBE_BOARD under the same request id that was used to subscribe, without a
     * result callback. It then removes the local handler, clears the id and lowers the shared
     * count, so a second call does nothing.
     */
    private void unsubscribeBoard() {
        if (!StringUtils.isEmpty(boardSubscribeId)) {
            ApiRequest req = new ApiRequest("UNSUBSCRIBE_BOARD");
            req.setObjectId(binder.getObjectId());
            req.setRequestId(boardSubscribeId);
            client.execute(req, null);
            Log.i(TAG, "cleanup(), mBinderSubscribeRequestId={}", boardSubscribeId);
            client.unsubscribe(boardSubscribeId);
            boardSubscribeId = null;
            --subscribeCount;
            Log.i(TAG, "unsubscribe(), mSubscribeCount={}", subscribeCount);
        }
    }

    /**
     * Only the local handler is removed here; unlike unsubscribeBoard, no request is sent to the
     * server.
     */
    private void unsubscribeMembers() {
        if (!StringUtils.isEmpty(memberSubscribeId)) {
            client.unsubscribe(memberSubscribeId);
            memberSubscribeId = null;
        }
    }

    /**
     * Registers the subscribe handler only when no board subscription id exists yet, so a second
     * call reuses the existing id and handler. However, each call still sends SUBSCRIBE_BOARD and
     * raises the shared count.
     */
    private void subscribeBoard(final Callback<BinderState> callback) {
        if (StringUtils.isEmpty(boardSubscribeId)) {
            boardSubscribeId = UUID.randomUUID().toString();
            // Both the success and the failure path go to handleSubscribeResponse, which tells
            // them apart by the response status.
            client.subscribe(boardSubscribeId, new ErrorCallback() {

                @Override
                public void onComplete(JsonResponse resp, String tag) {
                    handleSubscribeResponse(resp, callback);
                }

                @Override
                public void onFailure(JsonResponse resp, String tag) {
                    handleSubscribeResponse(resp, callback);
                }
            });
        }
        // Sent with client.send under the subscription id instead of client.execute, so every
        // response arrives through the handler registered above.
        ApiRequest req = new ApiRequest("SUBSCRIBE_BOARD");
        req.setObjectId(binder.getObjectId());
        req.setRequestId(boardSubscribeId);
        req.setSubscribe(true);
        Log.i(TAG, "subscribe(), req={}", req);
        client.send(req);

        ++subscribeCount;
        Log.i(TAG, "subscribe(), mSubscribeCount={}", subscribeCount);
    }

    /**
     * Same pattern as unsubscribeMembers: the handler is dropped locally and the id is cleared, so
     * a later subscribeRoomUsers starts with a new id.
     */
    private void unsubscribeRoomUsers() {
        if (!StringUtils.isEmpty(roomUserSubscribeId)) {
            client.unsubscribe(roomUserSubscribeId);
            roomUserSubscribeId = null;
        }
    }

    /**
     * Called at the start of subscribeTags, so a tag subscription that is already running is
     * replaced rather than doubled.
     */
    private void unsubscribeTags() {
        if (!StringUtils.isEmpty(tagSubscribeId)) {
            client.unsubscribe(tagSubscribeId);
            tagSubscribeId = null;
        }
    }

    /**
     * Called at the start of subscribeTransactions and again from cleanup(). When no id is stored
     * it does nothing.
     */
    private void unsubscribeTransactions() {
        if (!StringUtils.isEmpty(transactionSubscribeId)) {
            client.unsubscribe(transactionSubscribeId);
            transactionSubscribeId = null;
        }
    }

    /**
     * Walks the "event" list of a board response and maps each event name to a listener call. A
     * null response, missing data, a missing event key or a null list all end quietly with no
     * listener call.
     */
    private void handleEvents(JsonResponse resp) {
        if (resp == null) {
            Log.w(TAG, "handleEvents(), no response content!");
            return;
        }
        JsonData data = resp.getData();
        if (data == null || !data.has("event")) {
            return;
        }
        List<JsonData> events = data.getObjectList("event");
        if (events == null) {
            return;
        }
        Iterator<JsonData> iterEvent = events.iterator();
        while (iterEvent.hasNext()) {
            JsonData event = iterEvent.next();
            // Event names that none of the branches below match are skipped without any notice.
            final String eventName = event.getString("name");
            if ("BOARD_THUMBNAIL_UPDATED".equals(eventName)) {
                if (eventListener != null) {
                    eventListener.onThumbnailUpdated();
                }
            } else if ("BOARD_NAME_UPDATED".equals(eventName) ||
                    "BOARD_UPDATED".equals(eventName)) {
                if (eventListener != null) {
                    eventListener.onBinderUpdated();
                }
            } else if ("BOARD_USER_IS_TYPING".equals(eventName)) {
                // Without a listener the event is skipped completely, so no placeholder member is
                // cached for it.
                if (eventListener != null) {
                    String userId = event.getString("boarduser_id"); //boarduser id!
                    long ts = event.getLong("timestamp");
                    Member member = memberMap.get(userId);
                    // Looks up the typist by board-user id and creates a bare Member carrying only
                    // that id and the binder's object id when it is not cached yet. Later lookups
                    // for the same id then get the same instance.
                    if (member == null) {
                        member = new Member();
                        member.setId(userId);
                        member.setObjectId(binder.getObjectId());
                        memberMap.put(userId, member);
                    }
                    eventListener.onMemberTyping(member, ts);
                }
            } else if ("BOARD_DELETED".equals(eventName)) {
                if (eventListener != null) {
                    eventListener.onBinderDeleted();
                }
            } else if ("BOARD_USER_ENTER_BOARD".equals(eventName)) {
                if (eventListener != null) {
                    String userId = event.getString("boarduser_id"); //boarduser id!
                    Member member = memberMap.get(userId);
                    if (member == null) {
                        member = new Member();
                        member.setId(userId);
                        member.setObjectId(binder.getObjectId());
                        memberMap.put(userId, member);
                    }
                    // The entry event is wrapped with its timestamp in a SyncState, using the same
                    // member cache lookup as the typing event.
                    SyncState ss = new SyncState();
                    ss.member = member;
                    ss.timestamp = event.getLong("timestamp");
                    eventListener.onMemberEntered(ss);
                }
            } else if ("BOARD_ROUTING_STATUS_UPDATED".equals(eventName)) {
                if (eventListener != null) {
                    eventListener.onRoutingStatusUpdated();
                }
            }
        }
    }

    /**
     * Handles a full member list. On SUCCESS it clears memberMap and rebuilds it from data.users,
     * then completes the callback with a new list of the map's values, which come in HashMap order
     * rather than server order. On any other status it reports onError. A null response returns
     * without calling the callback.
     */
    private void handleMembersResponse(JsonResponse resp,
                                       final Callback<List<Member>> callback, boolean all) {
        if (resp == null) {
            Log.w(TAG, "handleMembersResponse(), no response");
            return;
        }
        if (resp.getStatus() == ResponseCode.SUCCESS) {
            JsonData data = resp.getData();
            List<JsonData> users = data.getObjectList("users");
            // Clearing here means members left out of this list are dropped, and a placeholder
            // added by a typing or enter event is replaced by a new instance.
            memberMap.clear();
            if (users != null) {
                Iterator<JsonData> iter = users.iterator();
                while (iter.hasNext()) {
                    JsonData member = iter.next();
                    String userId = member.getString("id");
                    Member bu = memberMap.get(userId);
                    // A duplicate id in the same list keeps its first Member and skips the later
                    // ones.
                    if (bu != null) {
                        continue;
                    }
                    bu = new Member();
                    bu.setId(userId);
                    bu.setObjectId(binder.getObjectId());
                    // When all is true, a member whose role reads 100 is left out of both the map
                    // and the returned list; when all is false, nobody is filtered.
                    if (all && bu.getRole() == 100) {
                        continue;
                    }
                    memberMap.put(userId, bu);
                }
            }
            if (callback != null) {
                List<Member> objects =
                        new ArrayList<Member>(memberMap.values());
                callback.onCompleted(objects);
            }
        } else {
            if (callback != null) {
                callback.onError(resp.getErrorCode(), resp.getErrorDescription());
            }
        }
    }

    /**
     * Applies one batch of incremental member changes. Each user entry carries an operation, and
     * the affected members are collected into added, updated and removed lists. The listener is
     * then called once per non-empty list, in the order added, updated, removed. A non-SUCCESS
     * status does nothing.
     */
    private void handleMembersUpdate(JsonResponse resp, boolean all) {
        if (resp == null) {
            Log.w(TAG, "handleMembersUpdate(), no response");
            return;
        }
        if (resp.getStatus() == ResponseCode.SUCCESS) {
            List<Member> updatedMembers = new ArrayList<Member>();
            List<Member> addedMembers = new ArrayList<Member>();
            List<Member> removedMembers = new ArrayList<Member>();
            JsonData data = resp.getData();
            List<JsonData> users = data.getObjectList("users");
            if (users != null) {
                Iterator<JsonData> iter = users.iterator();
                while (iter.hasNext()) {
                    JsonData member = iter.next();
                    String userId = member.getString("id");
                    String operationStr = member.getString("operation");
                    // ADD creates a Member only for an unknown id. A member that is already cached
                    // is reported as added again without being replaced.
                    if ("ADD".equals(operationStr)) {
                        Member bu = memberMap.get(userId);
                        if (bu == null) {
                            bu = new Member();
                            bu.setId(userId);
                            bu.setObjectId(binder.getObjectId());
                            // This is the same role-100 filter as in the list handler: with all
                            // set, such a member is not cached, and the check below also keeps it
                            // out of the added list.
                            if ((!all) || (bu.getRole() != 100)) {
                                memberMap.put(userId, bu);
                            }
                        }
                        if ((all) && (bu.getRole() == 100)) {
                            continue;
                        }
                        addedMembers.add(bu);
                    } else if ("UPDATE".equals(operationStr)) {
                        Member bu = memberMap.get(userId);
                        if (bu != null && (!all || (bu.getRole() != 100))) {
                            updatedMembers.add(bu);
                        }
                    } else if ("DELETE".equals(operationStr)) {
                        Member bu = memberMap.remove(userId);
                        if (bu != null) {
                            removedMembers.add(bu);
                        }
                    }
                }
            }
            if (eventListener != null) {
                if (!addedMembers.isEmpty()) {
                    eventListener.onMembersAdded(addedMembers);
                }
                if (!updatedMembers.isEmpty()) {
                    eventListener.onMembersUpdated(updatedMembers);
                }
                if (!removedMembers.isEmpty()) {
                    eventListener.onMembersRemoved(removedMembers);
                }
            }
        }
    }

    /**
     * Handles the full tag list on success. Each tag id is merged into tagMap, and the callback
     * receives all cached tags, including ones kept from earlier loads. When data or its tags list
     * is null, the callback is not called on the success path.
     */
    private void handleTagsResponse(JsonResponse resp,
                                    final Callback<List<Tag>> callback) {
        if (resp == null) {
            Log.w(TAG, "handleTagsResponse: no response content!");
            return;
        }
        // Success is read through isSuccess() here, while the member and transaction handlers
        // compare getStatus() with SUCCESS.
        if (resp.isSuccess()) {
            JsonData data = resp.getData();
            if (data != null) {
                List<JsonData> tagItems = data.getObjectList("tags");
                if (tagItems != null) {
                    Iterator<JsonData> iter = tagItems.iterator();
                    while (iter.hasNext()) {
                        JsonData item = iter.next();
                        Tag tag = new Tag();

                        final String tagId = item.getString("id");
                        tag.setId(tagId);
                        tag.setObjectId(binder.getObjectId());
                        tagMap.put(tagId, tag);
                    }
                    if (callback != null) {
                        List<Tag> objects =
                                new ArrayList<Tag>(tagMap.values());
                        callback.onCompleted(objects);
                    }
                }
            }
        } else if (callback != null) {
            callback.onError(resp.getErrorCode(), resp.getErrorDescription());
        }
    }

    /**
     * Applies incremental tag operations in the same way as the member update, without any role
     * filter. ADD reuses a cached tag or creates one, UPDATE reports only known tags, and DELETE
     * removes a tag and reports it only if it was present.
     */
    private void handleTagsUpdate(JsonResponse resp) {
        if (resp == null) {
            Log.w(TAG, "handleTagsUpdate: no response content!");
            return;
        }
        if (resp.isSuccess()) {
            JsonData data = resp.getData();
            if (data != null) {
                List<JsonData> tagItems = data.getObjectList("tags");
                if (tagItems != null) {
                    List<Tag> updatedTags = new ArrayList<>();
                    List<Tag> addedTags = new ArrayList<>();
                    List<Tag> removedTags = new ArrayList<>();

                    Iterator<JsonData> iter = tagItems.iterator();
                    while (iter.hasNext()) {
                        JsonData item = iter.next();
                        final String tagId = item.getString("id");
                        final String operationStr = item.getString("operation");
                        if ("ADD".equals(operationStr)) {
                            Tag tag = tagMap.get(tagId);
                            if (tag == null) {
                                tag = new Tag();
                                tag.setId(tagId);
                                tag.setObjectId(binder.getObjectId());
                                tagMap.put(tagId, tag);
                            }
                            addedTags.add(tag);
                        } else if ("UPDATE".equals(operationStr)) {
                            Tag tag = tagMap.get(tagId);
                            if (tag != null) {
                                updatedTags.add(tag);
                            }
                        } else if ("DELETE".equals(operationStr)) {
                            Tag tag = tagMap.remove(tagId);
                            if (tag != null) {
                                removedTags.add(tag);
                            }
                        }
                    }

                    // tagListener is only called for non-empty batches, in the order added,
                    // updated, removed.
                    if (tagListener != null) {
                        if (!addedTags.isEmpty()) {
                            tagListener.onTagsAdded(addedTags);
                        }
                        if (!updatedTags.isEmpty()) {
                            tagListener.onTagsUpdated(updatedTags);
                        }
                        if (!removedTags.isEmpty()) {
                            tagListener.onTagsRemoved(removedTags);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the full transaction list. For each id a fresh BaseItem from BaseItem.create
     * replaces any cached one, and entries not in this list are kept. On success the callback gets
     * all cached values; on any other status it gets onError.
     */
    private void handleTransactionsResponse(JsonResponse resp,
                                            final Callback<List<BaseItem>> callback) {
        if (resp == null) {
            Log.w(TAG, "handleTransResponse(), no response");
            return;
        }
        if (resp.getStatus() == ResponseCode.SUCCESS) {
            JsonData data = resp.getData();
            List<JsonData> transactionItems = data.getObjectList("transactions");
            if (transactionItems != null) {
                Iterator<JsonData> iter = transactionItems.iterator();
                while (iter.hasNext()) {
                    JsonData item = iter.next();
                    final String transactionId = item.getString("id");
                    BaseItem tranasction = BaseItem.create(binder.getObjectId(), transactionId);
                    transactionMap.put(transactionId, tranasction);
                }
            }
            if (callback != null) {
                List<BaseItem> objects =
                        new ArrayList<BaseItem>(transactionMap.values());
                callback.onCompleted(objects);
            }
        } else {
            if (callback != null) {
                callback.onError(resp.getErrorCode(), resp.getErrorDescription());
            }
        }
    }

    /**
     * Applies incremental transaction operations. ADD reuses or creates an item, UPDATE only
     * reports known ids, and DELETE reports an id only if it was removed. transactionListener is
     * then called for each non-empty list, in the order added, updated, removed.
     */
    private void handleTransactionsUpdate(JsonResponse resp) {
        if (resp == null) {
            Log.w(TAG, "handleTransUpdates(), no response");
            return;
        }
        if (resp.getStatus() == ResponseCode.SUCCESS) {
            List<BaseItem> updatedTransactions = new ArrayList<BaseItem>();
            List<BaseItem> addedTransactions = new ArrayList<BaseItem>();
            List<BaseItem> removedTransactions = new ArrayList<BaseItem>();
            JsonData data = resp.getData();
            List<JsonData> transactionItems = data.getObjectList("transactions");
            if (transactionItems != null) {
                Iterator<JsonData> iter = transactionItems.iterator();
                while (iter.hasNext()) {
                    JsonData item = iter.next();
                    final String transactionId = item.getString("id");
                    String operationStr = item.getString("operation");
                    if ("ADD".equals(operationStr)) {
                        BaseItem transaction = transactionMap.get(transactionId);
                        if (transaction == null) {
                            transaction = BaseItem.create(binder.getObjectId(), transactionId);
                            transactionMap.put(transactionId, transaction);
                        }
                        addedTransactions.add(transaction);
                    } else if ("UPDATE".equals(operationStr)) {
                        BaseItem transaction = transactionMap.get(transactionId);
                        if (transaction != null) {
                            updatedTransactions.add(transaction);
                        }
                    } else if ("DELETE".equals(operationStr)) {
                        BaseItem transaction = transactionMap.remove(transactionId);
                        if (transaction != null) {
                            removedTransactions.add(transaction);
                        }
                    }
                }
            }
            if (transactionListener != null) {
                if (!addedTransactions.isEmpty()) {
                    transactionListener.onTransactionsAdded(addedTransactions);
                }
                if (!updatedTransactions.isEmpty()) {
                    transactionListener.onTransactionsUpdated(updatedTransactions);
                }
                if (!removedTransactions.isEmpty()) {
                    transactionListener.onTransactionsRemoved(removedTransactions);
                }
            }
        }
    }

    /**
     * Handles the full waiting-user list. Unknown ids become MeetRecording objects bound to the
     * shared client and the binder's object id, and known ids keep their existing instance. On
     * success the callback gets every cached entry.
     */
    private void handleWaitingUsersResponse(JsonResponse resp,
                                            final Callback<List<MeetRecording>> callback) {
        if (resp == null) {
            Log.w(TAG, "handleWaitingUsersResponse(), no response");
            return;
        }
        if (resp.getStatus() == ResponseCode.SUCCESS) {
            JsonData data = resp.getData();
            List<JsonData> waitingUserItems = data.getObjectList("waiting_users");
            if (waitingUserItems != null) {
                Iterator<JsonData> iter = waitingUserItems.iterator();
                while (iter.hasNext()) {
                    JsonData item = iter.next();
                    final String id = item.getString("id");
                    MeetRecording meet = waitingUserMap.get(id);
                    if (meet != null) {
                        continue;
                    }
                    meet = new MeetRecording(client, binder.getObjectId(), id);
                    waitingUserMap.put(id, meet);
                }
            }
            if (callback != null) {
                List<MeetRecording> objects =
                        new ArrayList<>(waitingUserMap.values());
                callback.onCompleted(objects);
            }
        } else {
            if (callback != null) {
                callback.onError(resp.getErrorCode(), resp.getErrorDescription());
            }
        }
    }

    /**
     * Applies incremental waiting-user operations with the same ADD, UPDATE and DELETE rules as
     * the tag and transaction updates, then calls roomUserListener for each non-empty batch.
     */
    private void handleWaitingUsersUpdate(JsonResponse resp) {
        if (resp == null) {
            Log.w(TAG, "handleWaitingUsersUpdate(), no response");
            return;
        }
        if (resp.getStatus() == ResponseCode.SUCCESS) {
            List<MeetRecording> updatedWaitingUsers = new ArrayList<>();
            List<MeetRecording> addedWaitingUsers = new ArrayList<>();
            List<MeetRecording> removedWaitingUsers = new ArrayList<>();
            JsonData data = resp.getData();

            List<JsonData> waitingUserItems = data.getObjectList("waiting_users");
            if (waitingUserItems != null) {
                Iterator<JsonData> iter = waitingUserItems.iterator();
                while (iter.hasNext()) {
                    JsonData item = iter.next();
                    final String id = item.getString("id");
                    String operationStr = item.getString("operation");
                    if ("ADD".equals(operationStr)) {
                        MeetRecording meet = waitingUserMap.get(id);
                        if (meet == null) {
                            meet = new MeetRecording(client, binder.getObjectId(), id);
                            waitingUserMap.put(id, meet);
                        }
                        addedWaitingUsers.add(meet);
                    } else if ("UPDATE".equals(operationStr)) {
                        MeetRecording meet = waitingUserMap.get(id);
                        if (meet != null) {
                            updatedWaitingUsers.add(meet);
                        }
                    } else if ("DELETE".equals(operationStr)) {
                        MeetRecording meet = waitingUserMap.remove(id);
                        if (meet != null) {
                            removedWaitingUsers.add(meet);
                        }
                    }
                }
            }
            if (roomUserListener != null) {
                if (!addedWaitingUsers.isEmpty()) {
                    roomUserListener.onRoomUsersAdded(addedWaitingUsers);
                }
                if (!updatedWaitingUsers.isEmpty()) {
                    roomUserListener.onRoomUsersUpdated(updatedWaitingUsers);
                }
                if (!removedWaitingUsers.isEmpty()) {
                    roomUserListener.onRoomUsersRemoved(removedWaitingUsers);
                }
            }
        }
    }

    /**
     * Finds the org id of the binder's owner and fetches that org group's capabilities, completing
     * the callback with a map. The map holds five boolean flags, three PrivilegesVO entries and,
     * if present, a key-to-value "tags" map. If no org id can be found, the callback gets
     * onError(404, "No binder owner") and no request is sent.
     */
    @Override
    public void fetchOwnerCapabilities(final Callback<Map<String, Object>> callback) {
        if (binder == null) {
            Log.w(TAG, "fetchOwnerCap: no binder object");
            if (callback != null) {
                callback.onError(404, "No binder object");
            }
            return;
        }
        String orgId = null;
        Member owner = binder.getOwner();
        // An owner with a non-empty id decides the org id by itself, even if that owner's org id
        // is null.
        if (owner != null && !TextUtils.isEmpty(owner.getId())) {
            orgId = owner.getOrgId();
        } else {
            // try binder org ids to get orgId
            List<String> orgIdz = new ArrayList<>();
            // Without an owner, the org ids of the members from getMembers(true) are collected as
            // a distinct list, with null counted as the empty string.
            List<Member> Members = binder.getMembers(true);
            if (Members != null) {
                for (Member user : Members) {
                    String newOrgId = user.getOrgId();
                    if (newOrgId == null) {
                        newOrgId = "";
                    }
                    if (!orgIdz.contains(newOrgId)) {
                        orgIdz.add(newOrgId);
                    }
                }
            }
            // if only one org id, use it
            if (orgIdz.size() == 1) {
                orgId = orgIdz.get(0);
            }
        }
        Log.i(TAG, "fetchOwnerCap: orgId={}", orgId);
        if (!StringUtils.isEmpty(orgId)) {
            // The map is created before the request and filled in the response callback. If the
            // response succeeds but has no data or no group_cap, it is delivered empty.
            final Map<String, Object> capabilities = new HashMap<>();

            final String reqId = UUID.randomUUID().toString();
            ApiRequest req = new ApiRequest("GET_ORG_GROUP_CAP");
            req.setRequestId(reqId);
            // This request is addressed to the client's device id rather than to the binder, and
            // the org id goes in as group_id.
            req.setObjectId(client.getDeviceId());
            req.putData("group_id", orgId);
            Log.i(TAG, "fetchOrgCap: req={}", req);
            client.execute(req, new ResultCallback() {

                @Override
                public void onComplete(JsonResponse resp, String reqId) {
                    Log.i(TAG, "onResponse: response={}", resp);
                    if (resp.getStatus() == ResponseCode.SUCCESS) {
                        JsonData data = resp.getData();
                        if (data != null) {
                            JsonData groupCap = data.getObject("group_cap");
                            if (groupCap != null) {
                                capabilities.put("has_branding", groupCap.getBoolean("has_branding"));
                                capabilities.put("has_board_owner_delegate", groupCap.getBoolean("has_board_owner_delegate"));
                                capabilities.put("is_board_delegate_option_enabled", groupCap.getBoolean("is_board_delegate_option_enabled"));
                                capabilities.put("hide_belrazo_logo", groupCap.getBoolean("hide_belrazo_logo"));
                                capabilities.put("has_sip", groupCap.getBoolean("has_sip"));

                                // Each privilege entry wraps the long value read from group_cap in
                                // a PrivilegesVO.
                                final PrivilegesVO boardOwnerPrivileges = new PrivilegesVO(
                                        groupCap.getLong("board_owner_privileges"));
                                capabilities.put("board_owner_privileges", boardOwnerPrivileges);

                                final PrivilegesVO boardEditorPrivileges = new PrivilegesVO(
                                        groupCap.getLong("board_editor_privileges"));
                                capabilities.put("board_editor_privileges", boardEditorPrivileges);

                                final PrivilegesVO boardViewerPrivileges = new PrivilegesVO(
                                        groupCap.getLong("board_viewer_privileges"));
                                capabilities.put("board_viewer_privileges", boardViewerPrivileges);

                                // "tags" arrives as a JSON string that is parsed into an object,
                                // and each key maps to its optString value. An empty string skips
                                // parsing and leaves out the "tags" key.
                                final String tagsJsonString = groupCap.getString("tags");
                                if (!StringUtils.isEmpty(tagsJsonString)) {
                                    try {
                                        // This local map has the same name as the tagMap field and
                                        // hides it, so the binder's tag cache is not touched here.
                                        final Map<String, String> tagMap = new HashMap<>();
                                        JSONObject tags = new JSONObject(tagsJsonString);
                                        final Iterator<String> tagKeys = tags.keys();
                                        while (tagKeys.hasNext()) {
                                            final String tagKey = tagKeys.next();
                                            final String tagValue = tags.optString(tagKey);
                                            tagMap.put(tagKey, tagValue);
                                        }
                                        if (!tagMap.isEmpty()) {
                                            capabilities.put("tags", tagMap);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                        if (callback != null) {
                            callback.onCompleted(capabilities);
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                        }
                    }
                }
            });
        } else {
            Log.w(TAG, "fetchOwnerCap: no binder owner");
            if (callback != null) {
                callback.onError(404, "No binder owner");
            }
        }
    }

    /**
     * Fetches the binder's bots and completes the callback with a Bot list holding only names and
     * URLs. On success the list is empty rather than null when no bots are returned.
     */
    @Override
    public void fetchBots(final Callback<List<Bot>> callback) {
        if (binder == null) {
            Log.w(TAG, "fetchBots: no binder object");
            if (callback != null) {
                callback.onError(404, "No binder object");
            }
            return;
        }
        ApiRequest req = new ApiRequest("BOARD_GET_BOTS");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        Log.i(TAG, "fetchBots: req={}", req);
        client.execute(req, new ResultCallback() {

            @Override
            public void onComplete(JsonResponse resp, String reqId) {
                Log.i(TAG, "onResponse: response={}", resp);
                if (resp.getStatus() == ResponseCode.SUCCESS) {
                    final List<Bot> bots = new ArrayList<>();
                    JsonData data = resp.getData();
                    if (data != null) {
                        List<JsonData> entities = data.getObjectList("bots");
                        if (entities != null) {
                            Iterator<JsonData> iter = entities.iterator();
                            while (iter.hasNext()) {
                                JsonData item = iter.next();
                                Bot bot = new Bot();
                                bot.setName(item.getString("name"));
                                bot.setUrl(item.getString("url"));
                                bots.add(bot);
                            }
                        }
                    }
                    if (callback != null) {
                        callback.onCompleted(bots);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Public single-request invite that takes each kind of invitee as its own list. Null or empty
     * lists are left out of the payload, and the cross-org list is sent exactly as given, after
     * being stringified below KITKAT. sendSeparatedInvites calls this once per invitee.
     */
    public void sendInvite(List<String> emails, List<String> userIds, List<String> uniqueIds,
                           List<String> teamIds, List<Map<String, Object>> crossOrgUniqueIds,
                           int accessType, final String message,
                           final boolean emailOff, final boolean inviteDirectly, final Callback<Void> callback) {
        Log.i(TAG, "sendInvite()");
        ApiRequest req = new ApiRequest("BOARD_INVITE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        if (client.isLocalBoard(binder.getObjectId())) {
            req.setLocal(true);
        }
        req.putData("access_type", accessType);
        if (emails != null && !emails.isEmpty()) {
            req.putData("emails", emails);
        }
        if (userIds != null && !userIds.isEmpty()) {
            req.putData("user_ids", userIds);
        }
        if (uniqueIds != null && !uniqueIds.isEmpty()) {
            req.putData("unique_ids", uniqueIds);
        }
        if (teamIds != null && !teamIds.isEmpty()) {
            req.putData("team_ids", teamIds);
        }
        if (!StringUtils.isEmpty(message)) {
            req.putData("message", message);
        }
        if (crossOrgUniqueIds != null && !crossOrgUniqueIds.isEmpty()) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                req.putData("cross_org_unique_ids", JsonHelper.stringify(crossOrgUniqueIds));
            } else {
                req.putData("cross_org_unique_ids", crossOrgUniqueIds);
            }
        }
        req.putData("email_off", emailOff);
        req.putData("invite_directly", inviteDirectly);
        Log.i(TAG, "sendInvite(), request={}", req);
        client.execute(req, new ResultCallback() {
            @Override
            public void onComplete(JsonResponse resp, String tag) {
                if (resp.getStatus() == ResponseCode.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Only subscribeTransactions updates reach this listener. The full list from that subscription
     * goes to the callback instead.
     */
    @Override
    public void setTransactionListener(TransactionListener listener) {
        transactionListener = listener;
    }

    /**
     * Starts a tag subscription. Incremental updates go through onComplete to handleTagsUpdate and
     * tagListener, while the full list handled on the onFailure path goes to handleTagsResponse
     * and the callback.
     */
    @Override
    public void subscribeTags(final Callback<List<Tag>> callback) {
        if (binder == null) {
            Log.w(TAG, "subscribeTags: <mBinder> cannot be null!");
            return;
        }

        // Any earlier tag subscription is dropped first, and then a new id is created and
        // registered before the request is sent.
        unsubscribeTags();
        tagSubscribeId = UUID.randomUUID().toString();
        client.subscribe(tagSubscribeId, new ErrorCallback() {
            @Override
            public void onComplete(JsonResponse resp, String tag) {
                handleTagsUpdate(resp);
            }

            @Override
            public void onFailure(JsonResponse resp, String tag) {
                handleTagsResponse(resp, callback);
            }
        });

        // The RETRIEVE_LIST request uses the subscription id as its request id and "tags" as the
        // property, so the responses come back to the handler registered above.
        ApiRequest req = new ApiRequest("RETRIEVE_LIST");
        req.setSubscribe(true);
        req.setRequestId(tagSubscribeId);
        req.setObjectId(binder.getObjectId());
        req.putData("property", "tags");

        Log.i(TAG, "subscribeTags: req={}", req);
        client.send(req);
    }

    /**
     * Marks the binder's feed as unread from the given feed's sequence number. feed must not be
     * null, because its sequence is read before the request is built.
     */
    @Override
    public void setFeedUnread(FeedItem feed, final Callback<Void> callback) {
        ApiRequest req = new ApiRequest("SET_FEED_UNREAD");
        req.setRequestId(UUID.randomUUID().toString());
        req.setType("SET_FEED_UNREAD");
        req.putData("feed_sequence", feed.getFeedSequence());
        req.setObjectId(binder.getObjectId());
        Log.i(TAG, "setFeedUnread(), req={}", req);
        client.execute(req, new ResultCallback() {

            @Override
            public void onComplete(JsonResponse resp, String tag) {
                if (resp.getStatus() == ResponseCode.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public Binder getBinder() {
        return binder;
    }

    /**
     * Starts a member subscription. onComplete applies incremental changes through
     * handleMembersUpdate, while onFailure passes the full list to handleMembersResponse and the
     * callback. all is captured for both handlers, so the role-100 filter stays the same for the
     * life of the subscription.
     */
    @Override
    public void subscribeMembers(final boolean all, final Callback<List<Member>> callback) {
        unsubscribeMembers();
        ApiRequest req = new ApiRequest("RETRIEVE_LIST");
        memberSubscribeId = UUID.randomUUID().toString();
        client.subscribe(memberSubscribeId, new ErrorCallback() {
            @Override
            public void onComplete(JsonResponse resp, String tag) {
                handleMembersUpdate(resp, all);
            }

            @Override
            public void onFailure(JsonResponse resp, String tag) {
                handleMembersResponse(resp, callback, all);
            }
        });
        req.setRequestId(memberSubscribeId);
        req.setObjectId(binder.getObjectId());
        req.setSubscribe(true);
        req.putData("property", "users");
        Log.i(TAG, "subscribeMembers(), req={}", req);
        client.send(req);
    }

    /**
     * cleanup() resets this listener, so it has to be set again after a cleanup before
     * waiting-user updates are delivered.
     */
    public void setRoomUserListener(RoomUserListener listener) {
        roomUserListener = listener;
    }

    /**
     * Sends the waiting user's id as the item id and the status constant's name as
     * waiting_user_status. A null status logs and returns without calling the callback, and user
     * must not be null.
     */
    public void setRoomUserStatus(MeetRecording user, PendingState status, final Callback<Void> callback) {
        if (status == null) {
            Log.w(TAG, "setRoomUserStatus: <status> cannot be null!");
            return;
        }
        ApiRequest req = new ApiRequest("UPDATE_WAITING_USER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(user.getId());
        req.setObjectId(binder.getObjectId());
        req.putData("waiting_user_status", status.name());
        Log.i(TAG, "setRoomUserStatus: req={}", req);
        client.execute(req, new ResultCallback() {

            @Override
            public void onComplete(JsonResponse resp, String tag) {
                if (resp.getStatus() == ResponseCode.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Starts a waiting-user subscription with the same layout as subscribeMembers: updates go to
     * roomUserListener through handleWaitingUsersUpdate, and the full list goes to the callback
     * through handleWaitingUsersResponse.
     */
    public void subscribeRoomUsers(final Callback<List<MeetRecording>> callback) {
        unsubscribeRoomUsers();
        ApiRequest req = new ApiRequest("RETRIEVE_LIST");
        roomUserSubscribeId = UUID.randomUUID().toString();
        client.subscribe(roomUserSubscribeId, new ErrorCallback() {

            @Override
            public void onComplete(JsonResponse resp, String tag) {
                handleWaitingUsersUpdate(resp);
            }

            @Override
            public void onFailure(JsonResponse resp, String tag) {
                handleWaitingUsersResponse(resp, callback);
            }
        });
        req.setRequestId(roomUserSubscribeId);
        req.setObjectId(binder.getObjectId());
        req.setSubscribe(true);
        req.putData("property", "waiting_users");
        Log.i(TAG, "subscribeRoomUsers(), req={}", req);
        client.send(req);
    }

    /**
     * Passed straight to the client for this binder's object id, with no request and no callback.
     */
    @Override
    public void setRecordingEnabled(boolean enabled) {
        client.setRecordingEnabled(binder.getObjectId(), enabled);
    }

    /**
     * Expels the member through BOARD_EXPEL_USER, sending the member's id as user_id. The local
     * memberMap is not changed here; the removal shows up through the member subscription if one
     * is active.
     */
    @Override
    public void removeMember(Member member, final Callback<Void> callback) {
        ApiRequest req = new ApiRequest("BOARD_EXPEL_USER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        req.putData("user_id", member.getId());
        Log.i(TAG, "removeMember(), req={}", req);
        client.execute(req, new ResultCallback() {

            @Override
            public void onComplete(JsonResponse resp, String tag) {
                if (resp.getStatus() == ResponseCode.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Updates a signature file's name, order number and sign-by-order flag. An empty name or order
     * number is left out of the request, while sign_by_order is always sent, so passing false
     * turns it off.
     */
    public void updateSignatureFile(FileEntity file, String name, String orderNumber,
                          boolean isOrder,final Callback<Void> callback) {
        ApiRequest req = new ApiRequest("UPDATE_BOARD_SIGNATURE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        req.setItemId(file.getId());
        if (!StringUtils.isEmpty(name)) {
            req.putData("name", name);
        }
        if(!StringUtils.isEmpty(orderNumber)) {
            req.putData("order_number", orderNumber);
        }
        req.putData("sign_by_order", isOrder);
        Log.i(TAG, "updateSignatureFile: req={}", req);
        client.execute(req, new ResultCallback() {
            @Override
            public void onComplete(JsonResponse resp, String tag) {
                if (resp.getStatus() == ResponseCode.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Reads the binder id from the binder entity, which the Binder may resolve differently from
     * the object id used in requests.
     */
    @Override
    public String getBinderId() {
        return binder.getBinderId();
    }

    /**
     * Uploads a cover image from the given path. The local-board flag is set the same way as for
     * invites, and an empty cover name is left out of the request.
     */
    @Override
    public void uploadBoardCover(String coverPath, String coverName, Callback<Void> callback) {
        ApiRequest req = new ApiRequest("UPLOAD_BOARD_COVER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        if (client.isLocalBoard(binder.getObjectId())) {
            req.setLocal(true);
        }
        req.putData("cover_path", coverPath);
        if (!StringUtils.isEmpty(coverName)) {
            req.putData("cover_name", coverName);
        }
        client.execute(req, new ResultCallback() {

            @Override
            public void onComplete(JsonResponse resp, String tag) {
                if (resp.getStatus() == ResponseCode.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Emails the resource's public view URL to the given addresses. A null resource or an empty
     * email list logs and returns without calling the callback. An empty message is left out of
     * the request.
     */
    @Override
    public void emailPublicViewUrl(Attachment2 resource, List<String> emails, String message, final Callback<Void> callback) {
        if (resource == null) {
            Log.w(TAG, "emailPublicViewUrl(), no resource!");
            return;
        }
        if (emails == null || emails.isEmpty()) {
            Log.w(TAG, "emailPublicViewUrl(), <emails> cannot be empty!");
            return;
        }
        ApiRequest req = new ApiRequest("EMAIL_RESOURCE_PUBLIC_URL");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        req.putData("resource_id", resource.getId());
        req.putData("emails", emails);
        if (StringUtils.isNotEmpty(message)) {
            req.putData("message", message);
        }
        Log.i(TAG, "emailPublicViewUrl(), req={}", req);
        client.execute(req, new ResultCallback() {

            @Override
            public void onComplete(JsonResponse resp, String tag) {
                if (resp.getStatus() == ResponseCode.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Copies the binder under a new name. A missing binder or an empty name returns without
     * calling the callback. On success the callback gets a UserBinder built from the returned id
     * and tied to the device id, or null if there is no data.
     */
    @Override
    public void duplicateBinder(String newName, final Callback<UserBinder> callback) {
        if (binder == null) {
            Log.w(TAG, "duplicateBinder(), no binder object!");
            return;
        }
        if (StringUtils.isEmpty(newName)) {
            Log.w(TAG, "duplicateBinder(), <newName> cannot be empty!");
            return;
        }
        ApiRequest req = new ApiRequest("DUPLICATE_BOARD");
        req.setRequestId(UUID.randomUUID().toString());
        // The copy request is addressed to the device, and the source binder's object id goes in
        // the data as "id".
        req.setObjectId(client.getDeviceId());
        req.putData("name", newName);
        req.putData("id", binder.getObjectId());
        Log.i(TAG, "duplicateBinder(), req={}", req);
        client.execute(req, new ResultCallback() {

            @Override
            public void onComplete(JsonResponse resp, String tag) {
                if (resp.getStatus() == ResponseCode.SUCCESS) {
                    UserBinder entity = null;
                    JsonData data = resp.getData();
                    if (data != null) {
                        final String id = data.getString("id");
                        entity = new UserBinder();
                        entity.setId(id);
                        entity.setObjectId(client.getDeviceId());
                    }
                    if (callback != null) {
                        callback.onCompleted(entity);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Fetches the view, picture and download URLs of a resource's public link and passes them to
     * sendInvitation on the InvitationInteractor. Fields missing from the data arrive as whatever
     * getString returns for them. A null resource returns without any call.
     */
    @Override
    public void fetchPublicViewUrl(Attachment2 resource, InvitationInteractor callback) {
        if (resource == null) {
            Log.w(TAG, "fetchPublicViewUrl(), <resource> is null");
            return;
        }
        ApiRequest req = new ApiRequest("GET_RESOURCE_PUBLIC_URL");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        req.putData("resource_id", resource.getId());
        Log.i(TAG, "fetchPublicViewUrl(), req={}", req);
        client.execute(req, new ResultCallback() {

            @Override
            public void onComplete(JsonResponse resp, String tag) {
                if (resp.getStatus() == ResponseCode.SUCCESS) {
                    String linkViewUrl = null;
                    String linkPictureUrl = null;
                    String linkDownloadUrl = null;

                    JsonData data = resp.getData();
                    if (data != null) {
                        linkViewUrl = data.getString("url");
                        linkPictureUrl = data.getString("picture_url");
                        linkDownloadUrl = data.getString("download_url");
                    }
                    if (callback != null) {
                        callback.sendInvitation(linkViewUrl,linkPictureUrl,linkDownloadUrl);
                    }
                } else {
                    if (callback != null) {
                        callback.reportError(resp.getErrorCode(), resp.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Sets the binder description through UPDATE_BOARD. A null value is sent as the empty string,
     * which clears the description.
     */
    @Override
    public void updateDescription(String des, final Callback<Void> callback) {
        String description = des == null ? "" : des;
        String mRequestId = UUID.randomUUID().toString();

        ApiRequest req = new ApiRequest("UPDATE_BOARD");
        req.setObjectId(binder.getObjectId());
        req.setRequestId(mRequestId);
        req.putData("description", description);
        Log.i(TAG, "updateDescription(), request={}", req);
        client.execute(req, new ResultCallback() {
            @Override
            public void onComplete(JsonResponse resp, String tag) {
                if (resp.getStatus() == ResponseCode.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        Log.e(TAG, "Error when delete binder: {}", resp.getErrorDescription());
                        callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Sends with invite_directly set to false through the owner check. Depending on the owner's
     * org capabilities, the callback may fire once or once per invitee.
     */
    @Override
    public void inviteUsers(InviteesVO invitees, int accessType,
                            String message, boolean emailOff, final Callback<Void> callback) {
        inviteUsersWithOwnerCheck(invitees, accessType, message, emailOff, false, callback);
    }

    /**
     * Builds a list of {key, value} JSON objects from params and sends it as BOARD_CREATE_TAG.
     * Entries with an empty key or value are skipped. A null params map, or one left empty after
     * filtering, still sends the request with no "tags" key.
     */
    @Override
    public void createTags(Map<String, String> params, final Callback<Void> callback) {
        ApiRequest req = new ApiRequest("BOARD_CREATE_TAG");
        req.setRequestId(UUID.randomUUID().toString());
        if (params != null) {
            List<JSONObject> list = new ArrayList<>();
            Set<Map.Entry<String, String> > entries = params.entrySet();
            try {
                for (Map.Entry<String, String> entry : entries) {
                    if (entry == null) {
                        continue;
                    }
                    String key = entry.getKey();
                    String value = entry.getValue();
                    // If a JSONException stops the loop partway, the objects built so far are
                    // still sent.
                    if (StringUtils.isNotEmpty(key) && StringUtils.isNotEmpty(value)) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("key",key);
                        jsonObject.put("value",value);
                        list.add(jsonObject);
                    }
                }
            }catch (JSONException e) {
                e.printStackTrace();
            }
            if (!list.isEmpty()) {
                req.putData("tags", list);
            }
        }
        req.setObjectId(binder.getObjectId());
        Log.i(TAG, "createTags(), req={}", req);
        client.execute(req, new ResultCallback() {
            @Override
            public void onComplete(JsonResponse resp, String tag) {
                if (resp.isSuccess()) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Reads the meet recording resource ids from the client's local store, with no request sent,
     * and wraps each non-empty id in an Attachment2 for this binder. It returns an empty list when
     * the query returns null.
     */
    @Override
    public List<Attachment2> fetchMeetRecordResources() {
        List<Attachment2> resources = new ArrayList<>();
        List<String> list = client.queryList(binder.getObjectId(), "", "meet_record_all_resources");
        if (list != null) {
            for (String id : list) {
                if (StringUtils.isEmpty(id)) {
                    continue;
                }
                Attachment2 resource = new Attachment2();
                resource.setId(id);
                resource.setObjectId(binder.getObjectId());
                resources.add(resource);
            }
        }
        return resources;
    }

    /**
     * Asks which flow an item belongs to. The callback gets a BinderInfo for the returned flow id,
     * or null on success when the response has no flow id. A null entity is reported as
     * onError(404).
     */
    @Override
    public void fetchFlow(BaseEntity entity, final Callback<BinderInfo> callback) {
        Log.i(TAG, "fetchFlow: entity={}", entity);
        if (entity == null) {
            Log.w(TAG, "fetchFlow: no entity!");
            if (callback != null) {
                callback.onError(404, "no item object");
            }
            return;
        }
        ApiRequest req = new ApiRequest("GET_FLOW_FROM_ITEMOBJECT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        req.putData("item_id", entity.getId());
        client.execute(req, new ResultCallback() {

            @Override
            public void onComplete(JsonResponse resp, String tag) {
                Log.i(TAG, "fetchFlow: response={}", resp);
                if (resp.getStatus() == ResponseCode.SUCCESS) {
                    BinderInfo info = null;
                    JsonData data = resp.getData();
                    if (data != null) {
                        String flowId = data.getString("flow_id");
                        if (!StringUtils.isEmpty(flowId)) {
                            info = new BinderInfo();
                            info.setId(flowId);
                            info.setObjectId(binder.getObjectId());
                        }
                    }
                    if (callback != null) {
                        callback.onCompleted(info);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Tells the server that the current user is typing in this binder. Other members receive this
     * as the typing event that handleEvents turns into onMemberTyping.
     */
    @Override
    public void sendTypingIndication(final Callback<Void> callback) {
        ApiRequest req = new ApiRequest("BOARD_SEND_TYPING_INDICATION");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        Log.i(TAG, "sendTypingIndication(), req={}", req);
        client.execute(req, new ResultCallback() {

            @Override
            public void onComplete(JsonResponse resp, String tag) {
                if (resp.getStatus() == ResponseCode.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Renames the binder through UPDATE_BOARD. A null name is sent as the empty string.
     */
    @Override
    public void renameBinder(String name, final Callback<Void> callback) {
        ApiRequest req = new ApiRequest("UPDATE_BOARD");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        req.putData("name", name == null ? "" : name);
        Log.i(TAG, "renameBinder(), req={}", req);
        client.execute(req, new ResultCallback() {
            @Override
            public void onComplete(JsonResponse resp, String tag) {
                if (resp.getStatus() == ResponseCode.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Deletes a signature by sending the file's id as signature_id in the data rather than as the
     * item id. A null file returns without calling the callback.
     */
    @Override
    public void deleteSignatureFile(FileEntity file, final Callback<Void> callback) {
        if (file == null) {
            Log.w(TAG, "deleteSignatureFile: < file> cannot be null!");
            return;
        }
        ApiRequest req = new ApiRequest("DELETE_BOARD_SIGNATURE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        req.putData("signature_id", file.getId());
        Log.i(TAG, "deleteSignatureFile: req={}", req);
        client.execute(req, new ResultCallback() {

            @Override
            public void onComplete(JsonResponse resp, String tag) {
                if (resp.getStatus() == ResponseCode.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Replaces both listeners together, so passing null for either one removes it.
     */
    @Override
    public void setListeners(BinderEventListener eventListener, TagListener tagListener) {
        this.eventListener = eventListener;
        this.tagListener = tagListener;
    }

    /**
     * Decides between one combined invite and one request per invitee. When the owner is external
     * or inactive, the combined request is sent right away; otherwise the owner's org capabilities
     * are fetched first.
     */
    @Override
    public void inviteUsersWithOwnerCheck(final InviteesVO invitees, final int accessType, final String message,
                                          final boolean emailOff, final boolean inviteDirectly, final Callback<Void> callback) {
        if (!canSendInvites()) {
            sendInvites(invitees, accessType, message, emailOff, inviteDirectly, callback);
            return;
        }

        fetchOwnerCapabilities(new Callback<Map<String, Object>>() {
            @Override
            public void onCompleted(Map<String, Object> map) {
                Log.i(TAG, "fetchOwnerCap: completed");
                // has_board_owner_delegate set to true sends one request per invitee, and false
                // sends one combined request. A lookup without the flag, or a failed one (onError
                // below), falls back to the combined request.
                if (map != null && map.containsKey("has_board_owner_delegate")) {
                    // The value is the Boolean that fetchOwnerCapabilities stored from group_cap,
                    // unboxed here.
                    boolean value = (boolean) map.get("has_board_owner_delegate");
                    Log.i(TAG, "fetchOwnerCap: value={}", value);
                    if (value) {
                        sendSeparatedInvites(invitees, accessType, message, emailOff, inviteDirectly, callback);
                    } else {
                        sendInvites(invitees, accessType, message, emailOff, inviteDirectly, callback);
                    }
                } else {
                    sendInvites(invitees, accessType, message, emailOff, inviteDirectly, callback);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "fetchOwnerCap: errorCode={}, message={}", errorCode, errorMessage);
                sendInvites(invitees, accessType, message, emailOff, inviteDirectly, callback);
            }
        });
    }

    /**
     * Deletes the binder. Unlike most requests, the binder id is sent in the data as object_id and
     * no object id is set on the request itself.
     */
    @Override
    public void deleteBinder(final Callback<Void> callback) {
        final String mRequestId = UUID.randomUUID().toString();
        ApiRequest req = new ApiRequest("DELETE_BOARD");
        req.setRequestId(mRequestId);
        req.putData("object_id", binder.getObjectId());
        Log.i(TAG, "deleteBinder(), request={}", req);
        client.execute(req, new ResultCallback() {
            @Override
            public void onComplete(JsonResponse resp, String tag) {
                if (resp.getStatus() == ResponseCode.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        Log.e(TAG, "Error when delete binder: {}", resp.getErrorDescription());
                        callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Fetches which members have read a feed item and when. The current user is dropped from the
     * result, and each remaining member becomes a SyncState holding the timestamp and the
     * is_exact_time flag. A null feed is reported as onError(404).
     */
    @Override
    public void fetchFeedReadStatus(FeedItem feed, final Callback<List<SyncState>> callback) {
        if (feed == null) {
            Log.w(TAG, "fetchFeedStatus: no feed object");
            if (callback != null) {
                callback.onError(404, "no feed object");
            }
            return;
        }
        ApiRequest req = new ApiRequest("FEED_GET_READ_STATUS");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        req.setItemId(feed.getId());
        Log.i(TAG, "fetchFeedStatus: req={}", req);
        client.execute(req, new ResultCallback() {

            @Override
            public void onComplete(JsonResponse resp, String tag) {
                if (resp.getStatus() == ResponseCode.SUCCESS) {
                    final List<SyncState> entities = new ArrayList<>();
                    JsonData data = resp.getData();
                    if (data != null) {
                        List<JsonData> members = data.getObjectList("members");
                        if (members != null && members.size() > 0) {
                            for (int i = 0; i < members.size(); i++) {
                                Member member = new Member();
                                member.setId(members.get(i).getString("boarduser_id"));
                                member.setObjectId(binder.getObjectId());
                                // A new Member is built for each entry instead of taken from
                                // memberMap, so isMyself() can only go by the id that was just
                                // set.
                                if(member.isMyself()) {
                                    continue;
                                }
                                SyncState ss = new SyncState();
                                ss.member = member;
                                // The timestamp arrives as a string and is parsed here. A
                                // non-numeric value throws NumberFormatException inside the
                                // response callback, and the callback is then not called.
                                ss.timestamp = Long.parseLong(members.get(i).getString("timestamp"));
                                ss.exactTime = members.get(i).getBoolean("is_exact_time");
                                entities.add(ss);
                            }
                        }
                    }
                    if (callback != null) {
                        callback.onCompleted(entities);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Ends all five subscriptions, each helper doing nothing if it holds no id. It then resets
     * boardState and the event and room-user listeners. The tag and transaction listeners and all
     * cached maps are left as they are.
     */
    @Override
    public void cleanup() {
        unsubscribeBoard();
        unsubscribeMembers();
        unsubscribeTags();
        unsubscribeRoomUsers();
        unsubscribeTransactions();
        // With boardState reset to null, the next UPTODATE response calls onBinderLoaded(true)
        // again instead of onBinderUpToDate().
        boardState = null;
        eventListener = null;
        roomUserListener = null;
    }

    /**
     * Searches the same local id list as fetchMeetRecordResources and returns the first resource
     * whose getTimestamp() equals time exactly, or null if none matches.
     */
    @Override
    public Attachment2 findMeetRecordByTime(long time) {
        List<String> list = client.queryList(binder.getObjectId(), "", "meet_record_all_resources");
        if (list != null) {
            for (String id : list) {
                if (StringUtils.isEmpty(id)) {
                    continue;
                }
                Attachment2 resource = new Attachment2();
                resource.setId(id);
                resource.setObjectId(binder.getObjectId());
                if (resource.getTimestamp() == time) {
                    return resource;
                }
            }
        }
        return null;
    }

    /**
     * Submits the signed elements of a signature file, sending the file's id as the item id. A
     * null file returns without calling the callback.
     */
    @Override
    public void submitSignatureFile(FileEntity file, final Callback<Void> callback) {
        if (file == null) {
            Log.w(TAG, "submitSignatureFile: < file> cannot be null!");
            return;
        }
        ApiRequest req = new ApiRequest("SUBMIT_SIGNED_SIGNATURE_ELEMENTS");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(file.getId());
        req.setObjectId(binder.getObjectId());
        Log.i(TAG, "submitSignatureFile: req={}", req);
        client.execute(req, new ResultCallback() {

            @Override
            public void onComplete(JsonResponse resp, String tag) {
                if (resp.getStatus() == ResponseCode.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Reads the members from the binder entity, not from memberMap, so it does not reflect the
     * subscription caches.
     */
    @Override
    public List<Member> getBoardUsers() {
        return binder.getMembers();
    }

    /**
     * Starts a transaction subscription: onComplete applies incremental changes for
     * transactionListener, and onFailure passes the full list to the callback through
     * handleTransactionsResponse.
     */
    @Override
    public void subscribeTransactions(final Callback<List<BaseItem>> callback) {
        unsubscribeTransactions();
        ApiRequest req = new ApiRequest("RETRIEVE_LIST");
        transactionSubscribeId = UUID.randomUUID().toString();
        client.subscribe(transactionSubscribeId, new ErrorCallback() {

            @Override
            public void onComplete(JsonResponse resp, String tag) {
                handleTransactionsUpdate(resp);
            }

            @Override
            public void onFailure(JsonResponse resp, String tag) {
                handleTransactionsResponse(resp, callback);
            }
        });
        req.setRequestId(transactionSubscribeId);
        req.setObjectId(binder.getObjectId());
        req.setSubscribe(true);
        req.putData("property", "transactions");
        Log.i(TAG, "subscribeTransactions(), req={}", req);
        client.send(req);
    }

    /**
     * Sets the event listener and clears tagListener at the same time, because it passes null to
     * setListeners.
     */
    @Override
    public void setListener(BinderEventListener listener) {
        setListeners(listener, null);
    }

    /**
     * Looks up an item by its type and sequence number and builds a bare entity of the matching
     * class for the returned item id. An unmatched type or an empty item id completes the callback
     * with null rather than an error.
     */
    @Override
    public void fetchEntityBySequence(final String type, long sequence, final Callback<BaseEntity> callback) {
        final ApiRequest req = new ApiRequest("QUERY_OBJECT_BY_SEQUENCE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        req.putData("type",type);
        req.putData("sequence", sequence);
        req.putData("client_uuid", binder.getObjectId());

        Log.i(TAG, "fetchEntityBySequence: req={}", req);
        client.execute(req, new ResultCallback() {

            @Override
            public void onComplete(JsonResponse resp, String tag) {
                if (resp.getStatus() == ResponseCode.SUCCESS) {
                    BaseEntity entity = null;
                    JsonData data = resp.getData();
                    if (data != null) {
                        String id = data.getString("item_id");
                        if (!TextUtils.isEmpty(id)) {
                            if ("feed".equals(type)) {
                                entity = new FeedItem();
                            } else if ("page".equals(type)) {
                                entity = new BinderPage();
                            } else if ("todo".equals(type)) {
                                entity = TodoFactory.create(client.queryString(binder.getObjectId(),id,"todo_type"));
                            } else if ("flow".equals(type)) {
                                entity = new BinderInfo();
                            } else if ("file".equals(type)) {
                                entity = new FileEntity();
                            } else if ("signature".equals(type)) {
                                entity = new SignatureFile();
                            }
                            if (entity != null) {
                                entity.setId(id);
                                entity.setObjectId(binder.getObjectId());
                            }
                        }
                    }
                    if (callback != null) {
                        callback.onCompleted(entity);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Fetches the member list once, without subscribing, and rebuilds memberMap through
     * handleMembersResponse. Because that handler clears the map, this replaces whatever an active
     * member subscription had cached.
     */
    @Override
    public void retrieveMembers(final boolean all, final Callback<List<Member>> callback) {
        if (binder == null) {
            Log.w(TAG, "retrieveMembers(), <mBinder> cannot be null!");
            return;
        }
        ApiRequest req = new ApiRequest("RETRIEVE_LIST");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        req.putData("property", "users");
        Log.i(TAG, "retrieveMembers(), req={}", req);
        client.execute(req, new ResultCallback() {

            @Override
            public void onComplete(JsonResponse resp, String tag) {
                handleMembersResponse(resp, callback, all);
            }
        });
    }

    /**
     * Makes the member the binder owner. A null member throws IllegalArgumentException before any
     * request, unlike the methods that only log.
     */
    @Override
    public void setMemberAsOwner(Member member, final Callback<Void> callback) {
        if (member == null) {
            throw new IllegalArgumentException("<member> must not be null!");
        }
        ApiRequest req = new ApiRequest("BOARD_SET_OWNER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        req.putData("boarduser_id", member.getId());
        Log.i(TAG, "setMemberAsOwner(), req={}", req);
        client.execute(req, new ResultCallback() {

            @Override
            public void onComplete(JsonResponse resp, String tag) {
                if (resp.getStatus() == ResponseCode.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Builds the same filtered {key, value} list as createTags but sends
     * BOARD_CREATE_OR_UPDATE_TAG. Empty keys or values are skipped, and the request goes out even
     * when no tags are left.
     */
    @Override
    public void createUniqueTags(Map<String, String> params, final Callback<Void> callback) {
        ApiRequest req = new ApiRequest("BOARD_CREATE_OR_UPDATE_TAG");
        req.setRequestId(UUID.randomUUID().toString());
        if (params != null) {
            List<JSONObject> list = new ArrayList<>();
            Set<Map.Entry<String, String> > entries = params.entrySet();
            try {
                for (Map.Entry<String, String> entry : entries) {
                    if (entry == null) {
                        continue;
                    }
                    String key = entry.getKey();
                    String value = entry.getValue();
                    if (StringUtils.isNotEmpty(key) && StringUtils.isNotEmpty(value)) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("key",key);
                        jsonObject.put("value",value);
                        list.add(jsonObject);
                    }
                }
            }catch (JSONException e) {
                e.printStackTrace();
            }
            if (!list.isEmpty()) {
                req.putData("tags", list);
            }
        }
        req.setObjectId(binder.getObjectId());
        Log.i(TAG, "createUniqueTags(), req={}", req);
        client.execute(req, new ResultCallback() {
            @Override
            public void onComplete(JsonResponse resp, String tag) {
                if (resp.isSuccess()) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Copies a resource from this binder into another board, and optionally into a folder and
     * under a new name. The binder parameter hides the field, which is why the source board is
     * read through this.binder.
     */
    @Override
    public void copyResource(Attachment2 resource, UserBinder binder,
                             Folder parentFolder, String newFileName, final Callback<Void> callback) {
        if (resource == null || binder == null) {
            Log.w(TAG, "copyResource(), <resource> or <binder> cannot be null");
            return;
        }

        ApiRequest req = new ApiRequest("BOARD_COPY_RESOURCE");
        req.setRequestId(UUID.randomUUID().toString());
        // The request is addressed to the source binder, while the destination board id goes in as
        // to_board_id.
        req.setObjectId(this.binder.getObjectId());
        req.putData("resource_id", resource.getId());
        req.putData("to_board_id", binder.getBoardId());
        if (parentFolder != null) {
            req.putData("to_folder_id", parentFolder.getId());
        }
        if (!TextUtils.isEmpty(newFileName)) {
            req.putData("new_file_name", newFileName);
        }
        Log.i(TAG, "copyResource(), req={}", req);
        client.execute(req, new ResultCallback() {

            @Override
            public void onComplete(JsonResponse resp, String tag) {
                if (resp.getStatus() == ResponseCode.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Reads the "auto_recording" flag from the client's local store for this binder, with no
     * request sent.
     */
    @Override
    public boolean isAutoRecordingEnabled() {
        String key = "auto_recording";
        return client.queryBoolean(binder.getObjectId(), "", key);
    }

    /**
     * Adds a waiting user to this binder. An empty name is left out of the request, and the new
     * entry reaches subscribers through the waiting-user subscription, not through this callback.
     */
    public void createRoomUser(String name, final Callback<Void> callback) {
        ApiRequest req = new ApiRequest("CREATE_WAITING_USER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        if (!StringUtils.isEmpty(name)) {
            req.putData("name", name);
        }
        Log.i(TAG, "createRoomUser: req={}", req);
        client.execute(req, new ResultCallback() {

            @Override
            public void onComplete(JsonResponse resp, String tag) {
                if (resp.getStatus() == ResponseCode.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Updates a request with a status and optional subject and message. The binder's object id
     * goes in the data as board_id, and no object id is set on the request. Empty text fields are
     * left out.
     */
    @Override
    public void updateAcdRequest(int status, String subject, String message, final Callback<Void> callback) {
        ApiRequest req = new ApiRequest("ACD_SR_UPDATE_REQUEST");
        req.setRequestId(UUID.randomUUID().toString());
        if (!TextUtils.isEmpty(subject)) {
            req.putData("name", subject);
        }
        if (!TextUtils.isEmpty(message)) {
            req.putData("description", message);
        }
        req.putData("status", status);
        req.putData("board_id", binder.getObjectId());
        Log.i(TAG, "updateACDRequest(), req={}", req);
        client.execute(req, new ResultCallback() {

            @Override
            public void onComplete(JsonResponse resp, String tag) {
                if (resp.getStatus() == ResponseCode.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Returns the UserBinder view of the binder, or null if binder is null.
     */
    @Override
    public UserBinder getBoard() {
        return binder == null ? null : binder.getUserBinder();
    }

    /**
     * Creates a signature file from an existing file, optionally copying its annotations. On
     * success the callback gets a SignatureFile for the returned signature_id, or null when the
     * response has no data. A null file returns without calling the callback.
     */
    @Override
    public void createSignatureFile(FileEntity file, boolean copyAnnotation,
                                      String name, final Callback<SignatureFile> callback) {
        if (file == null) {
            Log.w(TAG, "createSignatureFile: no original file!");
            return;
        }
        ApiRequest req = new ApiRequest("CREATE_BOARD_SIGNATURE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        req.putData("original_file", file.getId());
        req.putData("copy_annotations",copyAnnotation);
        if (!TextUtils.isEmpty(name)) {
            req.putData("new_file_name",name);
        }
        Log.i(TAG, "createSignatureFile: req={}", req);
        client.execute(req, new ResultCallback() {

            @Override
            public void onComplete(JsonResponse resp, String tag) {
                if (resp.getStatus() == ResponseCode.SUCCESS) {
                    SignatureFile sigF = null;
                    JsonData data = resp.getData();
                    if (data != null) {
                        sigF = new SignatureFile();
                        sigF.setId(data.getString("signature_id"));
                        sigF.setObjectId(binder.getObjectId());
                    }
                    if (callback != null) {
                        callback.onCompleted(sigF);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Same payload as sendInvite plus is_meet. It always sends a single request, with no owner
     * check and no splitting per invitee.
     */
    @Override
    public void sendInviteWithMeet(List<String> emails, List<String> userIds, List<String> uniqueIds,
                                   List<String> teamIds, List<Map<String, Object>> crossOrgUniqueIds,
                                   int accessType, final String message, final boolean emailOff,
                                   final boolean inviteDirectly, final boolean isMeet, final Callback<Void> callback) {
        Log.i(TAG, "sendInvite()");
        ApiRequest req = new ApiRequest("BOARD_INVITE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        if(client.isLocalBoard(binder.getObjectId())) {
            req.setLocal(true);
        }
        req.putData("access_type", accessType);
        if (emails != null && !emails.isEmpty()) {
            req.putData("emails", emails);
        }
        if (userIds != null && !userIds.isEmpty()) {
            req.putData("user_ids", userIds);
        }
        if (uniqueIds != null && !uniqueIds.isEmpty()) {
            req.putData("unique_ids", uniqueIds);
        }
        if (teamIds != null && !teamIds.isEmpty()) {
            req.putData("team_ids", teamIds);
        }
        if(!StringUtils.isEmpty(message)) {
            req.putData("message", message);
        }
        if (crossOrgUniqueIds != null && !crossOrgUniqueIds.isEmpty()) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                req.putData("cross_org_unique_ids", JsonHelper.stringify(crossOrgUniqueIds));
            } else {
                req.putData("cross_org_unique_ids", crossOrgUniqueIds);
            }
        }
        req.putData("email_off", emailOff);
        req.putData("invite_directly", inviteDirectly);
        req.putData("is_meet", isMeet);
        Log.i(TAG, "sendInvite(), request={}", req);
        client.execute(req, new ResultCallback() {
            @Override
            public void onComplete(JsonResponse resp, String tag) {
                if (resp.getStatus() == ResponseCode.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Copies a flow to another board. A null destination returns without calling the callback, and
     * flow must not be null because its id is read directly.
     */
    @Override
    public void copyTodo(BinderInfo flow, UserBinder destBinder, final Callback<Void> callback) {
        if (destBinder == null) {
            Log.w(TAG, "copyTodo(), <destBinder> cannot be null");
            return;
        }
        ApiRequest req = new ApiRequest("BOARD_REQUEST_COPY_FLOW");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        req.putData("flow_id",flow.getId());
        req.putData("to_board_id",destBinder.getBoardId());
        Log.i(TAG, "copyTodo(), req={}", req);
        client.execute(req, new ResultCallback() {

            @Override
            public void onComplete(JsonResponse resp, String tag) {
                if (resp.getStatus() == ResponseCode.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Points the binder at the given id and subscribes to it. The callback completes only at
     * UPTODATE or MEET_UPTODATE or on an error; an empty id gets onError(404) without any request.
     */
    @Override
    public void setBinderIdAndSubscribe(String binderId, Callback<BinderState> callback) {
        if (StringUtils.isEmpty(binderId)) {
            if (callback != null) {
                callback.onError(404, "No binder id");
            }
            return;
        }
        // The object id is set before subscribing because subscribeBoard reads it for the
        // SUBSCRIBE_BOARD request.
        binder.setObjectId(binderId);

        subscribeBoard(callback);
    }

    /**
     * Fetches with all set to true, so members with role 100 are filtered out as described in
     * handleMembersResponse.
     */
    @Override
    public void retrieveAllMembers(Callback<List<Member>> callback) {
        retrieveMembers(true, callback);
    }

    /**
     * Same as setBinderIdAndSubscribe, but the id comes from the board's getBoardId(). A null
     * board gets onError(404, "No binder object").
     */
    @Override
    public void setBoardAndSubscribe(UserBinder board, Callback<BinderState> callback) {
        if (board == null) {
            if (callback != null) {
                callback.onError(404, "No binder object");
            }
            return;
        }
        binder.setObjectId(board.getBoardId());
        subscribeBoard(callback);
    }

    /**
     * Sends the new role as access_type for the member's id, with the same meaning as the access
     * type used in invites. A null member throws IllegalArgumentException.
     */
    @Override
    public void changeMemberRole(Member member, int role, final Callback<Void> callback) {
        if (member == null) {
            throw new IllegalArgumentException("<member> must not be null!");
        }
        ApiRequest req = new ApiRequest("BOARD_UPDATE_USER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(member.getId());
        req.setObjectId(binder.getObjectId());
        req.putData("access_type", role);
        Log.i(TAG, "changeMemberRole(), req={}", req);
        client.execute(req, new ResultCallback() {

            @Override
            public void onComplete(JsonResponse resp, String tag) {
                if (resp.getStatus() == ResponseCode.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Deletes a flow request by its id. A null to-do is reported as onError(404) without a
     * request.
     */
    @Override
    public void deleteTodo(BinderInfo todo, final Callback<Void> callback) {
        if (todo == null) {
            Log.w(TAG, "deleteTodo: cannot delete null to-do!");
            if (callback != null) {
                callback.onError(404, "no to-do object");
            }
            return;
        }

        ApiRequest req = new ApiRequest("PURE_FLOW_REQUEST_DELETE");
        req.setRequestId(UUID.randomUUID().toString());
        req.putData("item_id", todo.getId());
        req.setObjectId(binder.getObjectId());
        Log.i(TAG, "deleteTodo(), req={}", req);
        client.execute(req, new ResultCallback() {

            @Override
            public void onComplete(JsonResponse resp, String tag) {
                if (resp.getStatus() == ResponseCode.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Declines a signature file, sending the reason as "message" only when it is non-empty. A null
     * file returns without calling the callback.
     */
    @Override
    public void declineSignatureFile(FileEntity file, String reason, final Callback<Void> callback) {
        if (file == null) {
            Log.w(TAG, "declineSignatureFile: < file> cannot be null!");
            return;
        }
        ApiRequest req = new ApiRequest("DECLINE_SIGNATURE_ELEMENTS");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(file.getId());
        req.setObjectId(binder.getObjectId());
        if (!StringUtils.isEmpty(reason)) {
            req.putData("message",reason);
        }
        Log.i(TAG, "declineSignatureFile: req={}", req);
        client.execute(req, new ResultCallback() {

            @Override
            public void onComplete(JsonResponse resp, String tag) {
                if (resp.getStatus() == ResponseCode.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Subscribes with all set to false, so no member is filtered by role.
     */
    @Override
    public void subscribeMembersCallback(Callback<List<Member>> callback) {
        subscribeMembers(false, callback);
    }

    /**
     * Removes a waiting user, sending its single id under the key waiting_users. user must not be
     * null.
     */
    public void leaveWaitingRoom(MeetRecording user, final Callback<Void> callback) {
        ApiRequest req = new ApiRequest("DELETE_WAITING_USER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        req.putData("waiting_users", user.getId());
        Log.i(TAG, "leaveWaitingRoom: req={}", req);
        client.execute(req, new ResultCallback() {

            @Override
            public void onComplete(JsonResponse resp, String tag) {
                if (resp.getStatus() == ResponseCode.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Starts the signing process for a signature file with the START_SIGNATURE request. A null
     * file returns without calling the callback.
     */
    @Override
    public void finalizeSignatureFile(FileEntity file, final Callback<Void> callback) {
        if (file == null) {
            Log.w(TAG, "finalizeSignatureFile: < file> cannot be null!");
            return;
        }
        ApiRequest req = new ApiRequest("START_SIGNATURE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setItemId(file.getId());
        req.setObjectId(binder.getObjectId());
        Log.i(TAG, "finalizeSignatureFile: req={}", req);
        client.execute(req, new ResultCallback() {

            @Override
            public void onComplete(JsonResponse resp, String tag) {
                if (resp.getStatus() == ResponseCode.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                    }
                }
            }
        });
    }
}
