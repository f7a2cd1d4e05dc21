package com.belrazo.isdk;

/*
 * Stand-in for the server's chat screen requests (part of LocalServer, which can't be had here):
 * SYNC_LOCAL_BOARD answers with the binder that holds a board (every board here is on the server).
 */

import static com.belrazo.isdk.LocalServer.object;

final class ChatRequests {
    private ChatRequests() {
    }

    static void register(LocalServer s) {
        s.on("SYNC_LOCAL_BOARD", (data, request) -> object("id", request.optString("object_id")));
    }
}
