/*
 * Keeps an in-memory map of the user's boards keyed by id, and sends board requests through the
 * BinderSdk taken from AccountProvider, reporting each outcome through a Callback. subscribe
 * registers a subscriber and sends a subscribing timeline request. Replies reported through
 * onComplete go to handleBindersUpdate, which turns ADD, UPDATE and DELETE entries into map
 * changes and listener calls. Replies reported through onFailure go to handleBindersResponse,
 * which fills the map from a full list. unsubscribe, and cleanup which calls it, clears the map,
 * the subscription id and the listener, after which both subscribe and setListener are needed
 * again before the listener hears updates. Most other operations build an ApiRequest with a random
 * UUID request id and turn the SDK reply into onCompleted or onError; creating a board or starting
 * a conversation also applies the default notification level from MyProfileInteractorImpl first,
 * and accepting a board may do the same.
 */
package com.belrazo.binder.model.interactor;

import android.os.Build;

import com.belrazo.binder.core.AccountProvider;
import com.belrazo.binder.core.util.BinderNotificationHelper;
import com.belrazo.binder.model.entity.Conversation;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.isdk.BinderSdk;
import com.belrazo.isdk.BinderSdk.ErrorCallback;
import com.belrazo.isdk.BinderSdk.ResultCallback;
import com.belrazo.isdk.json.ApiRequest;
import com.belrazo.isdk.json.JsonData;
import com.belrazo.isdk.json.JsonResponse;
import com.belrazo.util.JsonHelper;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class UserBindersInteractorImpl implements BinderLookup {

    /**
     * Used for every request and for the device id that most new UserBinder objects get as their
     * object id. It is assigned only in the constructor.
     */
    private BinderSdk binderSdk;

    // <id, UserBinder>
    private Map<String, UserBinder> binderMap = new HashMap<>();
    /**
     * Receives the add, update and delete batches from handleBindersUpdate. unsubscribe nulls it
     * when a subscription was active, so it has to be set again after that.
     */
    private Listener listener;
    /**
     * Request id of the active board subscription. A non-empty value means subscribed, and makes
     * subscribe return the cached map instead of sending again.
     */
    private String subscribeId;
    // for conversations
    private String conversationSubscribeId;
    /**
     * Cleared by unsubscribeConversations. It is separate from binderMap, so the two caches are
     * reset independently.
     */
    private Map<String, Conversation> conversationMap = new HashMap<>();

    public UserBindersInteractorImpl() {
        // Taken once at construction. subscribe and retrieveBinders throw if it is null, and the
        // other methods use it without a check.
        binderSdk = AccountProvider.getBinderSdk();
    }

    /**
     * Applies an incremental change list from the subscription to binderMap, then tells the
     * listener. A non-success status or a missing boards list changes nothing and fires no
     * listener call.
     */
    private void handleBindersUpdate(JsonResponse response) {
        Log.i("UserBindersInteractorImpl", "handleBindersUpdate, " + response);
        if (response.getStatus() == JsonResponse.ResponseCode.SUCCESS) {
            JsonData data = response.getData();
            List<JsonData> boards = data.getObjectList("boards");
            if (boards != null) {
                // The three lists stay null until an entry of their kind arrives. That is why the
                // listener checks below test for null as well as for emptiness.
                List<UserBinder> adds = null;
                List<UserBinder> updates = null;
                List<UserBinder> deletes = null;
                for (JsonData jd : boards) {
                    // Each entry is read for its id and operation. An operation other than ADD,
                    // UPDATE or DELETE, including a null one, matches no branch and is skipped.
                    String id = jd.getString("id");
                    String operation = jd.getString("operation");
                    if ("ADD".equals(operation)) {
                        // ADD reuses the cached object when the id is already known, so holders of
                        // that instance keep the same object. Otherwise a new binder with the
                        // device id as object id is created and cached.
                        UserBinder kBinder = binderMap.get(id);
                        if (kBinder == null) {
                            kBinder = new UserBinder();
                            kBinder.setId(id);
                            kBinder.setObjectId(binderSdk.getDeviceId());
                            binderMap.put(id, kBinder);
                        }
                        if (adds == null) {
                            adds = new ArrayList<>();
                        }
                        adds.add(kBinder);
                    } else if ("UPDATE".equals(operation)) {
                        // UPDATE reports only binders already in the map, so an update for an
                        // unknown id is dropped. The binder is queued and its caches cleared
                        // before any listener call runs.
                        UserBinder kBinder = binderMap.get(id);
                        if (kBinder != null) {
                            if (updates == null) {
                                updates = new ArrayList<>();
                            }
                            updates.add(kBinder);
                            kBinder.clearCaches();
                        }
                    } else if ("DELETE".equals(operation)) {
                        if (deletes == null) {
                            deletes = new ArrayList<>();
                        }

                        // DELETE removes the cached entry. When the id was never cached, a bare
                        // binder with only the id and the device object id is reported, so the
                        // listener still hears of every deletion.
                        UserBinder kBinder = binderMap.remove(id);
                        if (kBinder == null) {
                            kBinder = new UserBinder();
                            kBinder.setId(id);
                            kBinder.setObjectId(binderSdk.getDeviceId());
                        }
                        deletes.add(kBinder);
                    }
                }

                // Listener calls come in a fixed order: adds, then updates, then deletes. Example:
                // entries ADD a, UPDATE x (not cached) and DELETE c give onBindersAdded([a]) and
                // onBindersDeleted([c]), with no update call.
                if (listener != null) {
                    if (adds != null && !adds.isEmpty()) {
                        listener.onBindersAdded(adds);
                    }

                    if (updates != null && !updates.isEmpty()) {
                        listener.onBindersUpdated(updates);
                    }

                    if (deletes != null && !deletes.isEmpty()) {
                        listener.onBindersDeleted(deletes);
                    }
                }
            }
        }
    }

    /**
     * Shared by createBinder and startConversation. A new board or conversation therefore always
     * gets the user's default notification level applied before the callback fires.
     */
    private void handleCreateBinderResponse(JsonResponse response,
                                            final Callback<UserBinder> callback) {
        Log.d("UserBindersInteractorImpl", "handleCreateBinderResponse, " + response);
        // Example: a reply whose data id is "b1", not yet cached, yields a new binder "b1" with
        // the device object id. The default level is applied to it, and the callback then gets
        // that binder.
        if (response.getStatus() == JsonResponse.ResponseCode.SUCCESS) {
            JsonData data = response.getData();
            String id = data.getString("id");
            // The cache is consulted, but a newly made binder is not stored in binderMap here.
            UserBinder kBinder = binderMap.get(id);
            if (kBinder == null) {
                kBinder = new UserBinder();
                kBinder.setId(id);
                kBinder.setObjectId(binderSdk.getDeviceId());
            }

            final UserBinder finalBinder = kBinder;
            // The caller's callback fires only after the notification level request replies. It
            // gets onCompleted with the binder on either outcome, and a failure in that step is
            // only logged.
            applyDefaultNotificationSettings(kBinder, new Callback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {
                    Log.d("UserBindersInteractorImpl", "applyDefaultNotificationSettings: success");
                    if (callback != null) {
                        callback.onCompleted(finalBinder);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e("UserBindersInteractorImpl",
                            "applyDefaultNotificationSettings: errorCode={}, message={}",
                            errorCode, errorMessage);
                    if (callback != null) {
                        callback.onCompleted(finalBinder);
                    }
                }
            });

        } else {
            // The server's error code and description are passed on here, unlike
            // handleBindersResponse, which reports 0.
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorDescription());
            }
        }
    }

    /**
     * Fills binderMap from a full board list. is_meet and last_feed_timestamp are applied only
     * when present, matching the properties asked for in subscribe.
     */
    private void handleBindersResponse(JsonResponse response,
                                       Callback<Collection<UserBinder>> callback) {
        if (response.getStatus() == JsonResponse.ResponseCode.SUCCESS) {
            JsonData data = response.getData();
            List<JsonData> boards = data.getObjectList("boards");
            if (boards != null) {
                // Each entry builds a fresh UserBinder and replaces any cached one under the same
                // id, so objects handed out earlier are no longer the ones in the map.
                // real_board_id becomes the board id and board_id the inner board id.
                for (JsonData jd : boards) {
                    String id = jd.getString("id");
                    String boardId = jd.getString("board_id");
                    String realBoardId = jd.getString("real_board_id");
                    UserBinder kBinder = new UserBinder();
                    kBinder.setId(id);
                    kBinder.setObjectId(binderSdk.getDeviceId());
                    kBinder.setBoardId(realBoardId);
                    kBinder.setInnerBoardId(boardId);

                    if (jd.has("is_meet")) {
                        kBinder.setMeet(jd.getBoolean("is_meet"));
                    }

                    if (jd.has("last_feed_timestamp")) {
                        kBinder.setLastFeedTimestamp(jd.getLong("last_feed_timestamp"));
                    }

                    binderMap.put(id, kBinder);
                }
            }
            if (callback != null) {
                // HashMap.values() is a live view, so the caller's collection reflects later
                // additions, replacements and the clearing done by unsubscribe.
                callback.onCompleted(binderMap.values());
            }
        } else {
            if (callback != null) {
                // The error code is always 0 here and the message is the whole response text.
                callback.onError(0, response.toString());
            }
        }
    }

    /**
     * Used for org public boards in markBinderAsFavorite. The binder's getId() is the item id and
     * the device id is the object id.
     */
    private ApiRequest buildFavoriteRequest(UserBinder binder, boolean isFavorite) {
        ApiRequest request = new ApiRequest("UPDATE_ORG_PUBLIC_BOARD");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binderSdk.getDeviceId());
        request.setItemId(binder.getId());
        request.putData("is_favorite", isFavorite);
        return request;
    }

    /**
     * Used for org public boards in markBinderAsRead. The accessed_time field is sent as the
     * literal 0L, with the same item id and object id as the favorite request.
     */
    private ApiRequest buildAccessedTimeRequest(UserBinder binder) {
        ApiRequest request = new ApiRequest("UPDATE_ORG_PUBLIC_BOARD");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binderSdk.getDeviceId());
        request.setItemId(binder.getId());
        request.putData("accessed_time", 0L);
        return request;
    }

    /**
     * Sends a board-level request keyed by the binder's object id, with getBinderId() rather than
     * getId() as the id item. An empty type makes it throw before anything is sent.
     */
    private <T> void sendBinderRequest(final UserBinder binder, final String type,
                                       ResultCallback resultCallback) {
        if (StringUtils.isEmpty(type)) {
            throw new IllegalArgumentException("<type> must not be empty");
        }

        String requestId = UUID.randomUUID().toString();
        ApiRequest request = new ApiRequest(type);
        request.setRequestId(requestId);
        request.setObjectId(binder.getObjectId());
        request.putData("id", binder.getBinderId());
        Log.d("UserBindersInteractorImpl", "sendRequest(), request={}", request);
        // The reply goes to resultCallback unchanged, and success and error handling is left to
        // the caller, as in declineBinder and acceptBinder.
        binderSdk.execute(request, resultCallback);
    }

    /**
     * The reply goes through handleCreateBinderResponse, so the default notification level is
     * applied before the callback gets the new binder. No object id is set on this request.
     */
    public void sendCreateBinder(String name, boolean isRestricted,
                                 final Callback<UserBinder> callback) {
        ApiRequest request = new ApiRequest("CREATE_BOARD");
        request.setRequestId(UUID.randomUUID().toString());

        // A null name is sent as an empty string, so the name field is always present.
        if (name == null) {
            name = "";
        }
        request.putData("name", name);
        // Exactly one flag is sent: is_restricted when isRestricted is true, otherwise
        // is_use_member_avatar_as_cover.
        if (isRestricted) {
            request.putData("is_restricted", Boolean.TRUE);
        } else {
            request.putData("is_use_member_avatar_as_cover", Boolean.TRUE);
        }

        Log.d("UserBindersInteractorImpl", "createBinder(), request={}", request);
        binderSdk.execute(request, new ResultCallback() {
            @Override
            public void onComplete(JsonResponse response, String requestId) {
                handleCreateBinderResponse(response, callback);
            }
        });

    }

    @Override
    public void createBinder(String name, Callback<UserBinder> callback) {
        // This path always creates an unrestricted board, so is_use_member_avatar_as_cover is the
        // flag sent.
        sendCreateBinder(name, false, callback);
    }

    @Override
    public void declineBinder(final UserBinder binder, final Callback<Void> callback) {
        Log.d("UserBindersInteractorImpl", "declineBinder()");
        // Success reports onCompleted(null). binderMap is not changed here.
        sendBinderRequest(binder, "DECLINE_BOARD", new ResultCallback() {
            @Override
            public void onComplete(JsonResponse response, String requestId) {
                Log.d("UserBindersInteractorImpl", "declineBinder(), response={}", response);
                if (response.getStatus() == JsonResponse.ResponseCode.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void subscribeBinders(boolean excludeMeet, final Callback<Collection<UserBinder>> callback) {
        // This plain subscription never asks for org public boards.
        subscribe(excludeMeet, false, callback);
    }

    /**
     * Starts the board subscription, or returns the cached map at once if one is active. The
     * callback reaches handleBindersResponse only through the subscriber's onFailure path; replies
     * through onComplete go to handleBindersUpdate and reach only the listener.
     */
    public void subscribe(boolean excludeMeet, boolean includeOrgPublic,
                           final Callback<Collection<UserBinder>> callback) {
        if (binderSdk == null) {
            throw new IllegalStateException("mBinderSdk must not be null");
        }

        // A second call while subscribed sends nothing. If the map is still empty at that point,
        // the callback gets an empty collection.
        if (!StringUtils.isEmpty(subscribeId)) {
            Log.w("UserBindersInteractorImpl", "subscribe(), it is already subscribed, " +
                    "please call unsubscribe() first!");
            if (callback != null) {
                callback.onCompleted(binderMap.values());
            }
            return;
        }

        // This UUID serves as both the subscriber key and the request id of the subscribing
        // request.
        String requestId = UUID.randomUUID().toString();
        ErrorCallback resultCallback = new ErrorCallback() {
            @Override
            public void onComplete(JsonResponse response, String requestId) {
                handleBindersUpdate(response);
            }

            @Override
            public void onFailure(JsonResponse response, String requestId) {
                handleBindersResponse(response, callback);
            }
        };

        // subscribeId is stored and the subscriber registered before the subscription is sent, so
        // a reply carrying this request id already has a handler. The same id is later passed to
        // removeSubscriber in unsubscribe.
        subscribeId = requestId;
        binderSdk.subscribe(subscribeId, resultCallback);

        // Same request type as retrieveBinders, but marked as a subscription and carrying
        // subscribeId as its request id. Replies therefore go to the registered subscriber rather
        // than to a one-off callback.
        ApiRequest request = new ApiRequest("RETRIEVE_TIMELINE_V1");
        request.setRequestId(subscribeId);
        request.setObjectId(binderSdk.getDeviceId());
        request.setSubscribe(true);
        if (excludeMeet) {
            // except_meet is sent only when true; with false the field is left out.
            request.putData("except_meet", true);
        }

        if (includeOrgPublic) {
            request.putData("show_org_public_board", Boolean.TRUE);

        }

        // is_meet and last_feed_timestamp are always asked for, and is_org_public_board is added
        // when includeOrgPublic is set. The list thus has two entries without org public boards
        // and three with them.
        List<String> properties = new ArrayList<>();
        properties.add("is_meet");
        properties.add("last_feed_timestamp");
        if (includeOrgPublic) {
            properties.add("is_org_public_board");
        }

        request.putData("properties", properties);

        Log.d("UserBindersInteractorImpl", "subscribe(), request={}", request);
        // send is used rather than execute, so no callback is attached to this request itself; its
        // replies come only through the subscriber registered above.
        binderSdk.send(request);
    }

    @Override
    public void retrieveBinders(boolean excludeMeet, final Callback<Collection<UserBinder>> callback) {
        // Unlike subscribe, this one-off fetch never checks for an active subscription. Its
        // results are merged into the same binderMap.
        if (binderSdk == null) {
            throw new IllegalStateException("mBinderSdk must not be null");
        }

        String requestId = UUID.randomUUID().toString();
        ApiRequest request = new ApiRequest("RETRIEVE_TIMELINE_V1");
        request.setRequestId(requestId);
        // This request is not marked as a subscription and lists no properties.
        // handleBindersResponse sets is_meet and last_feed_timestamp only for entries that carry
        // them.
        request.setObjectId(binderSdk.getDeviceId());
        if (excludeMeet) {
            request.putData("except_meet", true);
        }
        Log.d("UserBindersInteractorImpl", "retrieveBinders(), request={}", request);
        // handleBindersResponse adds or replaces entries but never removes cached ones that are
        // missing from this result.
        binderSdk.execute(request, new ResultCallback() {
            @Override
            public void onComplete(JsonResponse response, String requestId) {
                handleBindersResponse(response, callback);
            }

        });
    }

    @Override
    public void unsubscribe() {
        // The map is cleared whether or not a subscription is active. Collections handed out
        // earlier as values() views become empty too.
        if (!binderMap.isEmpty()) {
            binderMap.clear();
        }

        // subscribeId is reset so a later subscribe sends a fresh subscription instead of
        // returning the cache.
        if (!StringUtils.isEmpty(subscribeId)) {
            binderSdk.unsubscribe(subscribeId);
            subscribeId = null;
            // The listener is dropped only in this branch; without an active subscription it stays
            // set.
            listener = null;
        }
    }

    @Override
    public void queryMeet(String meetId, Callback<UserBinder> callback) {
        // Delegates with an empty org id, so no board_id field is sent.
        queryMeetInBoard(meetId, "", callback);
    }

    @Override
    public void queryMeetInBoard(String meetId, String orgId, final Callback<UserBinder> callback) {
        // An empty meetId returns without calling the callback, so a caller waiting on it gets no
        // reply.
        if (StringUtils.isEmpty(meetId)) {
            Log.w("UserBindersInteractorImpl", "queryMeet(), <meetId> cannot be empty!");
            return;
        }

        String requestId = UUID.randomUUID().toString();
        ApiRequest request = new ApiRequest("USER_QUERY_USERBOARD_BY_MEET_KEY");
        request.setRequestId(requestId);
        request.setObjectId(binderSdk.getDeviceId());
        request.putData("meet_key", meetId);
        // The orgId argument is sent as the board_id data item; the request object id stays the
        // device id. queryMeet passes "" here.
        if (!StringUtils.isEmpty(orgId)) {
            request.putData("board_id", orgId);
        }
        Log.d("UserBindersInteractorImpl", "queryMeet(), req={}", request);
        binderSdk.execute(request, new ResultCallback() {
            @Override
            public void onComplete(JsonResponse response, String requestId) {
                if (response.getStatus() == JsonResponse.ResponseCode.SUCCESS) {
                    JsonData data = response.getData();
                    // A success with no data gives onCompleted(null) rather than an error. A found
                    // binder carries only its id and the device object id, and it is not cached.
                    UserBinder kBinder = null;
                    if (data != null) {
                        String id = data.getString("id");
                        kBinder = new UserBinder();
                        kBinder.setId(id);
                        kBinder.setObjectId(binderSdk.getDeviceId());
                    }
                    if (callback != null) {
                        callback.onCompleted(kBinder);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Like queryMeetInBoard, for a user without an account: the token is the anonymous user's.
     */
    @Override
    public void queryMeetAnonymous(String meetId, String token, final Callback<UserBinder> callback) {
        // An empty meetId returns without calling the callback, as in queryMeetInBoard.
        if (StringUtils.isEmpty(meetId)) {
            Log.w("UserBindersInteractorImpl", "queryMeetAnonymous(), <meetId> cannot be empty!");
            return;
        }
        // Same request as queryMeetInBoard without a board_id, plus the token field, which is
        // added without an emptiness check. A success with no data gives onCompleted(null).
        ApiRequest request = new ApiRequest("USER_QUERY_USERBOARD_BY_MEET_KEY");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binderSdk.getDeviceId());
        request.putData("meet_key", meetId);
        request.putData("token", token);
        binderSdk.execute(request, new ResultCallback() {
            @Override
            public void onComplete(JsonResponse response, String requestId) {
                if (response.getStatus() == JsonResponse.ResponseCode.SUCCESS) {
                    JsonData data = response.getData();
                    UserBinder binder = null;
                    if (data != null) {
                        binder = new UserBinder();
                        binder.setId(data.getString("id"));
                        binder.setObjectId(binderSdk.getDeviceId());
                    }
                    if (callback != null) {
                        callback.onCompleted(binder);
                    }
                } else if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }

    @Override
    public void queryMeetInOrg(String meetId, final String orgId, final Callback<UserBinder> callback) {
        if (StringUtils.isEmpty(meetId)) {
            Log.w("UserBindersInteractorImpl", "queryMeet(), <meetId> cannot be empty!");
            return;
        }

        String requestId = UUID.randomUUID().toString();
        ApiRequest request = new ApiRequest("USER_QUERY_USERBOARD_BY_MEET_KEY");
        request.setRequestId(requestId);
        // Unlike queryMeetInBoard, orgId becomes the request's object id rather than a data field.
        // The returned binder also gets orgId, not the device id, as its object id.
        request.setObjectId(orgId);
        request.putData("meet_key", meetId);
        Log.d("UserBindersInteractorImpl", "queryMeet(), req={}", request);
        binderSdk.execute(request, new ResultCallback() {
            @Override
            public void onComplete(JsonResponse response, String requestId) {
                if (response.getStatus() == JsonResponse.ResponseCode.SUCCESS) {
                    JsonData data = response.getData();
                    UserBinder kBinder = null;
                    if (data != null) {
                        String id = data.getString("id");
                        kBinder = new UserBinder();
                        kBinder.setId(id);
                        kBinder.setObjectId(orgId);
                    }
                    if (callback != null) {
                        callback.onCompleted(kBinder);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void markBinderAsFavorite(UserBinder binder, boolean isFavorite, final Callback<Void> callback) {
        Log.d("UserBindersInteractorImpl", "markBinderAsFavorite, binder={}, isFavorite={}", binder, isFavorite);
        ApiRequest request;
        // Org public boards take the UPDATE_ORG_PUBLIC_BOARD path keyed by the device id. Others
        // send FAVORITE_BOARD or UNFAVORITE_BOARD keyed by the binder's own object id. Both use
        // getId() as the item id, and binder is dereferenced here with no null check.
        if (binder.isOrgPublicBoard()) {
            request = buildFavoriteRequest(binder, isFavorite);
        } else {
            String requestId = UUID.randomUUID().toString();
            String type = isFavorite ? "FAVORITE_BOARD" : "UNFAVORITE_BOARD";
            request = new ApiRequest(type);
            request.setRequestId(requestId);
            request.setObjectId(binder.getObjectId());
            request.setItemId(binder.getId());
        }

        Log.d("UserBindersInteractorImpl", "markBinderAsFavorite(), request={}", request);
        // Only the server result is reported; the cached binder's favorite state is not updated
        // here.
        binderSdk.execute(request, new ResultCallback() {
            @Override
            public void onComplete(JsonResponse response, String requestId) {
                Log.i("UserBindersInteractorImpl", "markBinderAsFavorite(), response={}", response);
                if (response.getStatus() == JsonResponse.ResponseCode.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void markBinderAsRead(UserBinder binder, final Callback<Void> callback) {
        ApiRequest request;
        // Org public boards send an access-time update. Others send
        // USER_CLEAR_USERBOARD_UNREAD_BADGE with the binder id as userboard_id data rather than as
        // the item id.
        if (binder.isOrgPublicBoard()) {
            request = buildAccessedTimeRequest(binder);
        } else {
            String requestId = UUID.randomUUID().toString();
            request = new ApiRequest("USER_CLEAR_USERBOARD_UNREAD_BADGE");
            request.setRequestId(requestId);
            request.setObjectId(binder.getObjectId());
            request.putData("userboard_id", binder.getId());
        }

        Log.d("UserBindersInteractorImpl", "markBinderAsRead(), request={}", request);
        binderSdk.execute(request, new ResultCallback() {
            @Override
            public void onComplete(JsonResponse response, String requestId) {
                if (response.getStatus() == JsonResponse.ResponseCode.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });

    }

    @Override
    public void muteBinder(UserBinder binder, boolean isMute, final Callback<Void> callback) {
        Log.d("UserBindersInteractorImpl", "mute(), userBinder={}, mute={}", binder, isMute);
        // isMute true sends level 20 and false sends 0; the value goes to setNotificationLevel as
        // is.
        int level = isMute ? 20 : 0;
        setNotificationLevel(binder, level, callback);
    }

    @Override
    public void setNotificationLevel(UserBinder binder, int level, final Callback<Void> callback) {
        // A null binder gets onError(404, "no user board.") synchronously on the caller's thread,
        // and nothing is sent.
        if (binder == null) {
            if (callback != null) {
                callback.onError(404, "no user board.");
            }
            return;
        }

        // The level is sent without a range check as push_notification_level. The item id is the
        // binder's getId() and the object id is the device id.
        ApiRequest request = new ApiRequest("UPDATE_NOTIFICATION_LEVEL");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binderSdk.getDeviceId());
        request.setItemId(binder.getId());
        request.putData("push_notification_level", level);

        Log.d("UserBindersInteractorImpl", "setNotificationLevel: req={}", request);
        binderSdk.execute(request, new ResultCallback() {
            @Override
            public void onComplete(JsonResponse response, String requestId) {
                if (response.getStatus() == JsonResponse.ResponseCode.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void setEnabledTime(UserBinder binder, long enabledTime, final Callback<Void> callback) {
        // The binder id goes in the item_id data field rather than through setItemId, and the
        // device id is the object id. binder is dereferenced with no null check.
        ApiRequest request = new ApiRequest("UPDATE_ACTION_ITEM");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(binderSdk.getDeviceId());
        request.putData("item_id", binder.getId());
        request.putData("enabled_time", enabledTime);

        Log.d("UserBindersInteractorImpl", "setEnabledTime(), request={}", request);
        binderSdk.execute(request, new ResultCallback() {
            @Override
            public void onComplete(JsonResponse response, String requestId) {
                Log.d("UserBindersInteractorImpl", "setEnabledTime(), response={}", response);
                if (response.getStatus() == JsonResponse.ResponseCode.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void createAcdSrBinder(String name, String description,
                                  long routingChannelId, boolean isAcd, boolean isSr,
                                  final Callback<UserBinder> callback) {
        // No object id is set. A null name or description is sent as an empty string, and the
        // routing channel id, is_acd and is_sr go as given.
        ApiRequest request = new ApiRequest("ACD_SR_CREATE_REQUEST");
        request.setRequestId(UUID.randomUUID().toString());
        if (name == null) {
            name = "";
        }

        request.putData("name", name);
        if (description == null) {
            description = "";
        }
        request.putData("description", description);
        request.putData("routing_channel", routingChannelId);
        request.putData("is_acd", isAcd);
        request.putData("is_sr", isSr);

        Log.d("UserBindersInteractorImpl", "createACDSRBinder(), request={}", request);
        binderSdk.execute(request, new ResultCallback() {
            @Override
            public void onComplete(JsonResponse response, String requestId) {
                Log.d("UserBindersInteractorImpl", "createACDSRBinder(), response={}", response);
                if (response.getStatus() == JsonResponse.ResponseCode.SUCCESS) {
                    JsonData data = response.getData();
                    String id = data.getString("id");
                    // Unlike createBinder, no default notification level is applied here. The
                    // cached binder is returned if the id is known; otherwise a new binder is
                    // returned and it is not cached.
                    UserBinder kBinder = binderMap.get(id);
                    if (kBinder == null) {
                        kBinder = new UserBinder();
                        kBinder.setId(id);
                        kBinder.setObjectId(binderSdk.getDeviceId());
                    }

                    if (callback != null) {
                        callback.onCompleted(kBinder);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void inviteMembers(UserBinder binder, InviteesVO inviteesVO,
                               int permissionLevel, String welcomeMessage,
                               boolean emailOff, boolean inviteDirectly,
                               final Callback<Void> callback) {

        // Returns without calling the callback when binder or invitees are null.
        if (binder == null || inviteesVO == null) {
            Log.w("UserBindersInteractorImpl", "inviteMembers(), <binder> or <invitees> " +
                    "cannot be null!");
            return;
        }

        ApiRequest request = new ApiRequest("BOARD_INVITE");
        request.setRequestId(UUID.randomUUID().toString());
        // The board's getBinderId() is the object id. The request is flagged local when the SDK
        // reports that board as local.
        request.setObjectId(binder.getBinderId());
        if (binderSdk.isLocalBoard(binder.getBinderId())) {
            request.setLocal(true);
        }

        request.putData("access_type", permissionLevel);
        // Each invitee list is sent only when it is non-null and non-empty. Team ids are sent here
        // but not in startConversation or retrieveConversations.
        List<String> emails = inviteesVO.getEmails();
        if (emails != null && !emails.isEmpty()) {
            request.putData("emails", emails);
        }

        List<String> userIds = inviteesVO.getUserIds();
        if (userIds != null && !userIds.isEmpty()) {
            request.putData("user_ids", userIds);
        }

        List<String> uniqueIds = inviteesVO.getUniqueIds();
        if (uniqueIds != null && !uniqueIds.isEmpty()) {
            request.putData("unique_ids", uniqueIds);
        }

        List<String> teamIds = inviteesVO.getTeamIds();
        if (teamIds != null && !teamIds.isEmpty()) {
            request.putData("team_ids", teamIds);
        }

        Map<String, List<String>> crossOrgUniqueIds = inviteesVO.getOrgUniqueIds();
        if (crossOrgUniqueIds != null && !crossOrgUniqueIds.isEmpty()) {
            // The map from org to ids becomes a list of {org_id, unique_ids} maps in keySet order.
            // Example: {o1: [u1, u2], o2: [u3]} gives two entries, one per org, each holding that
            // org's id list.
            List<Map<String, Object>> list = new ArrayList<>();
            Set<String> keys = crossOrgUniqueIds.keySet();
            for (String key : keys) {
                Map<String, Object> map = new HashMap<>();
                map.put("org_id", key);
                map.put("unique_ids", crossOrgUniqueIds.get(key));
                list.add(map);
            }

            // Below API level 19 the cross-org list is sent as a JSON string built by JsonHelper.
            // From 19 up it is sent as a structured list. The same split appears in
            // startConversation and retrieveConversations.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                String json = JsonHelper.stringify(list);
                request.putData("cross_org_unique_ids", json);
            } else {
                request.putData("cross_org_unique_ids", list);
            }
        }

        // message is left out for a null or empty welcome text; email_off and invite_directly are
        // always sent.
        if (!StringUtils.isEmpty(welcomeMessage)) {
            request.putData("message", welcomeMessage);
        }

        // access_type carries permissionLevel unchanged, and both booleans go as given.
        request.putData("email_off", emailOff);
        request.putData("invite_directly", inviteDirectly);
        Log.d("UserBindersInteractorImpl", "inviteMembers(), request={}", request);
        binderSdk.execute(request, new ResultCallback() {
            @Override
            public void onComplete(JsonResponse response, String requestId) {
                Log.d("UserBindersInteractorImpl", "inviteMembers(), response={}", response);
                if (response.getStatus() == JsonResponse.ResponseCode.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void acceptBinder(final UserBinder binder, final Callback<Void> callback) {
        Log.d("UserBindersInteractorImpl", "acceptBinder()");
        sendBinderRequest(binder, "ACCEPT_BOARD", new ResultCallback() {
            @Override
            public void onComplete(JsonResponse response, String requestId) {
                Log.d("UserBindersInteractorImpl", "acceptBinder(), response={}", response);
                if (response.getStatus() == JsonResponse.ResponseCode.SUCCESS) {
                    // After a successful accept, the default level is applied only when
                    // BinderNotificationHelper says so. Every success branch gives
                    // onCompleted(null), even when applying the level failed.
                    if (BinderNotificationHelper.shouldApplyDefaultNotification(binder)) {
                        applyDefaultNotificationSettings(binder, new Callback<Void>() {
                            @Override
                            public void onCompleted(Void aVoid) {
                                Log.d("UserBindersInteractorImpl", "applyDefaultNotificationSettings: success");
                                if (callback != null) {
                                    callback.onCompleted(null);
                                }
                            }

                            @Override
                            public void onError(int errorCode, String errorMessage) {
                                Log.e("UserBindersInteractorImpl",
                                        "applyDefaultNotificationSettings: errorCode={}, message={}",
                                        errorCode, errorMessage);
                                if (callback != null) {
                                    callback.onCompleted(null);
                                }
                            }
                        });
                    } else {
                        if (callback != null) {
                            callback.onCompleted(null);
                        }
                    }
                } else {
                    // A failed accept skips the notification step and reports the server's error.
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void applyDefaultNotificationSettings(UserBinder binder, Callback<Void> callback) {
        // The level is read at call time from the MyProfileInteractorImpl singleton, so later
        // changes to the default do not alter binders already set.
        int notificationLevel = MyProfileInteractorImpl.getInstance().getDefaultNotificationSetting();
        Log.d("UserBindersInteractorImpl", "applyDefaultNotificationSettings: default notification settings -> {}",
                notificationLevel);

        // Because the level goes through setNotificationLevel, a null binder yields onError(404,
        // ...) from there.
        setNotificationLevel(binder, notificationLevel, callback);
    }

    @Override
    public void deleteBinder(final UserBinder binder, final Callback<Void> callback) {
        String requestId = UUID.randomUUID().toString();
        // No object id is set; the board's getBinderId() is sent as the object_id data field.
        // binderMap is not changed here.
        ApiRequest request = new ApiRequest("DELETE_BOARD");
        request.setRequestId(requestId);
        request.putData("object_id", binder.getBinderId());
        Log.d("UserBindersInteractorImpl", "deleteBinder(), request={}", request);
        binderSdk.execute(request, new ResultCallback() {
            @Override
            public void onComplete(JsonResponse response, String requestId) {
                Log.d("UserBindersInteractorImpl", "deleteBinder(), response={}", response);
                if (response.getStatus() == JsonResponse.ResponseCode.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void startConversation(InviteesVO inviteesVO, boolean inviteDirectly,
                                   final Callback<UserBinder> callback) {
        // A null invitee object throws here, whereas retrieveConversations only logs and returns.
        if (inviteesVO == null) {
            throw new IllegalArgumentException("invitees must not be null");
        }

        // No object id is set. Emails, user ids, unique ids and cross-org ids are added as in
        // inviteMembers, but no team ids, message or email_off are sent.
        ApiRequest request = new ApiRequest("CREATE_CONVERSATION");
        request.setRequestId(UUID.randomUUID().toString());
        List<String> emails = inviteesVO.getEmails();
        if (emails != null && !emails.isEmpty()) {
            request.putData("emails", emails);
        }

        List<String> userIds = inviteesVO.getUserIds();
        if (userIds != null && !userIds.isEmpty()) {
            request.putData("user_ids", userIds);
        }

        List<String> uniqueIds = inviteesVO.getUniqueIds();
        if (uniqueIds != null && !uniqueIds.isEmpty()) {
            request.putData("unique_ids", uniqueIds);
        }

        // Same conversion as inviteMembers: each org in the map becomes one {org_id, unique_ids}
        // entry.
        Map<String, List<String>> crossOrgUniqueIds = inviteesVO.getOrgUniqueIds();
        if (crossOrgUniqueIds != null && !crossOrgUniqueIds.isEmpty()) {
            List<Map<String, Object>> list = new ArrayList<>();
            Set<String> keys = crossOrgUniqueIds.keySet();
            for (String key : keys) {
                Map<String, Object> map = new HashMap<>();
                map.put("org_id", key);
                map.put("unique_ids", crossOrgUniqueIds.get(key));
                list.add(map);
            }

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                String json = JsonHelper.stringify(list);
                request.putData("cross_org_unique_ids", json);
            } else {
                request.putData("cross_org_unique_ids", list);
            }
        }

        // invite_directly goes as given, and supress_invite_feed is always true.
        request.putData("invite_directly", inviteDirectly);
        request.putData("supress_invite_feed", Boolean.TRUE);


        Log.d("UserBindersInteractorImpl", "startConversation(), request={}", request);
        binderSdk.execute(request, new ResultCallback() {
            @Override
            public void onComplete(JsonResponse response, String requestId) {
                // The reply is handled as in createBinder, so the default notification level is
                // applied before the callback gets the binder.
                handleCreateBinderResponse(response, callback);
            }
        });
    }

    @Override
    public void retrieveConversations(InviteesVO inviteesVO,
                                       final Callback<List<UserBinder>> callback) {
        if (inviteesVO == null) {
            Log.w("UserBindersInteractorImpl", "retrieveConversations(), <inviteesVO> cannot be null!!");
            return;
        }

        ApiRequest request = new ApiRequest("GET_CONVERSATION");
        request.setRequestId(UUID.randomUUID().toString());
        // The device id is the object id here, whereas startConversation sets none.
        request.setObjectId(binderSdk.getDeviceId());

        List<String> emails = inviteesVO.getEmails();
        if (emails != null && !emails.isEmpty()) {
            request.putData("emails", emails);
        }

        List<String> userIds = inviteesVO.getUserIds();
        if (userIds != null && !userIds.isEmpty()) {
            request.putData("user_ids", userIds);
        }

        List<String> uniqueIds = inviteesVO.getUniqueIds();
        if (uniqueIds != null && !uniqueIds.isEmpty()) {
            request.putData("unique_ids", uniqueIds);
        }

        // Same per-org conversion and API-level split as startConversation.
        Map<String, List<String>> crossOrgUniqueIds = inviteesVO.getOrgUniqueIds();
        if (crossOrgUniqueIds != null && !crossOrgUniqueIds.isEmpty()) {
            List<Map<String, Object>> list = new ArrayList<>();
            Set<String> keys = crossOrgUniqueIds.keySet();
            for (String key : keys) {
                Map<String, Object> map = new HashMap<>();
                map.put("org_id", key);
                map.put("unique_ids", crossOrgUniqueIds.get(key));
                list.add(map);
            }

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                String json = JsonHelper.stringify(list);
                request.putData("cross_org_unique_ids", json);
            } else {
                request.putData("cross_org_unique_ids", list);
            }
        }

        Log.d("UserBindersInteractorImpl", "retrieveConversations(), req={}", request);
        binderSdk.execute(request, new ResultCallback() {
            @Override
            public void onComplete(JsonResponse response, String requestId) {
                if (response.getStatus() == JsonResponse.ResponseCode.SUCCESS) {
                    // The result starts as an empty list, so a success with no data or no boards
                    // gives an empty list, not null.
                    List<UserBinder> list = new ArrayList<>();
                    final JsonData data = response.getData();
                    if (data != null) {
                        List<JsonData> boards = data.getObjectList("boards");
                        if (boards != null) {
                            for (JsonData jd : boards) {
                                String id = jd.getString("id");
                                // Each conversation becomes a new binder with only its id and the
                                // device object id, and none is added to binderMap.
                                final UserBinder kBinder = new UserBinder();
                                kBinder.setId(id);
                                kBinder.setObjectId(binderSdk.getDeviceId());
                                list.add(kBinder);
                            }
                        }
                    }
                    if (callback != null) {
                        callback.onCompleted(list);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Same pattern as unsubscribe, applied to the conversation cache; the listener is left
     * untouched here.
     */
    public void unsubscribeConversations() {
        if (!conversationMap.isEmpty()) {
            conversationMap.clear();
        }

        if (!StringUtils.isEmpty(conversationSubscribeId)) {
            binderSdk.unsubscribe(conversationSubscribeId);
            conversationSubscribeId = null;
        }
    }

    @Override
    public void cleanup() {
        // The board subscription is torn down first, then the conversation one. Afterwards
        // subscribe and setListener must both be called again before updates reach a listener.
        unsubscribe();
        unsubscribeConversations();
    }

    @Override
    public void setListener(Listener listener) {
        // Replaces any previous listener. Null is accepted and stops listener calls, since
        // handleBindersUpdate checks for null.
        this.listener = listener;
    }

    @Override
    public void getBinder(String binderId, Callback<UserBinder> callback) {
        // binderMap is not consulted; the lookup is left entirely to BinderNotificationHelper.
        BinderNotificationHelper.retrieveUserBinder(binderId, callback);
    }

    @Override
    public void duplicateBinder(UserBinder binder, String newBinderName, final Callback<UserBinder> callback) {
        // A null binder or a new name that is empty ends the call without invoking the
        // callback.
        if (binder == null) {
            Log.w("UserBindersInteractorImpl", "duplicateBinder(), <userBinder> cannot be null!");
            return;
        }

        if (StringUtils.isEmpty(newBinderName)) {
            Log.w("UserBindersInteractorImpl", "duplicateBinder(), <newName> cannot be empty!");
            return;
        }

        // The source board is identified by getBinderId() in the id data, and the device id is the
        // object id.
        ApiRequest req = new ApiRequest("DUPLICATE_BOARD");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binderSdk.getDeviceId());
        req.putData("name", newBinderName);
        req.putData("id", binder.getBinderId());
        Log.d("UserBindersInteractorImpl", "duplicateBinder(), req={}", req);
        binderSdk.execute(req, new ResultCallback() {
            @Override
            public void onComplete(JsonResponse response, String requestId) {
                if (response.getStatus() == JsonResponse.ResponseCode.SUCCESS) {
                    // The copy comes back as a new binder with the returned id and the device
                    // object id, and it is not cached. The callback gets null when the success
                    // reply carries no data.
                    UserBinder kBinder = null;
                    JsonData data = response.getData();
                    if (data != null) {
                        final String newBinderId = data.getString("id");
                        kBinder = new UserBinder();
                        kBinder.setId(newBinderId);
                        kBinder.setObjectId(binderSdk.getDeviceId());
                    }
                    if (callback != null) {
                        callback.onCompleted(kBinder);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }
}
