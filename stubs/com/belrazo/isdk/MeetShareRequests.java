package com.belrazo.isdk;

/*
 * Stand-in for the meeting server's part in sharing: the native meeting SDK tells it when this
 * device starts or stops sharing its screen or a co-browse, and it keeps that on the meet's board
 * ("screen_share_started", "co_browse_started", with who shares), telling SUBSCRIBE_MEET.
 */

import org.json.JSONArray;

import static com.belrazo.isdk.LocalServer.object;

final class MeetShareRequests {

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
            core.put(board, "", component + "_user", started ? s.me() : null);
            core.notifyEvents("SUBSCRIBE_MEET", board, new JSONArray().put(object("name", "SHARE_CHANGED",
                    "component", component, "started", started)));
            return null;
        });
    }
}
