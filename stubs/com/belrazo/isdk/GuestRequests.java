package com.belrazo.isdk;

/*
 * Stand-in for the server's part in guests, which can't be had here: someone who is not signed in
 * gets an anonymous user (GET_ANOYMOUS_USER), and with it may look up a meeting by its key: the
 * meeting's binder, as its members have it, is kept on the signed-out device (under no object id).
 * A live meeting lets guests in (MEET_FETCH_OWNER_CAP; one that ended answers 106); joining it, the device's latest anonymous
 * user holds the session for the meeting, until they leave it, and is in its roster under the name and e-mail they joined with.
 * Also starts the org web host that answers a meeting link's org page (OrgWebHost).
 */

import org.json.JSONObject;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import static com.belrazo.isdk.LocalServer.object;

final class GuestRequests {
    /** A meeting that has ended: the guest's screen says so. */
    private static final int MEET_ENDED = 106;

    private GuestRequests() {
    }

    static void register(LocalServer s) {
        OrgWebHost.start(s);
        Set<String> guests = new HashSet<>();
        String[] guest = new String[1];
        LocalServer.Handler anonymous = s.handler("GET_ANOYMOUS_USER");
        s.on("GET_ANOYMOUS_USER", (data, request) -> {
            JSONObject reply = anonymous.handle(data, request);
            guest[0] = reply.getString("user_id");
            guests.add(guest[0]);
            return reply;
        });
        s.on("MEET_FETCH_OWNER_CAP", (data, request) -> {
            String[] meet = meet(s, data.optString("session_key"));
            if (s.core.queryBoolean(meet[2], "", "session_ended")) {
                throw new LocalServer.ServerError(MEET_ENDED, "The meeting has ended");
            }
            if (!s.core.queryBoolean(meet[2], "", "is_meet_started")) {
                throw new LocalServer.ServerError(LocalServer.NOT_FOUND, "The meeting has not started");
            }
            return null;
        });
        LocalServer.Handler join = s.handler("MEET_JOIN");
        s.on("MEET_JOIN", (data, request) -> {
            if (s.core.getDeviceId() != null || guest[0] == null) {
                return join.handle(data, request);
            }
            s.core.put(guest[0], "", "user_id", guest[0]);
            // the roster shows the guest under the name and e-mail they joined with
            s.core.put(guest[0], "", "first_name", data.opt("name"));
            s.core.put(guest[0], "", "email", data.opt("email"));
            s.core.logIn(guest[0]);
            try {
                return join.handle(data, request);
            } catch (LocalServer.ServerError e) {
                s.core.logOut();
                throw e;
            }
        });
        LocalServer.Handler leave = s.handler("MEET_LEAVE");
        s.on("MEET_LEAVE", (data, request) -> {
            JSONObject reply = leave.handle(data, request);
            if (guests.contains(s.core.getDeviceId())) {
                s.core.logOut();
            }
            return reply;
        });
        LocalServer.Handler byMeetKey = s.handler("USER_QUERY_USERBOARD_BY_MEET_KEY");
        s.on("USER_QUERY_USERBOARD_BY_MEET_KEY", (data, request) -> {
            if (s.core.getDeviceId() != null) {
                return byMeetKey.handle(data, request);
            }
            if (!guests.contains(data.optString("token"))) {
                throw new LocalServer.ServerError(LocalServer.FORBIDDEN, "Not a guest");
            }
            String[] meet = meet(s, data.optString("meet_key"));
            JSONObject binder = s.core.item(meet[0], meet[1], false);
            for (Iterator<String> keys = binder.keys(); keys.hasNext(); ) {
                String name = keys.next();
                s.core.put(null, meet[1], name, binder.get(name));
            }
            return object("id", meet[1]);
        });
    }

    /** The meeting of a key: a member, their binder of it, and its board. */
    private static String[] meet(LocalServer s, String key) throws LocalServer.ServerError {
        for (String user : s.userIds) {
            for (String ub : s.core.queryList(user, "", "boards")) {
                String board = s.core.queryString(user, ub, "board_id");
                if (key.equals(s.core.queryString(board, "", "meet_key"))) {
                    return new String[]{user, ub, board};
                }
            }
        }
        throw new LocalServer.ServerError(LocalServer.NOT_FOUND, "No meeting " + key);
    }
}
