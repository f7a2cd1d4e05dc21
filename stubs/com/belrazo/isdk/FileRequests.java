package com.belrazo.isdk;

/*
 * Stand-in for the server's folder requests (part of LocalServer, which can't be had here). A
 * board's top-level folders are its "folders" list; a folder is an item of the board with its own
 * "folders" and "files" lists.
 */

import com.belrazo.isdk.LocalServer.ServerError;

import org.json.JSONArray;
import org.json.JSONObject;

import static com.belrazo.isdk.LocalServer.BAD_REQUEST;
import static com.belrazo.isdk.LocalServer.CONFLICT;
import static com.belrazo.isdk.LocalServer.NOT_FOUND;
import static com.belrazo.isdk.LocalServer.object;

final class FileRequests {

    private FileRequests() {
    }

    static void register(LocalServer s) {
        LocalBinderSdk core = s.core;
        s.on("BOARD_CREATE_FOLDER", (data, request) -> {
            String board = request.optString("object_id");
            FlowRequests.call(s, "SUBSCRIBE_BOARD", board, null, new JSONObject());
            String name = data.optString("name").trim();
            String parent = data.optString("parent_folder_id");
            if (name.isEmpty()) {
                throw new ServerError(BAD_REQUEST, "A folder needs a name");
            }
            if (!parent.isEmpty() && core.item(board, parent, false) == null) {
                throw new ServerError(NOT_FOUND, "No such folder: " + parent);
            }
            JSONArray folders = core.item(board, parent, true).optJSONArray("folders");
            for (int i = 0; folders != null && i < folders.length(); i++) {
                if (name.equalsIgnoreCase(core.queryString(board, folders.getString(i), "name"))) {
                    throw new ServerError(CONFLICT, "A folder of that name exists: " + name);
                }
            }
            String id = "FD" + s.newToken().substring(0, 10);
            core.put(board, id, "name", name);
            core.put(board, id, "parent_folder", parent);
            core.put(board, id, "created_time", System.currentTimeMillis());
            core.put(board, parent, "folders", (folders == null ? new JSONArray() : folders).put(id));
            core.notifyList(board, "folders", id, "ADD");
            return object("folder_id", id);
        });
    }
}
