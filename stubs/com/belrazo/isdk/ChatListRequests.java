package com.belrazo.isdk;

/*
 * Stand-in for the server's chat list requests (part of LocalServer, which can't be had here):
 * GLOBAL_SEARCH in the "member" category finds the user's binders that have a member whose name or
 * e-mail holds the keyword, a page at a time; "sequence" is where the next page starts.
 * A comment (BOARD_CREATE_COMMENT) whose text names a member of the binder as "@First Last" puts
 * its feed on that member's mentions, the list "mentionmes" on the user (its items carry board_id).
 */

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;
import java.util.Locale;

import static com.belrazo.isdk.LocalServer.object;

final class ChatListRequests {
    private ChatListRequests() {
    }

    private static String str(LocalBinderSdk core, String id, String item, String key) {
        String value = core.queryString(id, item, key);
        return value == null ? "" : value;
    }

    static void register(LocalServer s) {
        LocalBinderSdk core = s.core;
        s.on("GLOBAL_SEARCH", (data, request) -> {
            String me = s.me();
            String keyword = data.optString("keyword").toLowerCase(Locale.ROOT);
            int start = data.optInt("start_index");
            int size = data.optInt("page_size", 20);
            JSONArray items = new JSONArray();
            int index = 0;
            for (String ub : core.queryList(me, "", "boards")) {
                String board = str(core, me, ub, "board_id");
                List<String> users = core.queryList(board, "", "users");
                for (String bu : users == null ? java.util.Collections.<String>emptyList() : users) {
                    String text = (str(core, board, bu, "first_name") + " " + str(core, board, bu, "last_name") + " "
                            + str(core, board, bu, "email")).toLowerCase(Locale.ROOT);
                    if (!str(core, board, bu, "user_id").equals(me) && text.contains(keyword)) {
                        if (index >= start && items.length() < size) {
                            items.put(object("board_id", board, "user_board_id", ub, "type", "member", "id", bu,
                                    "title", str(core, me, ub, "name")));
                        }
                        index++;
                        break;
                    }
                }
            }
            return object("items", items, "sequence", start + items.length());
        });
        LocalServer.Handler comment = s.handler("BOARD_CREATE_COMMENT");
        s.on("BOARD_CREATE_COMMENT", (data, request) -> {
            JSONObject result = comment.handle(data, request);
            String board = request.optString("object_id");
            List<String> feeds = core.queryList(board, "", "feeds");
            String feed = feeds.get(feeds.size() - 1);
            String text = data.optString("text").toLowerCase(Locale.ROOT);
            for (String bu : core.queryList(board, "", "users")) {
                String user = str(core, board, bu, "user_id");
                String name = "@" + str(core, board, bu, "first_name") + " " + str(core, board, bu, "last_name");
                if (!user.equals(s.me()) && text.contains(name.toLowerCase(Locale.ROOT))) {
                    core.put(user, feed, "board_id", board);
                    core.addToList(user, "mentionmes", feed);
                }
            }
            return result;
        });
    }
}
