/*
 * Stand-in for the Exchange ActiveSync command handlers (part of the stand-in EAS server):
 * Settings, FolderSync, GetItemEstimate, Sync, Ping, SendMail/SmartReply/SmartForward,
 * ItemOperations, GetAttachment, MoveItems, MeetingResponse, Search (GAL) and Provision,
 * each answered from the mailbox state in Store.
 */
package stubs.eas;

import stubs.eas.EasServer.Ctx;
import stubs.eas.EasServer.Reply;
import stubs.eas.Store.Folder;
import stubs.eas.Store.Item;
import stubs.eas.Store.SyncState;
import stubs.eas.Store.User;
import stubs.eas.Wbxml.Node;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Answers ActiveSync commands from the shared Store, synchronizing on it around each read or
 * change, with less than a protocol server does: folders are only ever added, never updated or
 * deleted; FolderCreate, FolderUpdate, FolderDelete, ResolveRecipients, ValidateCert and any other
 * unlisted command get HTTP 501 when sent with a body; and sent mail reaches only local mailboxes.
 */
final class Commands {
    private Commands() {}

    static Reply run(String cmd, Ctx c) throws Exception {
        switch (cmd) {
            case "SendMail": case "SmartReply": case "SmartForward": return sendMail(cmd, c);
            case "GetAttachment": return getAttachment(c);
            case "ItemOperations": return itemOperations(c);
            case "Ping": return new Reply(ping(c));
            default: break;
        }
        // An empty Sync request is refused with HTTP 400 here, where the protocol has the server
        // repeat the device's previous Sync.
        if (c.req == null) return new Reply(400, "text/plain", ("missing WBXML body for " + cmd).getBytes(StandardCharsets.UTF_8));
        synchronized (c.srv.store) {
            switch (cmd) {
                case "Settings": return new Reply(settings(c));
                case "FolderSync": return new Reply(folderSync(c));
                case "GetItemEstimate": return new Reply(estimate(c));
                case "Sync": return new Reply(sync(c));
                case "MoveItems": return new Reply(moveItems(c));
                case "MeetingResponse": return new Reply(meetingResponse(c));
                case "Search": return new Reply(search(c));
                case "Provision": return new Reply(provision(c));
                default: return new Reply(501, "text/plain", ("not implemented: " + cmd).getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    // ---------------------------------------------------------------- Settings, FolderSync

    private static Node settings(Ctx c) {
        Node r = new Node("Settings:Settings").add("Status", "1");
        for (Node k : c.req.kids) {
            // Every requested setting is answered with Status 1 but only UserInformation carries
            // data, so an Oof Get, for example, returns no OofState, unlike a protocol server.
            Node o = r.add(k.local()).add("Status", "1");
            if (k.local().equals("UserInformation")) o.add("Get").add("EmailAddresses").add("SmtpAddress", c.user.email);
        }
        return r;
    }

    /** Folders are only ever added, in order: key k names the standard folders and the k-1 added after them. */
    private static Node folderSync(Ctx c) {
        String key = c.req.text("SyncKey");
        Node r = new Node("FolderHierarchy:FolderSync");
        int std = Store.FOLDERS.length, all = c.user.folders.size(), known = "0".equals(key) ? 0 : std + num(key, 0) - 1;
        if (!"0".equals(key) && (known < std || known > all)) return r.add("Status", "9");
        r.add("Status", "1").add("SyncKey", all - std + 1);
        Node ch = r.add("Changes");
        if ("0".equals(key)) c.dev.sync.clear(); // a new hierarchy invalidates the collections' sync keys
        ch.add("Count", all - known);
        int i = 0;
        for (Folder f : c.user.folders.values()) {
            if (i++ < known) continue;
            ch.add("Add").add("ServerId", f.id).add("ParentId", f.parent).add("DisplayName", f.name).add("Type", f.type);
        }
        return r;
    }

    // ---------------------------------------------------------------- GetItemEstimate, Sync

    /** Item ids and versions the client holds under a key; null when the key is unknown. */
    private static Map<String, Long> snapshot(Ctx c, String folder, String key) {
        if ("0".equals(key)) return new HashMap<>();
        SyncState st = c.dev.sync.get(folder);
        return st == null ? null : st.snaps.get(key);
    }

    /** Server changes since a snapshot: ids of items to add or change (oldest first), then "-id" for deletes. */
    private static List<String> changes(Folder f, Map<String, Long> snap) {
        List<Item> items = new ArrayList<>(f.items.values());
        items.sort((a, b) -> Long.compare(a.version, b.version));
        List<String> r = new ArrayList<>();
        for (Item it : items) if (!Long.valueOf(it.version).equals(snap.get(it.id))) r.add(it.id);
        for (String id : snap.keySet()) if (!f.items.containsKey(id)) r.add("-" + id);
        return r;
    }

    private static Node estimate(Ctx c) {
        Node r = new Node("GetItemEstimate:GetItemEstimate");
        Node cols = c.req.get("Collections");
        for (Node col : cols == null ? new ArrayList<Node>() : cols.all("Collection")) {
            String id = col.text("CollectionId");
            Node resp = r.add("Response");
            Folder f = c.user.folders.get(id);
            Map<String, Long> snap = f == null ? null : snapshot(c, id, col.text("SyncKey"));
            if (f == null || snap == null) {
                resp.add("Status", f == null ? "2" : "4");
                continue;
            }
            resp.add("Status", "1").add("Collection").add("CollectionId", id).add("Estimate", changes(f, snap).size());
        }
        return r;
    }

    /** What a request asked for the bodies (Options or ItemOperations Options). */
    static final class Opt {
        int type = 1;
        long trunc = -1;
        boolean mime;
        boolean legacy;
    }

    private static final int[] TRUNC_25 = {0, 4096, 5120, 7168, 10240, 20480, 51200, 102400};

    /**
     * FilterType and Conflict are not read, so every item in a folder is synced whatever date
     * filter the client asked for.
     */
    private static Opt options(Ctx c, Node o) {
        Opt p = new Opt();
        p.legacy = c.legacy;
        if (o == null) return p;
        Node bp = o.get("AirSyncBase:BodyPreference");
        if (bp != null) {
            p.legacy = false;
            p.type = num(bp.text("Type"), 1);
            p.trunc = num(bp.text("TruncationSize"), -1);
        } else if (o.get("MIMESupport") != null && !"0".equals(o.text("MIMESupport"))) {
            p.mime = true;
            int t = num(o.text("MIMETruncation"), 8);
            p.trunc = t >= 0 && t < TRUNC_25.length ? TRUNC_25[t] : -1;
        } else if (o.get("Truncation") != null) {
            int t = num(o.text("Truncation"), 8);
            p.trunc = t >= 0 && t < TRUNC_25.length ? TRUNC_25[t] : -1;
        }
        return p;
    }

    /**
     * Wait and HeartbeatInterval in a Sync request are not read, so the reply never holds open for
     * changes as a protocol server can.
     */
    private static Node sync(Ctx c) {
        Node r = new Node("AirSync:Sync");
        Node out = r.add("Collections");
        Node cols = c.req.get("Collections");
        int window0 = num(c.req.text("WindowSize"), 100);
        for (Node col : cols == null ? new ArrayList<Node>() : cols.all("Collection")) {
            String id = col.text("CollectionId"), key = col.text("SyncKey");
            Node o = out.add("Collection");
            if (col.get("Class") != null) o.add("Class", col.text("Class"));
            o.add("SyncKey", key).add("CollectionId", id);
            Folder f = c.user.folders.get(id);
            Map<String, Long> snap = f == null ? null : snapshot(c, id, key);
            if (f == null || snap == null) {
                o.add("Status", f == null ? "8" : "3");
                continue;
            }
            SyncState st = c.dev.sync.computeIfAbsent(id, x -> new SyncState());
            if ("0".equals(key)) {
                if (col.get("Supported") != null) {
                    st.supported = new HashSet<>();
                    for (Node s : col.get("Supported").kids) st.supported.add(s.name());
                }
                o.get("SyncKey").text = st.issue(snap);
                o.add("Status", "1");
                continue;
            }
            snap = new HashMap<>(snap);
            Opt opt = options(c, col.get("Options"));
            Node responses = new Node("Responses");
            Node cmds = col.get("Commands");
            for (Node k : cmds == null ? new ArrayList<Node>() : cmds.kids) {
                String sid = k.text("ServerId");
                Item it = sid == null ? null : f.items.get(sid);
                switch (k.local()) {
                    case "Add": {
                        Node a = responses.add("Add").add("ClientId", k.text("ClientId"));
                        if (f.cls.equals("Email") || k.get("ApplicationData") == null) { a.add("Status", "6"); break; }
                        it = new Item();
                        setPim(it, k.get("ApplicationData"), null);
                        c.srv.store.put(f, it);
                        snap.put(it.id, it.version);
                        a.add("ServerId", it.id).add("Status", "1");
                        break;
                    }
                    case "Change":
                        if (it == null || k.get("ApplicationData") == null) {
                            responses.add("Change").add("ServerId", sid).add("Status", "8");
                            break;
                        }
                        if (it.mail != null) setMail(it, k.get("ApplicationData"));
                        else setPim(it, k.get("ApplicationData"), st.supported);
                        c.srv.store.touch(it);
                        snap.put(it.id, it.version);
                        break;
                    case "Delete":
                    case "SoftDelete":
                        snap.remove(sid);
                        if (it == null) break;
                        if (it.mail != null && !f.id.equals(Store.DELETED) && !"0".equals(col.text("DeletesAsMoves"))) {
                            c.srv.store.move(it, c.user.folders.get(Store.DELETED));
                        } else {
                            c.srv.store.remove(it);
                        }
                        break;
                    case "Fetch": {
                        Node fr = responses.add("Fetch").add("ServerId", sid).add("Status", it == null ? "8" : "1");
                        if (it != null) fr.add(appData(c, it, opt, "AirSync:ApplicationData", false));
                        break;
                    }
                    default:
                        break;
                }
            }
            Node sc = new Node("Commands");
            boolean more = false;
            if (col.get("GetChanges") != null && !"0".equals(col.text("GetChanges"))) {
                List<String> ch = changes(f, snap);
                int window = Math.max(1, num(col.text("WindowSize"), window0));
                more = ch.size() > window;
                for (String cid : ch.subList(0, Math.min(window, ch.size()))) {
                    if (cid.startsWith("-")) {
                        sc.add("Delete").add("ServerId", cid.substring(1));
                        snap.remove(cid.substring(1));
                        continue;
                    }
                    Item it = f.items.get(cid);
                    boolean known = snap.containsKey(cid);
                    sc.add(known ? "Change" : "Add").add("ServerId", cid).add(appData(c, it, opt, "AirSync:ApplicationData", known));
                    snap.put(cid, it.version);
                }
            }
            o.get("SyncKey").text = st.issue(snap);
            o.add("Status", "1");
            if (more) o.add("MoreAvailable");
            if (!sc.kids.isEmpty()) o.add(sc);
            if (!responses.kids.isEmpty()) o.add(responses);
        }
        return r;
    }

    /** Applies a client change to a mail item: read state and follow-up flag. */
    private static void setMail(Item it, Node d) {
        // Only Read and Flag are applied; a Categories change sent by the client is dropped,
        // though the protocol lets clients change email categories.
        if (d.get("Read") != null) it.read = "1".equals(d.text("Read"));
        if (d.get("Flag") != null) it.flag = d.get("Flag").copy();
    }

    /** Stores contact / calendar data sent by a client; elements outside the client's Supported list are kept. */
    static void setPim(Item it, Node d, Set<String> supported) {
        Node n = new Node("AirSync:ApplicationData");
        String body = null;
        for (Node k : d.kids) {
            String l = k.local();
            if (k.name().equals("AirSyncBase:Body")) body = k.text("Data");
            else if (l.equals("Body") && k.kids.isEmpty()) body = k.text;
            else if (!l.equals("BodyTruncated") && !l.equals("BodySize") && !l.equals("NativeBodyType")) n.add(k.copy());
        }
        if (it.data != null && supported != null) {
            for (Node old : it.data.kids) if (!supported.contains(old.name()) && n.get(old.name()) == null) n.add(old.copy());
        }
        if (body != null || it.data == null) it.body = body == null ? "" : body;
        it.data = n;
    }

    /** Cuts text to at most max UTF-8 bytes (max < 0: no limit) and says whether it cut. */
    private static String cut(String s, long max, boolean[] cutOut) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        cutOut[0] = max >= 0 && b.length > max;
        if (!cutOut[0]) return s;
        int n = (int) max;
        while (n > 0 && (b[n] & 0xC0) == 0x80) n--;
        return new String(b, 0, n, StandardCharsets.UTF_8);
    }

    /** The item's ApplicationData (or ItemOperations Properties) as the client asked for it. */
    static Node appData(Ctx c, Item it, Opt opt, String tag, boolean changeOnly) {
        Node d = new Node(tag);
        if (it.mail == null) {
            for (Node k : it.data.kids) d.add(k.copy());
            if (!it.body.isEmpty()) body(d, it.body, 1, opt, it.folder.cls.equals("Calendar") ? "Calendar:" : "Contacts:");
            return d;
        }
        Mail m = it.mail;
        if (changeOnly) {
            d.add("Email:Read", it.read ? "1" : "0");
            if (!opt.legacy) d.add(it.flag != null ? it.flag.copy() : new Node("Email:Flag"));
            return d;
        }
        d.add("Email:To", m.to);
        if (!m.cc.isEmpty()) d.add("Email:Cc", m.cc);
        d.add("Email:From", m.from).add("Email:Subject", m.subject);
        if (m.replyTo != null) d.add("Email:ReplyTo", m.replyTo);
        d.add("Email:DateReceived", Mime.iso(m.date)).add("Email:DisplayTo", displayNames(m.to))
            .add("Email:ThreadTopic", m.subject.replaceFirst("(?i)^((re|fw|fwd|aw|wg):\\s*)+", ""))
            .add("Email:Importance", m.importance).add("Email:Read", it.read ? "1" : "0");
        if (!m.atts.isEmpty()) {
            Node as = d.add(opt.legacy ? "Email:Attachments" : "AirSyncBase:Attachments");
            for (int i = 0; i < m.atts.size(); i++) {
                Mail.Att a = m.atts.get(i);
                String ref = it.id + ":" + i;
                if (opt.legacy) as.add("Attachment").add("DisplayName", a.name).add("AttName", ref).add("AttSize", a.data.length).add("AttMethod", "1");
                else as.add("Attachment").add("DisplayName", a.name).add("FileReference", ref).add("Method", "1").add("EstimatedDataSize", a.data.length);
            }
        }
        if (opt.mime && opt.legacy) {
            boolean[] t = new boolean[1];
            String mime = new String(m.raw, StandardCharsets.UTF_8);
            String data = cut(mime, opt.trunc, t);
            d.add("Email:MIMETruncated", t[0] ? "1" : "0").add("Email:MIMESize", m.raw.length).add("Email:MIMEData", data);
        } else if (opt.type == 4 && !opt.legacy) {
            body(d, new String(m.raw, StandardCharsets.UTF_8), 4, opt, null);
        } else if (opt.type == 2 && m.html != null) {
            body(d, m.html, 2, opt, null);
        } else {
            // A BodyPreference Type of 3 also lands here and gets plain text marked Type 1, where
            // a protocol server returns RTF.
            body(d, m.plain(), 1, opt, "Email:");
        }
        d.add("Email:MessageClass", m.meeting != null ? "IPM.Schedule.Meeting.Request" : "IPM.Note");
        if (m.meeting != null) {
            Mail.Meeting mt = m.meeting;
            d.add("Email:MeetingRequest").add("AllDayEvent", mt.allDay ? "1" : "0").add("StartTime", Mime.iso(mt.start))
                .add("DtStamp", Mime.iso(m.date)).add("EndTime", Mime.iso(mt.end)).add("InstanceType", "0")
                .add("Location", mt.location).add("Organizer", mt.organizer.isEmpty() ? m.from : mt.organizer)
                .add("ResponseRequested", "1").add("Sensitivity", "0").add("Calendar:BusyStatus", "2")
                .add("Email:TimeZone", Store.UTC_TZ).add("Email:GlobalObjId", globalObjId(mt.uid));
        }
        d.add("Email:InternetCPID", "65001");
        if (!opt.legacy) {
            d.add(it.flag != null ? it.flag.copy() : new Node("Email:Flag"));
            d.add("Email:ContentClass", "urn:content-classes:message");
            d.add("AirSyncBase:NativeBodyType", m.html != null && m.text == null ? "2" : "1");
        }
        return d;
    }

    /**
     * The base64 GlobalObjId (MS-ASEMAIL) of a meeting with an iCalendar UID: the Outlook
     * GlobalObjectId (MS-OXOCAL PidLidGlobalObjectId) whose data is "vCal-Uid", 1, the UID and a 0.
     */
    static String globalObjId(String uid) {
        byte[] id = {0x04, 0x00, 0x00, 0x00, (byte) 0x82, 0x00, (byte) 0xE0, 0x00, 0x74, (byte) 0xC5, (byte) 0xB7, 0x10,
            0x1A, (byte) 0x82, (byte) 0xE0, 0x08};
        byte[] u = uid.getBytes(StandardCharsets.UTF_8);
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(40 + 12 + u.length + 1).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put(id).putInt(0).putLong(0).putLong(0).putInt(12 + u.length + 1);
        b.put("vCal-Uid".getBytes(StandardCharsets.US_ASCII)).putInt(1).put(u).put((byte) 0);
        return Base64.getEncoder().encodeToString(b.array());
    }

    /** Adds a body: AirSyncBase:Body for 12.x, or the page's own Body / BodyTruncated for 2.5. */
    private static void body(Node d, String text, int type, Opt opt, String legacyPage) {
        boolean[] t = new boolean[1];
        String data = cut(text, opt.trunc, t);
        if (opt.legacy && legacyPage != null) {
            d.add(legacyPage + "BodyTruncated", t[0] ? "1" : "0").add(legacyPage + "Body", data);
            return;
        }
        Node b = d.add("AirSyncBase:Body").add("Type", type).add("EstimatedDataSize", text.getBytes(StandardCharsets.UTF_8).length);
        if (t[0]) b.add("Truncated", "1");
        b.add("Data", data);
    }

    private static String displayNames(String addrs) {
        StringBuilder sb = new StringBuilder();
        for (String a : addrs.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)")) {
            String n = a.replaceAll("<[^>]*>", "").replace("\"", "").trim();
            if (n.isEmpty()) n = a.replaceAll("[<>\\s]", "");
            if (n.isEmpty()) continue;
            if (sb.length() > 0) sb.append("; ");
            sb.append(n);
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------- Ping

    private static boolean pending(Ctx c, Folder f) {
        SyncState st = c.dev.sync.get(f.id);
        Map<String, Long> snap = st == null || st.last == null ? null : st.snaps.get(st.last);
        return snap != null && !changes(f, snap).isEmpty();
    }

    private static Node ping(Ctx c) throws InterruptedException {
        Store store = c.srv.store;
        Node r = new Node("Ping:Ping");
        synchronized (store) {
            Node req = c.req != null ? c.req : c.dev.lastPing;
            if (req == null) return r.add("Status", "3");
            c.dev.lastPing = req;
            int hb = num(req.text("HeartbeatInterval"), 60);
            List<Folder> watched = new ArrayList<>();
            for (Node f : req.get("Folders") == null ? new ArrayList<Node>() : req.get("Folders").all("Folder")) {
                Folder fo = c.user.folders.get(f.text("Id"));
                if (fo == null) return r.add("Status", "7");
                watched.add(fo);
            }
            // Any heartbeat is accepted and capped at srv.heartbeatCap instead of drawing Status 5
            // with the allowed limit, as the protocol specifies when out of range; the wait then
            // ends 5 s early and is never under 1 s, e.g. hb 480 with a cap of 900 waits 475 s.
            long deadline = System.currentTimeMillis() + Math.max(1000, Math.min(hb, c.srv.heartbeatCap) * 1000L - 5000);
            while (true) {
                List<Folder> changed = new ArrayList<>();
                for (Folder f : watched) if (pending(c, f)) changed.add(f);
                if (!changed.isEmpty()) {
                    Node fs = r.add("Status", "2").add("Folders");
                    for (Folder f : changed) fs.add("Folder", f.id);
                    return r;
                }
                long left = deadline - System.currentTimeMillis();
                if (left <= 0 || Thread.currentThread().isInterrupted()) return r.add("Status", "1");
                store.wait(left);
            }
        }
    }

    // ---------------------------------------------------------------- SendMail, SmartReply, SmartForward

    private static Reply sendMail(String cmd, Ctx c) {
        Store store = c.srv.store;
        Mail m = Mime.parse(c.body);
        long now = System.currentTimeMillis();
        synchronized (store) {
            User u = c.user;
            if (m.from.isEmpty()) m.from = "\"" + u.display + "\" <" + u.email + ">";
            boolean composed = false;
            Folder of = u.folders.get(c.q.getOrDefault("CollectionId", ""));
            Item orig = of == null ? null : of.items.get(c.q.getOrDefault("ItemId", ""));
            if (!cmd.equals("SendMail") && orig != null && orig.mail != null) {
                Mail o = orig.mail;
                // The original's text goes below the client's own, which ends with the client's
                // "-----Original Message-----" header block; the server adds no header of its own.
                m.text = m.plain() + o.plain();
                m.html = null;
                if (cmd.equals("SmartForward")) m.atts.addAll(o.atts);
                composed = true;
            }
            m.date = now;
            if (composed) m.raw = Mime.write(m);
            Set<String> rcpt = new LinkedHashSet<>();
            rcpt.addAll(Mime.addresses(m.to));
            rcpt.addAll(Mime.addresses(m.cc));
            rcpt.addAll(Mime.addresses(m.bcc));
            Set<User> done = new HashSet<>();
            for (String a : rcpt) {
                User to = store.recipient(a);
                if (to == null) {
                    // Addresses without a local mailbox are only logged; nothing is relayed out or
                    // returned as a bounce.
                    System.out.println("[eas] " + cmd + ": no local mailbox for " + a + ", not delivered");
                } else if (done.add(to)) {
                    Mail copy = Mime.parse(Mime.withoutBcc(m.raw));
                    copy.date = now;
                    store.deliver(to, Store.INBOX, copy);
                    System.out.println("[eas] " + cmd + ": delivered \"" + m.subject + "\" to " + to.name);
                }
            }
            if ("T".equalsIgnoreCase(c.q.get("SaveInSent"))) store.deliver(u, Store.SENT, Mime.parse(m.raw)).mail.date = now;
        }
        return new Reply(200, null, null);
    }

    // ---------------------------------------------------------------- ItemOperations, GetAttachment

    private static Mail.Att attachment(User u, String ref) {
        int i = ref == null ? -1 : ref.lastIndexOf(':');
        if (i < 0) return null;
        Folder f = u.folders.get(ref.substring(0, ref.indexOf(':')));
        Item it = f == null ? null : f.items.get(ref.substring(0, i));
        int n = num(ref.substring(i + 1), -1);
        return it == null || it.mail == null || n < 0 || n >= it.mail.atts.size() ? null : it.mail.atts.get(n);
    }

    private static Reply getAttachment(Ctx c) {
        Mail.Att a;
        synchronized (c.srv.store) { a = attachment(c.user, c.q.get("AttachmentName")); }
        if (a == null) return new Reply(404, "text/plain", "no such attachment\n".getBytes(StandardCharsets.UTF_8));
        return new Reply(200, a.type, a.data);
    }

    private static Reply itemOperations(Ctx c) {
        if (c.req == null) return new Reply(400, "text/plain", "missing WBXML body".getBytes(StandardCharsets.UTF_8));
        boolean multi = "T".equalsIgnoreCase(c.ex.getRequestHeaders().getFirst("MS-ASAcceptMultiPart"));
        List<byte[]> parts = new ArrayList<>();
        Node r = new Node("ItemOperations:ItemOperations").add("Status", "1");
        Node resp = r.add("Response");
        synchronized (c.srv.store) {
            // Only Fetch operations are answered; EmptyFolderContents and Move get no entry in the
            // response, though the protocol defines both for ItemOperations.
            for (Node f : c.req.all("Fetch")) {
                Node o = resp.add("Fetch");
                String ref = f.text("AirSyncBase:FileReference");
                if (ref != null) {
                    Mail.Att a = attachment(c.user, ref);
                    o.add("Status", a == null ? "15" : "1").add("AirSyncBase:FileReference", ref);
                    if (a == null) continue;
                    Node p = o.add("ItemOperations:Properties").add("AirSyncBase:ContentType", a.type);
                    if (multi) {
                        parts.add(a.data);
                        p.add("ItemOperations:Part", parts.size());
                    } else {
                        p.add("ItemOperations:Data", Base64.getEncoder().encodeToString(a.data));
                    }
                    continue;
                }
                String cid = f.text("CollectionId"), sid = f.text("ServerId");
                Folder fo = cid == null ? null : c.user.folders.get(cid);
                Item it = fo == null || sid == null ? null : fo.items.get(sid);
                o.add("Status", it == null ? "6" : "1").add("AirSync:CollectionId", cid).add("AirSync:ServerId", sid);
                if (it == null) continue;
                o.add("AirSync:Class", fo.cls);
                Opt opt = options(c, f.get("Options"));
                opt.legacy = false;
                Node props = appData(c, it, opt, "ItemOperations:Properties", false);
                Node body = props.get("AirSyncBase:Body");
                if (multi && body != null && body.get("Data") != null) {
                    Node data = body.get("Data");
                    body.kids.remove(data);
                    parts.add(data.text.getBytes(StandardCharsets.UTF_8));
                    body.add("ItemOperations:Part", parts.size());
                }
                o.add(props);
            }
        }
        if (!multi) return new Reply(r);
        parts.add(0, Wbxml.encode(r));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int offset = 4 + 8 * parts.size();
        le(out, parts.size());
        for (byte[] p : parts) {
            le(out, offset);
            le(out, p.length);
            offset += p.length;
        }
        for (byte[] p : parts) out.write(p, 0, p.length);
        Reply rep = new Reply(200, "application/vnd.ms-sync.multipart", out.toByteArray());
        rep.tree = r;
        return rep;
    }

    private static void le(ByteArrayOutputStream out, int v) {
        for (int i = 0; i < 4; i++) out.write(v >>> (8 * i));
    }

    // ---------------------------------------------------------------- MoveItems, MeetingResponse, Search

    private static Node moveItems(Ctx c) {
        Node r = new Node("Move:MoveItems");
        for (Node mv : c.req.all("Move")) {
            String src = mv.text("SrcMsgId");
            Node resp = r.add("Response").add("SrcMsgId", src);
            Folder from = c.user.folders.get(mv.text("SrcFldId")), to = c.user.folders.get(mv.text("DstFldId"));
            Item it = from == null || src == null ? null : from.items.get(src);
            String st = from == null || it == null ? "1" : to == null ? "2" : from == to ? "4" : !from.cls.equals(to.cls) ? "5" : "3";
            resp.add("Status", st);
            if (st.equals("3")) resp.add("DstMsgId", c.srv.store.move(it, to).id);
        }
        return r;
    }

    private static Node meetingResponse(Ctx c) {
        Node r = new Node("MeetingResponse:MeetingResponse");
        Folder cal = c.user.folders.get(Store.CALENDAR);
        for (Node rq : c.req.all("Request")) {
            String rid = rq.text("RequestId"), answer = rq.text("UserResponse");
            Node res = r.add("Result").add("RequestId", rid);
            Folder f = c.user.folders.get(rq.text("CollectionId") == null ? Store.INBOX : rq.text("CollectionId"));
            Item req = f == null || rid == null ? null : f.items.get(rid);
            Mail.Meeting mt = req == null || req.mail == null ? null : req.mail.meeting;
            if (mt == null || !("1".equals(answer) || "2".equals(answer) || "3".equals(answer))) {
                res.add("Status", "2");
                continue;
            }
            Item ev = null;
            for (Item e : cal.items.values()) if (mt.uid.equals(e.data.text("UID"))) ev = e;
            if (answer.equals("3")) {
                if (ev != null) c.srv.store.remove(ev);
                res.add("Status", "1");
                continue;
            }
            Node d = new Node("AirSync:ApplicationData").add("Calendar:TimeZone", Store.UTC_TZ)
                .add("Calendar:AllDayEvent", mt.allDay ? "1" : "0").add("Calendar:BusyStatus", answer.equals("1") ? "2" : "1")
                .add("Calendar:DtStamp", Mime.compact(System.currentTimeMillis())).add("Calendar:EndTime", Mime.compact(mt.end))
                .add("Calendar:Location", mt.location).add("Calendar:MeetingStatus", "3")
                .add("Calendar:OrganizerEmail", String.join(",", Mime.addresses(mt.organizer.isEmpty() ? req.mail.from : mt.organizer)))
                .add("Calendar:Sensitivity", "0").add("Calendar:Subject", mt.subject.isEmpty() ? req.mail.subject : mt.subject)
                .add("Calendar:StartTime", Mime.compact(mt.start)).add("Calendar:UID", mt.uid);
            if (ev == null) {
                ev = new Item();
                setPim(ev, d, null);
                ev.body = req.mail.plain();
                c.srv.store.put(cal, ev);
            } else {
                setPim(ev, d, null);
                c.srv.store.touch(ev);
            }
            res.add("Status", "1").add("CalendarId", ev.id);
        }
        return r;
    }

    private static Node search(Ctx c) {
        Node r = new Node("Search:Search");
        Node store = c.req.get("Store");
        // Only the GAL store is searched; a Mailbox or DocumentLibrary search gets store Status 3
        // rather than results.
        if (store == null || !"GAL".equalsIgnoreCase(store.text("Name"))) {
            r.add("Status", "1").add("Response").add("Store").add("Status", "3");
            return r;
        }
        String q = store.text("Query") == null ? "" : store.text("Query").trim().toLowerCase(Locale.ROOT);
        int from = 0, to = 99;
        String range = store.get("Options") == null ? null : store.get("Options").text("Range");
        if (range != null && range.indexOf('-') > 0) {
            from = num(range.substring(0, range.indexOf('-')), 0);
            to = num(range.substring(range.indexOf('-') + 1), 99);
        }
        List<User> hits = new ArrayList<>();
        for (User u : c.srv.store.users.values()) {
            String all = (u.name + " " + u.display + " " + u.email + " " + u.opts.getOrDefault("company", "")).toLowerCase(Locale.ROOT);
            if (!q.isEmpty() && (" " + all).contains(" " + q) || all.contains(q) && q.length() > 2) hits.add(u);
        }
        Node st = r.add("Status", "1").add("Response").add("Store").add("Status", "1");
        int n = 0;
        for (int i = from; i < hits.size() && i <= to; i++, n++) {
            User u = hits.get(i);
            String[] names = u.display.split(" ", 2);
            st.add("Result").add("Properties").add("GAL:DisplayName", u.display)
                .add("GAL:Phone", u.opts.get("phone")).add("GAL:Office", u.opts.get("office")).add("GAL:Title", u.opts.get("title"))
                .add("GAL:Company", u.opts.get("company")).add("GAL:Alias", u.name).add("GAL:FirstName", names[0])
                .add("GAL:LastName", names.length > 1 ? names[1] : null).add("GAL:HomePhone", u.opts.get("homephone"))
                .add("GAL:MobilePhone", u.opts.get("mobile")).add("GAL:EmailAddress", u.email);
        }
        if (n > 0) st.add("Range", from + "-" + (from + n - 1));
        st.add("Total", hits.size());
        return r;
    }

    // ---------------------------------------------------------------- Provision

    /**
     * HTTP 449 is due while the user has a policy (or a pending remote wipe) the device has not
     * acknowledged, and (MS-ASPROV) for any request whose X-MS-PolicyKey is missing or not the current key.
     */
    static boolean mustProvision(Ctx c, String key) {
        synchronized (c.srv.store) {
            User u = c.user;
            boolean wipe = u.flag("wipe") && !u.wiped.contains(c.dev.id);
            if (wipe) return true;
            if (!u.flag("policy")) return false;
            return c.dev.policyKey == null || !c.dev.policyKey.equals(key);
        }
    }

    private static Node provision(Ctx c) {
        User u = c.user;
        Node r = new Node("Provision:Provision");
        Node wipeAck = c.req.get("RemoteWipe");
        if (wipeAck != null && u.flag("wipe")) {
            u.wiped.add(c.dev.id);
            c.dev.sync.clear();
            c.dev.policyKey = null;
            System.out.println("[eas] device " + c.dev.id + " of " + u.name + " acknowledged the remote wipe");
        }
        r.add("Status", "1");
        if (u.flag("wipe") && !u.wiped.contains(c.dev.id)) {
            r.add("RemoteWipe");
            return r;
        }
        Node pols = c.req.get("Policies");
        Node pol = pols == null ? null : pols.get("Policy");
        if (pol == null) return r;
        String type = pol.text("PolicyType"), key = pol.text("PolicyKey");
        Node p = r.add("Policies").add("Policy").add("PolicyType", type);
        boolean xml = "MS-WAP-Provisioning-XML".equals(type);
        if (!xml && !"MS-EAS-Provisioning-WBXML".equals(type)) {
            p.add("Status", "3");
            return r;
        }
        if (key == null) {
            c.dev.pendingKey = String.valueOf(ThreadLocalRandom.current().nextInt(1, Integer.MAX_VALUE));
            p.add("Status", "1").add("PolicyKey", c.dev.pendingKey);
            boolean pw = u.flag("policy");
            int len = num(u.opts.get("pinlength"), 4), lock = num(u.opts.get("locktime"), 900), fails = num(u.opts.get("wipeafter"), 8);
            boolean alnum = "1".equals(u.opts.get("alnum"));
            if (xml) {
                p.add("Data", "<wap-provisioningdoc><characteristic type=\"SecurityPolicy\"><parm name=\"4131\" value=\""
                    + (pw ? "0" : "1") + "\"/><parm name=\"4133\" value=\"1\"/></characteristic><characteristic type=\"Registry\">"
                    + "<characteristic type=\"HKLM\\Comm\\Security\\Policy\\LASSD\\AE\\{50C13377-C66D-400C-889E-C316FC4AB374}\">"
                    + "<parm name=\"AEFrequencyType\" value=\"1\"/><parm name=\"AEFrequencyValue\" value=\"" + Math.max(1, lock / 60)
                    + "\"/></characteristic><characteristic type=\"HKLM\\Comm\\Security\\Policy\\LASSD\"><parm name=\"DeviceWipeThreshold\""
                    + " value=\"" + fails + "\"/></characteristic><characteristic type=\"HKLM\\Comm\\Security\\Policy\\LASSD\\LAP\\lap_pw\">"
                    + "<parm name=\"MinimumPasswordLength\" value=\"" + len + "\"/><parm name=\"PasswordComplexity\" value=\""
                    + (alnum ? "0" : "2") + "\"/></characteristic></characteristic></wap-provisioningdoc>");
            } else {
                p.add("Data").add("EASProvisionDoc").add("DevicePasswordEnabled", pw ? "1" : "0")
                    .add("AlphanumericDevicePasswordRequired", alnum ? "1" : "0").add("AttachmentsEnabled", "1")
                    .add("MinDevicePasswordLength", len).add("MaxInactivityTimeDeviceLock", lock)
                    .add("MaxDevicePasswordFailedAttempts", fails).add("AllowSimpleDevicePassword", "1")
                    .add("DevicePasswordExpiration", "0").add("DevicePasswordHistory", "0").add("RequireDeviceEncryption", "0");
            }
        } else if (key.equals(c.dev.pendingKey) || key.equals(c.dev.policyKey)) {
            if (!key.equals(c.dev.policyKey)) c.dev.policyKey = String.valueOf(ThreadLocalRandom.current().nextInt(1, Integer.MAX_VALUE));
            c.dev.pendingKey = null;
            p.add("Status", "1").add("PolicyKey", c.dev.policyKey);
        } else {
            p.add("Status", "5");
        }
        return r;
    }

    static int num(String s, int dflt) {
        try {
            return s == null ? dflt : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }
}
