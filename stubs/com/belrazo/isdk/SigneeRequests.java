package com.belrazo.isdk;

/*
 * Stand-in for the server's requests that add a signer to a signature file being set up (part of
 * LocalServer, which can't be had here). They name only the board: the signer goes to the end of
 * the "signees" list of my newest signature file there that is not sent yet (status 10). The signer
 * is a board user, named by its item id (CREATE_BINDER) or by the e-mail or user id typed for it
 * (RETRIEVE_BINDER); the reply is the new signee's id.
 */

import com.belrazo.isdk.LocalServer.ServerError;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

import static com.belrazo.isdk.LocalServer.BAD_REQUEST;
import static com.belrazo.isdk.LocalServer.CONFLICT;
import static com.belrazo.isdk.LocalServer.NOT_FOUND;
import static com.belrazo.isdk.LocalServer.object;

final class SigneeRequests {
    private static final int NOT_SENT = 10;

    private SigneeRequests() {
    }

    private static JSONObject addSignee(LocalServer s, String board, String actor) throws ServerError, JSONException {
        LocalBinderSdk core = s.core;
        FlowRequests.call(s, "SUBSCRIBE_BOARD", board, null, new JSONObject());
        String file = null;
        String me = null;
        for (String user : core.queryList(board, "", "users")) {
            if (s.me().equals(core.queryString(board, user, "user_id"))) {
                me = user;
            }
        }
        for (String id : core.queryList(board, "", "signatures")) {
            if (core.queryInt(board, id, "status") == NOT_SENT && me != null && me.equals(core.queryString(board, id, "owner"))) {
                file = id;
            }
        }
        if (file == null) {
            throw new ServerError(NOT_FOUND, "No signature file being set up");
        }
        if (actor == null || !core.queryList(board, "", "users").contains(actor)) {
            throw new ServerError(BAD_REQUEST, "Not a member of the binder");
        }
        List<String> signees = core.queryList(board, file, "signees");
        for (String signee : signees) {
            if (actor.equals(core.queryString(board, signee, "actor"))) {
                throw new ServerError(CONFLICT, "Already a signer");
            }
        }
        String id = "R" + s.newToken().substring(0, 10);
        core.put(board, id, "actor", actor);
        core.put(board, id, "current_signature", file);
        org.json.JSONArray list = new org.json.JSONArray(signees).put(id);
        core.put(board, file, "signees", list);
        if (signees.isEmpty()) {
            core.put(board, file, "current_signee", id);
        }
        core.notifyList(board, "signatures", file, "UPDATE");
        return object("id", id);
    }

    static void register(LocalServer s) {
        LocalBinderSdk core = s.core;
        s.on("CREATE_BINDER", (data, request) -> addSignee(s, request.optString("object_id"), data.optString("user", null)));
        s.on("RETRIEVE_BINDER", (data, request) -> {
            String board = request.optString("object_id");
            String text = data.optString("binder_id").trim();
            String actor = null;
            for (String user : core.queryList(board, "", "users")) {
                if (text.equalsIgnoreCase(core.queryString(board, user, "email")) || text.equals(core.queryString(board, user, "user_id"))) {
                    actor = user;
                }
            }
            return addSignee(s, board, actor);
        });
    }
}
