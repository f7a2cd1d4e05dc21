package com.belrazo.isdk;

/*
 * Stand-in for the meeting server's part in sharing: the native meeting SDK tells it when this
 * device starts or stops sharing its screen or a co-browse, and it keeps that on the meet's board
 * ("screen_share_started", "co_browse_started", the sharer as "action_roster"), and tells the
 * SUBSCRIBE_MEET subscribers that the component started or stopped.
 */

import org.json.JSONArray;

import java.util.HashMap;
import java.util.Map;

import static com.belrazo.isdk.LocalServer.object;

final class MeetShareRequests {

    /** the meet's components by the names the SDK gives them */
    private static final Map<String, String> FEATURES = new HashMap<>();

    static {
        FEATURES.put("screen_share", "ScreenShare");
        FEATURES.put("co_browse", "CoBrowse");
    }

    private MeetShareRequests() {
    }

    static void register(LocalServer s) {
        LocalBinderSdk core = s.core;
        s.on("MEET_SHARE", (data, request) -> {
            String board = request.optString("object_id");
            if (core.queryString(board, "", "session_key") == null || core.queryBoolean(board, "", "session_ended")) {
                throw new LocalServer.ServerError(LocalServer.NOT_FOUND, "No meeting in progress");
            }
            String component = data.optString("component");
            boolean started = data.optBoolean("started");
            core.put(board, "", component + "_started", started);
            if (started) {
                for (String roster : core.queryList(board, "", "rosters")) {
                    if (s.me().equals(core.queryString(board, roster, "user_id"))) {
                        core.put(board, "", "action_roster", roster);
                    }
                }
            }
            core.notifyEvents("SUBSCRIBE_MEET", board, new JSONArray().put(object("name",
                    started ? "COMPONENT_STARTED" : "COMPONENT_STOPPED", "feature", FEATURES.get(component))));
            return null;
        });
    }
}
