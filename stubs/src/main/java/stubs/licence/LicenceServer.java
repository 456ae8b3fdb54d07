/*
 * Stand-in for the maker's licence, registration and update server, which LicenseManager asks at
 * the JAD property License-Server-URL. It holds no registrations: every registration is refused
 * with 60 (the app's "license key entered is not valid"), and a licence check answers 950 without
 * a key and 10 (account not registered) with one. Every check also carries the version and
 * download URL the stand-in was started with, which is the app's update check.
 * Protocol (see LicenseManager): form-encoded POST action=register|check, key, user; the answer is
 * text, the code on the first line, then name=value lines (version, url).
 * Start: java -cp stubs.jar stubs.licence.LicenceServer [--port 8090] [--version X --url U]
 * Without --version it answers version 0, older than any build: always up to date.
 */
package stubs.licence;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public final class LicenceServer {
    private final HttpServer http;
    private final String version;
    private final String url;

    private LicenceServer(int port, String version, String url) throws IOException {
        this.version = version;
        this.url = url;
        http = HttpServer.create(new InetSocketAddress(port), 10);
        http.createContext("/", this::handle);
    }

    /** Starts a server on the port (0 picks a free one) that offers the version at the URL. */
    public static LicenceServer start(int port, String version, String url) throws IOException {
        LicenceServer s = new LicenceServer(port, version, url);
        s.http.start();
        return s;
    }

    public int port() { return http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    private void handle(HttpExchange ex) throws IOException {
        try {
            Map<String, String> form = parse(readAll(ex.getRequestBody()));
            String action = form.getOrDefault("action", "");
            String key = form.getOrDefault("key", "");
            StringBuilder answer = new StringBuilder();
            if (!ex.getRequestMethod().equals("POST")) {
                reply(ex, 405, "POST only\n");
                return;
            } else if (action.equals("register")) {
                answer.append("60\n");
            } else if (action.equals("check")) {
                answer.append(key.isEmpty() ? "950\n" : "10\n");
                answer.append("version=").append(version).append('\n');
                if (url != null) answer.append("url=").append(url).append('\n');
            } else {
                reply(ex, 400, "unknown action\n");
                return;
            }
            System.out.println("[licence] " + action + " key=" + key + " user=" + form.getOrDefault("user", "")
                + " -> " + answer.toString().replace('\n', ' ').trim());
            reply(ex, 200, answer.toString());
        } finally {
            ex.close();
        }
    }

    private static void reply(HttpExchange ex, int status, String text) throws IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(status, ex.getRequestMethod().equals("HEAD") ? -1 : b.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        }
    }

    static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static Map<String, String> parse(String form) throws IOException {
        Map<String, String> m = new HashMap<>();
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) m.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return m;
    }

    public static void main(String[] args) throws IOException {
        int port = 8090;
        String version = "0", url = null;
        for (int i = 0; i < args.length; i++) {
            String a = args[i], v = i + 1 < args.length ? args[i + 1] : null;
            if (a.equals("--port") && v != null) { port = Integer.parseInt(v); i++; }
            else if (a.equals("--version") && v != null) { version = v; i++; }
            else if (a.equals("--url") && v != null) { url = v; i++; }
            else {
                System.err.println("usage: LicenceServer [--port N] [--version X --url U]");
                System.exit(2);
            }
        }
        LicenceServer s = start(port, version, url);
        System.out.println("[licence] licence/update stand-in on http://127.0.0.1:" + s.port() + "/, offering version " + version
            + (url != null ? " at " + url : ""));
    }
}
