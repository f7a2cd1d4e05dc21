package com.belrazo.isdk;

/*
 * Stand-in for the server's binder requests (part of LocalServer, which can't be had here): boards
 * are store objects whose "" item holds their settings and list properties (users, feeds, tags,
 * pins, waiting_users, signatures, resources, favorites); each member is a board user item copied
 * from its user. A user's binders are the items of the user's "boards" list, each pointing at its
 * board by board_id, with the board's updated time (its creation, its last feed). A bot (user
 * type 100) added to a board posts its greeting with its buttons. Changes reach subscribers
 * through the core (lists, timeline, board events).
 */

import com.belrazo.isdk.LocalServer.ServerError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import static com.belrazo.isdk.LocalServer.BAD_REQUEST;
import static com.belrazo.isdk.LocalServer.FORBIDDEN;
import static com.belrazo.isdk.LocalServer.NOT_FOUND;
import static com.belrazo.isdk.LocalServer.object;

final class BinderRequests {
    /** a board that is gone; a board the user is not in */
    private static final int UNAVAILABLE = 3000;
    private static final int NOT_ACCESSIBLE = 406;
    private static final int OWNER = 0;
    private static final int EDITOR = 200;
    private static final int INVITED = 10;
    private static final int JOINED = 20;
    private static final int BOT = 100;
    private static final String[] USER_KEYS = {"user_id", "first_name", "last_name", "email", "phone_number",
            "group_id", "unique_id", "user_type", "title"};

    private final LocalServer s;
    private final LocalBinderSdk core;

    private BinderRequests(LocalServer s) {
        this.s = s;
        this.core = s.core;
    }

    static void register(LocalServer s) {
        new BinderRequests(s).register();
    }

    // ---- the store ----

    private String str(String objectId, String itemId, String key) {
        String value = core.queryString(objectId, itemId, key);
        return value == null ? "" : value;
    }

    private List<String> list(String objectId, String property) {
        return core.queryList(objectId, "", property);
    }

    private String newId(String prefix) {
        return prefix + s.newToken().substring(0, 10);
    }

    private void remove(String objectId, String property, String itemId) {
        JSONArray list = core.item(objectId, "", true).optJSONArray(property);
        for (int i = 0; list != null && i < list.length(); i++) {
            if (itemId.equals(list.optString(i))) {
                list.remove(i);
                core.notifyList(objectId, property, itemId, "DELETE");
                return;
            }
        }
    }

    /** The board named by the request's object id (or a data key), which the user is in. */
    private String board(String boardId) throws ServerError {
        if (boardId.isEmpty() || core.item(boardId, "", false) == null || core.queryBoolean(boardId, "", "is_deleted")) {
            throw new ServerError(UNAVAILABLE, "Binder unavailable: " + boardId);
        }
        if (boardUser(boardId, s.me()) == null) {
            throw new ServerError(NOT_ACCESSIBLE, "Not a member of " + boardId);
        }
        return boardId;
    }

    private String board(JSONObject request) throws ServerError {
        return board(request.optString("object_id"));
    }

    private String boardUser(String board, String user) {
        for (String id : list(board, "users")) {
            if (user.equals(core.queryString(board, id, "user_id"))) {
                return id;
            }
        }
        return null;
    }

    private String userBoard(String user, String board) {
        for (String id : list(user, "boards")) {
            if (board.equals(core.queryString(user, id, "board_id"))) {
                return id;
            }
        }
        return null;
    }

    /** The current user's binder named by the request's item id (or the given id). */
    private String myUserBoard(String id) throws ServerError {
        if (!list(s.me(), "boards").contains(id)) {
            throw new ServerError(NOT_FOUND, "No binder " + id);
        }
        return id;
    }

    private String item(String board, String property, String id) throws ServerError {
        if (!list(board, property).contains(id)) {
            throw new ServerError(NOT_FOUND, "No such item: " + id);
        }
        return id;
    }

    private void requireOwner(String board) throws ServerError {
        if (core.queryInt(board, boardUser(board, s.me()), "access_type") != OWNER) {
            throw new ServerError(FORBIDDEN, "Only the owner may do this");
        }
    }

    // ---- changes and who hears of them ----

    /** Tells the user's timeline subscribers that one of the user's binders changed. */
    private void timeline(String user, String userBoard, String operation) throws JSONException {
        String board = str(user, userBoard, "board_id");
        JSONObject change = object("id", userBoard, "board_id", board, "real_board_id", board, "operation", operation);
        core.push("RETRIEVE_TIMELINE_V1", user, "", object("boards", new JSONArray().put(change)));
        core.notifyList(user, "boards", userBoard, operation);
    }

    /** Sets a property on every member's binder of a board, and tells them. */
    private void eachUserBoard(String board, String key, Object value) throws JSONException {
        for (String bu : list(board, "users")) {
            String user = str(board, bu, "user_id");
            String ub = userBoard(user, board);
            if (ub != null) {
                if (key != null) {
                    core.put(user, ub, key, value);
                }
                timeline(user, ub, "UPDATE");
            }
        }
    }

    private void event(String board, JSONObject event) {
        core.notifyEvents("SUBSCRIBE_BOARD", board, new JSONArray().put(event));
    }

    private String createBoard(String name, String owner, boolean conversation) throws JSONException, ServerError {
        String board = newId("B");
        core.put(board, "", "name", name);
        core.put(board, "", "isconversation", conversation);
        long now = System.currentTimeMillis();
        core.put(board, "", "created_time", now);
        core.put(board, "", "updated_time", now);
        core.put(board, "", "feed_sequence", 0);
        addMember(board, owner, OWNER, true);
        core.put(board, "", "owner", boardUser(board, owner));
        // the address that mails into the board
        core.put(board, "", "email", board.toLowerCase() + "@" + str(str(owner, "", "org_id"), "", "domain"));
        return board;
    }

    /** Adds a user to a board, and the board to the user's binders; returns the user's binder. */
    private String addMember(String board, String user, int accessType, boolean joined) throws JSONException, ServerError {
        String bu = newId("BU");
        for (String key : USER_KEYS) {
            core.put(board, bu, key, core.queryString(user, "", key));
        }
        core.put(board, bu, "access_type", accessType);
        core.put(board, bu, "is_external", !str(user, "", "group_id").equals(str(s.me(), "", "group_id")));
        core.addToList(board, "users", bu);
        String ub = newId("UB");
        core.put(user, ub, "board_id", board);
        core.put(user, ub, "inner_board_id", board);
        core.put(user, ub, "name", str(board, "", "name"));
        core.put(user, ub, "status", joined ? JOINED : INVITED);
        core.put(user, ub, "access_type", accessType);
        core.put(user, ub, "is_owner", accessType == OWNER);
        core.put(user, ub, "isconversation", core.queryBoolean(board, "", "isconversation"));
        core.put(user, ub, "feed_unread_count", 0);
        core.put(user, ub, "accessed_time", System.currentTimeMillis());
        core.put(user, ub, "updated_time", core.queryLong(board, "", "updated_time"));
        core.addToList(user, "boards", ub);
        timeline(user, ub, "ADD");
        eachUserBoard(board, "total_members", list(board, "users").size());
        return ub;
    }

    private void removeMember(String board, String bu) throws JSONException {
        String user = str(board, bu, "user_id");
        remove(board, "users", bu);
        String ub = userBoard(user, board);
        if (ub != null) {
            timeline(user, ub, "DELETE");
            remove(user, "boards", ub);
        }
        eachUserBoard(board, "total_members", list(board, "users").size());
    }

    /** Adds an item to a board's list with the board's next sequence number. */
    private String addItem(String board, String property, String prefix, JSONObject props) throws JSONException {
        String id = newId(prefix);
        for (java.util.Iterator<String> keys = props.keys(); keys.hasNext(); ) {
            String key = keys.next();
            core.put(board, id, key, props.get(key));
        }
        long sequence = core.queryLong(board, "", "feed_sequence") + 1;
        core.put(board, "", "feed_sequence", sequence);
        core.put(board, id, "sequence", sequence);
        core.put(board, id, "created_time", System.currentTimeMillis());
        core.addToList(board, property, id);
        return id;
    }

    private void postFeed(String board, String actor, int type, String text) throws JSONException {
        postFeed(board, actor, object("type", type, "text", text));
    }

    /**
     * Posts a feed on a board: every other member's binder gets an unread feed, and a push message
     * for a chat's. Returns its id.
     */
    private String postFeed(String board, String actor, JSONObject props) throws JSONException {
        long now = System.currentTimeMillis();
        props.put("actor", boardUser(board, actor));
        props.put("timestamp", now);
        props.put("is_server_feed", true);
        props.put("board_id", board);
        String feed = addItem(board, "feeds", "F", props);
        core.put(board, feed, "feed_sequence", core.queryLong(board, feed, "sequence"));
        core.put(board, "", "updated_time", now);
        for (String bu : list(board, "users")) {
            String user = str(board, bu, "user_id");
            String ub = userBoard(user, board);
            if (ub == null) {
                continue;
            }
            if (!user.equals(actor)) {
                core.put(user, ub, "feed_unread_count", core.queryInt(user, ub, "feed_unread_count") + 1);
                if (!core.queryBoolean(board, "", "is_meet")) {
                    s.push(user, "chat_id", board, "feed_sequence", String.valueOf(core.queryLong(board, feed, "sequence")));
                }
            }
            core.put(user, ub, "last_feed_timestamp", now);
            core.put(user, ub, "updated_time", now);
            timeline(user, ub, "UPDATE");
        }
        return feed;
    }

    /** An attachment of the board, or a file of its chat. */
    private String resource(String board, String id) throws ServerError {
        return list(board, "files").contains(id) ? id : item(board, "resources", id);
    }

    /** Tells the chat of files the current user added (feed 200); the user owns them. */
    static void postFileFeed(LocalServer s, String board, JSONArray files) throws JSONException, ServerError {
        BinderRequests binders = new BinderRequests(s);
        for (int i = 0; i < files.length(); i++) {
            binders.core.put(board, files.getString(i), "owner", binders.boardUser(board, s.me()));
        }
        binders.postFeed(board, s.me(), object("type", 200, "file", files.getString(0), "files", files));
    }

    /** Only the actor of a feed or comment, or the board's owner, may change it. */
    private void requireActorOrOwner(String board, String id) throws ServerError {
        String me = boardUser(board, s.me());
        if (!me.equals(core.queryString(board, id, "actor")) && core.queryInt(board, me, "access_type") != OWNER) {
            throw new ServerError(FORBIDDEN, "Not yours: " + id);
        }
    }

    private void markRead(String user, String ub) throws JSONException {
        core.put(user, ub, "feed_unread_count", 0);
        core.put(user, ub, "accessed_time", System.currentTimeMillis());
        timeline(user, ub, "UPDATE");
    }

    /** The users named by an invite's or conversation's lists. */
    private List<String> invitees(JSONObject data) throws JSONException, ServerError {
        List<String> users = new ArrayList<>();
        JSONArray ids = data.optJSONArray("user_ids");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            if (!s.userIds.contains(ids.getString(i))) {
                throw new ServerError(NOT_FOUND, "User not found: " + ids.getString(i));
            }
            users.add(ids.getString(i));
        }
        add(users, null, "email", data.optJSONArray("emails"));
        add(users, null, "unique_id", data.optJSONArray("unique_ids"));
        Object crossOrg = data.opt("cross_org_unique_ids");
        JSONArray orgs = crossOrg instanceof String ? new JSONArray((String) crossOrg) : (JSONArray) crossOrg;
        for (int i = 0; orgs != null && i < orgs.length(); i++) {
            JSONObject org = orgs.getJSONObject(i);
            add(users, org.getString("org_id"), "unique_id", org.optJSONArray("unique_ids"));
        }
        return users;
    }

    private void add(List<String> users, String org, String key, JSONArray values) throws JSONException, ServerError {
        for (int i = 0; values != null && i < values.length(); i++) {
            String user = s.findUser(org, key, values.getString(i));
            if (user == null) {
                throw new ServerError(NOT_FOUND, "User not found: " + values.getString(i));
            }
            users.add(user);
        }
    }

    private void invite(String board, JSONObject data, boolean feed) throws JSONException, ServerError {
        String me = s.me();
        for (String user : invitees(data)) {
            if (boardUser(board, user) != null) {
                continue;
            }
            addMember(board, user, data.optInt("access_type", EDITOR), data.optBoolean("invite_directly"));
            if (!data.optBoolean("email_off") && !str(user, "", "email").isEmpty()) {
                s.send(str(user, "", "email"), "Invitation to " + str(board, "", "name"), null, null, data.optString("message"));
            }
            if (feed) {
                postFeed(board, me, object("type", 500, "text", str(user, "", "first_name"), "target", boardUser(board, user)));
            }
            if (core.queryInt(user, "", "user_type") == BOT) {
                greet(board, user);
            }
        }
    }

    /** A bot added to a board greets it with its buttons, which post back to the bot's callback URL. */
    private void greet(String board, String bot) throws JSONException {
        String greeting = core.queryString(bot, "", "greeting");
        if (greeting == null) {
            return;
        }
        String comment = addItem(board, "comments", "C", object("actor", boardUser(board, bot), "text", greeting));
        JSONArray buttons = new JSONArray();
        for (String name : core.queryList(bot, "", "buttons")) {
            String button = newId("BT");
            core.put(board, button, "type", "bot_postback");
            core.put(board, button, "name", name);
            try {
                core.put(board, button, "data", CallbackHost.botUrl());
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
            buttons.put(button);
        }
        postFeed(board, bot, object("type", 102, "board_comment", comment, "bot", bot, "buttons", buttons));
    }

    /** The tags of a board as key -> tag id. */
    private void putTags(String board, JSONArray tags, boolean update) throws JSONException {
        for (int i = 0; tags != null && i < tags.length(); i++) {
            JSONObject tag = tags.getJSONObject(i);
            String existing = null;
            for (String id : list(board, "tags")) {
                if (update && tag.getString("key").equals(core.queryString(board, id, "key"))) {
                    existing = id;
                }
            }
            if (existing != null) {
                core.put(board, existing, "value", tag.opt("value"));
                core.notifyList(board, "tags", existing, "UPDATE");
            } else {
                String id = newId("T");
                core.put(board, id, "key", tag.getString("key"));
                core.put(board, id, "value", tag.opt("value"));
                core.addToList(board, "tags", id);
            }
        }
    }

    private String findBy(String board, String property, String key, String value) {
        for (String id : list(board, property)) {
            if (value.equals(core.queryString(board, id, key))) {
                return id;
            }
        }
        return null;
    }

    /** Copies a board's item into another board's list. */
    private String copy(String from, String id, String to, String property, String name) throws JSONException {
        JSONObject props = new JSONObject(core.item(from, id, false).toString());
        if (name != null && !name.isEmpty()) {
            props.put("name", name);
        }
        return addItem(to, property, id.substring(0, 1), props);
    }

    private void setStatus(String board, String property, JSONObject request, int status) throws ServerError {
        String id = item(board, property, request.optString("item_id"));
        core.put(board, id, "status", status);
        core.notifyList(board, property, id, "UPDATE");
    }

    // ---- requests ----

    private void register() {
        // the user's binders
        s.on("RETRIEVE_TIMELINE_V1", (data, request) -> {
            String me = s.me();
            boolean exceptMeet = data.optBoolean("except_meet");
            JSONArray boards = new JSONArray();
            for (String ub : list(me, "boards")) {
                String board = str(me, ub, "board_id");
                boolean meet = core.queryBoolean(board, "", "is_meet");
                if (!(exceptMeet && meet)) {
                    boards.put(object("id", ub, "board_id", board, "real_board_id", board, "is_meet", meet,
                            "last_feed_timestamp", core.queryLong(me, ub, "last_feed_timestamp")));
                }
            }
            return object("boards", boards);
        });
        s.on("CREATE_BOARD", (data, request) -> {
            String board = createBoard(data.optString("name"), s.me(), false);
            core.put(board, "", "is_restricted", data.optBoolean("is_restricted"));
            postFeed(board, s.me(), 100, data.optString("name"));
            return object("id", userBoard(s.me(), board));
        });
        s.on("ACD_SR_CREATE_REQUEST", (data, request) -> {
            String board = createBoard(data.optString("name"), s.me(), false);
            for (String key : new String[]{"description", "routing_channel", "is_acd", "is_sr"}) {
                core.put(board, "", key, data.opt(key));
            }
            String ub = userBoard(s.me(), board);
            core.put(s.me(), ub, "is_acd", data.optBoolean("is_acd"));
            core.put(s.me(), ub, "is_sr", data.optBoolean("is_sr"));
            core.addToList(s.me(), "acd_boards", ub);
            return object("id", ub);
        });
        s.on("ACD_SR_UPDATE_REQUEST", (data, request) -> {
            String board = board(data.optString("board_id"));
            for (String key : new String[]{"name", "description"}) {
                if (data.has(key)) {
                    core.put(board, "", key, data.get(key));
                }
            }
            eachUserBoard(board, "acd_sr_status", data.optInt("status"));
            event(board, object("name", "BOARD_ROUTING_STATUS_UPDATED"));
            return null;
        });
        s.on("CREATE_CONVERSATION", (data, request) -> {
            String me = s.me();
            List<String> users = invitees(data);
            String board = createBoard("", me, true);
            postFeed(board, me, 100, "");
            JSONArray added = new JSONArray();
            for (String user : users) {
                // each user is a member once
                if (boardUser(board, user) != null) {
                    continue;
                }
                addMember(board, user, EDITOR, data.optBoolean("invite_directly"));
                added.put(boardUser(board, user));
            }
            if (!data.optBoolean("supress_invite_feed")) {
                postFeed(board, me, object("type", 500, "target", added.opt(0), "targets", added));
            }
            return object("id", userBoard(me, board));
        });
        s.on("GET_CONVERSATION", (data, request) -> {
            String me = s.me();
            List<String> users = invitees(data);
            JSONArray boards = new JSONArray();
            for (String ub : list(me, "boards")) {
                String board = str(me, ub, "board_id");
                List<String> members = new ArrayList<>();
                for (String bu : list(board, "users")) {
                    members.add(str(board, bu, "user_id"));
                }
                members.remove(me);
                if (core.queryBoolean(board, "", "isconversation") && members.containsAll(users) && users.containsAll(members)) {
                    boards.put(object("id", ub));
                }
            }
            return object("boards", boards);
        });
        s.on("DUPLICATE_BOARD", (data, request) -> {
            String from = board(data.optString("id"));
            String board = createBoard(data.optString("name"), s.me(), false);
            core.put(board, "", "description", core.queryString(from, "", "description"));
            JSONArray tags = new JSONArray();
            for (String tag : list(from, "tags")) {
                tags.put(object("key", str(from, tag, "key"), "value", str(from, tag, "value")));
            }
            putTags(board, tags, false);
            return object("id", userBoard(s.me(), board));
        });
        s.on("DELETE_BOARD", (data, request) -> {
            String board = board(data.optString("object_id"));
            String mine = boardUser(board, s.me());
            if (mine != null && core.queryInt(board, mine, "access_type") != OWNER) {
                // a member who is not the owner leaves the board
                removeMember(board, mine);
                return null;
            }
            requireOwner(board);
            event(board, object("name", "BOARD_DELETED"));
            for (String bu : list(board, "users")) {
                removeMember(board, bu);
            }
            core.put(board, "", "is_deleted", true);
            return null;
        });
        s.on("ACCEPT_BOARD", (data, request) -> {
            String me = s.me();
            String board = board(data.optString("id"));
            String ub = userBoard(me, board);
            core.put(me, ub, "status", JOINED);
            core.put(board, boardUser(board, me), "accept_status", 0);
            timeline(me, ub, "UPDATE");
            return null;
        });
        s.on("DECLINE_BOARD", (data, request) -> {
            String board = board(data.optString("id"));
            removeMember(board, boardUser(board, s.me()));
            return null;
        });
        s.on("FAVORITE_BOARD", (data, request) -> {
            String ub = myUserBoard(request.optString("item_id"));
            core.put(s.me(), ub, "is_favorite", true);
            timeline(s.me(), ub, "UPDATE");
            return null;
        });
        s.on("UNFAVORITE_BOARD", (data, request) -> {
            String ub = myUserBoard(request.optString("item_id"));
            core.put(s.me(), ub, "is_favorite", false);
            timeline(s.me(), ub, "UPDATE");
            return null;
        });
        s.on("UPDATE_ORG_PUBLIC_BOARD", (data, request) -> {
            String ub = myUserBoard(request.optString("item_id"));
            if (data.has("is_favorite")) {
                core.put(s.me(), ub, "is_favorite", data.getBoolean("is_favorite"));
                timeline(s.me(), ub, "UPDATE");
            }
            if (data.has("accessed_time")) {
                markRead(s.me(), ub);
            }
            return null;
        });
        s.on("USER_CLEAR_USERBOARD_UNREAD_BADGE", (data, request) -> {
            markRead(s.me(), myUserBoard(data.optString("userboard_id")));
            return null;
        });
        s.on("UPDATE_NOTIFICATION_LEVEL", (data, request) -> {
            String ub = myUserBoard(request.optString("item_id"));
            core.put(s.me(), ub, "push_notification_level", data.optInt("push_notification_level"));
            core.put(s.me(), ub, "has_push_notification_level", true);
            timeline(s.me(), ub, "UPDATE");
            return null;
        });
        s.on("UPDATE_ACTION_ITEM", (data, request) -> {
            String me = s.me();
            if (data.has("action_accessed_time")) {
                core.put(me, "", "action_accessed_time", data.get("action_accessed_time"));
            }
            if (data.has("item_id")) {
                String ub = myUserBoard(data.getString("item_id"));
                core.put(me, ub, "enabled_time", data.optLong("enabled_time"));
                core.notifyList(me, "action_items", ub, "UPDATE");
            }
            return null;
        });
        s.on("USER_QUERY_USERBOARD_BY_MEET_KEY", (data, request) -> {
            String me = s.me();
            for (String ub : list(me, "boards")) {
                String board = str(me, ub, "board_id");
                if (data.optString("meet_key").equals(core.queryString(board, "", "meet_key"))
                        && (!data.has("board_id") || data.getString("board_id").equals(board))) {
                    return object("id", ub);
                }
            }
            throw new ServerError(NOT_FOUND, "No meeting " + data.optString("meet_key"));
        });

        // one board
        s.on("SUBSCRIBE_BOARD", (data, request) -> {
            board(request);
            return object("state", "BOARD_STATE_UPTODATE");
        });
        s.on("UNSUBSCRIBE_BOARD", (data, request) -> {
            core.closeSubscription(request.optString("request_id"));
            return null;
        });
        s.on("BOARD_INVITE", (data, request) -> {
            invite(board(request), data, true);
            return null;
        });
        s.on("BOARD_GET_BOTS", (data, request) -> {
            String bots = core.queryString(str(s.me(), "", "group_id"), "", "bots");
            return object("bots", new JSONArray(bots == null ? "[]" : bots));
        });
        s.on("BOARD_EXPEL_USER", (data, request) -> {
            String board = board(request);
            requireOwner(board);
            removeMember(board, item(board, "users", data.optString("user_id")));
            return null;
        });
        s.on("BOARD_SET_OWNER", (data, request) -> {
            String board = board(request);
            requireOwner(board);
            String owner = item(board, "users", data.optString("boarduser_id"));
            String old = boardUser(board, s.me());
            core.put(board, old, "access_type", EDITOR);
            core.put(board, owner, "access_type", OWNER);
            core.put(board, "", "owner", owner);
            core.notifyList(board, "users", old, "UPDATE");
            core.notifyList(board, "users", owner, "UPDATE");
            core.put(s.me(), userBoard(s.me(), board), "is_owner", false);
            String user = str(board, owner, "user_id");
            core.put(user, userBoard(user, board), "is_owner", true);
            return null;
        });
        s.on("BOARD_UPDATE_USER", (data, request) -> {
            String board = board(request);
            requireOwner(board);
            String bu = item(board, "users", request.optString("item_id"));
            core.put(board, bu, "access_type", data.optInt("access_type"));
            core.notifyList(board, "users", bu, "UPDATE");
            return null;
        });
        s.on("UPDATE_BOARD", (data, request) -> {
            String board = board(request);
            if (data.has("name")) {
                core.put(board, "", "name", data.getString("name"));
                eachUserBoard(board, "name", data.getString("name"));
                event(board, object("name", "BOARD_NAME_UPDATED"));
            }
            if (data.has("description")) {
                core.put(board, "", "description", data.getString("description"));
                event(board, object("name", "BOARD_UPDATED"));
            }
            return null;
        });
        s.on("UPLOAD_BOARD_COVER", (data, request) -> {
            String board = board(request);
            core.put(board, "", "cover_path", data.optString("cover_path"));
            eachUserBoard(board, "has_cover", true);
            event(board, object("name", "BOARD_THUMBNAIL_UPDATED"));
            return null;
        });
        s.on("BOARD_SEND_TYPING_INDICATION", (data, request) -> {
            String board = board(request);
            event(board, object("name", "BOARD_USER_IS_TYPING", "boarduser_id", boardUser(board, s.me()),
                    "timestamp", System.currentTimeMillis()));
            return null;
        });
        s.on("BOARD_CREATE_TAG", (data, request) -> {
            putTags(board(request), data.optJSONArray("tags"), false);
            return null;
        });
        s.on("BOARD_CREATE_OR_UPDATE_TAG", (data, request) -> {
            putTags(board(request), data.optJSONArray("tags"), true);
            return null;
        });

        // feeds
        s.on("SET_FEED_UNREAD", (data, request) -> {
            String board = board(request);
            int unread = 0;
            for (String feed : list(board, "feeds")) {
                if (core.queryLong(board, feed, "feed_sequence") >= data.optLong("feed_sequence")) {
                    unread++;
                }
            }
            String ub = userBoard(s.me(), board);
            core.put(s.me(), ub, "feed_unread_count", unread);
            timeline(s.me(), ub, "UPDATE");
            return null;
        });
        s.on("FEED_GET_READ_STATUS", (data, request) -> {
            String board = board(request);
            long time = core.queryLong(board, item(board, "feeds", request.optString("item_id")), "timestamp");
            JSONArray members = new JSONArray();
            for (String bu : list(board, "users")) {
                String user = str(board, bu, "user_id");
                String ub = userBoard(user, board);
                long read = ub == null ? 0 : core.queryLong(user, ub, "accessed_time");
                if (read >= time) {
                    members.put(object("boarduser_id", bu, "timestamp", String.valueOf(read), "is_exact_time", true));
                }
            }
            return object("members", members);
        });
        s.on("FAVORITE_FEED", (data, request) -> {
            String board = board(request);
            core.addToList(board, "favorites", item(board, "feeds", request.optString("item_id")));
            core.put(board, request.optString("item_id"), "is_favorite", true);
            core.notifyList(board, "feeds", request.optString("item_id"), "UPDATE");
            return null;
        });
        s.on("UNFAVORITE_FEED", (data, request) -> {
            String board = board(request);
            remove(board, "favorites", item(board, "favorites", request.optString("item_id")));
            core.put(board, request.optString("item_id"), "is_favorite", false);
            core.notifyList(board, "feeds", request.optString("item_id"), "UPDATE");
            return null;
        });
        s.on("CREATE_PIN", (data, request) -> {
            String board = board(request);
            if (findBy(board, "pins", "base_object", data.optString("base_object")) != null) {
                throw new ServerError(BAD_REQUEST, "Already pinned");
            }
            // the pin keeps the feed that posted the pinned item, which the pin list jumps to
            String feed = "";
            for (String key : new String[]{"board_comment", "file", "todo", "transaction", "feed_signature_file"}) {
                String posted = findBy(board, "feeds", key, data.optString("base_object"));
                feed = posted == null ? feed : posted;
            }
            String pin = addItem(board, "pins", "P", object("base_object_type", data.optString("base_object_type"),
                    "base_object", data.optString("base_object"), "feed", feed));
            core.put(board, data.optString("base_object"), "pin", pin);
            return null;
        });
        s.on("DELETE_PIN", (data, request) -> {
            String board = board(request);
            String pin = findBy(board, "pins", "base_object", data.optString("base_object"));
            if (pin == null) {
                throw new ServerError(NOT_FOUND, "Not pinned");
            }
            remove(board, "pins", pin);
            core.put(board, data.optString("base_object"), "pin", "");
            return null;
        });
        s.on("QUERY_OBJECT_BY_SEQUENCE", (data, request) -> {
            String board = board(request);
            String property = data.optString("type") + "s";
            String id = findBy(board, "flow".equals(data.optString("type")) ? "todos" : property, "sequence",
                    String.valueOf(data.optLong("sequence")));
            if (id == null) {
                throw new ServerError(NOT_FOUND, "Nothing at " + data.optLong("sequence"));
            }
            return object("item_id", id);
        });

        // the chat: its feeds, messages, to-dos and member requests
        s.on("BOARD_READ_FEEDS", (data, request) -> {
            String board = board(request);
            List<String> feeds = list(board, "feeds");
            int from = feeds.size();
            int to = feeds.size();
            if (data.has("sequence")) {
                // the base's index: before counts back from it, after on past it; the base
                // itself comes with a page that asks for both
                int base = 0;
                while (base < feeds.size() && core.queryLong(board, feeds.get(base), "feed_sequence") < data.getLong("sequence")) {
                    base++;
                }
                boolean found = base < feeds.size() && core.queryLong(board, feeds.get(base), "feed_sequence") == data.getLong("sequence");
                int after = found ? base + 1 : base;
                from = data.has("before") ? Math.max(0, base - data.getInt("before")) : after;
                to = data.has("after") ? Math.min(feeds.size(), after + data.getInt("after")) : base;
            } else if (data.has("before")) {
                from = Math.max(0, feeds.size() - data.getInt("before"));
            } else {
                from = 0;
                to = Math.min(feeds.size(), data.optInt("after"));
            }
            JSONArray page = new JSONArray();
            for (String feed : feeds.subList(from, Math.max(from, to))) {
                page.put(object("id", feed));
            }
            return object("feeds", page);
        });
        s.on("BOARD_CREATE_COMMENT", (data, request) -> {
            String board = board(request);
            JSONObject props = object("actor", boardUser(board, s.me()), "has_media", data.has("media_path"));
            for (String key : new String[]{"text", "rich_text", "mentions", "media_path", "media_duration"}) {
                if (data.has(key)) {
                    props.put(key, data.get(key));
                }
            }
            String comment = addItem(board, "comments", "C", props);
            postFeed(board, s.me(), object("type", 102, "board_comment", comment));
            return object("comment_id", comment);
        });
        s.on("BOARD_UPDATE_COMMENT", (data, request) -> {
            String board = board(request);
            String comment = item(board, "comments", request.optString("item_id"));
            requireActorOrOwner(board, comment);
            for (String key : new String[]{"text", "rich_text", "mentions"}) {
                core.put(board, comment, key, data.opt(key));
            }
            core.put(board, comment, "is_modified", true);
            core.put(board, comment, "updated_time", System.currentTimeMillis());
            core.notifyList(board, "feeds", findBy(board, "feeds", "board_comment", comment), "UPDATE");
            return null;
        });
        s.on("BOARD_DELETE_COMMENT", (data, request) -> {
            String board = board(request);
            String comment = item(board, "comments", request.optString("item_id"));
            requireActorOrOwner(board, comment);
            core.put(board, comment, "is_deleted", true);
            core.notifyList(board, "feeds", findBy(board, "feeds", "board_comment", comment), "UPDATE");
            return null;
        });
        s.on("BOARD_DELETE_FEED", (data, request) -> {
            String board = board(request);
            String feed = item(board, "feeds", request.optString("item_id"));
            requireActorOrOwner(board, feed);
            remove(board, "feeds", feed);
            // a file feed takes its files with it
            for (String file : core.queryList(board, feed, "files")) {
                remove(board, "files", file);
            }
            postFeed(board, s.me(), object("type", 104, "is_recall", data.optBoolean("is_recall")));
            return null;
        });
        s.on("BOARD_CANCEL_UPLOAD", (data, request) -> {
            String board = board(request);
            String feed = item(board, "feeds", request.optString("item_id"));
            if (!core.queryBoolean(board, feed, "is_uploading")) {
                throw new ServerError(BAD_REQUEST, "Nothing to cancel: " + feed);
            }
            requireActorOrOwner(board, feed);
            remove(board, "feeds", feed);
            return null;
        });
        s.on("BOARD_CREATE_TODO", (data, request) -> {
            String board = board(request);
            JSONObject props = object("creator", s.me(), "name", data.optString("name"));
            for (String key : new String[]{"description", "mentions"}) {
                if (data.has(key)) {
                    props.put(key, data.get(key));
                }
            }
            String todo = addItem(board, "todos", "TD", props);
            core.put(board, todo, "feed", postFeed(board, s.me(), object("type", 600, "todo", todo)));
            return object("todo_id", todo);
        });
        s.on("BOARD_UPDATE_REQUEST", (data, request) -> {
            String board = board(request);
            requireOwner(board);
            String feed = item(board, "feeds", request.optString("item_id"));
            if (core.queryInt(board, feed, "status") != INVITED) {
                throw new ServerError(BAD_REQUEST, "Not pending: " + feed);
            }
            core.put(board, feed, "status", data.optInt("status"));
            core.put(board, feed, "owner_delegate", boardUser(board, s.me()));
            core.notifyList(board, "feeds", feed, "UPDATE");
            // an approved member request (status 20) invites the members it names
            if (core.queryInt(board, feed, "type") == 1100 && data.optInt("status") == JOINED) {
                JSONArray users = new JSONArray();
                for (String target : core.queryList(board, feed, "targets")) {
                    users.put(str(board, target, "user_id"));
                }
                invite(board, object("user_ids", users), true);
            }
            return null;
        });
        s.on("FEED_GET_ACCOUNT_LINK_URL", (data, request) -> {
            String board = board(request);
            String url = str(board, item(board, "feeds", request.optString("item_id")), "account_link_url");
            if (url.isEmpty()) {
                throw new ServerError(NOT_FOUND, "No account link");
            }
            return object("url", url);
        });

        // files, to-dos and signatures
        s.on("GET_RESOURCE_PUBLIC_URL", (data, request) -> {
            String board = board(request);
            String resource = resource(board, data.optString("resource_id"));
            String url = "https://" + str(str(s.me(), "", "group_id"), "", "domain") + "/view/" + s.newToken();
            core.put(board, resource, "public_url", url);
            return object("url", url, "picture_url", url + "/picture", "download_url", url + "?download=1&t=" + s.newToken());
        });
        s.on("EMAIL_RESOURCE_PUBLIC_URL", (data, request) -> {
            String board = board(request);
            String resource = resource(board, data.optString("resource_id"));
            String url = "https://" + str(str(s.me(), "", "group_id"), "", "domain") + "/view/" + s.newToken();
            JSONArray emails = data.getJSONArray("emails");
            for (int i = 0; i < emails.length(); i++) {
                s.send(emails.getString(i), str(board, resource, "name"), null, null, url + " " + data.optString("message"));
            }
            return null;
        });
        s.on("BOARD_COPY_RESOURCE", (data, request) -> {
            String board = board(request);
            String resource = item(board, "resources", data.optString("resource_id"));
            String to = board(data.optString("to_board_id"));
            String copy = copy(board, resource, to, "resources", data.optString("new_file_name"));
            core.put(to, copy, "folder", data.optString("to_folder_id"));
            return null;
        });
        s.on("GET_FLOW_FROM_ITEMOBJECT", (data, request) -> {
            String board = board(request);
            return object("flow_id", str(board, data.optString("item_id"), "flow"));
        });
        s.on("BOARD_REQUEST_COPY_FLOW", (data, request) -> {
            String board = board(request);
            copy(board, item(board, "todos", data.optString("flow_id")), board(data.optString("to_board_id")), "todos", null);
            return null;
        });
        s.on("PURE_FLOW_REQUEST_DELETE", (data, request) -> {
            String board = board(request);
            remove(board, "todos", item(board, "todos", data.optString("item_id")));
            return null;
        });
        s.on("CREATE_BOARD_SIGNATURE", (data, request) -> {
            String board = board(request);
            String file = item(board, "files", data.optString("original_file"));
            String name = data.optString("new_file_name", str(board, file, "name"));
            String id = addItem(board, "signatures", "S", object("name", name, "original_file", file,
                    "owner", boardUser(board, s.me()), "status", INVITED));
            return object("signature_id", id);
        });
        s.on("UPDATE_BOARD_SIGNATURE", (data, request) -> {
            String board = board(request);
            String id = item(board, "signatures", request.optString("item_id"));
            for (String key : new String[]{"name", "order_number", "sign_by_order"}) {
                if (data.has(key)) {
                    core.put(board, id, key, data.get(key));
                }
            }
            core.notifyList(board, "signatures", id, "UPDATE");
            return null;
        });
        s.on("DELETE_BOARD_SIGNATURE", (data, request) -> {
            String board = board(request);
            remove(board, "signatures", item(board, "signatures", data.optString("signature_id")));
            return null;
        });
        s.on("START_SIGNATURE", (data, request) -> {
            setStatus(board(request), "signatures", request, JOINED);
            return null;
        });
        s.on("SUBMIT_SIGNED_SIGNATURE_ELEMENTS", (data, request) -> {
            setStatus(board(request), "signatures", request, 30);
            return null;
        });
        s.on("DECLINE_SIGNATURE_ELEMENTS", (data, request) -> {
            String board = board(request);
            String me = boardUser(board, s.me());
            for (String signee : core.queryList(board, request.optString("item_id"), "signees")) {
                if (me.equals(core.queryString(board, signee, "actor"))) {
                    // a declined signee: submitted with no element signed, the reason kept as its msg
                    core.put(board, signee, "msg", data.optString("message"));
                    core.put(board, signee, "is_submitted", true);
                    core.put(board, signee, "updated_time", System.currentTimeMillis());
                }
            }
            setStatus(board, "signatures", request, 40);
            return null;
        });

        // a meeting's waiting room
        s.on("CREATE_WAITING_USER", (data, request) -> {
            String board = request.optString("object_id");
            if (core.item(board, "", false) == null) {
                throw new ServerError(UNAVAILABLE, "Binder unavailable: " + board);
            }
            String id = newId("W");
            core.put(board, id, "name", data.optString("name"));
            core.put(board, id, "user_id", s.me());
            core.put(board, id, "group_id", core.queryString(s.me(), "", "org_id"));
            core.put(board, id, "waiting_user_status", "pending");
            core.addToList(board, "waiting_users", id);
            return null;
        });
        s.on("UPDATE_WAITING_USER", (data, request) -> {
            String board = board(request);
            String id = item(board, "waiting_users", request.optString("item_id"));
            core.put(board, id, "waiting_user_status", data.optString("waiting_user_status"));
            core.notifyList(board, "waiting_users", id, "UPDATE");
            return null;
        });
        s.on("DELETE_WAITING_USER", (data, request) -> {
            String board = request.optString("object_id");
            remove(board, "waiting_users", data.optString("waiting_users"));
            return null;
        });
    }
}
