package com.belrazo.isdk;

/*
 * Stand-in for the server's invitations to an org (part of LocalServer, which can't be had here):
 * an invitation (object "GAI", item = its token) names a pending member of an org (the org's item,
 * is_pending). ANONYMOUS_QUERY_GROUP_BY_TOKEN answers the invitation's org and member, and REGISTER
 * with its invitation_token makes the pending member a user with the given names and password.
 */

import org.json.JSONException;
import org.json.JSONObject;

final class AccountRequests {
    private static final String INVITATIONS = "GAI";

    private AccountRequests() {
    }

    static void register(LocalServer s) {
        LocalBinderSdk core = s.core;
        LocalServer.Handler byToken = s.handler("ANONYMOUS_QUERY_GROUP_BY_TOKEN");
        s.on("ANONYMOUS_QUERY_GROUP_BY_TOKEN", (data, request) -> {
            String token = data.optString("token");
            String org = core.queryString(INVITATIONS, token, "org_id");
            if (org == null) {
                return byToken.handle(data, request);
            }
            return LocalServer.object("group_id", org, "group_user_id", core.queryString(INVITATIONS, token, "member_id"));
        });
        LocalServer.Handler register = s.handler("REGISTER");
        s.on("REGISTER", (data, request) -> {
            String token = data.optString("invitation_token");
            String org = core.queryString(INVITATIONS, token, "org_id");
            if (org == null) {
                return register.handle(data, request);
            }
            String member = core.queryString(INVITATIONS, token, "member_id");
            if (!core.queryBoolean(org, member, "is_pending") || s.userByContact(org, fields(core, org, member)) != null) {
                throw new LocalServer.ServerError(LocalServer.CONFLICT, "Already registered: " + member);
            }
            JSONObject fields = fields(core, org, member).put("id", member).put("org_id", org);
            for (String key : new String[]{"first_name", "last_name", "title", "timezone"}) {
                if (data.has(key) && !data.isNull(key)) {
                    fields.put(key, data.get(key));
                }
            }
            s.createUser(fields, data.optString("passcode"));
            core.put(org, member, "is_pending", false);
            return LocalServer.object("user_id", member);
        });
    }

    /** The invited member's e-mail address and phone number. */
    private static JSONObject fields(LocalBinderSdk core, String org, String member) throws JSONException {
        return LocalServer.object("email", core.queryString(org, member, "email"), "phone_number", core.queryString(org, member, "phone_number"));
    }
}
