package com.belrazo.isdk;

/*
 * Stand-in for the server's part in restricted roles, which can't be had here: a user whose org
 * role (user_role) is 200 or 300 may sign in, but the app is not theirs. The server keeps the
 * session and answers the login with the role's status: 80000 (web portal only) for role 200,
 * 80010 (role not supported yet) for 300; the app shows its landing screen and signs out.
 */
final class LandingRequests {

    private LandingRequests() {
    }

    static void register(LocalServer s) {
        LocalServer.Handler login = s.handler("LOGIN");
        s.on("LOGIN", (data, request) -> {
            org.json.JSONObject reply = login.handle(data, request);
            int role = s.core.queryInt(reply.getString("user_id"), "", "user_role");
            if (role == 200 || role == 300) {
                throw new LocalServer.ServerError(role == 200 ? 80000 : 80010, "This role signs in on the web portal");
            }
            return reply;
        });
    }
}
