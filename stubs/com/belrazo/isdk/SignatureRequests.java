package com.belrazo.isdk;

/*
 * Stand-in for the server's signing requests (part of LocalServer, which can't be had here). A
 * signature file is an item of its board's "signatures" list; its signees are items of its
 * "signees" list, each naming its actor (a board user). The signee whose turn it is signs with a
 * text (SET_ITEM_VISIBILITY keeps it on the signee) and applies it; once every signee has signed,
 * the file is complete (status 30). A page's editor type says who may edit it.
 */

import com.belrazo.isdk.LocalServer.ServerError;

import org.json.JSONObject;

import static com.belrazo.isdk.LocalServer.BAD_REQUEST;
import static com.belrazo.isdk.LocalServer.FORBIDDEN;
import static com.belrazo.isdk.LocalServer.NOT_FOUND;

final class SignatureRequests {
    private static final int SIGNING = 20;
    private static final int COMPLETED = 30;

    private SignatureRequests() {
    }

    /** The signee named by key, whose turn it is and who is the current user; returns its file. */
    private static String myTurn(LocalServer s, String board, String signee) throws ServerError {
        LocalBinderSdk core = s.core;
        String file = core.queryString(board, signee, "current_signature");
        if (file == null || !core.queryList(board, "", "signatures").contains(file)) {
            throw new ServerError(NOT_FOUND, "No such signee: " + signee);
        }
        if (!s.me().equals(core.queryString(board, core.queryString(board, signee, "actor"), "user_id"))) {
            throw new ServerError(FORBIDDEN, "Not your signature");
        }
        if (core.queryInt(board, file, "status") != SIGNING || core.queryBoolean(board, signee, "is_submitted")) {
            throw new ServerError(BAD_REQUEST, "Not open for signing: " + file);
        }
        return file;
    }

    static void register(LocalServer s) {
        LocalBinderSdk core = s.core;
        s.on("SET_ITEM_VISIBILITY", (data, request) -> {
            String board = request.optString("object_id");
            FlowRequests.call(s, "SUBSCRIBE_BOARD", board, null, new JSONObject());
            String signee = data.optString("binder");
            myTurn(s, board, signee);
            if (data.optString("object_id").trim().isEmpty()) {
                throw new ServerError(BAD_REQUEST, "An empty signature");
            }
            core.put(board, signee, "signature_text", data.optString("object_id"));
            return null;
        });
        s.on("APPLY_SIGNATURE", (data, request) -> {
            String board = request.optString("object_id");
            FlowRequests.call(s, "SUBSCRIBE_BOARD", board, null, new JSONObject());
            String signee = data.optString("request");
            String file = myTurn(s, board, signee);
            if (core.queryString(board, signee, "signature_text") == null || data.optString("signature").isEmpty()) {
                throw new ServerError(BAD_REQUEST, "Nothing signed");
            }
            long now = System.currentTimeMillis();
            core.put(board, signee, "is_submitted", true);
            core.put(board, signee, "submitted_elements_count", Math.max(1, core.queryInt(board, signee, "elements_count")));
            core.put(board, signee, "updated_time", now);
            String next = null;
            for (String other : core.queryList(board, file, "signees")) {
                if (next == null && !core.queryBoolean(board, other, "is_submitted")) {
                    next = other;
                }
            }
            core.put(board, file, "current_signee", next == null ? "" : next);
            core.put(board, file, "status", next == null ? COMPLETED : SIGNING);
            core.put(board, file, "updated_time", now);
            core.notifyList(board, "signatures", file, "UPDATE");
            return null;
        });
        s.on("SET_SORT_ORDER", (data, request) -> {
            // who may edit a page: 0 every member, 10 internal users only
            String board = request.optString("object_id");
            FlowRequests.call(s, "SUBSCRIBE_BOARD", board, null, new JSONObject());
            String page = request.optString("item_id");
            if (!core.queryList(board, "", "pages").contains(page)) {
                throw new ServerError(NOT_FOUND, "No such page: " + page);
            }
            int type = data.optInt("type", -1);
            if (type != 0 && type != 10) {
                throw new ServerError(BAD_REQUEST, "No such editor type: " + type);
            }
            core.put(board, page, "editor_type", type);
            core.notifyList(board, "pages", page, "UPDATE");
            return null;
        });
    }
}
