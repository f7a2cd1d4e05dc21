package com.belrazo.isdk;

/*
 * Stand-in for the core's accounts (part of LocalBinderSdk and LocalServer, which can't be had
 * here): an app with several accounts has one per org domain, each with its own session in the
 * core (LocalBinderSdk serves one domain's at a time). A log-in on a domain makes or refreshes its
 * account: an object (domain, user, org, e-mail, phone, status) listed in the "accounts" list of
 * the object "accounts". An account is logged in while its domain has a session; its badge counts
 * its user's unread feeds.
 */

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class MultiAccountRequests {
    private static final String ACCOUNTS = "accounts";

    private MultiAccountRequests() {
    }

    static void register(LocalServer s) {
        LocalBinderSdk core = s.core;
        LocalServer.Handler login = s.handler("LOGIN");
        s.on("LOGIN", (data, request) -> {
            JSONObject reply = login.handle(data, request);
            if (core.domain() != null) {
                account(s, core.domain(), reply.getString("user_id"));
            }
            return reply;
        });
        s.on("ADD_ACCOUNT", (data, request) -> {
            String domain = data.optString("domain");
            String user = core.sessionOf(domain);
            if (user == null) {
                throw new LocalServer.ServerError(LocalServer.FORBIDDEN, "Not logged in to " + domain);
            }
            return LocalServer.object("account_id", account(s, domain, user));
        });
        s.on("QUERY_ACCOUNT_STATUS", (data, request) -> {
            String account = known(s, data);
            String status = core.sessionOf(core.queryString(account, "", "domain")) == null ? "LOGGED_OUT" : "LOGGED_IN";
            core.put(account, "", "status", status);
            // the badge of an account not on screen: its user's unread feeds
            String user = core.queryString(account, "", "user_id");
            int unread = 0;
            for (String userBoard : core.queryList(user, "", "boards")) {
                unread += core.queryInt(user, userBoard, "feed_unread_count");
            }
            core.put(account, "", "badge_num", unread);
            return LocalServer.object("status", status);
        });
        s.on("READ_ORG_BY_ACCOUNT", (data, request) ->
                LocalServer.object("org_id", core.queryString(known(s, data), "", "org_id")));
        s.on("LOGOUT_ACCOUNT", (data, request) -> {
            String account = known(s, data);
            core.endSession(core.queryString(account, "", "domain"));
            core.put(account, "", "status", "LOGGED_OUT");
            return null;
        });
        s.on("DELETE_ACCOUNT", (data, request) -> {
            String account = known(s, data);
            core.endSession(core.queryString(account, "", "domain"));
            JSONArray left = new JSONArray();
            for (String id : core.queryList(ACCOUNTS, "", ACCOUNTS)) {
                if (!id.equals(account)) {
                    left.put(id);
                }
            }
            core.put(ACCOUNTS, "", ACCOUNTS, left);
            core.notifyList(ACCOUNTS, ACCOUNTS, account, "DELETE");
            return null;
        });
    }

    /** The account named by data.account_id. */
    private static String known(LocalServer s, JSONObject data) throws LocalServer.ServerError {
        String account = data.optString("account_id");
        if (!s.core.queryList(ACCOUNTS, "", ACCOUNTS).contains(account)) {
            throw new LocalServer.ServerError(LocalServer.NOT_FOUND, "No account " + account);
        }
        return account;
    }

    /** The domain's account, made or refreshed for the user signed in there. */
    private static String account(LocalServer s, String domain, String user) throws JSONException {
        LocalBinderSdk core = s.core;
        String account = null;
        for (String id : core.queryList(ACCOUNTS, "", ACCOUNTS)) {
            if (domain.equals(core.queryString(id, "", "domain"))) {
                account = id;
            }
        }
        if (account == null) {
            account = "AC" + s.newToken().substring(0, 8);
            core.put(account, "", "domain", domain);
            core.put(account, "", "created_time", System.currentTimeMillis());
            core.addToList(ACCOUNTS, ACCOUNTS, account);
        }
        for (String key : new String[]{"user_id", "org_id", "email", "phone_number", "user_type"}) {
            core.put(account, "", key, core.queryString(user, "", key));
        }
        core.put(account, "", "status", "LOGGED_IN");
        return account;
    }
}
