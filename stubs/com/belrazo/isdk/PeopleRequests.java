package com.belrazo.isdk;

/*
 * Stand-in for the server's people requests, which can't be had here: relations with clients and
 * their invitations, contacts, org member search, QR tokens, internal invitations, social
 * connections, member updates, presence, office hours, org caps and branding files. The state is
 * kept in the core's store, where entities read it:
 * - a user's relations and contacts are items of the user's object, listed in its "relations" and
 *   "contacts" (RETRIEVE_LIST reads the lists); each holds a copy of the other user's record;
 * - an org's members are items (org, user), copied from the user's record, with the "sequence"
 *   that member search pages by;
 * - presence is kept on the user's object (presence_*, out_of_office_*).
 */

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import static com.belrazo.isdk.LocalServer.object;

final class PeopleRequests {
    /** relation_status of a relation made, and of one whose client was invited */
    private static final int CREATED = 0;
    private static final int INVITED = 100;
    /** user_type of a client */
    private static final int CLIENT = 10;

    private PeopleRequests() {
    }

    private static String str(LocalBinderSdk core, String id, String key) {
        String value = core.queryString(id, "", key);
        return value == null ? "" : value;
    }

    /** Copies a user's record (not its lists) into an item of another object. */
    private static void copyUser(LocalBinderSdk core, String user, String objectId, String itemId) throws JSONException {
        JSONObject record = core.item(user, "", false);
        for (Iterator<String> keys = record.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!(record.get(key) instanceof JSONArray)) {
                core.put(objectId, itemId, key, record.get(key));
            }
        }
    }

    /** The org's members in the order they joined, each copied into its org item with a sequence. */
    private static List<String> members(LocalServer s, String org) throws JSONException {
        List<String> members = new ArrayList<>();
        for (int i = 0; i < s.userIds.size(); i++) {
            String id = s.userIds.get(i);
            if (org.equals(s.core.queryString(id, "", "org_id"))) {
                copyUser(s.core, id, org, id);
                s.core.put(org, id, "sequence", i + 1);
                members.add(id);
            }
        }
        return members;
    }

    /** The org that the request names as its object, which the signed-in user must belong to. */
    private static String myOrg(LocalServer s, JSONObject request) throws LocalServer.ServerError {
        String org = request.optString("object_id");
        if (!org.equals(s.core.queryString(s.me(), "", "org_id"))) {
            throw new LocalServer.ServerError(LocalServer.FORBIDDEN, "Not a member of " + org);
        }
        return org;
    }

    /** Only an org admin changes other members. */
    private static void checkAdminOrSelf(LocalServer s, String org, String user) throws LocalServer.ServerError, JSONException {
        if (!members(s, org).contains(user)) {
            throw new LocalServer.ServerError(LocalServer.NOT_FOUND, "No such member");
        }
        if (!user.equals(s.me()) && s.core.queryInt(s.me(), "", "member_type") != 3) {
            throw new LocalServer.ServerError(LocalServer.FORBIDDEN, "Only an admin changes other members");
        }
    }

    private static String relationWith(LocalBinderSdk core, String owner, String other) {
        for (String id : core.queryList(owner, "", "relations")) {
            if (other.equals(core.queryString(owner, id, "user_id"))) {
                return id;
            }
        }
        return null;
    }

    /** The owner's relation with the other user, made when there is none. */
    private static String relation(LocalServer s, String owner, String other) throws JSONException {
        String id = relationWith(s.core, owner, other);
        if (id == null) {
            id = "R" + s.newToken().substring(0, 8);
            copyUser(s.core, other, owner, id);
            s.core.put(owner, id, "relation_status", CREATED);
            s.core.put(owner, id, "order_number", String.valueOf(s.core.queryList(owner, "", "relations").size() + 1));
            s.core.addToList(owner, "relations", id);
        }
        return id;
    }

    /**
     * The 1:1 binder of the two for my relation with the other (a conversation in both one's
     * binders, named for the other in mine), and each one in the other's relations and contacts.
     */
    private static String relationBoard(LocalServer s, String me, String id, String other) throws JSONException, LocalServer.ServerError {
        LocalBinderSdk core = s.core;
        JSONObject made = s.handle(object("type", "CREATE_CONVERSATION", "data",
                object("user_ids", new JSONArray().put(other), "invite_directly", true, "supress_invite_feed", true)));
        if (made.optJSONObject("data") == null) {
            throw new LocalServer.ServerError(LocalServer.NOT_FOUND, "No binder made");
        }
        String mine = made.getJSONObject("data").getString("id");
        String board = core.queryString(me, mine, "board_id");
        core.put(board, "", "name", str(core, other, "first_name") + " " + str(core, other, "last_name"));
        // the name that one's binder list shows
        core.put(me, mine, "name", core.queryString(board, "", "name"));
        core.put(board, "", "is_relation", true);
        core.put(me, id, "board_id", board);
        core.put(other, relation(s, other, me), "board_id", board);
        contact(s, me, other);
        contact(s, other, me);
        return board;
    }

    private static void contact(LocalServer s, String owner, String other) throws JSONException {
        for (String id : s.core.queryList(owner, "", "contacts")) {
            if (other.equals(s.core.queryString(owner, id, "user_id"))) {
                return;
            }
        }
        String id = "C" + s.newToken().substring(0, 8);
        copyUser(s.core, other, owner, id);
        s.core.addToList(owner, "contacts", id);
    }

    private static String byQrToken(LocalServer s, String token) throws LocalServer.ServerError {
        String owner = token.isEmpty() ? null : s.findUser(null, "qr_token", token);
        if (owner == null) {
            throw new LocalServer.ServerError(LocalServer.NOT_FOUND, "Invalid QR token");
        }
        return owner;
    }

    private static JSONObject presence(LocalBinderSdk core, String user) throws JSONException {
        long now = System.currentTimeMillis();
        long from = core.queryLong(user, "", "out_of_office_start_time");
        long to = core.queryLong(user, "", "out_of_office_end_time");
        boolean away = core.isCached(user, "", "out_of_office_status") && from <= now && (to <= 0 || now < to);
        int status;
        String message;
        if (away) {
            status = core.queryInt(user, "", "out_of_office_status");
            message = core.queryString(user, "", "out_of_office_message");
        } else {
            status = core.isCached(user, "", "presence_status") ? core.queryInt(user, "", "presence_status")
                    : user.equals(core.getDeviceId()) ? 100 : 300;
            message = core.queryString(user, "", "presence_title");
        }
        return object("user_id", user, "status", status, "from_time", away ? from : 0, "to_time", away ? to : 0,
                "message", message == null ? "" : message, "has_custom_message", message != null && !message.isEmpty(),
                "updated_time", core.queryLong(user, "", "presence_updated_time"));
    }

    /** Tells every member of the user's org that the user's presence changed. */
    private static void presenceChanged(LocalServer s, String user) throws JSONException {
        s.core.put(user, "", "presence_updated_time", System.currentTimeMillis());
        JSONArray events = new JSONArray().put(presence(s.core, user).put("name", "PRESENCE_UPDATED"));
        for (String member : members(s, str(s.core, user, "org_id"))) {
            s.core.notifyEvents("SUBSCRIBE_USER_PRESENCE", member, events);
        }
    }

    /** 1 while the org is open by its office hours (weekdays in its time zone), 2 while closed, 0 without hours. */
    private static int officeHourStatus(LocalBinderSdk core, String org) throws JSONException {
        String hours = core.queryString(org, "", "office_hour");
        JSONArray weekdays = hours == null ? null : new JSONObject(hours).optJSONArray("weekdays");
        if (weekdays == null) {
            return 0;
        }
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone(str(core, org, "timezone")));
        String today = now.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.US).toUpperCase(Locale.US);
        String time = String.format(Locale.US, "%02d:%02d", now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
        for (int i = 0; i < weekdays.length(); i++) {
            JSONObject day = weekdays.getJSONObject(i);
            if (today.equalsIgnoreCase(day.optString("day_of_week")) && !day.optBoolean("is_close")
                    && time.compareTo(day.optString("start_time")) >= 0 && time.compareTo(day.optString("end_time")) < 0) {
                return 1;
            }
        }
        return 2;
    }

    static void register(LocalServer s) {
        LocalBinderSdk core = s.core;
        try {
            // each org's branding files, written where RETRIEVE_PROPERTY hands them out
            for (String org : s.orgIds) {
                String files = core.queryString(org, "", "branding_files");
                JSONObject branding = files == null ? new JSONObject() : new JSONObject(files);
                for (Iterator<String> keys = branding.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    core.put(org, "", key, s.file(key.replace("_path", ".svg"), branding.getString(key)));
                }
            }
        } catch (JSONException | LocalServer.ServerError e) {
            throw new IllegalStateException("branding files", e);
        }

        s.on("SEARCH_ORG_MEMBER", (data, request) -> {
            String org = myOrg(s, request);
            List<String> candidates = members(s, org);
            String parent = request.optString("item_id");
            if (!parent.isEmpty()) {
                candidates.retainAll(core.queryList(parent, "", "group_users"));
            }
            JSONArray ids = data.optJSONArray("user_ids");
            String keyword = data.optString("keyword").toLowerCase(Locale.ROOT);
            long start = data.optLong("start");
            int limit = data.optInt("limit", Integer.MAX_VALUE);
            JSONArray found = new JSONArray();
            for (String id : candidates) {
                if (ids != null) {
                    if (!ids.toString().contains("\"" + id + "\"")) {
                        continue;
                    }
                } else {
                    String text = (str(core, id, "first_name") + " " + str(core, id, "last_name") + " " + str(core, id, "email")
                            + " " + str(core, id, "phone_number") + " " + str(core, id, "unique_id") + " " + str(core, id, "title")).toLowerCase(Locale.ROOT);
                    boolean internal = core.item(id, "", false).optBoolean("is_internal_user", true);
                    if (core.queryLong(org, id, "sequence") <= start || !text.contains(keyword)
                            || (data.has("email") && !data.getString("email").equalsIgnoreCase(str(core, id, "email")))
                            || (data.has("phone_number") && !data.getString("phone_number").equals(str(core, id, "phone_number")))
                            || (data.optBoolean("filter_internal") && !internal
                            && !(data.optBoolean("include_relation_user") && relationWith(core, s.me(), id) != null))) {
                        continue;
                    }
                }
                if (found.length() == limit) {
                    break;
                }
                found.put(object("id", id));
            }
            return object("group_users", found);
        });
        s.on("QUERY_QR_TOKEN", (data, request) -> {
            String owner = byQrToken(s, data.optString("token"));
            String org = s.org(request);
            if (org != null && !org.equals(core.queryString(owner, "", "org_id"))) {
                throw new LocalServer.ServerError(LocalServer.NOT_FOUND, "Invalid QR token");
            }
            // the member's record in its org item, where the app's Contact reads it
            copyUser(core, owner, core.queryString(owner, "", "org_id"), owner);
            return object("group_id", core.queryString(owner, "", "org_id"), "group_user_id", owner);
        });
        s.on("UPDATE_GROUP_MEMBER", (data, request) -> {
            String org = myOrg(s, request);
            String user = data.optString("user_id");
            checkAdminOrSelf(s, org, user);
            core.put(user, "", "first_name", data.opt("first_name"));
            core.put(user, "", "last_name", data.opt("last_name"));
            s.event(user, "USER_LOCAL_UPDATED");
            return null;
        });
        s.on("UPDATE_MEMBER_EMAIL_PHONE", (data, request) -> {
            String org = myOrg(s, request);
            String user = data.optString("user_id");
            checkAdminOrSelf(s, org, user);
            for (String key : new String[]{"email", "phone_number"}) {
                String other = s.findUser(null, key, data.optString(key));
                if (other != null && !other.equals(user)) {
                    throw new LocalServer.ServerError(LocalServer.CONFLICT, "Already in use: " + data.optString(key));
                }
            }
            for (String key : new String[]{"email", "phone_number"}) {
                if (data.has(key)) {
                    core.put(user, "", key, data.getString(key));
                    if (!data.optBoolean(key.equals("email") ? "email_off" : "sms_off")) {
                        s.send(data.getString(key), "Your " + key.replace('_', ' ') + " was changed", null, null, null);
                    }
                }
            }
            return null;
        });

        // relations with clients
        s.on("CREATE_RELATION", (data, request) -> {
            String me = s.me();
            String client = s.userByContact(null, data);
            if (client == null) {
                // a client: any user type but 0 (standard) and the bots' 100 and 120
                JSONObject fields = object("org_id", str(core, me, "org_id"), "is_internal_user", false, "user_type", CLIENT);
                for (String key : new String[]{"first_name", "last_name", "email", "phone_number", "unique_id", "display_id"}) {
                    if (data.has(key)) {
                        fields.put(key, data.get(key));
                    }
                }
                client = s.createUser(fields, s.newToken());
            } else if (client.equals(me)) {
                throw new LocalServer.ServerError(LocalServer.BAD_REQUEST, "No relation with oneself");
            }
            String id = relation(s, me, client);
            if (data.has("welcome_message")) {
                core.put(me, id, "welcome_message", data.getString("welcome_message"));
            }
            return object("relation_id", id);
        });
        s.on("CONFIRM_RELATION", (data, request) -> {
            String me = s.me();
            String id = data.optString("relation_id");
            if (!core.queryList(me, "", "relations").contains(id)) {
                throw new LocalServer.ServerError(LocalServer.NOT_FOUND, "No such relation");
            }
            String client = core.queryString(me, id, "user_id");
            String board = core.queryString(me, id, "board_id");
            boolean first = board == null;
            if (first) {
                // a client who offered the relation (a QR token's owner has it already) is in the
                // binder at once; any other has not joined yet: pending there until they accept it
                boolean offered = relationWith(core, client, me) != null;
                board = relationBoard(s, me, id, client);
                for (String bu : core.queryList(board, "", "users")) {
                    if (!offered && client.equals(core.queryString(board, bu, "user_id"))) {
                        core.put(board, bu, "accept_status", INVITED);
                    }
                }
                core.put(me, id, "relation_status", offered ? CREATED : INVITED);
                core.notifyList(me, "relations", id, "UPDATE");
            }
            String message = data.has("welcome_message") ? data.getString("welcome_message") : core.queryString(me, id, "welcome_message");
            if (first || data.optBoolean("resend_email")) {
                s.send(str(core, client, "email"), "Invitation from " + str(core, me, "first_name"), null, s.token(client), message);
            }
            if (data.optBoolean("resend_sms")) {
                s.send(str(core, client, "phone_number"), "Invitation from " + str(core, me, "first_name"), null, s.token(client), message);
            }
            return object("board_id", board);
        });
        s.on("CREATE_RELATION_VIA_QR_TOKEN", (data, request) -> {
            String me = s.me();
            String owner = byQrToken(s, data.optString("qr_token"));
            String id = relation(s, me, owner);
            relation(s, owner, me);
            if (data.optBoolean("no_relation_board")) {
                return object("relation_id", id);
            }
            String board = core.queryString(me, id, "board_id");
            if (board == null) {
                board = relationBoard(s, me, id, owner);
            }
            return object("relation_id", id, "board_id", board);
        });
        s.on("GET_RELATION_BINDER", (data, request) -> {
            String me = s.me();
            JSONArray ids = data.optJSONArray("user_ids");
            JSONArray users = new JSONArray();
            for (int i = 0; ids != null && i < ids.length(); i++) {
                String id = relationWith(core, me, ids.getString(i));
                String board = id == null ? null : core.queryString(me, id, "board_id");
                if (board != null) {
                    users.put(object("user_id", ids.getString(i), "boards", new JSONArray().put(object("real_board_id", board))));
                }
            }
            return object("users", users);
        });
        s.on("INVITE_INTERNAL_USER", (data, request) -> {
            String org = myOrg(s, request);
            if (core.queryInt(s.me(), "", "member_type") != 3) {
                throw new LocalServer.ServerError(LocalServer.FORBIDDEN, "Only an admin invites members");
            }
            if (s.userByContact(null, data) != null) {
                throw new LocalServer.ServerError(LocalServer.CONFLICT, "Already registered: " + LocalServer.contact(data));
            }
            // the link's token is the org's invitation, which REGISTER takes
            s.send(LocalServer.contact(data), "Join " + str(core, org, "name"), null, s.token(org),
                    (data.optString("first_name") + " " + data.optString("last_name")).trim());
            return null;
        });

        // social connections: a binder with a user of a messaging app, who joins with a code
        s.on("CREATE_SOCIAL_CONNECTION", (data, request) -> {
            String me = s.me();
            String board = null;
            for (String id : core.queryList(me, "", "social_boards")) {
                if (data.optInt("type") == core.queryInt(id, "", "social_type")
                        && (data.optString("email").equalsIgnoreCase(str(core, id, "email")) || data.optString("user_id").equals(str(core, id, "user_id")))) {
                    board = id;
                }
            }
            if (board == null) {
                if (data.optBoolean("resend_invitation_code")) {
                    throw new LocalServer.ServerError(LocalServer.NOT_FOUND, "No such connection");
                }
                board = "B" + s.newToken().substring(0, 8);
                for (String key : new String[]{"email", "phone_num", "first_name", "last_name", "user_id"}) {
                    core.put(board, "", key, data.opt(key));
                }
                core.put(board, "", "social_type", data.optInt("type"));
                core.addToList(me, "social_boards", board);
            }
            s.send(data.optString("email"), "Your invitation code", s.newCode(), null, null);
            return object("board_id", board);
        });
        s.on("REACTIVATE_SOCIAL_CONNECTION", (data, request) -> {
            String board = data.optString("board_id");
            if (!core.queryList(s.me(), "", "social_boards").contains(board) || data.optInt("type") != core.queryInt(board, "", "social_type")) {
                throw new LocalServer.ServerError(LocalServer.NOT_FOUND, "No such connection");
            }
            core.put(board, "", "is_suspended", false);
            return null;
        });

        // presence
        s.on("SUBSCRIBE_USER_PRESENCE", (data, request) -> null);
        s.on("QUERY_USER_PRESENCE", (data, request) -> {
            s.me();
            JSONArray ids = data.optJSONArray("user_ids");
            JSONArray presences = new JSONArray();
            for (int i = 0; ids != null && i < ids.length(); i++) {
                if (s.userIds.contains(ids.getString(i))) {
                    presences.put(presence(core, ids.getString(i)));
                }
            }
            return object("presences", presences);
        });
        s.on("UPDATE_USER_PRESENCE", (data, request) -> {
            String me = s.me();
            core.put(me, "", "presence_status", data.getInt("status"));
            core.put(me, "", "presence_title", data.optString("title"));
            core.put(me, "", "presence_description", data.optString("description"));
            presenceChanged(s, me);
            return null;
        });
        s.on("UPDATE_OUT_OF_OFFICE", (data, request) -> {
            String me = s.me();
            boolean clear = data.optInt("status") < 0;
            core.put(me, "", "out_of_office_status", clear ? null : data.getInt("status"));
            core.put(me, "", "out_of_office_start_time", clear ? null : data.optLong("start_time"));
            core.put(me, "", "out_of_office_end_time", clear ? null : data.optLong("end_time"));
            core.put(me, "", "out_of_office_message", clear ? null : data.optString("message"));
            presenceChanged(s, me);
            return null;
        });

        // the org
        s.on("READ_OFFICE_HOUR", (data, request) -> object("status", String.valueOf(officeHourStatus(core, request.optString("object_id")))));
        s.on("GET_ORG_GROUP_CAP", (data, request) -> {
            String org = data.has("group_id") ? data.getString("group_id") : str(core, s.me(), "org_id");
            if (!s.orgIds.contains(org)) {
                throw new LocalServer.ServerError(LocalServer.NOT_FOUND, "No such org");
            }
            String caps = core.queryString(org, "", "group_caps");
            return object("group_cap", new JSONObject(caps == null ? "{}" : caps).put("tags", str(core, org, "group_tags")));
        });
    }
}
