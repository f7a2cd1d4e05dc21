package com.belrazo.isdk;

/*
 * Stand-in for the outside web service that a transaction's callback URL names (an integration
 * that can't be had here): a small HTTP handler on this machine's loopback, started with the
 * stand-in server's first transaction. Each action posted to it is recorded, and it answers
 * {"result": "ok"} with status 200, as TransactionProcessor expects of a handled action. It also
 * stands in for the bots' callback service: each postback of a bot's button (under /bots) is
 * recorded and answered with status 200. The host name comes from the setting local.callback.host
 * (localhost by default).
 */

import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class CallbackHost {
    private static HttpServer server;
    private static final List<JSONObject> received = Collections.synchronizedList(new ArrayList<JSONObject>());
    private static final List<String> postbacks = Collections.synchronizedList(new ArrayList<String>());

    private CallbackHost() {
    }

    /** The URL that transactions post their actions to. */
    static synchronized String url() throws IOException {
        String host = System.getProperty("local.callback.host", "localhost");
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(host, 0), 0);
            server.createContext("/actions", exchange -> {
                try (InputStream in = exchange.getRequestBody()) {
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        body.write(buffer, 0, n);
                    }
                    int status = 200;
                    byte[] reply = "{\"result\":\"ok\"}".getBytes(StandardCharsets.UTF_8);
                    try {
                        received.add(new JSONObject(new String(body.toByteArray(), StandardCharsets.UTF_8)));
                    } catch (JSONException e) {
                        status = 400;
                        reply = "{\"error\":{\"code\":400}}".getBytes(StandardCharsets.UTF_8);
                    }
                    exchange.sendResponseHeaders(status, reply.length);
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(reply);
                    }
                }
            });
            server.createContext("/bots", exchange -> {
                try (InputStream in = exchange.getRequestBody()) {
                    postbacks.add(exchange.getRequestURI().getPath());
                }
                exchange.sendResponseHeaders(200, 2);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write("{}".getBytes(StandardCharsets.UTF_8));
                }
            });
            server.start();
        }
        return "http://" + host + ":" + server.getAddress().getPort() + "/actions";
    }

    /** The base of the bots' callback URLs: a bot's button posts to it + /board/<id>/callback/<sequence>. */
    static String botUrl() throws IOException {
        String actions = url();
        return actions.substring(0, actions.lastIndexOf('/')) + "/bots";
    }

    /** The paths that bot buttons posted back to, oldest first. */
    public static List<String> getPostbacks() {
        synchronized (postbacks) {
            return new ArrayList<>(postbacks);
        }
    }

    /** The actions posted so far, oldest first. */
    public static List<JSONObject> getReceived() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }
}
