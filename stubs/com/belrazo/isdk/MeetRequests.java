package com.belrazo.isdk;

/*
 * Stand-in for the meeting server behind the native meeting SDK, which can't be had here. A live
 * meet is kept on its binder: the session values (key, host, presenter, recording state, ended)
 * are properties of the board, each participant an item of its "rosters" list, and the session's
 * events go to the SUBSCRIBE_MEET subscribers of the board. An instant meet gets a new binder; a
 * scheduled one starts on its own. A meet that the seed marks started is live from the start. A
 * user invited into a live meet gets a push message (MIA).
 */

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import static com.belrazo.isdk.LocalServer.object;

final class MeetRequests {

    /** A wrong meet password: the join screen asks for it again. */
    private static final int WRONG_PASSWORD = 60030;
    private static final int JOINED = 0;
    private static final int LEFT = 3;
    private static final String[] ROSTER_KEYS = {"user_id", "first_name", "last_name", "email"};

    /** The meeting server's dial-in numbers (telephone_conf of a live meet). */
    private static final String DIAL_IN = "{\"numbers\": [{\"number\": \"+1 555 080 0100\", \"location\": \"United States\", "
            + "\"is_default\": true}, {\"number\": \"+44 20 5550 0100\", \"location\": \"United Kingdom\"}]}";

    private final LocalServer s;
    private final LocalBinderSdk core;
    /** session key -> board of the meet */
    private final Map<String, String> sessions = new HashMap<>();

    private MeetRequests(LocalServer s) {
        this.s = s;
        this.core = s.core;
    }

    static void register(LocalServer s) {
        MeetRequests meets = new MeetRequests(s);
        meets.register();
        meets.startSeeded();
    }

    /** A meet that the seed marks started is live: its session is held from the start. */
    private void startSeeded() {
        for (String user : s.userIds) {
            for (String ub : core.queryList(user, "", "boards")) {
                String board = core.queryString(user, ub, "board_id");
                if (core.queryBoolean(user, ub, "is_meet_started") && !sessions.containsValue(board)) {
                    try {
                        start(board, new JSONObject());
                    } catch (JSONException e) {
                        throw new IllegalStateException(board, e);
                    }
                }
            }
        }
    }

    /** A text value of the request, "" for none (the app sends a null as JSON null). */
    private static String text(JSONObject data, String key) {
        return data.isNull(key) ? "" : data.optString(key);
    }

    private String board(JSONObject request) throws LocalServer.ServerError {
        String board = request.optString("object_id");
        if (!sessions.containsValue(board)) {
            throw new LocalServer.ServerError(LocalServer.NOT_FOUND, "No meeting in progress");
        }
        return board;
    }

    private JSONArray rosters(String board) {
        JSONArray list = core.item(board, "", true).optJSONArray("rosters");
        return list == null ? new JSONArray() : list;
    }

    private String myRoster(String board) throws LocalServer.ServerError, JSONException {
        JSONArray list = rosters(board);
        for (int i = 0; i < list.length(); i++) {
            if (s.me().equals(core.queryString(board, list.getString(i), "user_id"))) {
                return list.getString(i);
            }
        }
        return null;
    }

    private String roster(String board, String id) throws LocalServer.ServerError, JSONException {
        JSONArray list = rosters(board);
        for (int i = 0; i < list.length(); i++) {
            if (list.getString(i).equals(id)) {
                return id;
            }
        }
        throw new LocalServer.ServerError(LocalServer.NOT_FOUND, "No participant " + id);
    }

    private void requireHost(String board) throws LocalServer.ServerError, JSONException {
        if (!core.queryBoolean(board, myRoster(board), "is_host")) {
            throw new LocalServer.ServerError(LocalServer.FORBIDDEN, "Only the host may do this");
        }
    }

    private void event(String board, JSONObject event) {
        core.notifyEvents("SUBSCRIBE_MEET", board, new JSONArray().put(event));
    }

    /** Sets a value on the board and on every member's binder of it. */
    private void everyBinder(String board, String key, Object value) throws JSONException {
        core.put(board, "", key, value);
        JSONArray users = core.item(board, "", true).optJSONArray("users");
        for (int i = 0; users != null && i < users.length(); i++) {
            String user = core.queryString(board, users.getString(i), "user_id");
            JSONArray boards = core.item(user, "", true).optJSONArray("boards");
            for (int j = 0; boards != null && j < boards.length(); j++) {
                if (board.equals(core.queryString(user, boards.getString(j), "board_id"))) {
                    core.put(user, boards.getString(j), key, value);
                    core.notifyList(user, "boards", boards.getString(j), "UPDATE");
                }
            }
        }
    }

    /** The user joins the meet's roster (again, if they had left); the first one in is its host. */
    private String enter(String board) throws LocalServer.ServerError, JSONException {
        String me = s.me();
        String id = myRoster(board);
        boolean first = rosters(board).length() == 0;
        if (id == null) {
            id = "R" + s.newToken().substring(0, 8);
            for (String key : ROSTER_KEYS) {
                core.put(board, id, key, core.queryString(me, "", key));
            }
            core.put(board, id, "group_id", core.queryString(me, "", "org_id"));
            core.put(board, id, "index", rosters(board).length());
            core.put(board, id, "participant_number", 100 + rosters(board).length());
            core.put(board, id, "is_owner", me.equals(core.queryString(board, core.queryString(board, "", "owner"), "user_id")));
            core.put(board, id, "is_host", first);
            core.put(board, id, "is_original_host", first);
            core.put(board, id, "status", JOINED);
            core.addToList(board, "rosters", id);
        } else {
            core.put(board, id, "status", JOINED);
            core.notifyList(board, "rosters", id, "UPDATE");
        }
        if (first) {
            core.put(board, "", "host_roster", id);
        }
        return id;
    }

    private void start(String board, JSONObject data) throws JSONException {
        String key = core.queryString(board, "", "meet_key");
        sessions.put(key, board);
        core.put(board, "", "session_key", key);
        core.put(board, "", "session_id", key);
        core.put(board, "", "session_ended", false);
        core.put(board, "", "recording_state", 0);
        core.put(board, "", "topic", core.queryString(board, "", "name"));
        core.put(board, "", "without_audio", !data.optBoolean("with_audio", true));
        core.put(board, "", "audio_on", data.optBoolean("with_audio", true));
        core.put(board, "", "chat_started", true);
        core.put(board, "", "telephone_conf", DIAL_IN);
        // the co-browse server of the meet: its page is served on this machine (setting local.cobrowse.host)
        String cobrowse = System.getProperty("local.cobrowse.host", "localhost");
        core.put(board, "", "desktop_share_conf_address", cobrowse);
        core.put(board, "", "desktop_share_conf_url", "https://" + cobrowse + "/cb/" + key);
        core.put(board, "", "desktop_share_conf_port", 443);
        core.put(board, "", "desktop_share_conf_id", key);
        core.put(board, "", "desktop_share_conf_token", s.newToken());
        core.put(board, "", "is_uc_meet", data.optBoolean("is_call"));
        if (!text(data, "password").isEmpty()) {
            core.put(board, "", "password", text(data, "password"));
        }
        everyBinder(board, "meet_start_time", System.currentTimeMillis());
        everyBinder(board, "is_meet_started", true);
        everyBinder(board, "is_meet_ended", false);
    }

    private void register() {
        s.on("MEET_START", (data, request) -> {
            String me = s.me();
            String board = text(data, "board_id");
            if (!core.queryBoolean(board, "", "is_meet")) {
                String key = text(data, "meet_key");
                board = sessions.get(key);
                if (board == null) {
                    String topic = text(data, "topic");
                    if (topic.isEmpty()) {
                        topic = key.isEmpty() ? core.queryString(me, "", "first_name") + "'s meeting" : key;
                    }
                    JSONObject made = s.handle(object("type", "SCHEDULE_MEET", "data", object("topic", topic,
                            "scheduled_start_time", System.currentTimeMillis(),
                            "scheduled_end_time", System.currentTimeMillis() + 3600000)));
                    board = core.queryString(me, made.getJSONObject("data").getString("id"), "board_id");
                }
            }
            if (!sessions.containsValue(board) || core.queryBoolean(board, "", "session_ended")) {
                start(board, data);
            }
            enter(board);
            return object("board_id", board, "session_key", core.queryString(board, "", "session_key"));
        });
        s.on("MEET_JOIN", (data, request) -> {
            String key = text(data, "session_key").isEmpty() ? text(data, "session_id") : text(data, "session_key");
            String board = sessions.get(key);
            if (board == null || core.queryBoolean(board, "", "session_ended")) {
                throw new LocalServer.ServerError(LocalServer.NOT_FOUND, "The meeting has not started");
            }
            String password = core.queryString(board, "", "password");
            if (password != null && !password.isEmpty() && !password.equals(text(data, "password"))) {
                throw new LocalServer.ServerError(WRONG_PASSWORD, "Wrong meeting password");
            }
            enter(board);
            return object("board_id", board, "session_key", key);
        });
        s.on("SUBSCRIBE_MEET", (data, request) -> object("event", new JSONArray()));
        s.on("READ_MEET_INFO", (data, request) -> {
            String board = sessions.get(data.optString("session_key"));
            boolean live = board != null && !core.queryBoolean(board, "", "session_ended");
            return object("meet_status", live ? 1 : 0);
        });
        s.on("MEET_LEAVE", (data, request) -> {
            String board = board(request);
            String id = myRoster(board);
            if (id != null) {
                core.put(board, id, "status", LEFT);
                core.notifyList(board, "rosters", id, "DELETE");
            }
            return null;
        });
        s.on("MEET_END", (data, request) -> {
            String board = board(request);
            requireHost(board);
            core.put(board, "", "session_ended", true);
            String url = core.queryString(board, "", "recording_url");
            if (url != null && core.queryString(board, "", "meet_record_resource") == null) {
                // the recording is kept on the meet's binder, where its rows play it
                String resource = "RR" + s.newToken().substring(0, 8);
                core.put(board, resource, "url", url);
                core.put(board, resource, "name", core.queryString(board, "", "name") + ".mp4");
                // one of the board's resources, listed among the meet's recordings
                core.addToList(board, "resources", resource);
                core.addToList(board, "meet_record_all_resources", resource);
                everyBinder(board, "meet_record_resource", resource);
            }
            everyBinder(board, "is_meet_ended", true);
            everyBinder(board, "meet_end_time", System.currentTimeMillis());
            event(board, object("name", "SESSION_ENDED"));
            return null;
        });
        s.on("MEET_SET_HOST", (data, request) -> {
            String board = board(request);
            requireHost(board);
            String to = roster(board, data.optString("roster_id"));
            String from = core.queryString(board, "", "host_roster");
            core.put(board, from, "is_host", false);
            core.put(board, to, "is_host", true);
            core.put(board, "", "host_roster", to);
            core.notifyList(board, "rosters", from, "UPDATE");
            core.notifyList(board, "rosters", to, "UPDATE");
            event(board, object("name", "HOST_CHANGED"));
            return null;
        });
        s.on("MEET_SET_PRESENTER", (data, request) -> {
            String board = board(request);
            requireHost(board);
            String to = roster(board, data.optString("roster_id"));
            String from = core.queryString(board, "", "presenter_roster");
            if (from != null) {
                core.put(board, from, "is_presenter", false);
            }
            core.put(board, to, "is_presenter", true);
            core.put(board, "", "presenter_roster", to);
            core.notifyList(board, "rosters", to, "UPDATE");
            event(board, object("name", "PRESENTER_CHANGED"));
            return null;
        });
        s.on("MEET_RECLAIM_HOST", (data, request) -> {
            String board = board(request);
            String me = myRoster(board);
            if (!core.queryBoolean(board, me, "is_original_host")) {
                throw new LocalServer.ServerError(LocalServer.FORBIDDEN, "Only the meeting's host may reclaim it");
            }
            String from = core.queryString(board, "", "host_roster");
            core.put(board, from, "is_host", false);
            core.put(board, me, "is_host", true);
            core.put(board, "", "host_roster", me);
            core.notifyList(board, "rosters", from, "UPDATE");
            event(board, object("name", "HOST_CHANGED"));
            return null;
        });
        s.on("MEET_UPDATE_ROSTER", (data, request) -> {
            String board = board(request);
            requireHost(board);
            String id = roster(board, data.optString("roster_id"));
            core.put(board, id, "status", data.optInt("status"));
            core.notifyList(board, "rosters", id, "UPDATE");
            return null;
        });
        s.on("MEET_INVITE", (data, request) -> {
            String board = board(request);
            JSONObject invite = object("user_ids", data.optJSONArray("user_ids"), "emails", data.optJSONArray("emails"),
                    "message", data.optString("message"));
            s.handle(object("type", "BOARD_INVITE", "object_id", board, "data", invite));
            // the invitees' binders are of this meet in progress too
            JSONObject meet = core.item(board, "", true);
            for (String key : new String[]{"is_meet", "meet_key", "meet_session_key", "meet_start_time", "is_meet_started"}) {
                everyBinder(board, key, meet.opt(key));
            }
            JSONArray users = data.optJSONArray("user_ids");
            for (int i = 0; users != null && i < users.length(); i++) {
                s.push(users.getString(i), "action_loc_key", "MIA", "session_key", core.queryString(board, "", "session_key"));
            }
            return null;
        });
        s.on("SET_RECORDING_STATE", (data, request) -> {
            String board = board(request);
            requireHost(board);
            int state = data.optInt("state");
            core.put(board, "", "recording_state", state);
            if (state != 0 && core.queryString(board, "", "recording_url") == null) {
                core.put(board, "", "recording_url", core.queryString(board, "", "meet_url") + "/recording");
            }
            event(board, object("name", "RECORDING_STATE_CHANGED", "state", state));
            return null;
        });
        s.on("MEET_READ_RECORDING_URL", (data, request) -> object("url", core.queryString(board(request), "", "recording_url")));
        s.on("MEET_GET_RECORDING_PUBLIC_URL", (data, request) -> {
            String url = core.queryString(board(request), "", "recording_url");
            if (url == null) {
                throw new LocalServer.ServerError(LocalServer.NOT_FOUND, "The meeting has no recording");
            }
            return object("url", url + "/public", "picture_url", url + "/picture", "download_url", url + "/download");
        });
        s.on("MEET_GET_INVITATION", (data, request) -> {
            String url = core.queryString(board(request), "", "meet_url");
            return object("url", url, "picture_url", url + "/picture", "download_url", url + "/download");
        });
    }
}
