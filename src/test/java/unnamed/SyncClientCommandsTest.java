/*
 * Tests SyncClient's Ping and Sync commands and its cookie handling against a JDK HttpServer on a
 * free loopback port. Each test queues WBXML replies built by pingReply or syncReply. For each
 * request, answer records the query, cookie, content type and body in received, then sends back
 * the next queued reply. Tests check what SyncClient returned or threw, and what it wrote, by
 * reducing the recorded body to a token outline with outline. The server, account and client are
 * built once per class, and clear resets the queue, the record and setCookie before each test, so
 * each request consumes exactly one reply queued beforehand.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * ActiveSync commands sent through SyncClient to a local HTTP stand-in: the request each command
 * writes, and how SyncClient reads the reply, including its status codes.
 */
public class SyncClientCommandsTest {

    /** One request as the stand-in received it. */
    static final class Received {
        /**
         * Kept raw (undecoded), so the test compares the exact parameters SyncClient put in the
         * URL.
         */
        String query;
        String cookie;
        String contentType;
        byte[] body;
    }

    private static HttpServer server;
    /**
     * Polled once per request in arrival order; a concurrent queue because answer runs on the
     * server's threads, not the test thread.
     */
    private static final ConcurrentLinkedQueue<byte[]> replies = new ConcurrentLinkedQueue<>();
    /**
     * Guarded by synchronizing on the list itself, since the handler thread adds to it while the
     * test thread reads it.
     */
    private static final List<Received> received = new ArrayList<>();
    /**
     * When non-null, answer puts it as Set-Cookie on every reply it sends.
     */
    private static String setCookie;
    private static SyncClient client;

    @BeforeClass
    public static void startServer() throws Exception {
        HeadlessRms.install();
        // Port 0 lets the system pick a free port; a backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", SyncClientCommandsTest::answer);
        server.start();

        AccountSettings account = new AccountSettings();
        // Built after start so it carries the port actually bound.
        account.serverUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        // Domain-qualified, yet the Ping test expects User=alice in the query, so only the part
        // after the backslash goes into the URL.
        account.username = "DOMAIN\\alice";
        account.password = "secret";
        account.deviceId = "MlSt0123456789";
        account.deviceType = "BlackBerry";
        account.cellularConnectionParameters = ";deviceside=true";
        account.collections = new Vector();
        account.syncSchedule = new SyncSchedule();
        ConnectionManager.getInstance().configure(account);
        client = new SyncClient(account);
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @Before
    public void clear() {
        replies.clear();
        synchronized (received) {
            received.clear();
        }
        // Reset so a cookie left by one test cannot reach another's replies.
        setCookie = null;
    }

    private static void answer(HttpExchange exchange) throws IOException {
        Received r = new Received();
        r.query = exchange.getRequestURI().getRawQuery();
        r.cookie = exchange.getRequestHeaders().getFirst("Cookie");
        r.contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        // The body is read fully before any response is sent, so the whole request is captured.
        r.body = readAll(exchange.getRequestBody());
        synchronized (received) {
            received.add(r);
        }
        byte[] reply = replies.poll();
        exchange.getResponseHeaders().set("Content-Type", "application/vnd.ms-sync.wbxml");
        if (setCookie != null) {
            exchange.getResponseHeaders().set("Set-Cookie", setCookie);
        }
        // The length is given up front; replies are small byte arrays already complete.
        exchange.sendResponseHeaders(200, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    // ---- Ping ----

    @Test
    public void pingWritesHeartbeatAndFoldersAndReadsChangedFolders() throws Exception {
        // Status 2 with folders 5 and 7 listed as changed, matching the two collections asserted
        // below.
        replies.add(pingReply("2", "5", "7"));
        Vector folders = new Vector();
        folders.addElement(new String[] {"5", "Email"});
        folders.addElement(new String[] {"7", "Contacts"});

        SyncStatus status = client.ping(folders);

        assertTrue(status.getStatus());
        assertEquals(2, status.getCollections().length);
        assertEquals("7", status.getCollections()[1]);

        Received r = only();
        assertTrue(r.query, r.query.startsWith("User=alice&DeviceId=MlSt0123456789&DeviceType=BlackBerry&Cmd=Ping"));
        assertEquals("application/vnd.ms-sync.wbxml", r.contentType);
        WbxmlReader body = new WbxmlReader(new ByteArrayInputStream(r.body));
        // Read by ActiveSync Ping tokens: 5 Ping, 8=60 a 60-second heartbeat, 9 Folders, then per
        // folder 10 Folder, 11=Id and 12=Class.
        assertEquals("5 8=60 9 10 11=5 12=Email 10 11=7 12=Contacts", outline(body));
    }

    @Test
    public void pingStatusCodesMapToTheirFailures() {
        Vector folders = new Vector();
        folders.addElement(new String[] {"5", "Email"});

        replies.add(pingReply("1"));
        // Status 1 still yields a result (in ActiveSync, the heartbeat ran out with no changes),
        // just with getStatus false.
        assertTrue(!client.ping(folders).getStatus());

        // 3, 4 and 8 are retryable and end the ping without a result
        replies.add(pingReply("3"));
        assertNull(client.ping(folders));

        replies.add(pingReply("7"));
        try {
            client.ping(folders);
            fail("status 7 needs a folder sync");
        } catch (InvalidCollectionException expected) {
        }

        replies.add(pingReply("5"));
        try {
            client.ping(folders);
            fail("status 5 rejects the heartbeat");
        } catch (TextEntry expected) {
            // Status 5 is turned into a TextEntry whose message names the 60-second heartbeat the
            // request carried.
            assertTrue(expected.getMessage().indexOf("60 seconds") != -1);
        }

        replies.add(pingReply("99"));
        try {
            client.ping(folders);
            fail("unknown status");
        } catch (SyncException expected) {
            // A status outside the mapped ones ends as a SyncException that is not retryable.
            assertTrue(!expected.isRetryable());
        }
    }

    // ---- Sync ----

    @Test
    public void syncReadsNewKeyAndHandsServerItemsToTheSink() throws Exception {
        // Status 1, new key key-2, MoreAvailable and one Add and one Delete, which the sink should
        // see in that order.
        replies.add(syncReply("1", "key-2", true));
        SyncRequest request = new SyncRequest("Email", "key-1", "5", true, null, 3);
        final List<String> items = new ArrayList<>();
        request.setItemSink(new ItemSink() {
            public void handleAdded(String serverId, WbxmlReader reader) {
                items.add("add " + serverId);
            }

            public void handleModified(String serverId, WbxmlReader reader) {
                items.add("change " + serverId);
            }

            public void handleDeleted(String serverId) {
                items.add("delete " + serverId);
            }
        });

        // parseSyncResponse both sends the request and parses the reply, as only() below finds
        // exactly one request recorded.
        SessionState state = client.parseSyncResponse(request, new SyncCollection("Email", 0));

        assertEquals("key-2", state.getToken());
        assertEquals("[add 5:1, delete 5:2]", items.toString());
        assertTrue(state.isClosed()); // MoreAvailable
        // Sync > Collections > Collection > Class SyncKey CollectionId (2.5) ... Options > FilterType
        String request1 = outline(new WbxmlReader(new ByteArrayInputStream(only().body)));
        // Further on, 30 and 19 are DeletesAsMoves and GetChanges, 21=50 a window of 50 items, and
        // 24=3 the 3 given as SyncRequest's last argument.
        assertTrue(request1, request1.startsWith("5 28 15 16=Email 11=key-1 18=5 30 19 21=50 23 24=3"));
    }

    @Test
    public void syncStatusCodesMapToTheirFailures() {
        SyncCollection collection = new SyncCollection("Email", 0);

        // Without commands, syncReply closes Collection, Collections and Sync straight after
        // Status.
        replies.add(syncReply("3", "x", false));
        try {
            client.parseSyncResponse(new SyncRequest("Email", "k", "5", true, null, 3), collection);
            fail("status 3 is an invalid sync key");
        } catch (InvalidSyncKeyException expected) {
        }

        replies.add(syncReply("12", "x", false));
        try {
            client.parseSyncResponse(new SyncRequest("Email", "k", "5", true, null, 3), collection);
            fail("status 12 is an invalid collection");
        } catch (InvalidCollectionException expected) {
        }

        replies.add(syncReply("5", "x", false));
        try {
            client.parseSyncResponse(new SyncRequest("Email", "k", "5", true, null, 3), collection);
            fail("status 5 is a server error");
        } catch (SyncException expected) {
            assertTrue(expected.getMessage().indexOf("Server error.") != -1);
        }
    }

    // ---- cookies ----

    @Test
    public void cookiesSetByTheServerAreSentBack() throws Exception {
        Vector folders = new Vector();
        folders.addElement(new String[] {"5", "Email"});
        // The header carries attributes; the client must send back only the name=value pair.
        setCookie = "session=abc123; Path=/; HttpOnly";
        replies.add(pingReply("1"));
        client.ping(folders);
        setCookie = null;
        replies.add(pingReply("1"));
        client.ping(folders);
        synchronized (received) {
            // Index 1 is the second ping, whose reply set no cookie, so the value comes from what
            // the client kept from the first reply.
            assertEquals("session=abc123", received.get(1).cookie);
        }
    }

    // ---- helpers ----

    private static byte[] pingReply(String status, String... changed) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            WbxmlWriter w = new WbxmlWriter(out);
            // The high byte is the code page (0x0D, Ping) and the low byte the tag, so 0x0D05 is
            // Ping on that page.
            w.startElement(0x0D05); // Ping
            w.writeString(0x0D07, status);
            if (changed.length > 0) {
                w.startElement(0x0D09); // Folders
                for (String id : changed) {
                    w.writeString(0x0D0A, id);
                }
                w.endElement();
            }
            w.endElement();
            return out.toByteArray();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    private static byte[] syncReply(String status, String key, boolean withCommands) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            WbxmlWriter w = new WbxmlWriter(out);
            w.startElement(0x05); // Sync
            w.startElement(0x1C); // Collections
            w.startElement(0x0F); // Collection
            // Key, collection id and status sit directly inside Collection, as a real Sync reply
            // lays them out.
            w.writeString(0x0B, key);
            w.writeString(0x12, "5");
            w.writeString(0x0E, status);
            if (!withCommands) {
                w.endElement();
                w.endElement();
                w.endElement();
                return out.toByteArray();
            }
            // An empty element with no content, so it is written as a bare token rather than
            // started and ended.
            w.writeToken(0x14); // MoreAvailable
            w.startElement(0x16); // Commands
            w.startElement(0x07); // Add: ServerId, then ApplicationData
            w.writeString(0x0D, "5:1");
            // ApplicationData; 0x0214 switches to code page 2 (Email) for Subject.
            w.startElement(0x1D);
            w.writeString(0x0214, "Hello"); // Email:Subject
            w.endElement();
            w.endElement();
            w.startElement(0x09); // Delete
            w.writeString(0x0D, "5:2");
            w.endElement();
            // Closes ApplicationData's Add is done; these four close Commands, Collection,
            // Collections and Sync in turn.
            w.endElement();
            w.endElement();
            w.endElement();
            w.endElement();
            return out.toByteArray();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    private static Received only() {
        synchronized (received) {
            // Fails the test if SyncClient made more or fewer than one request.
            assertEquals(1, received.size());
            return received.get(0);
        }
    }

    /** Start tags by token (low byte), with "=text" for text content; end tags are left out. */
    private static String outline(WbxmlReader r) {
        StringBuilder b = new StringBuilder();
        while (r.advance()) {
            if (r.getNodeType() == 1) {
                // Masking with 0xff drops the code page, so 0x0D05 prints as 5 and 0x0214 as 20.
                b.append(b.length() == 0 ? "" : " ").append(r.getTagId() & 0xff);
            } else if (r.getNodeType() == 4) {
                b.append('=').append(r.getValue());
            }
        }
        return b.toString();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // read returns -1 at end of stream, which ends the loop; 0 cannot occur with a non-empty
        // buffer.
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
