package com.belrazo.isdk;

/*
 * Stand-in for the native SDK core, which can't be had here. It keeps the local object store that
 * entities read by (object id, item id, key), dispatches each request by its "type" to LocalServer
 * (the stand-in for the server), answers synchronously, and runs the subscription protocol: a
 * subscription's first full reply reaches ErrorCallback.onFailure, later changes reach onComplete.
 */

import android.content.Context;

import com.belrazo.isdk.core.CoreListener;
import com.belrazo.isdk.core.CoreNotifier;
import com.belrazo.isdk.json.ApiRequest;
import com.belrazo.isdk.json.JsonResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocalBinderSdk implements BinderSdk {

    /**
     * One subscription: the request that opened it, and the callback registered under its id.
     */
    private static final class Subscription {
        final String type;
        final String objectId;
        final String property;

        Subscription(JSONObject request) {
            type = request.optString("type");
            objectId = request.optString("object_id");
            JSONObject data = request.optJSONObject("data");
            property = data == null ? "" : data.optString("property");
        }
    }

    /** object id -> item id ("" for the object itself) -> properties */
    private final Map<String, Map<String, JSONObject>> store = new HashMap<>();
    private final Map<String, ErrorCallback> callbacks = new HashMap<>();
    private final Map<String, Subscription> subscriptions = new LinkedHashMap<>();
    private final List<ConnectionListener> connectionListeners = new CopyOnWriteArrayList<>();
    private final LocalServer server;
    // The stand-in server is always reachable: connected before login and after logout, as the
    // real SDK's anonymous connection.
    private ConnectionState connectionState = ConnectionState.CONNECTED;
    private String userId;
    private String sessionToken;
    /** The account's domain the session above is for (several accounts); null for one account. */
    private String domain;
    /** domain -> {user id, session token} of the accounts not served now */
    private final Map<String, String[]> sessions = new HashMap<>();

    public LocalBinderSdk() {
        server = new LocalServer(this);
    }

    /** The server behind this core, for a run that reads its outbox. */
    public LocalServer getServer() {
        return server;
    }

    // ---- the store ----

    JSONObject item(String objectId, String itemId, boolean create) {
        Map<String, JSONObject> items = store.get(objectId);
        if (items == null) {
            if (!create) {
                return null;
            }
            items = new LinkedHashMap<>();
            store.put(objectId, items);
        }
        String key = itemId == null ? "" : itemId;
        JSONObject item = items.get(key);
        if (item == null && create) {
            item = new JSONObject();
            items.put(key, item);
        }
        return item;
    }

    void put(String objectId, String itemId, String key, Object value) {
        try {
            item(objectId, itemId, true).put(key, value == null ? JSONObject.NULL : value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private Object value(String objectId, String itemId, String key) {
        if ("is_myself".equals(key)) {
            String user = queryString(objectId, itemId, "user_id");
            return userId != null && userId.equals(user);
        }
        // no object id: the signed-out device's own items (a guest's meeting)
        JSONObject item = item(objectId, itemId, false);
        Object value = item == null ? null : item.opt(key);
        return value == JSONObject.NULL ? null : value;
    }

    /**
     * Adds an item id to a list property of an object and tells its subscribers.
     */
    void addToList(String objectId, String property, String itemId) {
        JSONObject object = item(objectId, "", true);
        JSONArray list = object.optJSONArray(property);
        if (list == null) {
            list = new JSONArray();
            put(objectId, "", property, list);
        }
        list.put(itemId);
        notifyList(objectId, property, itemId, "ADD");
    }

    /**
     * Tells the subscribers of an object's list property that one of its items changed.
     */
    void notifyList(String objectId, String property, String itemId, String operation) {
        JSONObject change = new JSONObject();
        try {
            change.put("id", itemId);
            change.put("operation", operation);
            JSONObject data = new JSONObject().put(property, new JSONArray().put(change));
            push("RETRIEVE_LIST", objectId, property, data);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Sends events to the subscribers of an object (SUBSCRIBE_USER, SUBSCRIBE_GROUP ...).
     */
    void notifyEvents(String type, String objectId, JSONArray events) {
        try {
            push(type, objectId, "", new JSONObject().put("event", events));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    void push(String type, String objectId, String property, JSONObject data) {
        for (Map.Entry<String, Subscription> entry : new ArrayList<>(subscriptions.entrySet())) {
            Subscription sub = entry.getValue();
            ErrorCallback callback = callbacks.get(entry.getKey());
            if (callback != null && sub.type.equals(type) && sub.objectId.equals(objectId) && sub.property.equals(property)) {
                callback.onComplete(new JsonResponse(LocalServer.success(entry.getKey(), data).toString()), entry.getKey());
            }
        }
    }

    // ---- the session ----

    void logIn(String userId) {
        this.userId = userId;
        this.sessionToken = java.util.UUID.randomUUID().toString();
        // the connection restarts as the user's session
        setConnectionState(ConnectionState.DISCONNECTED);
        setConnectionState(ConnectionState.CONNECTED);
    }

    void logOut() {
        userId = null;
        sessionToken = null;
        subscriptions.clear();
        setConnectionState(ConnectionState.DISCONNECTED);
        // the anonymous connection comes back at once, ready for the next login
        setConnectionState(ConnectionState.CONNECTED);
    }

    /** The domain served now (several accounts), or null. */
    String domain() {
        return domain;
    }

    /** The user signed in on the domain's account, or null. */
    String sessionOf(String accountDomain) {
        if (accountDomain != null && accountDomain.equals(domain)) {
            return userId;
        }
        String[] session = sessions.get(accountDomain);
        return session == null ? null : session[0];
    }

    /** Ends the session of the domain's account. */
    void endSession(String accountDomain) {
        if (accountDomain != null && accountDomain.equals(domain)) {
            logOut();
        } else {
            sessions.remove(accountDomain);
        }
    }

    private void setConnectionState(ConnectionState state) {
        connectionState = state;
        for (ConnectionListener listener : connectionListeners) {
            listener.onConnectionChanged(state, ProxyErrorType.NONE, ErrorType.NONE);
        }
    }

    @Override
    public String getDeviceId() {
        return userId;
    }

    @Override
    public String getSessionToken() {
        return sessionToken;
    }

    @Override
    public ConnectionState getConnectionState() {
        return connectionState;
    }

    @Override
    public boolean isOnline() {
        return true;
    }

    @Override
    public boolean isValidSession(String sessionTokenHeader) {
        return sessionToken != null && sessionToken.equals(sessionTokenHeader);
    }

    @Override
    public void setConnectionListener(ConnectionListener listener) {
        connectionListeners.add(listener);
    }

    @Override
    public void removeConnectionListener(ConnectionListener listener) {
        connectionListeners.remove(listener);
    }

    // ---- requests ----

    @Override
    public JsonResponse execute(ApiRequest req, ResultCallback result) {
        JSONObject request = parse(req);
        JsonResponse response = new JsonResponse(server.handle(request).toString());
        if (result != null) {
            result.onComplete(response, request.optString("request_id"));
        }
        return response;
    }

    @Override
    public JsonResponse submit(ApiRequest req, ResultCallback result) {
        return execute(req, result);
    }

    /**
     * Sends a request whose answer goes to the callback subscribed under its request id; with
     * options.is_subscribe the subscription stays open for later changes.
     */
    @Override
    public void send(ApiRequest req) {
        JSONObject request = parse(req);
        String id = request.optString("request_id");
        JSONObject options = request.optJSONObject("options");
        if (options != null && options.optBoolean("is_subscribe")) {
            subscriptions.put(id, new Subscription(request));
        }
        JsonResponse response = new JsonResponse(server.handle(request).toString());
        ErrorCallback callback = callbacks.get(id);
        if (callback != null) {
            callback.onFailure(response, id);
        }
    }

    @Override
    public void subscribe(String eventCategory, ErrorCallback listener) {
        callbacks.put(eventCategory, listener);
    }

    @Override
    public void unsubscribe(String eventCategory) {
        callbacks.remove(eventCategory);
        subscriptions.remove(eventCategory);
    }

    void closeSubscription(String id) {
        subscriptions.remove(id);
    }

    private static JSONObject parse(ApiRequest req) {
        try {
            return new JSONObject(req.toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    // ---- store queries: (object id, item id, key) ----

    @Override
    public ArrayList<String> queryList(String id, String field, String filters) {
        ArrayList<String> list = new ArrayList<>();
        Object value = value(id, field, filters);
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                list.add(array.optString(i));
            }
        }
        return list;
    }

    @Override
    public String queryString(String id, String field, String filters) {
        Object value = value(id, field, filters);
        return value == null ? null : value.toString();
    }

    @Override
    public int queryInt(String id, String field, String filters) {
        return (int) queryLong(id, field, filters);
    }

    @Override
    public long queryLong(String id, String field, String filters) {
        Object value = value(id, field, filters);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        try {
            return value == null ? 0 : Long.parseLong(value.toString());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public boolean queryBoolean(String id, String field, String filters) {
        Object value = value(id, field, filters);
        return Boolean.TRUE.equals(value) || "true".equals(value) || (value instanceof Number && ((Number) value).intValue() != 0);
    }

    @Override
    public boolean isCached(String uuid, String type, String filters) {
        return value(uuid, type, filters) != null;
    }

    @Override
    public boolean isLocalBoard(String boardId) {
        return queryBoolean(boardId, "", "is_local");
    }

    @Override
    public void setRecordingEnabled(String boardId, boolean enabled) {
        put(boardId, "", "recording_enabled", enabled);
    }

    // ---- the rest of the core's surface, which nothing here needs to act on ----

    @Override
    public void setFlag(String name, boolean value) {
    }

    /**
     * Serves the account of config.domain: its session becomes current, the one served before is
     * kept. No domain: a core of one account; the current session stays, the other sessions and
     * the accounts list go.
     */
    @Override
    public void init(Context context, BinderSdkConfig config) {
        String next = config == null ? null : config.domain;
        if (next == null) {
            domain = null;
            sessions.clear();
            put("accounts", "", "accounts", new JSONArray());
            return;
        }
        if (next.equals(domain)) {
            return;
        }
        if (userId != null) {
            sessions.put(domain, new String[]{userId, sessionToken});
        }
        String[] session = sessions.remove(next);
        domain = next;
        userId = session == null ? null : session[0];
        sessionToken = session == null ? null : session[1];
    }

    @Override
    public void start() {
    }

    @Override
    public void connect() {
    }

    @Override
    public void stop() {
    }

    @Override
    public void cleanup() {
    }

    @Override
    public void setLocale(String locale) {
    }

    @Override
    public void setProxyConfig(BinderSdkProxyConfig proxyConfig) {
    }

    @Override
    @Deprecated
    public void setAccessToken(String accessToken, String accessTokenType) {
    }

    @Override
    public void setBundleListener(BundleListener listener) {
    }

    @Override
    public void setStringResultListener(StringResultListener listener) {
    }

    @Override
    public void setSdkListener(SdkListener sdkListener) {
    }

    @Override
    public void setMessageListener(MessageListener listener) {
    }

    @Override
    public void setCoreListener(CoreListener listener) {
    }

    @Override
    public void setNotifier(CoreNotifier notifier) {
    }

    /** Registers this device's push token for the signed-in user (MepClientInternal.registerNotification). */
    @Override
    public void fetch(String type, String actionType, String uuid, String subType, ResultCallback result) {
        uploadFile(userId, type, actionType, uuid, subType, result);
    }

    /** Registers this device's push token (root), its notification info (path) and package (token) for account uid. */
    @Override
    public void uploadFile(String uid, String root, String id, String path, String token, ResultCallback result) {
        ApiRequest req = new ApiRequest("REGISTER_DEVICE_TOKEN");
        req.setObjectId(uid);
        req.putData("device_token", root);
        req.putData("notification", path);
        req.putData("package_name", token);
        execute(req, result);
    }

    @Override
    public void addSyncListener(SyncListener syncListener) {
    }

    @Override
    public void removeSyncListener(SyncListener syncListener) {
    }

    @Override
    public SyncState getSyncState() {
        return connectionState == ConnectionState.CONNECTED ? SyncState.ONLINE : SyncState.OFFLINE;
    }
}
