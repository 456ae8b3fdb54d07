/*
 * Stand-in for a Microsoft Exchange ActiveSync server (protocol 2.5 / 12.0 / 12.1) with
 * Autodiscover, for runs and tests on this machine. HTTP only (com.sun.net.httpserver); serves
 * /Microsoft-Server-ActiveSync and POST /autodiscover/autodiscover.xml from in-memory mailboxes
 * loaded from a data folder (see Store). Start: java -cp stubs.jar stubs.eas.EasServer --port 8080 --data stubs/data
 */
package stubs.eas;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class EasServer {
    static final String WBXML = "application/vnd.ms-sync.wbxml";
    /** Protocol versions offered in OPTIONS; the client takes the last one it knows. */
    public String versions = "2.5,12.0,12.1";
    /** Commands offered in OPTIONS; without ItemOperations the client uses GetAttachment and Sync Fetch. */
    public String commands = "Sync,SendMail,SmartForward,SmartReply,GetAttachment,FolderSync,GetItemEstimate,MoveItems,"
        + "MeetingResponse,Search,Settings,Ping,ItemOperations,Provision";
    /** Longest time in seconds a Ping is held, whatever heartbeat the client asks for. */
    public int heartbeatCap = 3600;
    /** Largest request body in bytes the server takes (IIS maxAllowedContentLength); larger ones get 413. 0: no limit. */
    public int maxRequest;
    /** Server URL given by Autodiscover; null answers with the Host the request came to. */
    public String publicUrl;
    public boolean trace = Boolean.getBoolean("eas.trace");

    final Store store;
    private final HttpServer http;
    private final ExecutorService pool;
    private final ScheduledExecutorService poller;

    private EasServer(int port, File dataDir) throws IOException {
        store = new Store(dataDir);
        http = HttpServer.create(new InetSocketAddress(port), 50);
        pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "eas-http"); t.setDaemon(true); return t; });
        poller = Executors.newSingleThreadScheduledExecutor(r -> { Thread t = new Thread(r, "eas-poll"); t.setDaemon(true); return t; });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
    }

    /** Starts a server on the port (0 picks a free one) with mailboxes loaded from dataDir. */
    public static EasServer start(int port, File dataDir) throws IOException {
        EasServer s = new EasServer(port, dataDir);
        s.http.start();
        s.poller.scheduleWithFixedDelay(s.store::poll, 2, 2, TimeUnit.SECONDS);
        return s;
    }

    public int port() { return http.getAddress().getPort(); }

    /**
     * The mail of a user's folder ("Inbox", "Sent Items", ...) as a test reads it: per message
     * Subject, From, To, Cc, Read (1/0), Flag (the FlagStatus a client last set; absent if none),
     * MIME (the message as stored), Text (its plain text), MeetingUid (the UID of the meeting a
     * request invites to) and "Attachment:<name>" for each attachment (its bytes as ISO-8859-1 text).
     */
    public List<Map<String, String>> mail(String user, String folder) {
        List<Map<String, String>> r = new ArrayList<>();
        synchronized (store) {
            for (Store.Folder f : store.user(user).folders.values()) {
                if (!f.name.equals(folder)) continue;
                for (Store.Item it : f.items.values()) {
                    Map<String, String> m = new LinkedHashMap<>();
                    m.put("Subject", it.mail.subject);
                    m.put("From", it.mail.from);
                    m.put("To", it.mail.to);
                    m.put("Cc", it.mail.cc);
                    m.put("Read", it.read ? "1" : "0");
                    if (it.flag != null && it.flag.text("FlagStatus") != null) m.put("Flag", it.flag.text("FlagStatus"));
                    m.put("MIME", new String(it.mail.raw, StandardCharsets.UTF_8));
                    m.put("Text", it.mail.plain());
                    if (it.mail.meeting != null) m.put("MeetingUid", it.mail.meeting.uid);
                    for (Mail.Att a : it.mail.atts) m.put("Attachment:" + a.name, new String(a.data, StandardCharsets.ISO_8859_1));
                    r.add(m);
                }
            }
        }
        return r;
    }

    /**
     * The contacts or calendar items of a user's folder ("Contacts", "Calendar") as a test reads
     * them: each element's text by its path of local names ("FileAs", "Recurrence/Type",
     * "Attendees/Attendee/Email"; repeated paths joined with ", "), and the note as "Body".
     */
    public List<Map<String, String>> pimItems(String user, String folder) {
        List<Map<String, String>> r = new ArrayList<>();
        synchronized (store) {
            for (Store.Folder f : store.user(user).folders.values()) {
                if (!f.name.equals(folder)) continue;
                for (Store.Item it : f.items.values()) {
                    Map<String, String> m = new LinkedHashMap<>();
                    flatten(it.data, "", m);
                    m.put("Body", it.body);
                    r.add(m);
                }
            }
        }
        return r;
    }

    /** The server forgets its devices' sync keys of a user's folder (a restored mailbox): their next Sync gets Status 3. */
    public void forgetSyncState(String user, String folder) {
        synchronized (store) {
            Store.User u = store.user(user);
            for (Store.Folder f : u.folders.values()) {
                if (f.name.equals(folder)) for (Store.Device d : u.devices.values()) d.sync.remove(f.id);
            }
        }
    }

    private static void flatten(Wbxml.Node n, String path, Map<String, String> m) {
        for (Wbxml.Node k : n.kids) {
            String p = path + k.local();
            if (k.kids.isEmpty()) m.merge(p, k.text == null ? "" : k.text, (a, b) -> a + ", " + b);
            else flatten(k, p + "/", m);
        }
    }

    /** The policy key the server gave that device of the user (null until it has provisioned). */
    public String policyKey(String user, String deviceId) {
        synchronized (store) {
            return store.device(store.user(user), deviceId).policyKey;
        }
    }

    /** Whether that device of the user has acknowledged a remote wipe (Provision, RemoteWipe Status 1). */
    public boolean wipeAcknowledged(String user, String deviceId) {
        synchronized (store) {
            return store.user(user).wiped.contains(deviceId);
        }
    }

    /** What another client of the user (desktop Outlook) does: marks the message of that subject read or unread. */
    public void markRead(String user, String folder, String subject, boolean read) {
        synchronized (store) {
            Store.Item it = item(user, folder, subject);
            it.read = read;
            store.touch(it);
        }
    }

    /** What another client of the user does: deletes the message of that subject (to Deleted Items). */
    public void delete(String user, String folder, String subject) {
        synchronized (store) {
            store.move(item(user, folder, subject), store.user(user).folders.get(Store.DELETED));
        }
    }

    private Store.Item item(String user, String folder, String subject) {
        for (Store.Folder f : store.user(user).folders.values()) {
            if (!f.name.equals(folder)) continue;
            for (Store.Item it : f.items.values()) if (it.mail != null && it.mail.subject.equals(subject)) return it;
        }
        throw new IllegalArgumentException("no message \"" + subject + "\" in " + user + "'s " + folder);
    }

    public void stop() {
        poller.shutdownNow();
        http.stop(0);
        pool.shutdownNow();
        synchronized (store) { store.notifyAll(); }
    }

    public static void main(String[] args) throws IOException {
        int port = 8080;
        File data = new File("stubs/data");
        String versions = null, commands = null, url = null;
        int cap = 0, maxRequest = 0;
        for (int i = 0; i < args.length; i++) {
            String a = args[i], v = i + 1 < args.length ? args[i + 1] : null;
            if (a.equals("--port")) { port = Integer.parseInt(v); i++; }
            else if (a.equals("--data")) { data = new File(v); i++; }
            else if (a.equals("--versions")) { versions = v; i++; }
            else if (a.equals("--commands")) { commands = v; i++; }
            else if (a.equals("--url")) { url = v; i++; }
            else if (a.equals("--heartbeat-cap")) { cap = Integer.parseInt(v); i++; }
            else if (a.equals("--max-request")) { maxRequest = Integer.parseInt(v); i++; }
            else if (a.equals("--trace")) { System.setProperty("eas.trace", "true"); }
            else {
                System.err.println("usage: EasServer [--port N] [--data DIR] [--versions 2.5,12.0,12.1] [--commands LIST]"
                    + " [--url http://host:port] [--heartbeat-cap SECONDS] [--max-request BYTES] [--trace]");
                System.exit(2);
            }
        }
        EasServer s = start(port, data);
        if (versions != null) s.versions = versions;
        if (commands != null) s.commands = commands;
        if (cap > 0) s.heartbeatCap = cap;
        s.maxRequest = maxRequest;
        s.publicUrl = url;
        s.trace = Boolean.getBoolean("eas.trace");
        System.out.println("[eas] ActiveSync stand-in on http://127.0.0.1:" + s.port() + "/Microsoft-Server-ActiveSync, data "
            + data.getAbsolutePath() + ", users " + s.store.users.keySet());
    }

    /** One HTTP request with what the commands need. */
    static final class Ctx {
        EasServer srv;
        HttpExchange ex;
        Store.User user;
        Store.Device dev;
        Map<String, String> q;
        byte[] body;
        Wbxml.Node req;
        boolean legacy; // protocol 2.5
    }

    /** A reply: status, content type (null for none) and body. */
    static final class Reply {
        int code = 200;
        String type = WBXML;
        byte[] body;
        Reply(int code, String type, byte[] body) { this.code = code; this.type = type; this.body = body; }
        Reply(Wbxml.Node n) { this(200, WBXML, Wbxml.encode(n)); tree = n; }
        Wbxml.Node tree;
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply r;
        String what = ex.getRequestMethod();
        Ctx c = new Ctx();
        try {
            String path = ex.getRequestURI().getRawPath();
            if (path.indexOf(';') >= 0) path = path.substring(0, path.indexOf(';')); // BlackBerry connection suffix
            c.srv = this;
            c.ex = ex;
            c.body = Wbxml.readAll(ex.getRequestBody());
            c.q = query(ex.getRequestURI().getRawQuery());
            c.user = auth(ex.getRequestHeaders().getFirst("Authorization"));
            if (path.equalsIgnoreCase("/autodiscover/autodiscover.xml")) {
                what = "Autodiscover";
                r = c.user == null ? unauthorized() : autodiscover(c);
            } else if (!path.equalsIgnoreCase("/Microsoft-Server-ActiveSync")) {
                r = new Reply(404, "text/plain", "not found\n".getBytes(StandardCharsets.UTF_8));
            } else if (c.user == null) {
                r = unauthorized();
            } else if (maxRequest > 0 && c.body.length > maxRequest) {
                what = c.q.getOrDefault("Cmd", what);
                r = new Reply(413, "text/plain", "request entity too large\n".getBytes(StandardCharsets.UTF_8));
            } else if (ex.getRequestMethod().equals("OPTIONS")) {
                ex.getResponseHeaders().set("MS-Server-ActiveSync", "8.1");
                ex.getResponseHeaders().set("MS-ASProtocolVersions", versions);
                ex.getResponseHeaders().set("MS-ASProtocolCommands", commands);
                ex.getResponseHeaders().set("Public", "OPTIONS,POST");
                ex.getResponseHeaders().set("Allow", "OPTIONS,POST");
                r = new Reply(200, null, null);
            } else {
                what = c.q.getOrDefault("Cmd", "");
                String version = ex.getRequestHeaders().getFirst("MS-ASProtocolVersion");
                c.legacy = version == null || version.startsWith("2.");
                synchronized (store) { c.dev = store.device(c.user, c.q.get("DeviceId")); }
                String ct = ex.getRequestHeaders().getFirst("Content-Type");
                if (c.body.length > 0 && (ct == null || ct.startsWith("application/vnd.ms-sync"))) c.req = Wbxml.decode(c.body);
                if (trace && c.req != null) System.out.println("[eas] >> " + what + "\n" + c.req);
                if (!what.equals("Provision") && Commands.mustProvision(c, ex.getRequestHeaders().getFirst("X-MS-PolicyKey"))) {
                    r = new Reply(449, null, null);
                } else {
                    r = Commands.run(what, c);
                }
                if (trace && r.tree != null) System.out.println("[eas] << " + what + "\n" + r.tree);
            }
        } catch (Exception e) {
            e.printStackTrace();
            r = new Reply(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        System.out.println("[eas] " + (c.user == null ? "-" : c.user.name) + " " + what + " -> " + r.code
            + " (" + (r.body == null ? 0 : r.body.length) + " bytes)");
        if (r.type != null) ex.getResponseHeaders().set("Content-Type", r.type);
        if (r.code == 401) ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"ActiveSync stand-in\"");
        byte[] b = r.body == null ? new byte[0] : r.body;
        // A length of -1 sends "Content-Length: 0"; 0 would mean chunked, which the client must not get.
        ex.sendResponseHeaders(r.code, b.length == 0 ? -1 : b.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        }
    }

    private static Reply unauthorized() {
        return new Reply(401, null, null);
    }

    private Store.User auth(String header) {
        if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) return null;
        String s;
        try {
            s = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        int colon = s.indexOf(':');
        if (colon < 0) return null;
        synchronized (store) {
            Store.User u = store.user(s.substring(0, colon));
            return u != null && u.password.equals(s.substring(colon + 1)) ? u : null;
        }
    }

    /** Query parameters; the BlackBerry suffix (";deviceside=true...") is cut from the last value. */
    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        String[] parts = raw.split("&");
        for (int i = 0; i < parts.length; i++) {
            String p = parts[i];
            if (i == parts.length - 1 && p.indexOf(';') >= 0) p = p.substring(0, p.indexOf(';'));
            int eq = p.indexOf('=');
            String k = eq < 0 ? p : p.substring(0, eq), v = eq < 0 ? "" : p.substring(eq + 1);
            try {
                q.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v.replace("+", "%2B"), "UTF-8"));
            } catch (Exception e) {
                q.put(k, v);
            }
        }
        return q;
    }

    private static final Pattern EMAIL = Pattern.compile("<EMailAddress>\\s*([^<]*?)\\s*</EMailAddress>");

    /** Autodiscover (mobilesync response schema): answers the server URL for the mailbox asked for. */
    private Reply autodiscover(Ctx c) {
        Matcher m = EMAIL.matcher(new String(c.body, StandardCharsets.UTF_8));
        String email = m.find() ? m.group(1) : c.user.email;
        Store.User u;
        synchronized (store) {
            u = store.user(email);
            if (u == null && email.indexOf('@') > 0) u = store.recipient(email.toLowerCase(Locale.ROOT));
        }
        if (u == null) u = c.user;
        String host = c.ex.getRequestHeaders().getFirst("Host");
        String base = publicUrl != null ? publicUrl : "http://" + (host != null ? host : "127.0.0.1:" + port());
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
            + "<Autodiscover xmlns=\"http://schemas.microsoft.com/exchange/autodiscover/responseschema/2006\">"
            + "<Response xmlns=\"http://schemas.microsoft.com/exchange/autodiscover/mobilesync/responseschema/2006\">"
            + "<Culture>en:us</Culture><User><DisplayName>" + esc(u.display) + "</DisplayName><EMailAddress>" + esc(u.email)
            + "</EMailAddress></User><Action><Settings><Server><Type>MobileSync</Type><Url>" + esc(base)
            + "/Microsoft-Server-ActiveSync</Url><Name>" + esc(base) + "/Microsoft-Server-ActiveSync</Name></Server>"
            + "</Settings></Action></Response></Autodiscover>";
        return new Reply(200, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
