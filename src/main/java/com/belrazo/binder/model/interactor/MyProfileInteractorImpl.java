/*
 * Implements MyProfileInteractor as one shared object that turns profile operations into
 * ApiRequest objects sent through BinderSdk, and passes server pushes on to registered listeners.
 * getInstance builds the object lazily and calls subscribe on every call. The first subscribe with
 * a non-empty id opens the user event stream and the tag stream and asks for the user role; the
 * two stream ids are kept so release can cancel them. Pushed user events update loadStatus,
 * upgradeStatus and userRole before listeners are told. Most other methods send one request and
 * map its single completion onto the caller's Callback. The static init must run before the org
 * tag cache can be read or written.
 */
package com.belrazo.binder.model.interactor;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.util.ArraySet;
import android.text.TextUtils;

import com.belrazo.binder.model.entity.BaseEntity;
import com.belrazo.binder.model.entity.Binder;
import com.belrazo.binder.model.entity.Contact;
import com.belrazo.binder.model.entity.GroupEntity;
import com.belrazo.binder.model.entity.OrgMember;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserEntity2;
import com.belrazo.binder.model.entity.UserRole;
import com.belrazo.binder.core.AccountProvider;
import com.belrazo.binder.core.ResourceDownloadCallback;
import com.belrazo.core.SessionManager;
import com.belrazo.isdk.BinderSdk;
import com.belrazo.isdk.json.ApiRequest;
import com.belrazo.isdk.json.JsonData;
import com.belrazo.isdk.json.JsonResponse;
import com.belrazo.isdk.json.JsonResponse.ResponseCode;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import org.apache.commons.lang3.StringUtils;

/**
 * Threading rules differ per field: profileListeners is guarded by this object's monitor,
 * settingsListeners is a CopyOnWriteArrayList, and the tag map, the tag and role listener sets and
 * the request id collections are used without locking.
 */
public class MyProfileInteractorImpl implements MyProfileInteractor {

    private static final String TAG = "MyProfileInteractorImpl";
    /**
     * SharedPreferences key for the org tags JSON; cacheOrgTags writes it and getOrgTags reads it
     * back when the SDK id is empty.
     */
    private static final String KEY_TAGS = "tags";
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built object;
     * release sets it back to null so the next getInstance builds a new one.
     */
    private static volatile MyProfileInteractor instance;
    /**
     * Static and null until init runs; every reader checks for null first, so without init the org
     * tag cache is silently skipped.
     */
    private static SharedPreferences prefs; // default private SharedPrefs
    /**
     * Tags keyed by UserTag.getKey(). LinkedHashMap keeps first-insertion order, which getTags and
     * findTagById follow; replacing an existing key keeps its position.
     */
    private final HashMap<String, UserTag> tags;
    private final BinderSdk sdk;
    /**
     * ArraySet with no locking; handleTagEvents iterates it directly when tag pushes arrive.
     */
    private Set<TagListener> tagListeners = new ArraySet<>();
    private Set<RoleListener> roleListeners = new ArraySet<>();
    /**
     * Last group returned by loadOrg, or null after a failed load; getOrgId returns its group id
     * only while the SDK id is empty.
     */
    private GroupEntity mockOrg;
    /**
     * Stream ids from subscribeUser and requestTags; unsubscribeAll cancels each one on the server
     * and in the SDK, then empties the list.
     */
    private List<String> requestIds; // id of all requests for future release
    /**
     * Maps a meet key to the request id of its room subscription, so repeated subscribes for one
     * key reuse one id and unsubscribePersonalMeetRoom can cancel it.
     */
    private Map<String, String> meetRoomRequestIds; // HashMap to store meet key and request id
    /**
     * Built only by getCurrentUser; the two download methods read this field directly and do
     * nothing while it is still null.
     */
    private OrgMember currentUser;
    /**
     * Null until the first USER_LOADING or USER_LOAD_COMPLETE event arrives.
     */
    private LoadStatus loadStatus;
    private UpgradeStatus upgradeStatus = UpgradeStatus.NONE;
    /**
     * Null until a role response arrives or getUserRole fills in a default; release resets it to
     * null.
     */
    private UserRole userRole;
    /**
     * Completed with null and then cleared when a SUBCRIBE_ORG_CHANGED event is handled, so each
     * entry runs at most once.
     */
    private List<Callback<Void>> pendingCallbacks = new ArrayList<>();
    /**
     * Set by subscribe before any stream opens and reset by unsubscribeAll; it keeps repeated
     * getInstance calls from opening duplicate streams.
     */
    private boolean subscribed;
    /**
     * Guarded by this object's monitor: add, remove and every notify loop synchronize on it.
     */
    private List<ProfileListener> profileListeners;
    /**
     * Copy-on-write, so notifyUserLocalUpdated can iterate without a lock, and a listener may add
     * or remove settings listeners during a callback without a ConcurrentModificationException.
     */
    private final List<SettingsListener> settingsListeners = new java.util.concurrent.CopyOnWriteArrayList<>();

    /**
     * Private; only getInstance calls it. The SDK is read once into a final field, so this
     * instance keeps that SDK until release drops the instance.
     */
    private MyProfileInteractorImpl() {
        sdk = AccountProvider.getBinderSdk();
        Log.d(TAG, "MyProfileInteractorImpl: current user id = {}", sdk.getDeviceId());
        profileListeners = new ArrayList<>();
        requestIds = new ArrayList<>();
        tags = new LinkedHashMap<>();
        meetRoomRequestIds = new HashMap<>();
    }

    /**
     * Merges a full tag list into the map without notifying listeners. Entries with an empty id
     * are skipped. Each new UserTag gets only an id and the SDK id as object id before its key and
     * update time are read.
     */
    private void loadTags(JsonData jsonData) {
        if (jsonData == null) {
            return;
        }

        List<JsonData> tagList = jsonData.getObjectList("tags");
        for (JsonData tagData : tagList) {
            final String id = tagData.getString("id");
            if (!TextUtils.isEmpty(id)) {
                final UserTag tag = new UserTag();
                tag.setId(id);
                tag.setObjectId(sdk.getDeviceId());
                String tagKey = tag.getKey();
                if (tags.containsKey(tagKey)) {
                    // make sure we always have the latest version
                    UserTag cachedTag = tags.get(tagKey);
                    // Defaults to 0 when the key maps to null, so a new tag with any positive
                    // update time replaces that entry.
                    long cachedUpdateTime = 0;
                    if (cachedTag != null) {
                        cachedUpdateTime = cachedTag.getUpdatedTime();
                    }
                    // Strictly newer wins: with a cached time of 100, a new tag with time 100 is
                    // skipped and one with time 101 replaces it.
                    if (tag.getUpdatedTime() <= cachedUpdateTime) {
                        // keep the cached tag unless this one is newer
                        continue;
                    }
                }
                // Adds a new key, or overwrites an older entry in place without changing its
                // position in iteration order.
                tags.put(tagKey, tag);
            }
        }
    }

    /**
     * Applies incremental tag pushes. Each entry carries an id and an operation of DELETE, ADD or
     * UPDATE; any other operation and any entry with an empty id are ignored. Existing tags are
     * looked up by id, not by key.
     */
    private void handleTagEvents(JsonData jsonData) {
        if (jsonData == null) {
            return;
        }

        final List<JsonData> tagList = jsonData.getObjectList("tags");
        for (final JsonData tagData : tagList) {
            final String id = tagData.getString("id");
            final String operation = tagData.getString("operation");
            if (!TextUtils.isEmpty(id)) {
                UserTag tag = findTagById(id);
                // DELETE removes by the cached tag's key and then hands that removed tag to every
                // tag listener; an id not in the map is ignored with no callback.
                if ("DELETE".equals(operation)) {
                    if (tag != null) {
                        tags.remove(tag.getKey());
                        // notify listener
                        for (TagListener listener : tagListeners) {
                            listener.onTagDeleted(tag);
                        }
                    }
                } else if ("ADD".equals(operation)) {
                    if (tag == null) {
                        tag = new UserTag();
                        tag.setObjectId(sdk.getDeviceId());
                        tag.setId(id);
                        String tagKey = tag.getKey();
                        if (tags.containsKey(tagKey)) {
                            // make sure we always have the latest version
                            UserTag cachedTag = tags.get(tagKey);
                            long cachedUpdateTime = 0;
                            if (cachedTag != null) {
                                cachedUpdateTime = cachedTag.getUpdatedTime();
                            }
                            if (tag.getUpdatedTime() <= cachedUpdateTime) {
                                // keep the cached tag unless this one is newer
                                continue;
                            }
                        }
                        tags.put(tagKey, tag);
                        // notify listener
                        for (TagListener listener : tagListeners) {
                            listener.onTagAdded(tag);
                        }
                    }
                } else if ("UPDATE".equals(operation)) {
                    if (tag != null) {
                        Log.d(TAG,"Tag update and current decice tag key is "+tag.getKey()+"tag value is "+tag.getValue());
                        for (TagListener listener : tagListeners) {
                            listener.onTagUpdated(tag);
                        }
                    }
                }
            }
        }
    }

    /**
     * Linear scan over the map values that returns the first tag in insertion order whose id
     * matches; an empty or null id returns null at once.
     */
    private UserTag findTagById(String id) {
        if (!TextUtils.isEmpty(id)) {
            for (UserTag tag : tags.values()) {
                if (tag.getId().equals(id)) {
                    return tag;
                }
            }
        }
        return null;
    }

    /**
     * Opens a server stream on the current user's "tags" property. The handler is registered under
     * the request id before the request is sent, and the id is kept for unsubscribeAll.
     */
    private void requestTags() {
        ApiRequest req = new ApiRequest("RETRIEVE_LIST");
        final String reqId = UUID.randomUUID().toString();
        req.setRequestId(reqId);
        req.setObjectId(sdk.getDeviceId());
        req.setSubscribe(true);
        req.putData("property", "tags");

        sdk.subscribe(reqId, new BinderSdk.ErrorCallback() {
            @Override
            public void onComplete(JsonResponse response, String rid) {
                // Successful pushes go to handleTagEvents, which applies the changes and notifies
                // tag listeners.
                if (response.isSuccess()) {
                    JsonData jsonData = response.getData();
                    handleTagEvents(jsonData);
                }
            }

            @Override
            public void onFailure(JsonResponse response, String rid) {
                // When this path gets a response that still reports success, its data is merged
                // through loadTags, which updates the map without notifying listeners.
                if (response.isSuccess()) {
                    JsonData jsonData = response.getData();
                    loadTags(jsonData);
                }
            }
        });
        requestIds.add(reqId);
        sdk.send(req);
    }

    /**
     * One-shot role lookup. userRole is replaced only by a successful response with data; a
     * failure or an empty response keeps the previous value. The admin flag is read from
     * getCurrentUser when the response arrives, not when the request is sent.
     */
    private void requestUserRole() {
        final String reqId = UUID.randomUUID().toString();
        final ApiRequest req = new ApiRequest("GET_USER_ROLE");
        req.setRequestId(reqId);
        req.setObjectId(sdk.getDeviceId());
        Log.d(TAG, "retrieve user role: req={}", req);
        sdk.execute(req, new BinderSdk.ResultCallback() {
            @Override
            public void onComplete(JsonResponse response, String rid) {
                if (response.isSuccess()) {
                    Log.d(TAG, "retrieve user role: response={}", response);
                    JsonData data = response.getData();
                    if (data != null) {
                        OrgMember user = getCurrentUser();
                        boolean isAdmin = user != null && user.isAdmin();
                        userRole = UserRole.fromConfig(data, isAdmin);
                        Log.d(TAG, "retrieve user role, " + userRole);
                    }
                } else {
                    Log.i(TAG, "retrieve user role failed!");
                }
            }
        });
    }

    /**
     * Must run before cacheOrgTags() or the cache fallback in getOrgTags() can have any effect.
     * Until then prefs stays null.
     */
    public static void init(Application context) {
        // The field is static, so the preferences handle survives release and later instances
        // reuse it.
        prefs = context.getSharedPreferences("mock_org_cache", Context.MODE_PRIVATE);
    }

    /**
     * Opens the stream that carries user events; every completion goes to handleUserEvent, and
     * failures are ignored.
     */
    private void subscribeUser() {
        ApiRequest req = new ApiRequest("SUBSCRIBE_USER");
        final String reqId = UUID.randomUUID().toString();
        sdk.subscribe(reqId, new BinderSdk.ErrorCallback() {
            @Override
            public void onComplete(JsonResponse response, String reqId) {
                handleUserEvent(response);
            }

            @Override
            public void onFailure(JsonResponse response, String reqId) {
            }
        });
        req.setRequestId(reqId);
        req.setSubscribe(true);
        req.setObjectId(sdk.getDeviceId());
        Log.d(TAG, "subscribe(), req={}", req);
        sdk.send(req);
        // Recorded after sending, so unsubscribeAll can cancel this stream later.
        requestIds.add(reqId);
    }

    /**
     * Resets subscribed first so a later subscribe opens fresh streams. Each stored id gets an
     * UNSUBSCRIBE_USER request with no callback, and then sdk.unsubscribe drops the local handler;
     * empty ids are skipped. Meet room subscriptions are kept in a separate map and are not
     * touched here.
     */
    private void unsubscribeAll() {
        Log.d(TAG, "unsubscribe");
        subscribed = false;
        for (String reqId : requestIds) {
            if (StringUtils.isNotEmpty(reqId)) {
                ApiRequest req = new ApiRequest("UNSUBSCRIBE_USER");
                req.setRequestId(reqId);
                sdk.execute(req, null);
                sdk.unsubscribe(reqId);
            }
        }
        requestIds.clear();
    }

    /**
     * Writes only when prefs exists, json is non-null and json differs from the stored string.
     * With "{}" already stored, passing "{}" writes nothing. apply updates the in-memory
     * preferences at once and writes to disk in the background.
     */
    private void cacheOrgTags(String json) {
        if (prefs != null) {
            String local = prefs.getString(KEY_TAGS, null);
            if (json == null || json.equals(local)) {
                return;
            }
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(KEY_TAGS, json);
            editor.apply();
        }
    }

    /**
     * use this api while user tries to create jwt
     *
     * @param expire:  the expiration date of jwt
     * @param payload: msg to send
     */
    public static void createJwt(long expire, String payload, final Callback<String> callback) {
        // Static, so it works without an instance. A null SDK throws at once and the callback is
        // never called; an empty payload reports onError(400) synchronously and sends nothing.
        final BinderSdk sdk = AccountProvider.getBinderSdk();
        if (sdk == null) {
            throw new IllegalStateException("The SDK must not be null");
        }
        if (TextUtils.isEmpty(payload)) {
            if (callback != null) {
                callback.onError(400, "invalid payload");
            }
            return;
        }
        final ApiRequest req = new ApiRequest("CREATE_JWT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getDeviceId());
        req.putData("expire", expire);
        req.putData("payload", payload);
        sdk.execute(req, new BinderSdk.ResultCallback() {
            @Override
            public void onComplete(JsonResponse response, String requestId) {
                if (response.getStatus() == ResponseCode.SUCCESS) {
                    // Stays null when a successful response carries no data, so the caller's
                    // onCompleted can receive null.
                    String token = null;
                    JsonData data = response.getData();
                    if (data != null) {
                        token = data.getString("token");
                    }

                    if (callback != null) {
                        callback.onCompleted(token);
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
     * use this api while user tries to querying group
     *
     * @param domain:   Org domain
     * @param token:    token of decode
     * @param callback: get group and group_user_id feedback
     */
    public static void queryGroupByToken(String domain, String token, final Callback<Contact> callback) {
        // No object id is set on this request. domain is added only when it is non-empty, while
        // token is added as given.
        final BinderSdk sdk = AccountProvider.getBinderSdk();
        if (sdk == null) {
            throw new IllegalStateException("The SDK must not be null");
        }

        final ApiRequest req = new ApiRequest("ANONYMOUS_QUERY_GROUP_BY_TOKEN");
        req.setRequestId(UUID.randomUUID().toString());
        if (!TextUtils.isEmpty(domain)) {
            req.putData("domain", domain);
        }
        req.putData("token", token);
        Log.d(TAG, "decodeInvitationToken: req={}", req);
        sdk.execute(req, new BinderSdk.ResultCallback() {
            @Override
            public void onComplete(JsonResponse response, String requestId) {
                Log.d(TAG, "decodeInvitationToken: response={}", response);
                if (response.getStatus() == ResponseCode.SUCCESS) {

                    // Null when a successful response has no data, so onCompleted may receive null
                    // instead of a Contact.
                    Contact group = null;
                    JsonData data = response.getData();
                    if (data != null) {
                        String groupId = data.getString("group_id");
                        String groupUserId = data.getString("group_user_id");
                        group = new Contact(groupId, groupUserId);
                    }
                    if (callback != null) {
                        callback.onCompleted(group);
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
     * use this api to get the access token of the current user
     *
     * @param callback: get access token feedback
     */
    public static void getAccessToken(final Callback<String> callback) {
        // Static and usable without an instance; a successful response without data completes with
        // a null token.
        final BinderSdk sdk = AccountProvider.getBinderSdk();
        if (sdk == null) {
            throw new IllegalStateException("The SDK must not be null");
        }

        final ApiRequest req = new ApiRequest("GET_ACCESS_TOKEN");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getDeviceId());
        sdk.execute(req, new BinderSdk.ResultCallback() {
            @Override
            public void onComplete(JsonResponse response, String requestId) {
                if (response.getStatus() == ResponseCode.SUCCESS) {
                    String access_token = null;
                    JsonData data = response.getData();
                    if (data != null) {
                        access_token = data.getString("access_token");
                    }

                    if (callback != null) {
                        callback.onCompleted(access_token);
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
     * Double-checked locking: only the first caller builds the instance. subscribe runs on every
     * call, not only on creation. Its flag makes it a no-op once subscribed, and a call made while
     * the SDK id was still empty is retried by the next getInstance.
     */
    public static MyProfileInteractor getInstance() {
        if (instance == null) {
            synchronized (MyProfileInteractorImpl.class) {
                if (instance == null) {
                    instance = new MyProfileInteractorImpl();
                }
            }
        }
        instance.subscribe();
        return instance;
    }

    /**
     * Handles each element of the "event" list in order, choosing the branch by its "name";
     * unknown names are ignored. A null response is logged and dropped, and an unsuccessful one is
     * dropped silently.
     */
    private void handleUserEvent(JsonResponse response) {
        if (response == null) {
            Log.w(TAG, "handleUserUpdated(), no response content!");
            return;
        }
        if (response.isSuccess()) {
            JsonData data = response.getData();
            if (data != null) {
                List<JsonData> eventList = data.getObjectList("event");
                if (eventList != null) {
                    for (JsonData event : eventList) {
                        String name = event.getString("name");
                        if ("EMAIL_VERIFY_CHANGED".equals(name)) {
                            // Only a change to verified reaches listeners; an event with
                            // is_verified false produces no callback.
                            if (event.getBoolean("is_verified")) {
                                notifyEmailVerifyChanged();
                            }
                        } else if ("USER_LOCAL_UPDATED".equals(name)) {
                            notifyUserLocalUpdated();
                        } else if ("SUBCRIBE_ORG_CHANGED".equals(name)) {
                            // Profile listeners hear this only when is_successed is true, but
                            // pending callbacks are completed either way and then cleared.
                            if (event.getBoolean("is_successed")) {
                                synchronized (this) {
                                    for (ProfileListener listener : profileListeners) {
                                        listener.onOrgSubscribed();
                                    }
                                }
                            }
                            if (pendingCallbacks.size() > 0) {
                                // handle pending callbacks
                                for (Callback<Void> callback : pendingCallbacks) {
                                    if (callback != null) {
                                        callback.onCompleted(null);
                                    }
                                }
                                pendingCallbacks.clear();
                            }
                        } else if ("USER_PERSONAL_MEET_ROOM_UPDATED".equals(name)) {
                            // unsubscribe old personal meet room first
                            UserBinder oldPersonalRoom = getPersonalRoom();
                            if (oldPersonalRoom != null) {
                                unsubscribePersonalMeetRoom(oldPersonalRoom.getMeetSessionKey());
                                // subscribe new personal room
                                subscribeMeetRoom(oldPersonalRoom.getMeetSessionKey(), new Callback<Binder>() {
                                    @Override
                                    public void onCompleted(Binder binder) {
                                        notifyMeetRoomChanged(binder);
                                    }

                                    @Override
                                    public void onError(int errorCode, String errorMessage) {
                                        Log.e(TAG, "subscribeMeetRoom: errorCode={}, message={}", errorCode, errorMessage);
                                    }
                                });
                            }
                        } else if ("USER_UPGRADING".equals(name)) {
                            notifyUpgrading();
                        } else if ("USER_UPGRADE_COMPLETE".equals(name)) {
                            // The group manager gets the new org id before listeners are told, so
                            // they see the updated domain. getInstance here returns the shared
                            // instance and also runs subscribe, which does nothing while already
                            // subscribed.
                            SessionManager.getInstance().getGroupManager().setDomain(getInstance().getOrgId());
                            notifyUpgradeCompleted();
                        } else if ("ORG_UPTODATE".equals(name)) {
                            notifyOrgUptodate();
                        } else if ("USER_ROLE_UPDATED".equals(name)) {
                            // The role is fetched again only if one was already held. Listeners
                            // are called right away with the current userRole, which may be null;
                            // the new value arrives later when requestUserRole completes.
                            if (userRole != null) {
                                // re-request user role
                                requestUserRole();
                            }
                            // notify role update
                            for (RoleListener listener : roleListeners) {
                                listener.onUserRoleUpdated(userRole);
                            }
                        } else if ("USER_LOADING".equals(name)) {
                            notifyUserLoading();
                        } else if ("USER_LOAD_COMPLETE".equals(name)) {
                            notifyUserLoadComplete();
                        }
                    }
                }
            }
        }
    }

    /**
     * Static and usable without an instance. The id list is sent as the userboard_ids field, and
     * success completes with null.
     */
    public static void batchClearUserboardBadge(final List<String> userboardIds, final Callback<Void> callback) {
        final BinderSdk sdk = AccountProvider.getBinderSdk();
        if (sdk == null) {
            throw new IllegalStateException("The SDK must not be null");
        }
        final ApiRequest req = new ApiRequest("USER_BATCH_CLEAR_USERBOARD_UNREAD_BADGE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getDeviceId());
        req.putData("userboard_ids", userboardIds);
        sdk.execute(req, new BinderSdk.ResultCallback() {
            @Override
            public void onComplete(JsonResponse response, String requestId) {
                if (response.getStatus() == ResponseCode.SUCCESS) {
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

    /**
     * Each notify loop runs under the monitor that add and remove also use. Listener code runs
     * while the lock is held. Because Java monitors are reentrant, a listener that adds or removes
     * a profile listener on the same thread changes the ArrayList mid-iteration and gets a
     * ConcurrentModificationException.
     */
    private void notifyEmailVerifyChanged() {
        synchronized (this) {
            final Iterator<ProfileListener> iterator = profileListeners.iterator();
            while (iterator.hasNext()) {
                ProfileListener profileListener = iterator.next();
                profileListener.onEmailVerified();
            }
        }
    }

    private void notifyOrgUptodate() {
        synchronized (this) {
            final Iterator<ProfileListener> iterator = profileListeners.iterator();
            while (iterator.hasNext()) {
                ProfileListener profileListener = iterator.next();
                profileListener.onOrgUpToDate();
            }
        }
    }

    /**
     * Profile listeners are called under the lock; settings listeners are called afterwards,
     * outside it, over the copy-on-write list.
     */
    private void notifyUserLocalUpdated() {
        synchronized (this) {
            final Iterator<ProfileListener> iterator = profileListeners.iterator();
            while (iterator.hasNext()) {
                ProfileListener profileListener = iterator.next();
                profileListener.onUserLocalUpdated();
            }
        }
        for (SettingsListener listener : settingsListeners) {
            listener.onSettingsChanged();
        }
    }

    private void notifyUserLoadComplete() {
        // The status is set before the loop, so a listener that calls getLoadStatus already sees
        // LOAD_COMPLETE.
        loadStatus = LoadStatus.LOAD_COMPLETE;
        synchronized (this) {
            final Iterator<ProfileListener> iterator = profileListeners.iterator();
            while (iterator.hasNext()) {
                ProfileListener profileListener = iterator.next();
                profileListener.onUserLoadComplete();
            }
        }
    }

    private void notifyUserLoading() {
        // The status is set first, so listeners that call getLoadStatus read LOADING.
        loadStatus = LoadStatus.LOADING;
        synchronized (this) {
            final Iterator<ProfileListener> iterator = profileListeners.iterator();
            while (iterator.hasNext()) {
                ProfileListener profileListener = iterator.next();
                profileListener.onUserLoading();
            }
        }
    }

    private void notifyUpgradeCompleted() {
        // Set before notifying, so listeners that call getUpgradeStatus see UPGRADE_COMPLETED.
        upgradeStatus = UpgradeStatus.UPGRADE_COMPLETED;
        synchronized (this) {
            final Iterator<ProfileListener> iterator = profileListeners.iterator();
            while (iterator.hasNext()) {
                ProfileListener profileListener = iterator.next();
                profileListener.onUserUpgradeCompleted();
            }
        }
    }

    private void notifyUpgrading() {
        // Set before notifying, so listeners that call getUpgradeStatus see UPGRADING.
        upgradeStatus = UpgradeStatus.UPGRADING;
        synchronized (this) {
            final Iterator<ProfileListener> iterator = profileListeners.iterator();
            while (iterator.hasNext()) {
                ProfileListener profileListener = iterator.next();
                profileListener.onUserUpgrading();
            }
        }
    }

    /**
     * The QR token is read from "qr_token"; a successful response without data completes with
     * null.
     */
    @Override
    public void createQrToken(final Callback<String> callback) {
        if (sdk == null) {
            throw new java.lang.IllegalStateException("The SDK must not be null");
        }
        Log.i(TAG, "createQRToken: ");
        final ApiRequest req = new ApiRequest("CREATE_QR_TOKEN");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getDeviceId());
        Log.d(TAG, "createQRToken: req={}", req);
        sdk.execute(req, new BinderSdk.ResultCallback() {
            @Override
            public void onComplete(JsonResponse response, String requestId) {
                Log.d(TAG, "createQRToken: response={}");
                if (response.isSuccess()) {
                    String qrToken = null;
                    JsonData data = response.getData();
                    if (data != null) {
                        qrToken = data.getString("qr_token");
                    }

                    if (callback != null) {
                        callback.onCompleted(qrToken);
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
     * Only a null tag is rejected, with onError(400); value is sent as given. The item id is the
     * tag's id and the key comes from the tag. The local map is not changed here, so any change
     * can only arrive through the tag stream.
     */
    @Override
    public void updateUserTag(UserTag userTag, String value, final Callback<Void> callback) {
        if (userTag == null) {
            if (callback != null) {
                callback.onError(400, "Invalid request");
            }
            Log.w(TAG, "invalid key or tagValue");
            return;
        }

        Log.d(TAG, "updateUserTag(), key={}, value={}", userTag.getKey(), value);
        final ApiRequest req = new ApiRequest("USER_UPDATE_TAG");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getDeviceId());
        req.setItemId(userTag.getId());

        req.putData("key", userTag.getKey());
        req.putData("value", value);

        sdk.execute(req, new BinderSdk.ResultCallback() {
            @Override
            public void onComplete(JsonResponse response, String requestId) {
                if (response.getStatus() == ResponseCode.SUCCESS) {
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

    /**
     * Returns without calling the callback when getCurrentUser has never built the user. The
     * signature property is fetched with progress reporting; super.onComplete runs first so
     * ResourceDownloadCallback delivers results as usual, and the override only adds a log line
     * once finished.
     */
    @Override
    public void downloadUserSignature(final BaseEntity.EntityCallback callback) {
        if (currentUser == null) {
            Log.w(TAG, "downloadUserSignature: no user object!");
            return;
        }

        final ApiRequest req = new ApiRequest("RETRIEVE_PROPERTY");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(currentUser.getObjectId());
        req.setItemId(currentUser.getId());
        req.putData("properties", Arrays.asList(new String[]{"signature"}));
        req.setReportProgress(true);
        sdk.execute(req, new ResourceDownloadCallback("signature", callback) {
            @Override
            public void onComplete(JsonResponse response, String reqId) {
                super.onComplete(response, reqId);
                if (response.isFinished()) {
                    Log.d(TAG, "downloadUserSignature: completed");
                }
            }
        });
    }

    /**
     * Keeps everything before the last slash and appends room/orgAlias/userAlias. For example,
     * "p/q/r" with aliases "o" and "u" gives base "p/q" and returns "p/q/room/o/u". If either
     * alias is empty the room URL comes back unchanged, and with no room or an empty URL the
     * result is null or empty.
     */
    @Override
    public String getMeetUrl() {
        UserBinder binder = getPersonalRoom();
        String meetUrl = null;
        if (binder != null) {
            meetUrl = binder.getMeetUrl();
        }
        if (!TextUtils.isEmpty(meetUrl)) {
            String orgAlias = getOrgAlias();
            String userAlias = getOrgMemberAlias();
            String baseUrl = meetUrl.substring(0, meetUrl.lastIndexOf("/"));
            if (!StringUtils.isEmpty(orgAlias) && !StringUtils.isEmpty(userAlias)) {
                meetUrl = String.format("%s/room/%s/%s", baseUrl, orgAlias, userAlias);
            }
        }
        return meetUrl;
    }

    @Override
    public LoadStatus getLoadStatus() {
        return loadStatus;
    }

    /**
     * Returns null both for a missing key and for a key mapped to null; keys follow
     * UserTag.getKey().
     */
    @Override
    public UserTag getTagByKey(String key) {
        if (tags.containsKey(key)) {
            return tags.get(key);
        }
        return null;
    }

    /**
     * Success completes with null and failure passes on the server's error code and description.
     */
    @Override
    public void clearUserInitials(final Callback<Void> callback) {
        final ApiRequest req = new ApiRequest("UPDATE_ME_CLEAR_INITIALS");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getDeviceId());
        Log.d(TAG, "clearUserInitials(), req={}", req);
        sdk.execute(req, new BinderSdk.ResultCallback() {
            @Override
            public void onComplete(JsonResponse response, String requestId) {
                if (response.getStatus() == ResponseCode.SUCCESS) {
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

    /**
     * The object id is the org id rather than the SDK id, so this may use mockOrg's group id when
     * getOrgId falls back to it. The token is read from "invitation_token".
     */
    @Override
    public void createInviteToken(final Callback<String> callback) {
        if (sdk == null) {
            throw new java.lang.IllegalStateException("The SDK must not be null");
        }

        Log.i(TAG, "createInviteToken: ");
        final ApiRequest req = new ApiRequest("CREATE_UPDATE_INVITATION_TOKEN");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(getOrgId());
        Log.d(TAG, "createInviteToken: req={}", req);
        sdk.execute(req, new BinderSdk.ResultCallback() {
            @Override
            public void onComplete(JsonResponse response, String requestId) {
                Log.d(TAG, "createInviteToken: response={}");
                if (response.isSuccess()) {
                    String inviteToken = null;
                    JsonData data = response.getData();
                    if (data != null) {
                        inviteToken = data.getString("invitation_token");
                    }

                    if (callback != null) {
                        callback.onCompleted(inviteToken);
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
     * key must parse as an integer: Integer.valueOf throws NumberFormatException synchronously for
     * a non-numeric or null key. Without an org id the call only logs and the callback is never
     * called; a success without a properties object also calls nothing.
     */
    @Override
    public void getOrgResource(String key, final Callback<String> callback) {
        String orgId = getOrgId();
        if (!TextUtils.isEmpty(orgId)) {
            final ApiRequest req = new ApiRequest("DOWNLOAD_RESOURCE");
            req.setRequestId(UUID.randomUUID().toString());
            req.setObjectId(orgId);
            req.putData("sequence", Integer.valueOf(key));
            Log.d(TAG, "getOrgResource: req={}", req);
            sdk.execute(req, new BinderSdk.ResultCallback() {
                @Override
                public void onComplete(JsonResponse response, String requestId) {
                    Log.d(TAG, "getOrgResource: response={}", response);
                    if (response.getStatus() == ResponseCode.SUCCESS) {
                        if (response.getData() != null && response.getData().getObject("properties") != null) {
                            if (callback != null) {
                                callback.onCompleted(response.getData().getObject("properties").getString("resource"));
                            }
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(response.getErrorCode(), response.getErrorDescription());
                        }
                    }
                }
            });

        } else {
            Log.w(TAG, "getOrgResource: not an org user!");
        }
    }

    /**
     * Returns 0 at once; the real outcome comes only through the callback, and no local state or
     * subscription is touched.
     */
    @Override
    public int logout(final Callback<Void> callback) {
        final String reqId = UUID.randomUUID().toString();
        final ApiRequest req = new ApiRequest("LOGOUT");
        req.setRequestId(reqId);
        Log.d(TAG, "logout(), req={}", req);
        sdk.execute(req, new BinderSdk.ResultCallback() {
            @Override
            public void onComplete(JsonResponse response, String requestId) {
                Log.d(TAG, "logout(), response={}", response);
                if (response.getStatus() == ResponseCode.SUCCESS) {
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
        return 0;
    }

    /**
     * getCurrentUser never returns null, so this and the other profile getters delegate to it
     * without a check.
     */
    @Override
    public boolean isEnterpriseUser() {
        return getCurrentUser().isEnterprise();
    }

    @Override
    public String getUserFullName() {
        return getCurrentUser().getName();
    }

    @Override
    public boolean isEmailVerified() {
        return getCurrentUser().isEmailVerified();
    }

    /**
     * Builds a new UserBinder on each call from the personal_room string of the SDK id's object,
     * or returns null when that string is empty.
     */
    @Override
    public UserBinder getPersonalRoom() {
        final String roomId = sdk.queryString(sdk.getDeviceId(), "", "personal_room");
        UserBinder binder = null;
        if (!StringUtils.isEmpty(roomId)) {
            binder = new UserBinder();
            binder.setId(roomId);
            binder.setObjectId(sdk.getDeviceId());
        }
        return binder;
    }

    @Override
    public String getUserEmail() {
        return getCurrentUser().getEmail();
    }

    /**
     * Stores the group from refreshGroupIfStale in mockOrg and caches its tags before calling the
     * caller's callback; on error mockOrg is cleared so getOrgId stops falling back to it. The
     * orgId argument does not appear in the request.
     */
    @Override
    public void loadOrg(final String orgId, final Callback<GroupEntity> callback) {
        if (sdk == null) {
            throw new java.lang.IllegalStateException("The SDK must not be null");
        }
        SessionManager.getInstance().getGroupManager().refreshGroupIfStale(new Callback<GroupEntity>() {
            @Override
            public void onCompleted(GroupEntity groupEntity) {
                mockOrg = groupEntity;
                cacheOrgTags(mockOrg.getGroupTags());
                if (callback != null) {
                    callback.onCompleted(mockOrg);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                mockOrg = null;
                if (callback != null) {
                    callback.onError(errorCode, errorMessage);
                }
            }
        });
    }

    /**
     * Never returns null, and the same object is returned until the SDK id changes; other getters
     * rely on both.
     */
    @Override
    public OrgMember getCurrentUser() {
        // The cached OrgMember is replaced when it is missing or when StringUtils.equals fails for its user id
        // against the SDK's current id. A different logged-in user therefore gets a new object,
        // but any state set on the old one is lost.
        if (this.currentUser == null || !StringUtils.equals(this.currentUser.getUserId(), sdk.getDeviceId())) {
            Log.d(TAG, "getCurrentUser: generate user object");
            this.currentUser = new OrgMember();
            this.currentUser.setObjectId(sdk.getDeviceId());
        }
        return this.currentUser;
    }

    /**
     * An empty uri completes synchronously with null and sends nothing. On success the result is
     * properties.file_path, or null when either level is missing.
     */
    @Override
    public void readAppResource(String uri, final Callback<String> callback) {
        if (StringUtils.isEmpty(uri)) {
            Log.i(TAG, "readAppResource: <url> must not be empty!");
            if (callback != null) {
                callback.onCompleted(null);
            }
            return;
        }

        final ApiRequest req = new ApiRequest("READ_APP_RESOURCE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getDeviceId());
        req.putData("url", uri);
        Log.d(TAG, "readAppResource: req={}", req);

        sdk.execute(req, new BinderSdk.ResultCallback() {
            @Override
            public void onComplete(JsonResponse response, String requestId) {
                if (response.getStatus() == ResponseCode.SUCCESS) {
                    String url = null;
                    JsonData data = response.getData();
                    if (data != null) {
                        JsonData propertieData = data.getObject("properties");
                        if (propertieData != null) {
                            url = propertieData.getString("file_path");
                        }
                    }

                    if (callback != null) {
                        callback.onCompleted(url);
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
     * Removing a listener that was never added has no effect.
     */
    @Override
    public void removeRoleListener(RoleListener listener) {
        roleListeners.remove(listener);
    }

    /**
     * With a non-empty SDK id the live org_tags string is queried and cached; with an empty id the
     * cached copy is used, but only if init has run. Null, empty or malformed JSON returns null,
     * and a parse error is only printed. For example, with no id and a cached {"a":1}, a
     * JSONObject holding a=1 is returned.
     */
    @Override
    public JSONObject getOrgTags() {
        String orgId = sdk.getDeviceId();
        String json = null;
        if (!StringUtils.isEmpty(orgId)) {
            json = sdk.queryString(orgId, "", "org_tags");
            // cache
            cacheOrgTags(json);
        } else {
            if (prefs != null) {
                json = prefs.getString(KEY_TAGS, null);
                Log.i(TAG, "getOrgTags: use cache");
            }
        }
        Log.i(TAG, "getOrgTags(), json={}", json);
        try {
            if (!StringUtils.isEmpty(json)) {
                return new JSONObject(json);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The password goes into the request data; success completes with null.
     */
    @Override
    public void verifyPassword(String password, final Callback<Void> callback) {
        final ApiRequest req = new ApiRequest("VERIFY_PASSWORD");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getDeviceId());
        req.putData("password", password);
        sdk.execute(req, new BinderSdk.ResultCallback() {
            @Override
            public void onComplete(JsonResponse response, String requestId) {
                if (response.getStatus() == ResponseCode.SUCCESS) {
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

    /**
     * Works like logout but sends a different action; returns 0 at once, and the result arrives
     * only through the callback.
     */
    @Override
    public int logoutWithNotification(final Callback<Void> callback) {
        final String reqId = UUID.randomUUID().toString();
        final ApiRequest req = new ApiRequest("LOGOUT_WITH_NOFITICATION");
        req.setRequestId(reqId);
        Log.d(TAG, "logout(), req={}", req);
        sdk.execute(req, new BinderSdk.ResultCallback() {
            @Override
            public void onComplete(JsonResponse response, String requestId) {
                Log.d(TAG, "logout(), response={}", response);
                if (response.getStatus() == ResponseCode.SUCCESS) {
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
        return 0;
    }

    /**
     * Compares against the cached tag under key default_notification_settings. If cached "2" and
     * value 2, nothing is sent and the callback is never called; with value 3 the existing tag is
     * updated; if the tag or the whole map is empty, a new tag is created.
     */
    @Override
    public void updateDefaultNotificationSettings(final int value, final Callback<Void> callback) {
        Log.d(TAG, "updateDefaultNotificationSettings: ");
        Runnable createTagTask = new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "updateDefaultNotificationSettings: create new tag");
                createUserTag("default_notification_settings", String.valueOf(value), callback);
            }
        };
        if (tags != null && !tags.isEmpty()) {
            UserTag tag = null;
            if (tags.containsKey("default_notification_settings")) {
                tag = tags.get("default_notification_settings");
            }
            if (tag != null && !TextUtils.equals(tag.getValue(), String.valueOf(value))) {
                // use update tag
                Log.d(TAG, "updateDefaultNotificationSettings: update existing tag");
                updateUserTag(tag, String.valueOf(value), callback);
            } else if (tag == null) {
                // re-create tag
                createTagTask.run();
            } else {
                // if the tag value is same, do nothing
                Log.d(TAG, "updateDefaultNotificationSettings: tag value not changed");
            }
        } else {
            // create new tag
            createTagTask.run();
        }
    }

    /**
     * The request id is reused per meet key, so repeated calls for one key share one id that
     * unsubscribePersonalMeetRoom can cancel. A success carrying board_id becomes a Binder with
     * that object id; a success without data calls nothing.
     */
    @Override
    public void subscribeMeetRoom(String meetKey, final Callback<Binder> callback) {

        // get request id from hash map
        String requestId = meetRoomRequestIds.get(meetKey);
        // if not exist, create new request id and put into meet room request ID map
        if (StringUtils.isEmpty(requestId)) {
            requestId = UUID.randomUUID().toString();
            meetRoomRequestIds.put(meetKey, requestId);
        }

        final ApiRequest req = new ApiRequest("SUBSCRIBE_PERSONAL_MEET_ROOM");
        req.setRequestId(requestId);
        req.putData("meet_key", meetKey);
        Log.d(TAG, "subscribeMeetRoom: req={}", req);
        sdk.execute(req, new BinderSdk.ResultCallback() {
            @Override
            public void onComplete(JsonResponse response, String requestId) {
                if (response.getStatus() == ResponseCode.SUCCESS) {
                    JsonData data = response.getData();
                    if (data != null) {
                        String boardId = data.getString("board_id");
                        Binder binder = new Binder();
                        binder.setObjectId(boardId);
                        if (callback != null) {
                            callback.onCompleted(binder);
                        }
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
     * Success is checked with isSuccess; the callback gets null or the server's error code and
     * description.
     */
    @Override
    public void resendVerifyEmail(final Callback<Void> callback) {
        final ApiRequest req = new ApiRequest("RESEND_VERIFY_EMAIL");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getDeviceId());
        Log.d(TAG, "requestEmailVerification(), req={}", req);
        sdk.execute(req, new BinderSdk.ResultCallback() {
            @Override
            public void onComplete(JsonResponse response, String requestId) {
                if (response.isSuccess()) {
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
    public UpgradeStatus getUpgradeStatus() {
        return upgradeStatus;
    }

    /**
     * Acts only when the SDK id is non-empty and no streams are open. The flag is set first, then
     * the user event stream, the tag stream and the role lookup start in that order. An empty id
     * logs a warning and leaves the flag false, so a later call can retry.
     */
    @Override
    public void subscribe() {
        final String userId = sdk.getDeviceId();
        if (!TextUtils.isEmpty(userId) && !subscribed) {
            Log.d(TAG, "subscribe: ");
            subscribed = true;
            subscribeUser();
            requestTags();
            requestUserRole();
        } else if (TextUtils.isEmpty(userId)) {
            Log.w(TAG, "subscribe: user id is empty!");
        }
    }

    /**
     * Reads the meet id from the user object that getCurrentUser returns.
     */
    @Override
    public String getPersonalMeetId() {
        return getCurrentUser().getMeetId();
    }

    /**
     * Synchronized on the monitor the notify loops hold, so the list cannot change from another
     * thread during a notification.
     */
    @Override
    public synchronized void removeProfileListener(ProfileListener listener) {
        profileListeners.remove(listener);
    }

    /**
     * The ArraySet ignores a listener that is already present.
     */
    @Override
    public void addRoleListener(RoleListener listener) {
        roleListeners.add(listener);
    }

    /**
     * When both paths are empty the request is still sent, just without either data field.
     */
    @Override
    public void updateUserInitials(final String fullPath, final String smallPath, final Callback<Void> callback) {
        final ApiRequest req = new ApiRequest("UPDATE_ME_UPDATE_INITIALS");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getDeviceId());
        // Each path is sent only when it passes the StringUtils.isEmpty check.
        if (!StringUtils.isEmpty(fullPath)) {
            req.putData("initials", fullPath);
        }
        if (!StringUtils.isEmpty(smallPath)) {
            req.putData("initials_text", smallPath);
        }
        Log.d(TAG, "updateUserInitials(), req={}", req);
        sdk.execute(req, new BinderSdk.ResultCallback() {
            @Override
            public void onComplete(JsonResponse response, String requestId) {
                if (response.getStatus() == ResponseCode.SUCCESS) {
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

    /**
     * Both key and value must be non-empty or onError(400) is called synchronously. The tag is
     * sent as a one-element list of JSONObject; the local list named tags shadows the field, and
     * the tag map is not changed here.
     */
    @Override
    public void createUserTag(final String key, final String value, final Callback<Void> callback) {
        Log.d(TAG, "createUserTag(), key={}, value={}", key, value);
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
            if (callback != null) {
                callback.onError(400, "Invalid request");
            }
            Log.w(TAG, "invalid key or tagValue");
            return;
        }
        final ApiRequest req = new ApiRequest("USER_CREATE_TAG");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getDeviceId());

        JSONObject tagObj = null;
        List<JSONObject> tags = new ArrayList<>();
        try {
            tagObj = new JSONObject();
            tagObj.put("key", key);
            tagObj.put("value", value);
            tags.add(tagObj);
            req.putData("tags", tags);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        sdk.execute(req, new BinderSdk.ResultCallback() {
            @Override
            public void onComplete(JsonResponse response, String requestId) {
                Log.d(TAG, "createUserTag(), response={}", response);
                if (response.getStatus() == ResponseCode.SUCCESS) {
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
    public void addTagListener(TagListener listener) {
        tagListeners.add(listener);
    }

    /**
     * An empty category or message only logs; nothing is sent and the callback is never called.
     * Contact name and email are put as given.
     */
    @Override
    public void sendFeedback(String category, String messageText, String contactName, String contactEmail, final Callback<Void> callback) {
        if (!StringUtils.isEmpty(category) && !StringUtils.isEmpty(messageText)) {
            final ApiRequest req = new ApiRequest("USER_SEND_FEEDBACK");
            req.setRequestId(UUID.randomUUID().toString());
            req.setObjectId(sdk.getDeviceId());
            req.putData("subject", category);
            req.putData("message", messageText);
            req.putData("name", contactName);
            req.putData("email", contactEmail);
            Log.d(TAG, "sendFeedback(), req={}", req);
            sdk.execute(req, new BinderSdk.ResultCallback() {
                @Override
                public void onComplete(JsonResponse response, String requestId) {
                    if (response.getStatus() == ResponseCode.SUCCESS) {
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
        } else {
            Log.w(TAG, "sendFeedback(), <subject> or <message> cannot be empty!");
        }
    }

    /**
     * getCurrentUser runs first, so the user object always exists. mockOrg's group id is returned
     * only when the SDK id is empty and a group was loaded; otherwise the user's own org id is
     * returned.
     */
    @Override
    public String getOrgId() {
        final OrgMember user = this.getCurrentUser();
        if (sdk != null && StringUtils.isEmpty(sdk.getDeviceId()) && mockOrg != null) {
            Log.w(TAG, "getOrgId: use mocked orgId!");
            return mockOrg.getGroupId();
        }
        return user.getOrgId();
    }

    /**
     * Returns a copy in map order, so later tag pushes do not change a list already handed out.
     */
    @Override
    public List<UserTag> getTags() {
        return new ArrayList<>(tags.values());
    }

    /**
     * Sends the current epoch milliseconds and only logs the response; nobody is told the result.
     */
    @Override
    public void updateActionAccessTime() {
        final ApiRequest req = new ApiRequest("UPDATE_ACTION_ITEM");
        req.setRequestId(UUID.randomUUID().toString());
        req.putData("action_accessed_time", System.currentTimeMillis());
        req.setObjectId(sdk.getDeviceId());
        Log.d(TAG, "updateActionAccessTime: req={}", req);
        sdk.execute(req, new BinderSdk.ResultCallback() {
            @Override
            public void onComplete(JsonResponse response, String requestId) {
                Log.d(TAG, "updateActionAccessTime: response={}", response);
            }
        });
    }

    /**
     * info is sent unchanged as the timezone field of UPDATE_ME.
     */
    @Override
    public void updateUserTimeZone(String info, final Callback<Void> callback) {
        final ApiRequest req = new ApiRequest("UPDATE_ME");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getDeviceId());
        req.putData("timezone", info);
        Log.d(TAG, "updateUserTimeZone(), req={}", req);
        sdk.execute(req, new BinderSdk.ResultCallback() {
            @Override
            public void onComplete(JsonResponse response, String requestId) {
                if (response.getStatus() == ResponseCode.SUCCESS) {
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

    /**
     * When no role is held, a default is built from a null config and the current admin flag and
     * then stored. After that, a USER_ROLE_UPDATED event will re-fetch the role, since userRole is
     * no longer null.
     */
    @Override
    public UserRole getUserRole() {
        if (userRole == null) {
            OrgMember user = getCurrentUser();
            boolean isAdmin = user != null && user.isAdmin();
            userRole = UserRole.fromConfig(null, isAdmin);
        }
        return userRole;
    }

    /**
     * Public, so other code can broadcast a room change; it uses the same lock as the other notify
     * loops.
     */
    @Override
    public void notifyMeetRoomChanged(Binder binder) {
        synchronized (this) {
            final Iterator<ProfileListener> iterator = profileListeners.iterator();
            while (iterator.hasNext()) {
                ProfileListener profileListener = iterator.next();
                profileListener.onMeetRoomUpdated(binder);
            }
        }
    }

    /**
     * All three fields are always put, unlike updateUserProfile, which skips null arguments.
     */
    @Override
    public void updateUserBasicInfo(String firstName, String lastName, String phone, final Callback<Void> callback) {
        final ApiRequest req = new ApiRequest("UPDATE_ME");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getDeviceId());
        req.putData("first_name", firstName);
        req.putData("last_name", lastName);
        req.putData("phone_number", phone);
        Log.d(TAG, "updateUserInfo(), req={}", req);
        sdk.execute(req, new BinderSdk.ResultCallback() {
            @Override
            public void onComplete(JsonResponse response, String requestId) {
                if (response.getStatus() == ResponseCode.SUCCESS) {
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

    /**
     * Not part of the interface; clearUserSignature calls it without a callback.
     */
    public void deleteSignature(final Callback<Void> callback) {
        final ApiRequest req = new ApiRequest("USER_DELETE_SINGATURE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getDeviceId());
        Log.d(TAG, "deleteSignature(), req={}", req);
        sdk.execute(req, new BinderSdk.ResultCallback() {
            @Override
            public void onComplete(JsonResponse response, String requestId) {
                if (response.getStatus() == ResponseCode.SUCCESS) {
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

    /**
     * An empty path logs and returns; nothing is sent and the callback is never called.
     */
    @Override
    public void updateUserSignature(String filePath, final Callback<Void> callback) {
        if (StringUtils.isEmpty(filePath)) {
            Log.w(TAG, "updateUserSignature: <filePath> cannot be empty!");
            return;
        }
        final ApiRequest req = new ApiRequest("UPDATE_ME_UPDATE_SIGNATURE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getDeviceId());
        req.putData("signature", filePath);
        Log.d(TAG, "updateUserSignature(), req={}", req);
        sdk.execute(req, new BinderSdk.ResultCallback() {
            @Override
            public void onComplete(JsonResponse response, String requestId) {
                if (response.getStatus() == ResponseCode.SUCCESS) {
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

    /**
     * The request is built before the check, but an empty name returns before anything is sent,
     * and the callback is never called.
     */
    @Override
    public void updateUserLegalName(String legalName, final Callback<Void> callback) {
        final ApiRequest req = new ApiRequest("UPDATE_ME");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getDeviceId());
        if (StringUtils.isEmpty(legalName)) {
            Log.w(TAG, "<legalName> must not be null!");
            return;
        }
        req.putData("legal_name", legalName);
        Log.d(TAG, "updateUserInfo(), req={}", req);
        sdk.execute(req, new BinderSdk.ResultCallback() {
            @Override
            public void onComplete(JsonResponse response, String requestId) {
                if (response.getStatus() == ResponseCode.SUCCESS) {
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

    /**
     * contains uses equals, so an equal listener is not added twice.
     */
    @Override
    public synchronized void addProfileListener(ProfileListener listener) {
        if (!profileListeners.contains(listener)) {
            profileListeners.add(listener);
        }
    }

    /**
     * Returns the alias of the org object, or null with a warning when there is no org id.
     */
    public String getOrgAlias() {
        String orgId = getOrgId();
        if (!TextUtils.isEmpty(orgId)) {
            return sdk.queryString(orgId, "", "alias");
        } else {
            Log.w(TAG, "getOrgAlias: not an org user!");
        }
        return null;
    }

    @Override
    public void removeTagListener(TagListener listener) {
        tagListeners.remove(listener);
    }

    /**
     * Reads org_member_alias from the SDK id's object; getMeetUrl uses it as the last path
     * segment.
     */
    public String getOrgMemberAlias() {
        return sdk.queryString(sdk.getDeviceId(), "", "org_member_alias");
    }

    /**
     * Sends only initials_text through UPDATE_ME, while updateUserInitials uses a separate action
     * and can send both fields.
     */
    @Override
    public void updateUserInitialsText(String smallPath, final Callback<Void> callback) {
        final ApiRequest req = new ApiRequest("UPDATE_ME");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getDeviceId());
        req.putData("initials_text", smallPath);
        Log.d(TAG, "updateUserInitials(), req={}", req);
        sdk.execute(req, new BinderSdk.ResultCallback() {
            @Override
            public void onComplete(JsonResponse response, String requestId) {
                if (response.getStatus() == ResponseCode.SUCCESS) {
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

    /**
     * No object id is set; a success with data completes with user_id, and a success without data
     * calls nothing.
     */
    @Override
    public void getAnonymousUser(final Callback<String> callback) {
        final ApiRequest req = new ApiRequest("GET_ANOYMOUS_USER");
        req.setRequestId(UUID.randomUUID().toString());
        Log.d(TAG, "getAnonymousUser: req={}", req);
        sdk.execute(req, new BinderSdk.ResultCallback() {
            @Override
            public void onComplete(JsonResponse response, String requestId) {
                Log.d(TAG, "getAnonymousUser: response={}", response);
                if (response.getStatus() == ResponseCode.SUCCESS) {
                    JsonData data = response.getData();
                    if (data != null) {
                        String userId = data.getString("user_id");
                        if (callback != null) {
                            callback.onCompleted(userId);
                        }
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
     * Clears the role and all profile, tag and role listeners, cancels the stored streams,
     * unsubscribes the current personal meet room, and then drops the shared instance. The next
     * getInstance therefore builds a new object with empty maps.
     */
    @Override
    public synchronized void release() {
        Log.d(TAG, "release");
        userRole = null;
        profileListeners.clear();
        tagListeners.clear();
        roleListeners.clear();
        unsubscribeAll();
        // The room is looked up from the SDK at release time; its key must still be in
        // meetRoomRequestIds for the unsubscribe to send anything.
        UserBinder personalRoom = getPersonalRoom();
        if (personalRoom != null) {
            unsubscribePersonalMeetRoom(personalRoom.getMeetSessionKey());
        }
        instance = null;
    }

    @Override
    public String getUserPhoneNumber() {
        return getCurrentUser().getPhoneNumber();
    }

    /**
     * Only null arguments are skipped; an empty string is still sent as a value.
     */
    @Override
    public void updateUserProfile(String firstName, String lastName, String title, String phone, String exPhone, final Callback<Void> callback) {
        final ApiRequest req = new ApiRequest("UPDATE_ME");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getDeviceId());
        if (firstName != null) {
            req.putData("first_name", firstName);
        }
        if (lastName != null) {
            req.putData("last_name", lastName);
        }
        if (title != null) {
            req.putData("title", title);
        }
        if (phone != null) {
            req.putData("phone_number", phone);
        }
        if (exPhone != null) {
            req.putData("extension_phone_number", exPhone);
        }
        Log.d(TAG, "updateUserInfo(), req={}", req);
        sdk.execute(req, new BinderSdk.ResultCallback() {
            @Override
            public void onComplete(JsonResponse response, String requestId) {
                if (response.getStatus() == ResponseCode.SUCCESS) {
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

    /**
     * Reads the active flag from the user object that getCurrentUser returns.
     */
    @Override
    public boolean isUserActive() {
        return getCurrentUser().isActive();
    }

    /**
     * Both the old and the new password are sent in one request.
     */
    @Override
    public void changePassword(String oldPassword, String password, final Callback<Void> callback) {
        final ApiRequest req = new ApiRequest("CHANGE_PASSWORD");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getDeviceId());
        req.putData("old_password", oldPassword);
        req.putData("new_password", password);
        sdk.execute(req, new BinderSdk.ResultCallback() {
            @Override
            public void onComplete(JsonResponse response, String requestId) {
                if (response.getStatus() == ResponseCode.SUCCESS) {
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

    /**
     * Uses a fresh request id each time and does not record it, unlike subscribeMeetRoom. A
     * success with data becomes a Binder carrying board_id.
     */
    @Override
    public void checkIsMeetRoom(String meetKey, final Callback<Binder> callback) {
        final String reqId = UUID.randomUUID().toString();
        final ApiRequest req = new ApiRequest("CHECK_PERSONAL_ROOM");
        req.setRequestId(reqId);
        req.putData("meet_key", meetKey);
        Log.d(TAG, "checkIsMeetRoom: req={}", req);
        sdk.execute(req, new BinderSdk.ResultCallback() {
            @Override
            public void onComplete(JsonResponse response, String requestId) {
                Log.d(TAG, "checkIsMeetRoom: response={}", response);
                if (response.getStatus() == ResponseCode.SUCCESS) {
                    JsonData data = response.getData();
                    if (data != null) {
                        String boardId = data.getString("board_id");
                        Binder binder = new Binder();
                        binder.setObjectId(boardId);
                        if (callback != null) {
                            callback.onCompleted(binder);
                        }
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
     * Same flow as downloadUserSignature, but for the initials property; with no user object the
     * method returns without calling the callback.
     */
    @Override
    public void downloadUserInitials(final BaseEntity.EntityCallback callback) {
        if (currentUser == null) {
            Log.w(TAG, "downloadUserInitials: no user object!");
            return;
        }

        final ApiRequest req = new ApiRequest("RETRIEVE_PROPERTY");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(currentUser.getObjectId());
        req.setItemId(currentUser.getId());
        req.putData("properties", Arrays.asList(new String[]{"initials"}));
        req.setReportProgress(true);

        sdk.execute(req, new ResourceDownloadCallback("initials", callback) {
            @Override
            public void onComplete(JsonResponse response, String reqId) {
                super.onComplete(response, reqId);
                if (response.isFinished()) {
                    Log.d(TAG, "downloadUserInitials: completed");
                }
            }
        });
    }

    /**
     * All three paths are put as given, whether or not they are null.
     */
    @Override
    public void updateUserProfilePicture(String smallPath, String midPath, String largePath, final Callback<Void> callback) {
        final ApiRequest req = new ApiRequest("UPDATE_ME_UPDATE_THUMBNAIL");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getDeviceId());
        req.putData("thumbnail_path", smallPath);
        req.putData("thumbnail2x_path", midPath);
        req.putData("thumbnail4x_path", largePath);
        Log.d(TAG, "updateUserProfilePicture(), req={}", req);
        sdk.execute(req, new BinderSdk.ResultCallback() {
            @Override
            public void onComplete(JsonResponse response, String requestId) {
                if (response.getStatus() == ResponseCode.SUCCESS) {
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

    /**
     * Returns 0 when there are no tags, no default_notification_settings tag, or a value that does
     * not parse. "3" gives 3, while "x" or a null value throws NumberFormatException, which is
     * printed, and gives 0.
     */
    @Override
    public int getDefaultNotificationSetting() {
        if (tags != null && !tags.isEmpty()) {
            UserTag defaultTag = null;
            if (tags.containsKey("default_notification_settings")) {
                defaultTag = tags.get("default_notification_settings");
            }
            if (defaultTag != null) {
                try {
                    return Integer.valueOf(defaultTag.getValue());
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
        return 0;
    }

    @Override
    public boolean isBoardOwnerDelegateEnabled() {
        String orgId = getOrgId();
        // false when the org id fails the StringUtils.isNotEmpty check.
        if (StringUtils.isNotEmpty(orgId)) {
            // The flag is read from the org object, not the user object.
            return sdk.queryBoolean(orgId, "", "org_has_board_owner_delegate");
        }
        return false;
    }

    /**
     * The boolean is sent as enable_digest_email and the response is logged before the callback
     * runs.
     */
    @Override
    public void updateEnableDigestEmail(boolean enableDigestEmail, final Callback<Void> callback) {
        final ApiRequest req = new ApiRequest("UPDATE_ME");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getDeviceId());
        req.putData("enable_digest_email", enableDigestEmail);
        Log.d(TAG, "updateEnableDigestEmail(), req={}", req);
        sdk.execute(req, new BinderSdk.ResultCallback() {
            @Override
            public void onComplete(JsonResponse response, String requestId) {
                Log.d(TAG, "updateEnableDigestEmail(), response={}", response);
                if (response.getStatus() == ResponseCode.SUCCESS) {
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
    public void clearUserSignature(final Callback<Void> callback) {
        // deleteSignature runs first with a null callback, so its outcome is not reported.
        // callback reflects only the UPDATE_ME_CLEAR_SIGNATURE result.
        deleteSignature(null);
        // Sent right after deleteSignature without waiting for it, so the two requests complete in
        // no set order.
        final ApiRequest req = new ApiRequest("UPDATE_ME_CLEAR_SIGNATURE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getDeviceId());
        Log.d(TAG, "clearUserSignature(), req={}", req);
        sdk.execute(req, new BinderSdk.ResultCallback() {
            @Override
            public void onComplete(JsonResponse response, String requestId) {
                if (response.getStatus() == ResponseCode.SUCCESS) {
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

    /**
     * A meet key with no stored id does nothing. Otherwise it sends the unsubscribe with no
     * callback, drops the SDK handler, and removes the entry so the next subscribe for this key
     * gets a new id.
     */
    @Override
    public void unsubscribePersonalMeetRoom(String meetKey) {
        String reqId = meetRoomRequestIds.get(meetKey);
        if (!StringUtils.isEmpty(reqId)) {
            final ApiRequest req = new ApiRequest("UNSUBSCRIBE_PERSONAL_MEET_ROOM");
            req.setRequestId(reqId);
            req.putData("meet_key", meetKey);
            sdk.execute(req, null);
            sdk.unsubscribe(reqId);
            meetRoomRequestIds.remove(meetKey);
        }
    }

    /**
     * A List allows duplicates, so a listener added twice is called twice per change.
     */
    @Override
    public void addSettingsListener(SettingsListener listener) {
        settingsListeners.add(listener);
    }

    /**
     * Removes only the first matching entry from the list.
     */
    @Override
    public void removeSettingsListener(SettingsListener listener) {
        settingsListeners.remove(listener);
    }
}
