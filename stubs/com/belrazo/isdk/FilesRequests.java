package com.belrazo.isdk;

/*
 * Stand-in for the server's file requests (part of LocalServer, which can't be had here): a board's
 * folders and files are items of the board; the board's "" item and each folder item hold their
 * "folders" and "files" lists; new files and copies are posted to the chat (feed 200). It also stands in for the outside file source of agent files: each
 * source is a store object (seed: the "sources" of object RA) whose "" item is the root (its user,
 * name, type 30 and passcode) and whose other items are its folders (type 20) and files (type 10,
 * their content written to this machine as the file to download). A protected source answers
 * 40301 until its passcode has been sent.
 */

import com.belrazo.isdk.LocalServer.ServerError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import static com.belrazo.isdk.LocalServer.BAD_REQUEST;
import static com.belrazo.isdk.LocalServer.CONFLICT;
import static com.belrazo.isdk.LocalServer.FORBIDDEN;
import static com.belrazo.isdk.LocalServer.NOT_FOUND;
import static com.belrazo.isdk.LocalServer.object;

final class FilesRequests {
    /** a protected agent file source whose passcode has not been sent */
    static final int PASSCODE_REQUIRED = 40301;

    private final LocalServer s;
    private final LocalBinderSdk core;
    /** "user source" of the sources unlocked by their passcode */
    private final Set<String> unlocked = new HashSet<>();

    private FilesRequests(LocalServer s) {
        this.s = s;
        this.core = s.core;
    }

    static void register(LocalServer s) {
        new FilesRequests(s).register();
    }

    private String board(JSONObject request, String key) throws ServerError {
        String board = key == null ? request.optString("object_id") : key;
        String me = s.me();
        for (String bu : core.queryList(board, "", "users")) {
            if (me.equals(core.queryString(board, bu, "user_id"))) {
                return board;
            }
        }
        throw new ServerError(FORBIDDEN, "Not a member of " + board);
    }

    /** Adds an item id to a list of the board ("" item) or of one of its folders. */
    private void addTo(String board, String parent, String property, String id) {
        if (parent.isEmpty()) {
            core.addToList(board, property, id);
            return;
        }
        JSONArray list = core.item(board, parent, true).optJSONArray(property);
        if (list == null) {
            core.put(board, parent, property, list = new JSONArray());
        }
        list.put(id);
    }

    private void removeFrom(String board, String parent, String property, String id) {
        JSONArray list = core.item(board, parent, true).optJSONArray(property);
        for (int i = 0; list != null && i < list.length(); i++) {
            if (id.equals(list.optString(i))) {
                list.remove(i);
                core.notifyList(board, property, id, "DELETE");
                return;
            }
        }
    }

    private String newId(String prefix) {
        return prefix + s.newToken().substring(0, 10);
    }

    /** Copies (or moves) the request's files into to_board_id's folder to_folder_id; returns the new files. */
    private JSONObject copy(JSONObject data, JSONObject request, boolean move) throws JSONException, ServerError {
        String from = board(request, null);
        String to = board(request, data.optString("to_board_id"));
        String folder = data.optString("to_folder_id");
        JSONArray ids = data.optJSONArray("files");
        JSONArray names = data.optJSONArray("new_file_names");
        JSONArray copies = new JSONArray();
        JSONArray added = new JSONArray();
        for (int i = 0; ids != null && i < ids.length(); i++) {
            String id = ids.getString(i);
            JSONObject file = core.item(from, id, false);
            if (file == null) {
                throw new ServerError(NOT_FOUND, "No such file: " + id);
            }
            JSONObject props = new JSONObject(file.toString());
            props.remove("files");
            if (names != null && !names.optString(i).isEmpty()) {
                props.put("name", names.getString(i));
            }
            props.put("folder", folder);
            String copy = newId("F");
            for (Iterator<String> keys = props.keys(); keys.hasNext(); ) {
                String key = keys.next();
                core.put(to, copy, key, props.get(key));
            }
            addTo(to, folder, "files", copy);
            copies.put(object("id", copy));
            if (move) {
                removeFrom(from, file.optString("folder"), "files", id);
            } else {
                added.put(copy);
            }
        }
        feed(to, data, added);
        return object("files", copies);
    }

    /** A new file shows in the chat, unless the request suppresses its feed. */
    private void feed(String board, JSONObject data, JSONArray files) throws JSONException, ServerError {
        if (!data.optBoolean("suppress_feed") && files.length() > 0) {
            BinderRequests.postFileFeed(s, board, files);
        }
    }

    // ---- the agent file sources ----

    private String source(JSONObject request) throws ServerError {
        String source = request.optString("object_id");
        if (!core.queryList("RA", "", "sources").contains(source)
                || !s.me().equals(core.queryString(source, "", "user_id"))) {
            throw new ServerError(NOT_FOUND, "No agent file " + source);
        }
        return source;
    }

    /** Writes each file of a source's folder to this machine, as the file its download gets. */
    private void writeFiles(String source, String folder) throws ServerError {
        for (String id : core.queryList(source, folder, "children")) {
            String content = core.queryString(source, id, "content");
            if (content != null && core.queryString(source, id, "file") == null) {
                core.put(source, id, "file", s.file(core.queryString(source, id, "name"), content));
            }
            writeFiles(source, id);
        }
    }

    private void register() {
        s.on("BOARD_CREATE_FOLDER", (data, request) -> {
            String board = board(request, null);
            String name = data.optString("name").trim();
            String parent = data.optString("parent_folder_id");
            if (name.isEmpty()) {
                throw new ServerError(BAD_REQUEST, "A folder needs a name");
            }
            for (String id : core.queryList(board, parent, "folders")) {
                if (name.equalsIgnoreCase(core.queryString(board, id, "name"))) {
                    throw new ServerError(CONFLICT, "A folder named " + name + " exists");
                }
            }
            String folder = newId("FD");
            core.put(board, folder, "name", name);
            core.put(board, folder, "parent_folder", parent);
            addTo(board, parent, "folders", folder);
            return object("id", folder);
        });
        s.on("BOARD_COPY_FILES", (data, request) -> copy(data, request, false));
        s.on("BOARD_MOVE_FILES", (data, request) -> copy(data, request, true));
        s.on("BOARD_CREATE_URL_FILE", (data, request) -> {
            String board = board(request, null);
            String url = data.optString("url");
            if (!url.matches("https?://\\S+")) {
                throw new ServerError(BAD_REQUEST, "Not a web address: " + url);
            }
            String file = newId("F");
            core.put(board, file, "name", data.optString("name", url));
            core.put(board, file, "url", url);
            core.put(board, file, "folder", data.optString("folder_id"));
            addTo(board, data.optString("folder_id"), "files", file);
            feed(board, data, new JSONArray().put(file));
            return object("id", file);
        });
        s.on("BOARD_UPLOAD_RESOURCE", (data, request) -> {
            String board = board(request, null);
            String file = newId("F");
            for (String key : new String[]{"name", "path", "width", "height"}) {
                core.put(board, file, key, data.opt(key));
            }
            core.put(board, file, "file", data.opt("path"));
            core.put(board, file, "folder", data.optString("folder_id"));
            addTo(board, data.optString("folder_id"), "files", file);
            feed(board, data, new JSONArray().put(file));
            return object("id", file);
        });

        s.on("LIST_AGENT_FILES", (data, request) -> {
            String user = data.optString("user_id", s.me());
            JSONArray files = new JSONArray();
            for (String source : core.queryList("RA", "", "sources")) {
                if (user.equals(core.queryString(source, "", "user_id"))) {
                    files.put(object("object_id", source, "id", ""));
                }
            }
            return object("files", files);
        });
        s.on("READ_AGENT_FOLDER", (data, request) -> {
            String source = source(request);
            if (core.queryBoolean(source, "", "is_passcode_protected") && !unlocked.contains(s.me() + " " + source)) {
                throw new ServerError(PASSCODE_REQUIRED, "Passcode required");
            }
            writeFiles(source, request.optString("item_id"));
            return null;
        });
        s.on("UNLOCK_AGENT_FILE", (data, request) -> {
            String source = source(request);
            if (!data.optString("passcode").equals(core.queryString(source, "", "passcode"))) {
                throw new ServerError(FORBIDDEN, "Wrong passcode");
            }
            unlocked.add(s.me() + " " + source);
            return null;
        });
        s.on("LOCK_AGENT_FILE", (data, request) -> {
            unlocked.remove(s.me() + " " + source(request));
            return null;
        });
    }
}
