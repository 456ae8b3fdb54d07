/*
 * Stand-in for the support server that receives the diagnostics trace log (NetworkTraceLogger /
 * TraceSenderThread: POST /Logging/log.ashx?u=<user>&c=<case>&d=<device>&t=<ms>). It stores what
 * it receives: each body is appended to <dir>/<device>.log, or printed when no --dir is given,
 * and answered with 200. With --https it serves TLS with a self-signed certificate for
 * diagnostics.example and 127.0.0.1, made by keytool at first start (logsink.p12), and writes
 * logsink-trust.p12 (password changeit) for the JVM that runs the MIDlet to trust it.
 * Start: java -cp stubs.jar stubs.logsink.LogSink [--port 8443] [--https] [--dir DIR] [--keystore logsink.p12]
 */
package stubs.logsink;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class LogSink {
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final Pattern DEVICE = Pattern.compile("[?&]d=([^&;]*)");

    private final HttpServer http;
    private final File dir;

    private LogSink(HttpServer http, File dir) {
        this.http = http;
        this.dir = dir;
        http.createContext("/Logging/log.ashx", this::handle);
    }

    /** Starts the sink (port 0 picks a free one); keystore is used, and made if missing, with https. */
    public static LogSink start(int port, File dir, boolean https, File keystore) throws Exception {
        HttpServer http;
        if (https) {
            HttpsServer s = HttpsServer.create(new InetSocketAddress(port), 10);
            s.setHttpsConfigurator(new HttpsConfigurator(sslContext(keystore)));
            http = s;
        } else {
            http = HttpServer.create(new InetSocketAddress(port), 10);
        }
        if (dir != null) dir.mkdirs();
        LogSink sink = new LogSink(http, dir);
        http.start();
        return sink;
    }

    public int port() { return http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    private void handle(HttpExchange ex) throws IOException {
        try {
            if (!ex.getRequestMethod().equals("POST")) {
                ex.sendResponseHeaders(405, -1);
                return;
            }
            String query = ex.getRequestURI().getRawQuery();
            Matcher m = DEVICE.matcher("?" + (query == null ? "" : query));
            // Only the d parameter is read from the query, and the u, c and t parameters are
            // ignored; the device name becomes the log file's name after every character outside
            // letters, digits, dot, underscore and hyphen is replaced by an underscore, so d=a/b
            // is stored as a_b.log, and a missing or empty d goes to unknown.log.
            String device = m.find() ? m.group(1).replaceAll("[^A-Za-z0-9._-]", "_") : "";
            if (device.isEmpty()) device = "unknown";
            byte[] body = readAll(ex.getRequestBody());
            if (dir == null) {
                System.out.println("[logsink] " + device + " " + query);
                System.out.println(new String(body, StandardCharsets.UTF_8));
            } else {
                synchronized (this) {
                    try (OutputStream out = new FileOutputStream(new File(dir, device + ".log"), true)) {
                        out.write(body);
                        out.write('\n');
                    }
                }
            }
            // Every POST gets 200 with no body, whatever it carried, once its body is printed or
            // appended.
            ex.sendResponseHeaders(200, -1);
        } finally {
            ex.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** The key from keystore, made first by keytool when missing, beside a trust store holding its certificate. */
    private static SSLContext sslContext(File keystore) throws Exception {
        if (!keystore.exists()) {
            keystore.getAbsoluteFile().getParentFile().mkdirs();
            String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
            Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "logsink", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "3650", "-dname", "CN=diagnostics.example", "-ext", "SAN=dns:diagnostics.example,ip:127.0.0.1",
                "-storetype", "PKCS12", "-keystore", keystore.getPath(), "-storepass", "changeit", "-keypass", "changeit")
                .inheritIO().start();
            if (p.waitFor() != 0) throw new IOException("keytool failed");
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, PASSWORD);
        }
        File trust = new File(keystore.getAbsoluteFile().getParentFile(), "logsink-trust.p12");
        KeyStore ts = KeyStore.getInstance("PKCS12");
        ts.load(null, null);
        ts.setCertificateEntry("logsink", ks.getCertificate("logsink"));
        try (OutputStream out = new FileOutputStream(trust)) {
            ts.store(out, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    public static void main(String[] args) throws Exception {
        int port = 8443;
        boolean https = false;
        File dir = null, keystore = new File("logsink.p12");
        for (int i = 0; i < args.length; i++) {
            String a = args[i], v = i + 1 < args.length ? args[i + 1] : null;
            if (a.equals("--port") && v != null) { port = Integer.parseInt(v); i++; }
            else if (a.equals("--dir") && v != null) { dir = new File(v); i++; }
            else if (a.equals("--keystore") && v != null) { keystore = new File(v); i++; }
            else if (a.equals("--https")) { https = true; }
            else {
                System.err.println("usage: LogSink [--port N] [--https] [--dir DIR] [--keystore logsink.p12]");
                System.exit(2);
            }
        }
        LogSink s = start(port, dir, https, keystore);
        System.out.println("[logsink] diagnostics log sink on " + (https ? "https" : "http") + "://127.0.0.1:" + s.port()
            + "/Logging/log.ashx" + (dir != null ? ", storing into " + dir : ", printing"));
    }
}
