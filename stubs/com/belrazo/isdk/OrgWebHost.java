package com.belrazo.isdk;

/*
 * Stand-in for an org's web site, which can't be had here: the page https://<domain>/group that
 * tells a meeting link's org and its subscription (status GROUP_NORMAL_SUBSCRIPTION for a
 * subscription_status of 100, GROUP_TRIAL_SUBSCRIPTION for 0, else GROUP_EXPIRED_SUBSCRIPTION).
 * The org domains point at this machine's loopback: the JVM's https proxy is a small tunnel here
 * (host from the setting local.web.host, localhost by default) that answers CONNECT for the
 * stand-in server's org domains with TLS, under a certificate for those domains made at start with
 * the JDK's keytool and trusted as the JVM's trust store. Other hosts get 502.
 */

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

final class OrgWebHost {
    private static final char[] PASSWORD = "org-web-host".toCharArray();

    private final LocalServer s;
    private final SSLContext tls;

    private OrgWebHost(LocalServer s, SSLContext tls) {
        this.s = s;
        this.tls = tls;
    }

    /** Starts the tunnel once per run and points the https proxy and trust store at it. */
    static synchronized void start(LocalServer s) {
        if (System.getProperty("https.proxyHost") != null) {
            return;
        }
        try {
            File dir = Files.createTempDirectory("org-web-host").toFile();
            File keys = new File(dir, "web.p12");
            StringBuilder names = new StringBuilder();
            for (String org : s.orgIds) {
                names.append(names.length() == 0 ? "SAN=" : ",").append("dns:").append(s.core.queryString(org, "", "domain"));
            }
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "web", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30", "-dname", "CN=org-web-host",
                    "-ext", names.toString(), "-storetype", "PKCS12", "-keystore", keys.getPath(),
                    "-storepass", new String(PASSWORD), "-keypass", new String(PASSWORD))
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keys)) {
                keyStore.load(in, PASSWORD);
            }
            KeyStore trusted = KeyStore.getInstance("PKCS12");
            trusted.load(null, null);
            trusted.setCertificateEntry("web", keyStore.getCertificate("web"));
            File trust = new File(dir, "trust.p12");
            try (OutputStream out = new FileOutputStream(trust)) {
                trusted.store(out, PASSWORD);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, PASSWORD);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), null, null);

            String host = System.getProperty("local.web.host", "localhost");
            ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName(host));
            OrgWebHost web = new OrgWebHost(s, tls);
            Thread accept = new Thread(() -> {
                while (true) {
                    try {
                        Socket socket = server.accept();
                        Thread serve = new Thread(() -> web.serve(socket), "org-web-host");
                        serve.setDaemon(true);
                        serve.start();
                    } catch (IOException e) {
                        return;
                    }
                }
            }, "org-web-host");
            accept.setDaemon(true);
            accept.start();
            System.setProperty("javax.net.ssl.trustStore", trust.getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", new String(PASSWORD));
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
            System.setProperty("https.proxyHost", host);
            System.setProperty("https.proxyPort", String.valueOf(server.getLocalPort()));
        } catch (IOException | GeneralSecurityException | InterruptedException e) {
            // without it, the org pages are not found (as for a link of no org)
            System.err.println("org web host not started: " + e);
        }
    }

    private void serve(Socket socket) {
        try (Socket tunnel = socket) {
            String[] connect = head(tunnel.getInputStream()).split(" ");
            String domain = connect.length > 1 ? connect[1].replaceFirst(":\\d+$", "") : "";
            if (!"CONNECT".equals(connect[0]) || s.orgByDomain(domain) == null) {
                reply(tunnel.getOutputStream(), "502 Bad Gateway", "");
                return;
            }
            tunnel.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            tunnel.getOutputStream().flush();
            try (SSLSocket page = (SSLSocket) tls.getSocketFactory().createSocket(tunnel, domain, tunnel.getPort(), false)) {
                page.setUseClientMode(false);
                String[] get = head(page.getInputStream()).split(" ");
                if (get.length > 1 && get[1].equals("/group")) {
                    reply(page.getOutputStream(), "200 OK", group(domain));
                } else {
                    reply(page.getOutputStream(), "404 Not Found", "");
                }
            }
        } catch (IOException | JSONException | LocalServer.ServerError e) {
            // the client went away or asked for something else: nothing to answer
        }
    }

    /** The org's page: the group object with its subscription status. */
    private String group(String domain) throws JSONException, LocalServer.ServerError {
        JSONObject page = new JSONObject(s.handler("SEND_HTTP_REQUEST")
                .handle(LocalServer.object("url", "https://" + domain + "/group"), new JSONObject()).getString("content"));
        JSONObject group = page.getJSONObject("object").getJSONObject("group");
        int subscription = group.optInt("subscription_status");
        group.put("status", subscription == 100 ? "GROUP_NORMAL_SUBSCRIPTION"
                : subscription == 0 ? "GROUP_TRIAL_SUBSCRIPTION" : "GROUP_EXPIRED_SUBSCRIPTION");
        return page.toString();
    }

    /** A request's head, up to the blank line. */
    private static String head(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        for (int b; (b = in.read()) >= 0; ) {
            head.write(b);
            if (head.size() >= 4 && head.toString("US-ASCII").endsWith("\r\n\r\n")) {
                break;
            }
        }
        return head.toString("US-ASCII");
    }

    private static void reply(OutputStream out, String status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        out.write(("HTTP/1.1 " + status + "\r\nContent-Type: application/json\r\nContent-Length: " + bytes.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(bytes);
        out.flush();
    }
}
