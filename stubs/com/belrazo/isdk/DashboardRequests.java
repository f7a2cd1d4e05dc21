package com.belrazo.isdk;

/*
 * Stand-in for the server's meet scheduling, which can't be had here: SCHEDULE_MEET makes a binder
 * (as CREATE_BOARD does) that is a meet, with its topic and scheduled times on the board and on
 * the user's binder, where the home dashboard's upcoming meetings read them.
 */

import org.json.JSONObject;

import static com.belrazo.isdk.LocalServer.object;

final class DashboardRequests {

    private DashboardRequests() {
    }

    static void register(LocalServer s) {
        s.on("SCHEDULE_MEET", (data, request) -> {
            JSONObject created = s.handle(object("type", "CREATE_BOARD", "data", object("name", data.optString("topic"))));
            JSONObject result = created.optJSONObject("data");
            if (result == null) {
                throw new LocalServer.ServerError(LocalServer.NOT_FOUND, "No binder made");
            }
            String me = s.me();
            String ub = result.getString("id");
            String board = s.core.queryString(me, ub, "board_id");
            for (String[] at : new String[][]{{me, ub}, {board, ""}}) {
                s.core.put(at[0], at[1], "is_meet", true);
                for (String key : new String[]{"topic", "scheduled_start_time", "scheduled_end_time", "timezone", "agenda"}) {
                    s.core.put(at[0], at[1], key, data.opt(key));
                }
            }
            // the meeting's session code, which its links carry (sessioncode)
            String code = s.newCode();
            s.core.put(board, "", "meet_key", code);
            s.core.put(me, ub, "meet_session_key", code);
            return result;
        });
    }
}
