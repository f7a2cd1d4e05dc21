package com.belrazo.isdk;

/*
 * Stand-in for the server's meet scheduling, which can't be had here. A scheduled meet is a binder
 * (as CREATE_BOARD makes) that is a meet: its topic, start and end, time zone, agenda, repeat rule
 * and excluded dates are kept on the board and on each member's binder, where the calendar, the
 * dashboard and the meet screens read them. It serves scheduling, update, invite, cancel and delete,
 * and the org's dial-in numbers.
 */

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.belrazo.isdk.LocalServer.object;

final class CalendarRequests {

    private static final String[][] KEYS = {{"topic", "meet_topic"}, {"scheduled_start_time", "scheduled_start_time"},
            {"scheduled_end_time", "scheduled_end_time"}, {"timezone", "meet_timezone"}, {"agenda", "meet_agenda"},
            {"rrule", "rrule"}, {"exdate", "exdate"}, {"auto_recording", "auto_recording"}};

    private CalendarRequests() {
    }

    static void register(LocalServer s) {
        s.on("SCHEDULE_MEET", (data, request) -> {
            JSONObject created = s.handle(object("type", "CREATE_BOARD", "data", object("name", data.optString("topic"))));
            if (created.optJSONObject("data") == null) {
                throw new LocalServer.ServerError(LocalServer.NOT_FOUND, "No binder made");
            }
            String me = s.me();
            String ub = created.getJSONObject("data").getString("id");
            String board = s.core.queryString(me, ub, "board_id");
            String key = String.valueOf(100000000 + (Math.abs(board.hashCode()) % 900000000));
            s.core.put(board, "", "is_meet", true);
            s.core.put(board, "", "host", s.core.queryString(board, "", "owner"));
            s.core.put(board, "", "meet_key", key);
            s.core.put(board, "", "session_key", key);
            s.core.put(board, "", "meet_session_key", key);
            s.core.put(board, "", "meet_url", "https://" + s.core.queryString(s.core.queryString(me, "", "org_id"), "", "domain") + "/meet/" + key);
            s.core.put(board, "", "meet_original_board_id", data.optString("original_board_id"));
            s.core.put(board, "", "exdate", "");
            update(s, board, data);
            return object("id", ub);
        });
        s.on("UPDATE_MEET", (data, request) -> {
            String board = meet(s, request, true);
            update(s, board, data);
            return null;
        });
        s.on("INVITE_TO_MEET", (data, request) -> {
            String board = meet(s, request, false);
            s.handle(object("type", "BOARD_INVITE", "object_id", board, "data", data));
            update(s, board, new JSONObject());
            return null;
        });
        s.on("CANCEL_MEET", (data, request) -> {
            String board = meet(s, request, true);
            s.core.put(board, "", "is_meet_deleted", true);
            update(s, board, new JSONObject());
            return null;
        });
        s.on("DELETE_MEET", (data, request) -> {
            String board = meet(s, request, true);
            JSONObject reply = s.handle(object("type", "DELETE_BOARD", "data", object("object_id", board)));
            if (reply.has("error")) {
                throw new LocalServer.ServerError(reply.getJSONObject("error").optInt("detail_code"),
                        reply.getJSONObject("error").optString("description"));
            }
            return null;
        });
        s.on("READ_ORG_TELEPHONY_DOMAIN", (data, request) -> {
            String conf = s.core.queryString(s.core.queryString(s.me(), "", "org_id"), "", "telephone_conf");
            return object("telephone_conf", conf == null ? "" : conf);
        });
    }

    /** The meet board named by the request's object id; only its host may change the schedule. */
    private static String meet(LocalServer s, JSONObject request, boolean hostOnly) throws LocalServer.ServerError {
        String board = request.optString("object_id");
        String me = s.me();
        if (!s.core.queryBoolean(board, "", "is_meet") || s.core.queryBoolean(board, "", "is_deleted")) {
            throw new LocalServer.ServerError(LocalServer.NOT_FOUND, "No meeting " + board);
        }
        String owner = s.core.queryString(board, "", "owner");
        if (hostOnly && !me.equals(s.core.queryString(board, owner, "user_id"))) {
            throw new LocalServer.ServerError(LocalServer.FORBIDDEN, "Only the host may change the meeting");
        }
        return board;
    }

    /**
     * Writes the schedule given in data onto the board and every member's binder, checks that it
     * ends after it starts, and tells the members' timelines.
     */
    private static void update(LocalServer s, String board, JSONObject data) throws JSONException, LocalServer.ServerError {
        long start = data.optLong("scheduled_start_time", s.core.queryLong(board, "", "scheduled_start_time"));
        long end = data.optLong("scheduled_end_time", s.core.queryLong(board, "", "scheduled_end_time"));
        if (end <= start) {
            throw new LocalServer.ServerError(LocalServer.BAD_REQUEST, "A meeting must end after it starts");
        }
        for (String[] key : KEYS) {
            if (data.has(key[0])) {
                s.core.put(board, "", key[1], data.get(key[0]));
            }
        }
        if (data.has("topic")) {
            s.core.put(board, "", "name", data.getString("topic"));
        }
        String rrule = s.core.queryString(board, "", "rrule");
        s.core.put(board, "", "is_recurring_meet", rrule != null && !rrule.isEmpty());
        JSONArray users = s.core.item(board, "", true).optJSONArray("users");
        for (int i = 0; users != null && i < users.length(); i++) {
            String user = s.core.queryString(board, users.getString(i), "user_id");
            JSONArray boards = s.core.item(user, "", true).optJSONArray("boards");
            for (int j = 0; boards != null && j < boards.length(); j++) {
                String ub = boards.getString(j);
                if (!board.equals(s.core.queryString(user, ub, "board_id"))) {
                    continue;
                }
                JSONObject props = s.core.item(board, "", true);
                for (String key : new String[]{"is_meet", "name", "meet_topic", "scheduled_start_time", "scheduled_end_time",
                        "meet_timezone", "meet_agenda", "rrule", "exdate", "is_recurring_meet", "meet_key", "meet_session_key",
                        "meet_url", "is_meet_deleted", "meet_original_board_id", "auto_recording"}) {
                    if (props.has(key)) {
                        s.core.put(user, ub, key, props.get(key));
                    }
                }
                // one binder per series: each occurrence reads the series from it
                s.core.put(user, ub, "original_recurrent_meet_userboard", props.optBoolean("is_recurring_meet") ? ub : null);
                s.core.push("RETRIEVE_TIMELINE_V1", user, "", object("boards", new JSONArray().put(
                        object("id", ub, "board_id", board, "real_board_id", board, "operation", "UPDATE"))));
                s.core.notifyList(user, "boards", ub, "UPDATE");
            }
        }
    }
}
