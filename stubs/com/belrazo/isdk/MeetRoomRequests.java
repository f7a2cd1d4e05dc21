package com.belrazo.isdk;

/*
 * Stand-in for the meeting server's rooms and clock, which can't be had here. A meet key names
 * its meeting's room: CHECK_PERSONAL_ROOM answers for a personal room (a board with is_meet_room)
 * only, SUBSCRIBE_PERSONAL_MEET_ROOM for any meeting; the subscribers of a session's key
 * (SUBSCRIBE_MEET_ROOM, a ring) hear MEET_ENDED when it ends. A session that starts under a host whose org
 * limits hosted meetings (tag Host_Meet_Duration_Limit, ms) expires when that time has passed on
 * the device's clock: its subscribers hear SESSION_EXPIRED.
 */

import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Collections;

import static com.belrazo.isdk.LocalServer.object;

final class MeetRoomRequests {

    private MeetRoomRequests() {
    }

    static void register(LocalServer s) {
        s.on("CHECK_PERSONAL_ROOM", (data, request) -> {
            String board = room(s, data.optString("meet_key"));
            if (!s.core.queryBoolean(board, "", "is_meet_room")) {
                throw new LocalServer.ServerError(LocalServer.NOT_FOUND, "Not a personal room");
            }
            return object("board_id", board);
        });
        s.on("SUBSCRIBE_PERSONAL_MEET_ROOM", (data, request) -> object("board_id", room(s, data.optString("meet_key"))));
        // the ring of a meeting hears of its session under the session's key
        s.on("SUBSCRIBE_MEET_ROOM", (data, request) -> object("event", new JSONArray()));
        LocalServer.Handler end = s.handler("MEET_END");
        s.on("MEET_END", (data, request) -> {
            JSONObject reply = end.handle(data, request);
            String key = s.core.queryString(request.optString("object_id"), "", "session_key");
            s.core.notifyEvents("SUBSCRIBE_MEET_ROOM", key, new JSONArray().put(object("name", "MEET_ENDED")));
            return reply;
        });
        LocalServer.Handler start = s.handler("MEET_START");
        s.on("MEET_START", (data, request) -> {
            JSONObject reply = start.handle(data, request);
            String board = reply.getString("board_id");
            long started = s.core.queryLong(board, "", "meet_start_time");
            String host = s.core.queryString(board, s.core.queryString(board, "", "host_roster"), "user_id");
            String org = s.core.queryString(host, "", "org_id");
            String tags = s.core.queryString(org, "", "group_tags");
            long limit = tags == null ? 0 : new JSONObject(tags).optLong("Host_Meet_Duration_Limit");
            if (limit > 0 && started != s.core.queryLong(board, "", "expiry_scheduled")) {
                s.core.put(board, "", "expiry_scheduled", started);
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    if (started == s.core.queryLong(board, "", "meet_start_time") && !s.core.queryBoolean(board, "", "session_ended")) {
                        s.core.notifyEvents("SUBSCRIBE_MEET", board, new JSONArray().put(new JSONObject(Collections.singletonMap("name", "SESSION_EXPIRED"))));
                    }
                }, started + limit - System.currentTimeMillis());
            }
            return reply;
        });
    }

    /** The board of the meeting a key names. */
    private static String room(LocalServer s, String key) throws LocalServer.ServerError {
        for (String user : s.userIds) {
            for (String ub : s.core.queryList(user, "", "boards")) {
                String board = s.core.queryString(user, ub, "board_id");
                if (key.equals(s.core.queryString(board, "", "meet_key"))) {
                    return board;
                }
            }
        }
        throw new LocalServer.ServerError(LocalServer.NOT_FOUND, "No meeting " + key);
    }
}
