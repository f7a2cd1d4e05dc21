package com.belrazo.isdk;

/*
 * Stand-in for the server's to-do and transaction requests (part of LocalServer, which can't be
 * had here). A to-do is an item of its board's "todos" list; its comments are board comments whose
 * feed (type 605) names the to-do, listed on the to-do's own "comments" list. A transaction step's
 * action is recorded on the step once its callback URL has been told.
 */

import com.belrazo.isdk.LocalServer.ServerError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.belrazo.isdk.LocalServer.BAD_REQUEST;
import static com.belrazo.isdk.LocalServer.NOT_FOUND;
import static com.belrazo.isdk.LocalServer.object;

final class FlowRequests {
    private static final String[] TODO_KEYS = {"name", "note", "due_date", "reminder_time", "is_completed", "is_flagged", "assignee"};

    private FlowRequests() {
    }

    /** Runs another request of the server as the same user; its data, or its error. */
    static JSONObject call(LocalServer s, String type, String objectId, String itemId, JSONObject data) throws JSONException, ServerError {
        JSONObject reply = s.handle(object("type", type, "object_id", objectId, "item_id", itemId, "data", data));
        JSONObject error = reply.optJSONObject("error");
        if (error != null) {
            throw new ServerError(error.optInt("detail_code"), error.optString("description"));
        }
        return reply.optJSONObject("data");
    }

    private static String todo(LocalServer s, JSONObject request) throws ServerError {
        String board = request.optString("object_id");
        String todo = request.optString("item_id");
        if (!s.core.queryList(board, "", "todos").contains(todo)) {
            throw new ServerError(NOT_FOUND, "No such to-do: " + todo);
        }
        return todo;
    }

    private static String feedOf(LocalServer s, String board, String comment) {
        for (String feed : s.core.queryList(board, "", "feeds")) {
            if (comment.equals(s.core.queryString(board, feed, "board_comment"))) {
                return feed;
            }
        }
        return null;
    }

    static void register(LocalServer s) {
        LocalBinderSdk core = s.core;
        s.on("UPDATE_TODO", (data, request) -> {
            String board = request.optString("object_id");
            call(s, "SUBSCRIBE_BOARD", board, null, new JSONObject());
            String todo = todo(s, request);
            for (String key : TODO_KEYS) {
                if (data.has(key)) {
                    core.put(board, todo, key, data.get(key));
                }
            }
            if (data.has("before_todo")) {
                // a manual order: the to-do moves before the anchor (to the end with none)
                JSONArray todos = core.item(board, "", false).getJSONArray("todos");
                JSONArray order = new JSONArray();
                for (int i = 0; i < todos.length(); i++) {
                    if (todos.getString(i).equals(data.getString("before_todo"))) {
                        order.put(todo);
                    }
                    if (!todos.getString(i).equals(todo)) {
                        order.put(todos.getString(i));
                    }
                }
                if (order.length() < todos.length()) {
                    order.put(todo);
                }
                core.put(board, "", "todos", order);
            }
            core.put(board, todo, "updated_time", System.currentTimeMillis());
            core.notifyList(board, "todos", todo, "UPDATE");
            return null;
        });
        s.on("CREATE_TODO_COMMENT", (data, request) -> {
            String board = request.optString("object_id");
            call(s, "SUBSCRIBE_BOARD", board, null, new JSONObject());
            String todo = todo(s, request);
            if (data.optString("text").trim().isEmpty() && !data.has("media_path")) {
                throw new ServerError(BAD_REQUEST, "An empty comment");
            }
            String comment = call(s, "BOARD_CREATE_COMMENT", board, null, data).getString("comment_id");
            String feed = feedOf(s, board, comment);
            core.put(board, feed, "type", 605);
            core.put(board, feed, "todo", todo);
            core.put(board, feed, "todo_comment", comment);
            JSONArray comments = core.item(board, todo, true).optJSONArray("comments");
            core.put(board, todo, "comments", (comments == null ? new JSONArray() : comments).put(feed));
            core.notifyList(board, "comments", feed, "ADD");
            return object("id", comment);
        });
        s.on("UPDATE_TODO_COMMENT", (data, request) -> call(s, "BOARD_UPDATE_COMMENT", request.optString("object_id"), request.optString("item_id"), data));
        s.on("DELETE_TODO_COMMENT", (data, request) -> call(s, "BOARD_DELETE_COMMENT", request.optString("object_id"), request.optString("item_id"), data));
        s.on("DELETE_TODO", (data, request) -> {
            String board = request.optString("object_id");
            String todo = request.optString("item_id");
            call(s, "PURE_FLOW_REQUEST_DELETE", board, null, object("item_id", todo));
            core.put(board, todo, "is_deleted", true);
            return null;
        });
        s.on("RETRIEVE_USER_TODOS", (data, request) -> {
            // the open to-dos of the user's binders, as board/to-do
            JSONArray todos = new JSONArray();
            String me = s.me();
            for (String ub : core.queryList(me, "", "boards")) {
                String board = core.queryString(me, ub, "board_id");
                for (String todo : core.queryList(board, "", "todos")) {
                    if (!core.queryBoolean(board, todo, "is_completed")) {
                        todos.put(object("id", board + "/" + todo));
                    }
                }
            }
            return object("todos", todos);
        });

        // transactions, as an integration makes them: steps with buttons, each for a member
        s.on("CREATE_TRANSACTION", (data, request) -> {
            String board = request.optString("object_id");
            call(s, "SUBSCRIBE_BOARD", board, null, new JSONObject());
            String id = "TR" + s.newToken().substring(0, 10);
            long number = core.queryList(board, "", "transactions").size() + 1;
            core.put(board, id, "title", data.optString("title"));
            core.put(board, id, "type", 10);
            core.put(board, id, "transaction_id", number);
            core.put(board, id, "created_time", System.currentTimeMillis());
            core.put(board, id, "timeout", data.optLong("timeout", 10000));
            try {
                core.put(board, id, "callback_url", CallbackHost.url());
            } catch (java.io.IOException e) {
                throw new ServerError(NOT_FOUND, "No callback host: " + e.getMessage());
            }
            JSONArray steps = data.optJSONArray("steps");
            JSONArray ids = new JSONArray();
            for (int i = 0; steps != null && i < steps.length(); i++) {
                JSONObject step = steps.getJSONObject(i);
                String user = s.findUser(null, "email", step.optString("email"));
                String assignee = null;
                for (String bu : core.queryList(board, "", "users")) {
                    if (bu != null && user != null && user.equals(core.queryString(board, bu, "user_id"))) {
                        assignee = bu;
                    }
                }
                if (assignee == null) {
                    throw new ServerError(NOT_FOUND, "Not a member: " + step.optString("email"));
                }
                String stepId = id + "S" + i;
                core.put(board, stepId, "title", step.optString("title"));
                core.put(board, stepId, "step_id", i + 1);
                core.put(board, stepId, "order_number", step.optInt("order_number", i));
                core.put(board, stepId, "assignee", assignee);
                core.put(board, stepId, "state", 0);
                core.put(board, stepId, "buttons", step.optJSONArray("buttons").toString());
                ids.put(stepId);
            }
            core.put(board, id, "steps", ids);
            for (String bu : core.queryList(board, "", "users")) {
                String user = core.queryString(board, bu, "user_id");
                for (String ub : core.queryList(user, "", "boards")) {
                    if (board.equals(core.queryString(user, ub, "board_id"))) {
                        core.put(user, ub, "is_transaction", true);
                    }
                }
            }
            core.addToList(board, "transactions", id);
            return object("transaction_id", id);
        });
        s.on("SUBMIT_TRANSCATION_STEP", (data, request) -> {
            String board = request.optString("object_id");
            call(s, "SUBSCRIBE_BOARD", board, null, new JSONObject());
            String transaction = request.optString("item_id");
            String step = data.optString("step_id");
            if (!core.queryList(board, transaction, "steps").contains(step)) {
                throw new ServerError(NOT_FOUND, "No such step: " + step);
            }
            if (core.queryInt(board, step, "state") != 0 || core.queryBoolean(board, transaction, "is_finished")) {
                throw new ServerError(BAD_REQUEST, "The step is done: " + step);
            }
            if (!s.me().equals(core.queryString(board, core.queryString(board, step, "assignee"), "user_id"))) {
                throw new ServerError(LocalServer.FORBIDDEN, "Not the step's assignee");
            }
            core.put(board, step, "state", 20);
            core.put(board, step, "is_completed", true);
            core.put(board, step, "button_id", data.optString("btn_id"));
            boolean finished = true;
            for (String other : core.queryList(board, transaction, "steps")) {
                finished &= core.queryBoolean(board, other, "is_completed");
            }
            core.put(board, transaction, "is_finished", finished);
            core.notifyList(board, "transactions", transaction, "UPDATE");
            return null;
        });
    }
}
