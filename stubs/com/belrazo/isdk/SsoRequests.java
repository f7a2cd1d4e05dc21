package com.belrazo.isdk;

/*
 * Stand-in for the server's single sign-on part and for an org's identity provider, whose sign-in
 * page can't be had here. READ_SSO_OPTIONS that names no portal is asked of the server the app is
 * set up for (its base domain). The sign-in service is a small HTTP handler on this machine's
 * loopback (host from the setting local.callback.host, localhost by default), where a browser finds
 * an org's <site>/sp/startSSO: it signs in the org's user of that identity provider (the user's
 * idp_id) and sends the browser back to the app's target link with a one-time token, which LOGIN
 * of type token takes once.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class SsoRequests {
    private static LocalServer server;
    private static HttpServer http;
    /** one-time token -> user id */
    private static final Map<String, String> tickets = new ConcurrentHashMap<>();

    private SsoRequests() {
    }

    static void register(LocalServer s) {
        server = s;
        LocalServer.Handler readOptions = s.handler("READ_SSO_OPTIONS");
        s.on("READ_SSO_OPTIONS", (data, request) -> {
            JSONObject options = request.optJSONObject("options");
            String base = com.belrazo.sdk.client.impl.ChatClientDelegateImpl.getInstance().getBaseDomain();
            if ((options == null || options.optString("domain").isEmpty()) && base != null && s.orgByDomain(base) != null) {
                request.put("options", LocalServer.object("domain", base));
            }
            return readOptions.handle(data, request);
        });
        LocalServer.Handler login = s.handler("LOGIN");
        s.on("LOGIN", (data, request) -> {
            String user = "token".equals(data.optString("type")) ? tickets.remove(data.optString("token")) : null;
            if (user == null) {
                return login.handle(data, request);
            }
            s.core.logIn(user);
            return LocalServer.object("user_id", user);
        });
    }

    /** Where a browser on this machine finds the orgs' sign-in pages: http://host:port. */
    public static synchronized String signInHost() throws IOException {
        String host = System.getProperty("local.callback.host", "localhost");
        if (http == null) {
            http = HttpServer.create(new InetSocketAddress(host, 0), 0);
            http.createContext("/sp/startSSO", SsoRequests::startSso);
            http.start();
        }
        return "http://" + host + ":" + http.getAddress().getPort();
    }

    private static void startSso(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            query.put(pair.substring(0, Math.max(eq, 0)), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        String org = query.get("orgid");
        String idp = query.get("idpid");
        String target = query.get("target");
        String user = null;
        try {
            JSONArray idps = org == null || !server.orgIds.contains(org) ? new JSONArray()
                    : new JSONArray(String.valueOf(server.core.queryString(org, "", "idps")));
            for (int i = 0; i < idps.length(); i++) {
                if (idps.getJSONObject(i).optString("idp_id").equals(idp)) {
                    user = server.findUser(org, "idp_id", idp);
                }
            }
        } catch (JSONException e) {
            user = null;
        }
        if (user == null || target == null || target.isEmpty()) {
            byte[] reply = "No such sign-in".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(404, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
            return;
        }
        String ticket = server.newToken();
        tickets.put(ticket, user);
        exchange.getResponseHeaders().set("Location", target + (target.contains("?") ? "&" : "?") + "token=" + ticket);
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
    }
}
