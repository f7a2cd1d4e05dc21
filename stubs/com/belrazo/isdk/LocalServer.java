package com.belrazo.isdk;

/*
 * Stand-in for the server behind the SDK core, which can't be had here. It is kept in memory,
 * seeded from local-server.json (orgs, users with passwords, e-mail and phone), and does the real
 * work of the requests that the app sends, each answered as {code, request_id, data | error}.
 * Mail and text messages it would send (verification codes, links, feedback) go to an outbox that
 * a run can read, and so do the push messages it queues for a user's registered push token (the
 * push host delivers them). Its records live in the core's store, where entities read them.
 */

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class LocalServer {

    /** What the server sent to an e-mail address or phone number. */
    public static final class Message {
        public final String to;
        public final String subject;
        public final String code;
        public final String token;
        public final String text;

        Message(String to, String subject, String code, String token, String text) {
            this.to = to;
            this.subject = subject;
            this.code = code;
            this.token = token;
            this.text = text;
        }
    }

    /** A push message queued for a device's push token: its data and the time it was sent. */
    public static final class Push {
        public final String token;
        public final Map<String, String> data;
        public final long sentTime;

        Push(String token, Map<String, String> data, long sentTime) {
            this.token = token;
            this.data = data;
            this.sentTime = sentTime;
        }
    }

    static final int BAD_REQUEST = 400;
    static final int WRONG_PASSWORD = 401;
    static final int FORBIDDEN = 403;
    static final int NOT_FOUND = 404;
    static final int CONFLICT = 409;
    /** An unknown domain: the callers show "portal not found". */
    static final int UNKNOWN_DOMAIN = 3000;

    /** Answers one request type; returns the reply's data, or null for none. */
    interface Handler {
        JSONObject handle(JSONObject data, JSONObject request) throws JSONException, ServerError;
    }

    /** A refused request: its detail code and description. */
    static final class ServerError extends Exception {
        final int code;

        ServerError(int code, String description) {
            super(description);
            this.code = code;
        }
    }

    final LocalBinderSdk core;
    private final Map<String, Handler> handlers = new HashMap<>();
    private final List<Message> outbox = new ArrayList<>();
    private final List<Push> pushes = new ArrayList<>();
    private final Map<String, String> passwords = new HashMap<>();
    /** e-mail or phone -> code it was sent */
    private final Map<String, String> codes = new HashMap<>();
    /** link token -> user id (reset and verification links, access tokens) */
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, JSONObject> roles = new HashMap<>();
    final List<String> orgIds = new ArrayList<>();
    final List<String> userIds = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private JSONObject appResources;
    private final byte[] secret = new byte[32];

    LocalServer(LocalBinderSdk core) {
        this.core = core;
        random.nextBytes(secret);
        seed();
        register();
        BinderRequests.register(this);
        PeopleRequests.register(this);
        ChatListRequests.register(this);
        ChatRequests.register(this);
        CalendarRequests.register(this);
        MeetRequests.register(this);
        MeetShareRequests.register(this);
        LinkRequests.register(this);
        FlowRequests.register(this);
        SignatureRequests.register(this);
        SigneeRequests.register(this);
        TodoFileRequests.register(this);
        FilesRequests.register(this);
        AccountRequests.register(this);
        SsoRequests.register(this);
        LandingRequests.register(this);
        GuestRequests.register(this);
        MultiAccountRequests.register(this);
        MeetRoomRequests.register(this);
    }

    /** Serves a request type; each area of the app adds its own. */
    void on(String type, Handler handler) {
        handlers.put(type, handler);
    }

    /** The handler of a request type, for an area that adds to it. */
    Handler handler(String type) {
        return handlers.get(type);
    }

    // ---- seed ----

    private void seed() {
        try (InputStream in = LocalServer.class.getResourceAsStream("/local-server.json")) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            JSONObject seed = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            JSONArray orgs = seed.getJSONArray("orgs");
            for (int i = 0; i < orgs.length(); i++) {
                JSONObject org = orgs.getJSONObject(i);
                String id = org.getString("id");
                orgIds.add(id);
                for (Iterator<String> keys = org.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    Object value = org.get(key);
                    // tags, caps and settings are kept as JSON text, as the entities read them
                    core.put(id, "", key, value instanceof JSONObject ? value.toString() : value);
                }
            }
            JSONObject items = seed.optJSONObject("items");
            for (Iterator<String> objects = items == null ? new JSONObject().keys() : items.keys(); objects.hasNext(); ) {
                String objectId = objects.next();
                JSONObject object = items.getJSONObject(objectId);
                for (Iterator<String> ids = object.keys(); ids.hasNext(); ) {
                    String itemId = ids.next();
                    JSONObject properties = object.getJSONObject(itemId);
                    for (Iterator<String> keys = properties.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        core.put(objectId, itemId, key, properties.get(key));
                    }
                }
            }
            appResources = seed.optJSONObject("app_resources");
            JSONArray users = seed.getJSONArray("users");
            for (int i = 0; i < users.length(); i++) {
                JSONObject user = users.getJSONObject(i);
                String password = user.getString("password");
                user.remove("password");
                JSONObject role = (JSONObject) user.remove("role");
                String id = createUser(user, password);
                if (role != null) {
                    roles.put(id, role);
                }
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("local-server.json", e);
        }
    }

    String createUser(JSONObject fields, String password) throws JSONException {
        String id = fields.has("id") ? fields.getString("id") : "U" + newToken().substring(0, 8);
        String org = fields.optString("org_id");
        userIds.add(id);
        passwords.put(id, password);
        core.put(id, "", "user_id", id);
        core.put(id, "", "group_id", org);
        core.put(id, "", "group_name", core.queryString(org, "", "name"));
        core.put(id, "", "created_time", System.currentTimeMillis());
        for (Iterator<String> keys = fields.keys(); keys.hasNext(); ) {
            String key = keys.next();
            core.put(id, "", key, fields.get(key));
        }
        core.put(id, "", "org_tags", core.queryString(org, "", "group_tags"));
        return id;
    }

    // ---- lookups ----

    String orgByDomain(String domain) {
        for (String id : orgIds) {
            if (domain.equals(core.queryString(id, "", "domain"))) {
                return id;
            }
        }
        return null;
    }

    /** The org named by options.domain; any org when no domain is given. */
    String org(JSONObject request) throws ServerError {
        JSONObject options = request.optJSONObject("options");
        String domain = options == null ? "" : options.optString("domain");
        if (domain.isEmpty()) {
            return null;
        }
        String host = domain.replaceFirst("^https?://", "");
        String org = orgByDomain(host);
        if (org == null) {
            throw new ServerError(UNKNOWN_DOMAIN, "Portal not found: " + domain);
        }
        return org;
    }

    String findUser(String org, String key, String value) {
        if (value == null || value.isEmpty()) {
            return null;
        }
        for (String id : userIds) {
            if (value.equalsIgnoreCase(core.queryString(id, "", key))
                    && (org == null || org.equals(core.queryString(id, "", "org_id")))) {
                return id;
            }
        }
        return null;
    }

    /** The user named by data.email or data.phone_number. */
    String userByContact(String org, JSONObject data) {
        String byEmail = findUser(org, "email", data.optString("email"));
        return byEmail != null ? byEmail : findUser(org, "phone_number", data.optString("phone_number"));
    }

    static String contact(JSONObject data) {
        String email = data.optString("email");
        return email.isEmpty() ? data.optString("phone_number") : email;
    }

    String me() throws ServerError {
        String id = core.getDeviceId();
        if (id == null) {
            throw new ServerError(FORBIDDEN, "Not logged in");
        }
        return id;
    }

    String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /** A new link token that stands for the user or org (REGISTER, RESET_PASSWORD, DECODE_TOKEN read it). */
    String token(String owner) {
        String token = newToken();
        tokens.put(token, owner);
        return token;
    }

    String newCode() {
        return String.format("%06d", random.nextInt(1000000));
    }

    /** All that the server sent, oldest first. */
    public List<Message> getOutbox() {
        return outbox;
    }

    /** The push messages queued, oldest first. */
    public List<Push> getPushes() {
        return pushes;
    }

    /** Queues a push message (key, value, ...) for the user's push token; none without a token. */
    void push(String user, String... keyValues) {
        String token = core.queryString(user, "", "device_token");
        if (token == null) {
            return;
        }
        Map<String, String> data = new HashMap<>();
        data.put("user_id", user);
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            data.put(keyValues[i], keyValues[i + 1]);
        }
        pushes.add(new Push(token, data, System.currentTimeMillis()));
    }

    /** The domain's account is logged out elsewhere (another device, an admin): its session ends. */
    public void endSession(String domain) {
        core.endSession(domain);
    }

    Message send(String to, String subject, String code, String token, String text) {
        Message message = new Message(to, subject, code, token, text);
        outbox.add(message);
        return message;
    }

    /** Writes a file that the core hands to the app as a downloaded resource. */
    String file(String name, String content) throws ServerError {
        File dir = new File(System.getProperty("java.io.tmpdir"), "local-server");
        File file = new File(dir, newToken() + "-" + name.replaceAll("[^\\w.-]", "_"));
        try {
            dir.mkdirs();
            Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new ServerError(NOT_FOUND, e.getMessage());
        }
        return file.getPath();
    }

    void checkCode(String contact, String code) throws ServerError {
        if (code == null || code.isEmpty() || !code.equals(codes.get(contact))) {
            throw new ServerError(BAD_REQUEST, "Invalid verification code");
        }
    }

    static JSONObject object(Object... pairs) throws JSONException {
        JSONObject json = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) {
            json.put((String) pairs[i], pairs[i + 1]);
        }
        return json;
    }

    void event(String userId, String name) throws JSONException {
        core.notifyEvents("SUBSCRIBE_USER", userId, new JSONArray().put(object("name", name)));
    }

    // ---- replies ----

    static JSONObject success(String requestId, JSONObject data) {
        try {
            JSONObject reply = object("code", "RESPONSE_SUCCESS", "request_id", requestId);
            return data == null ? reply : reply.put("data", data);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    JSONObject handle(JSONObject request) {
        String requestId = request.optString("request_id");
        JSONObject data = request.optJSONObject("data");
        try {
            Handler handler = handlers.get(request.optString("type"));
            if (handler == null) {
                throw new ServerError(NOT_FOUND, "Unsupported request " + request.optString("type"));
            }
            return success(requestId, handler.handle(data == null ? new JSONObject() : data, request));
        } catch (ServerError e) {
            try {
                return object("code", "RESPONSE_FAILED", "request_id", requestId,
                        "error", object("detail_code", e.code, "description", e.getMessage()));
            } catch (JSONException ignored) {
                throw new IllegalStateException(ignored);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    // ---- requests ----

    private void register() {
        handlers.put("LOGIN", (data, request) -> {
            String org = org(request);
            String type = data.optString("type");
            String user;
            if ("token".equals(type)) {
                user = tokens.get(data.optString("token"));
                if (user == null) {
                    throw new ServerError(WRONG_PASSWORD, "Invalid token");
                }
            } else if ("client".equals(type)) {
                String clientOrg = data.optString("org_id", org);
                JSONObject clients = new JSONObject(String.valueOf(core.queryString(clientOrg, "", "clients")));
                if (!data.optString("secret").equals(clients.optString(data.optString("client_id"), null))) {
                    throw new ServerError(WRONG_PASSWORD, "Invalid client");
                }
                user = findUser(clientOrg, "unique_id", data.optString("unique_id"));
            } else {
                user = userByContact(org, data);
                if (user != null && !passwords.get(user).equals(data.optString("password"))) {
                    throw new ServerError(WRONG_PASSWORD, "Incorrect password");
                }
            }
            if (user == null) {
                throw new ServerError(NOT_FOUND, "User not found");
            }
            core.logIn(user);
            return object("user_id", user);
        });
        handlers.put("LOGOUT", (data, request) -> {
            // a logged-out account gets no pushes until a log-in registers a device again
            if (core.getDeviceId() != null) {
                core.put(core.getDeviceId(), "", "device_token", null);
            }
            core.logOut();
            return null;
        });
        handlers.put("LOGOUT_WITH_NOFITICATION", handlers.get("LOGOUT"));
        handlers.put("READ_ORG_BY_DOMAIN", (data, request) -> {
            String org = orgByDomain(data.optString("domain"));
            if (org == null) {
                throw new ServerError(UNKNOWN_DOMAIN, "Portal not found");
            }
            return object("org_id", org);
        });
        handlers.put("SEND_HTTP_REQUEST", (data, request) -> {
            // the org's page https://<domain>/group
            String url = data.optString("url");
            String org = url.endsWith("/group") ? orgByDomain(url.replaceFirst("^https?://", "").replace("/group", "")) : null;
            if (org == null) {
                throw new ServerError(NOT_FOUND, "Not found: " + url);
            }
            JSONObject group = new JSONObject();
            for (Iterator<String> keys = core.item(org, "", false).keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (!"clients".equals(key)) {
                    group.put(key, core.item(org, "", false).get(key));
                }
            }
            return object("content", object("object", object("group", group)).toString());
        });
        handlers.put("READ_SSO_OPTIONS", (data, request) -> {
            String org = org(request);
            String idps = org == null ? null : core.queryString(org, "", "idps");
            return object("idps", idps == null ? new JSONArray() : new JSONArray(idps));
        });
        handlers.put("GET_PASSWORD_RULE", (data, request) -> {
            String org = org(request);
            String rule = org == null ? null : core.queryString(org, "", "password_rule");
            return object("rule", rule == null ? new JSONObject() : new JSONObject(rule));
        });
        handlers.put("CONTACT_US", (data, request) -> {
            String org = org(request);
            send(org == null ? "support" : core.queryString(org, "", "support_email"), "Contact us from " + data.optString("name"),
                    null, null, data.optString("email") + ": " + data.optString("message"));
            return null;
        });
        handlers.put("RESEND_LOCAL_VERIFICATION_CODE_EMAIL", this::sendCode);
        handlers.put("RESEND_LOCAL_VERIFICATION_CODE_SMS", this::sendCode);
        handlers.put("VERIFY_LOCAL_EMAIL_CODE", this::verifyCode);
        handlers.put("VERIFY_LOCAL_SMS_CODE", this::verifyCode);
        handlers.put("REGISTER_LOCAL_USER_WITH_QR_TOKEN", (data, request) -> {
            String org = org(request);
            String contact = contact(data);
            checkCode(contact, data.optString("verification_code"));
            if (data.has("qr_token") && !data.isNull("qr_token") && tokens.get(data.optString("qr_token")) == null) {
                throw new ServerError(NOT_FOUND, "Invalid QR token");
            }
            String user = register(org == null ? orgIds.get(0) : org, data, "passcode");
            core.put(user, "", "is_internal_user", data.optBoolean("is_internal_user"));
            codes.remove(contact);
            return object("user_id", user);
        });
        handlers.put("REGISTER", (data, request) -> {
            String org = org(request);
            if (data.has("invitation_token")) {
                org = tokens.get(data.getString("invitation_token"));
                if (org == null || !orgIds.contains(org)) {
                    throw new ServerError(NOT_FOUND, "Invalid invitation");
                }
            }
            return object("user_id", register(org == null ? orgIds.get(0) : org, data, "passcode"));
        });
        handlers.put("RESET_PASSWORD", (data, request) -> {
            String user;
            if (data.has("token")) {
                user = tokens.remove(data.getString("token"));
            } else {
                user = userByContact(org(request), data);
                checkCode(contact(data), data.optString("verification_code"));
                codes.remove(contact(data));
            }
            if (user == null) {
                throw new ServerError(NOT_FOUND, "User not found");
            }
            passwords.put(user, data.getString("password"));
            return null;
        });
        handlers.put("DECODE_TOKEN", (data, request) -> {
            String user = tokens.get(data.optString("token"));
            if (user == null || !userIds.contains(user)) {
                throw new ServerError(NOT_FOUND, "Invalid token");
            }
            return object("group_id", core.queryString(user, "", "org_id"), "group_user_id", user == null ? "" : user);
        });
        handlers.put("ANONYMOUS_QUERY_GROUP_BY_TOKEN", (data, request) -> {
            String owner = tokens.get(data.optString("token"));
            if (owner == null) {
                throw new ServerError(NOT_FOUND, "Invalid token");
            }
            boolean isOrg = orgIds.contains(owner);
            return object("group_id", isOrg ? owner : core.queryString(owner, "", "org_id"), "group_user_id", isOrg ? "" : owner);
        });

        // the signed-in user
        handlers.put("SUBSCRIBE_USER", (data, request) -> null);
        handlers.put("UNSUBSCRIBE_USER", (data, request) -> {
            core.closeSubscription(request.optString("request_id"));
            return null;
        });
        handlers.put("GET_USER_ROLE", (data, request) -> {
            JSONObject role = roles.get(me());
            return role == null ? new JSONObject() : new JSONObject(role.toString());
        });
        handlers.put("RETRIEVE_LIST", (data, request) -> {
            String objectId = request.optString("object_id");
            String property = data.optString("property");
            JSONArray items = new JSONArray();
            // a list of the object, or of one of its items
            for (String id : core.queryList(objectId, request.optString("item_id"), property)) {
                items.put(object("id", id));
            }
            return object(property, items);
        });
        handlers.put("RETRIEVE_PROPERTY", (data, request) -> {
            // a download: the local path of each property's file
            JSONObject properties = new JSONObject();
            JSONArray names = data.optJSONArray("properties");
            for (int i = 0; names != null && i < names.length(); i++) {
                String path = core.queryString(request.optString("object_id"), request.optString("item_id"), names.getString(i));
                if (path == null) {
                    throw new ServerError(NOT_FOUND, "No file for " + names.getString(i));
                }
                properties.put(names.getString(i), path);
            }
            return object("properties", properties);
        });
        handlers.put("UPDATE_ME", (data, request) -> {
            String me = me();
            for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
                String key = keys.next();
                core.put(me, "", key, data.get(key));
            }
            event(me, "USER_LOCAL_UPDATED");
            return null;
        });
        handlers.put("UPDATE_ME_UPDATE_THUMBNAIL", (data, request) -> {
            String me = me();
            core.put(me, "", "picture", data.optString("thumbnail_path"));
            core.put(me, "", "picture2x", data.optString("thumbnail2x_path"));
            core.put(me, "", "picture4x", data.optString("thumbnail4x_path"));
            core.put(me, "", "has_picture", true);
            event(me, "USER_LOCAL_UPDATED");
            return null;
        });
        handlers.put("UPDATE_ME_UPDATE_INITIALS", (data, request) -> {
            String me = me();
            for (String key : new String[]{"initials", "initials_text"}) {
                if (data.has(key)) {
                    core.put(me, "", key, data.get(key));
                }
            }
            core.put(me, "", "has_initials", true);
            return null;
        });
        handlers.put("UPDATE_ME_CLEAR_INITIALS", (data, request) -> {
            core.put(me(), "", "initials", null);
            core.put(me(), "", "has_initials", false);
            return null;
        });
        handlers.put("UPDATE_ME_UPDATE_SIGNATURE", (data, request) -> {
            core.put(me(), "", "signature", data.optString("signature"));
            core.put(me(), "", "has_signature", true);
            return null;
        });
        handlers.put("UPDATE_ME_CLEAR_SIGNATURE", (data, request) -> {
            core.put(me(), "", "signature", null);
            core.put(me(), "", "has_signature", false);
            return null;
        });
        handlers.put("USER_DELETE_SINGATURE", handlers.get("UPDATE_ME_CLEAR_SIGNATURE"));
        handlers.put("UPDATE_ACTION_ITEM", (data, request) -> {
            if (data.has("action_accessed_time")) {
                core.put(me(), "", "action_accessed_time", data.get("action_accessed_time"));
            }
            return null;
        });
        handlers.put("USER_CREATE_TAG", (data, request) -> {
            String me = me();
            JSONArray tags = data.getJSONArray("tags");
            for (int i = 0; i < tags.length(); i++) {
                String id = "T" + newToken().substring(0, 8);
                core.put(me, id, "key", tags.getJSONObject(i).getString("key"));
                core.put(me, id, "value", tags.getJSONObject(i).opt("value"));
                core.put(me, id, "updated_time", System.currentTimeMillis());
                core.addToList(me, "tags", id);
            }
            return null;
        });
        handlers.put("USER_UPDATE_TAG", (data, request) -> {
            String me = me();
            String id = request.optString("item_id");
            if (!core.queryList(me, "", "tags").contains(id)) {
                throw new ServerError(NOT_FOUND, "No such tag");
            }
            core.put(me, id, "value", data.opt("value"));
            core.put(me, id, "updated_time", System.currentTimeMillis());
            core.notifyList(me, "tags", id, "UPDATE");
            return null;
        });
        handlers.put("CHANGE_PASSWORD", (data, request) -> {
            String me = me();
            if (!passwords.get(me).equals(data.optString("old_password"))) {
                throw new ServerError(WRONG_PASSWORD, "Incorrect password");
            }
            passwords.put(me, data.getString("new_password"));
            return null;
        });
        handlers.put("VERIFY_PASSWORD", (data, request) -> {
            if (!passwords.get(me()).equals(data.optString("password"))) {
                throw new ServerError(WRONG_PASSWORD, "Incorrect password");
            }
            return null;
        });
        handlers.put("RESEND_VERIFY_EMAIL", (data, request) -> {
            String user = data.has("client_user_id") ? data.getString("client_user_id") : me();
            String token = newToken();
            tokens.put(token, user);
            send(core.queryString(user, "", "email"), "Verify your e-mail", null, token, null);
            return null;
        });
        handlers.put("USER_SEND_FEEDBACK", (data, request) -> {
            send("feedback", data.optString("subject"), null, null,
                    data.optString("name") + " <" + data.optString("email") + ">: " + data.optString("message"));
            return null;
        });
        handlers.put("CREATE_QR_TOKEN", (data, request) -> {
            String token = newToken();
            tokens.put(token, me());
            core.put(me(), "", "qr_token", token);
            return object("qr_token", token);
        });
        handlers.put("GET_ACCESS_TOKEN", (data, request) -> {
            String token = newToken();
            tokens.put(token, me());
            return object("access_token", token);
        });
        handlers.put("CREATE_UPDATE_INVITATION_TOKEN", (data, request) -> {
            String org = request.optString("object_id");
            if (!orgIds.contains(org)) {
                throw new ServerError(NOT_FOUND, "No such org");
            }
            String token = newToken();
            tokens.put(token, org);
            core.put(org, "", "invitation_token", token);
            core.put(org, "", "invitation_token_last_updated_time", System.currentTimeMillis());
            return object("invitation_token", token);
        });
        handlers.put("CREATE_JWT", (data, request) -> object("token", jwt(me(), data.optLong("expire"), data.optString("payload"))));
        handlers.put("GET_ANOYMOUS_USER", (data, request) -> object("user_id", "AN_" + newToken().substring(0, 8)));
        handlers.put("USER_BATCH_CLEAR_USERBOARD_UNREAD_BADGE", (data, request) -> {
            JSONArray ids = data.optJSONArray("userboard_ids");
            for (int i = 0; ids != null && i < ids.length(); i++) {
                core.put(me(), ids.getString(i), "feed_unread_count", 0);
            }
            return null;
        });
        handlers.put("READ_APP_RESOURCE", (data, request) -> {
            String url = data.optString("url");
            if (appResources == null || !appResources.has(url)) {
                throw new ServerError(NOT_FOUND, "Not found: " + url);
            }
            return object("properties", object("file_path", file(url.substring(url.lastIndexOf('/') + 1), appResources.getString(url))));
        });
        handlers.put("DOWNLOAD_RESOURCE", (data, request) -> {
            String resources = core.queryString(request.optString("object_id"), "", "resources");
            JSONArray list = resources == null ? new JSONArray() : new JSONArray(resources);
            for (int i = 0; i < list.length(); i++) {
                JSONObject resource = list.getJSONObject(i);
                if (resource.getInt("sequence") == data.optInt("sequence")) {
                    return object("properties", object("resource", file(resource.getString("name"), resource.getString("content"))));
                }
            }
            throw new ServerError(NOT_FOUND, "No resource " + data.optInt("sequence"));
        });
        handlers.put("SUBSCRIBE_GROUP", (data, request) ->
                object("event", new JSONArray().put(object("name", "GROUP_SUBSCRIBED"))));
        handlers.put("UNSUBSCRIBE_GROUP", (data, request) -> {
            core.closeSubscription(request.optString("request_id"));
            return null;
        });
    }

    private JSONObject sendCode(JSONObject data, JSONObject request) throws JSONException, ServerError {
        String org = org(request);
        String contact = contact(data);
        boolean register = "register".equals(data.optString("action"));
        String user = userByContact(org, data);
        // a sign-up code goes to a registered address too: verifying it names the member it has
        if (!register && user == null) {
            throw new ServerError(NOT_FOUND, "User not found");
        }
        String code = newCode();
        codes.put(contact, code);
        String token = null;
        if (!register) {
            token = newToken();
            tokens.put(token, user);
        }
        send(contact, register ? "Your verification code" : "Reset your password", code, token, null);
        return null;
    }

    private JSONObject verifyCode(JSONObject data, JSONObject request) throws JSONException, ServerError {
        String org = org(request);
        checkCode(contact(data), data.optString("verification_code"));
        String user = userByContact(org, data);
        return object("group_id", org == null ? orgIds.get(0) : org, "group_user_id", user);
    }

    private String register(String org, JSONObject data, String passwordKey) throws JSONException, ServerError {
        if (userByContact(org, data) != null) {
            throw new ServerError(CONFLICT, "Already registered: " + contact(data));
        }
        JSONObject fields = object("org_id", org);
        for (String key : new String[]{"email", "phone_number", "first_name", "last_name", "title", "timezone"}) {
            if (data.has(key) && !data.isNull(key)) {
                fields.put(key, data.get(key));
            }
        }
        return createUser(fields, data.optString(passwordKey));
    }

    /** An HS256 JSON web token for the user, signed with this server's secret. */
    private String jwt(String user, long expire, String payload) throws JSONException {
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        String header = encoder.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8));
        String body = encoder.encodeToString(object("sub", user, "exp", expire, "payload", payload).toString().getBytes(StandardCharsets.UTF_8));
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret, "HmacSHA256"));
            byte[] signature = mac.doFinal((header + "." + body).getBytes(StandardCharsets.UTF_8));
            return header + "." + body + "." + encoder.encodeToString(signature);
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
