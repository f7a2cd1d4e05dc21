package com.belrazo.isdk;

/*
 * Stand-in for the server's chat screen requests (part of LocalServer, which can't be had here):
 * SYNC_LOCAL_BOARD answers with the binder that holds a board (every board here is on the server);
 * COPY_TODO creates the to-do anew, with its name and description, in another binder.
 */

import com.belrazo.isdk.LocalServer.ServerError;

import static com.belrazo.isdk.LocalServer.NOT_FOUND;
import static com.belrazo.isdk.LocalServer.object;

final class ChatRequests {
    private ChatRequests() {
    }

    static void register(LocalServer s) {
        s.on("SYNC_LOCAL_BOARD", (data, request) -> object("id", request.optString("object_id")));
        s.on("COPY_TODO", (data, request) -> {
            String board = request.optString("object_id");
            String todo = request.optString("item_id");
            if (!s.core.queryList(board, "", "todos").contains(todo)) {
                throw new ServerError(NOT_FOUND, "No such to-do: " + todo);
            }
            String description = s.core.queryString(board, todo, "description");
            return s.handler("BOARD_CREATE_TODO").handle(object("name", s.core.queryString(board, todo, "name"),
                    "description", description == null ? "" : description), object("object_id", data.optString("to_board_id")));
        });
    }
}
