package com.belrazo.isdk;

/*
 * Stand-in for the server's requests on a to-do's files (part of LocalServer, which can't be had
 * here). Each file added to a to-do gets a reference item naming it ("references"), listed on the
 * to-do's "attachments".
 */

import com.belrazo.isdk.LocalServer.ServerError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.belrazo.isdk.LocalServer.BAD_REQUEST;
import static com.belrazo.isdk.LocalServer.NOT_FOUND;

final class TodoFileRequests {

    private TodoFileRequests() {
    }

    private static String todo(LocalServer s, JSONObject request) throws JSONException, ServerError {
        String board = request.optString("object_id");
        FlowRequests.call(s, "SUBSCRIBE_BOARD", board, null, new JSONObject());
        String todo = request.optString("item_id");
        if (!s.core.queryList(board, "", "todos").contains(todo)) {
            throw new ServerError(NOT_FOUND, "No such to-do: " + todo);
        }
        return todo;
    }

    private static void changed(LocalServer s, String board, String todo, JSONArray attachments) {
        s.core.put(board, todo, "attachments", attachments);
        s.core.put(board, todo, "updated_time", System.currentTimeMillis());
        s.core.notifyList(board, "todos", todo, "UPDATE");
    }

    static void register(LocalServer s) {
        LocalBinderSdk core = s.core;
        s.on("ADD_TODO_REFERENCES", (data, request) -> {
            String board = request.optString("object_id");
            String todo = todo(s, request);
            JSONArray files = data.optJSONArray("references");
            if (files == null || files.length() == 0) {
                throw new ServerError(BAD_REQUEST, "No files");
            }
            JSONArray attachments = new JSONArray(core.queryList(board, todo, "attachments"));
            // Every file is checked before any reference is written, so one bad id leaves the
            // to-do's attachments unchanged.
            for (int i = 0; i < files.length(); i++) {
                if (core.item(board, files.getString(i), false) == null) {
                    throw new ServerError(NOT_FOUND, "No such file: " + files.getString(i));
                }
            }
            for (int i = 0; i < files.length(); i++) {
                String reference = "TR" + s.newToken().substring(0, 10);
                core.put(board, reference, "references", new JSONArray().put(files.getString(i)));
                attachments.put(reference);
            }
            changed(s, board, todo, attachments);
            return null;
        });
        s.on("DELETE_TODO_REFERENCE", (data, request) -> {
            String board = request.optString("object_id");
            String todo = todo(s, request);
            java.util.List<String> attachments = core.queryList(board, todo, "attachments");
            if (!attachments.remove(data.optString("reference"))) {
                throw new ServerError(NOT_FOUND, "No such file on the to-do");
            }
            changed(s, board, todo, new JSONArray(attachments));
            return null;
        });
    }
}
