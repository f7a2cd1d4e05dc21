package com.belrazo.isdk;

/*
 * Stand-in for the server's chat list requests (part of LocalServer, which can't be had here):
 * GLOBAL_SEARCH in the "member" category finds the user's binders that have a member whose name or
 * e-mail holds the keyword, a page at a time; "sequence" is where the next page starts.
 */

import org.json.JSONArray;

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
    }
}
