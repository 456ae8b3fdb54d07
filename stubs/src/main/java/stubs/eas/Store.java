/*
 * Stand-in for the Exchange server's mailbox store (part of the stand-in EAS server): users,
 * folders and items kept in memory, loaded from the data folder (users.txt, <user>/<Folder>/*.eml,
 * <user>/contacts.txt, <user>/calendar.txt), plus per-device sync and policy state. New .eml files
 * dropped into a user's mail folder directory, and new folders made in the user's directory (mail
 * folders beside the standard ones), are picked up while the server runs, and so are new .txt files
 * of contacts (as in contacts.txt) dropped into <user>/Contacts/: a contact of the same FileAs is
 * changed to the new one (as another device of the user changes it), any other is added.
 */
package stubs.eas;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** All state; every access holds the lock of the Store instance, and changes call notifyAll. */
final class Store {
    /**
     * Standard folders of every mailbox: server id, parent id, display name, EAS folder type. Any
     * other directory in the user's data folder becomes a mail folder after them.
     */
    static final String[][] FOLDERS = {{"1", "0", "Inbox", "2"}, {"2", "0", "Drafts", "3"}, {"3", "0", "Deleted Items", "4"},
        {"4", "0", "Sent Items", "5"}, {"5", "0", "Outbox", "6"}, {"6", "0", "Calendar", "8"}, {"7", "0", "Contacts", "9"},
        {"8", "0", "Projects", "12"}};
    static final String INBOX = "1", DELETED = "3", SENT = "4", CALENDAR = "6";
    /** 172 zero bytes: the UTC TIME_ZONE_INFORMATION blob. */
    static final String UTC_TZ = java.util.Base64.getEncoder().encodeToString(new byte[172]);

    final File dir;
    final Map<String, User> users = new LinkedHashMap<>();
    private long clock;
    private final Set<File> seen = new HashSet<>();

    static final class User {
        String name, password, display, email;
        final Map<String, String> opts = new HashMap<>();
        final Map<String, Folder> folders = new LinkedHashMap<>();
        final Map<String, Device> devices = new HashMap<>();
        final Set<String> wiped = new HashSet<>();
        int next;

        boolean flag(String k) { return opts.containsKey(k); }
    }

    static final class Folder {
        final String id, parent, name, type, cls;
        final Map<String, Item> items = new LinkedHashMap<>();

        Folder(String[] f) {
            id = f[0]; parent = f[1]; name = f[2]; type = f[3];
            cls = type.equals("8") ? "Calendar" : type.equals("9") ? "Contacts" : "Email";
        }
    }

    static final class Item {
        String id;
        Folder folder;
        long version;
        Mail mail; // Email items
        boolean read;
        Wbxml.Node flag; // Email:Flag as last set by a client
        Wbxml.Node data; // Contacts / Calendar: ApplicationData without the body
        String body = ""; // Contacts / Calendar body text
    }

    static final class Device {
        final String id;
        final Map<String, SyncState> sync = new HashMap<>();
        String policyKey, pendingKey;
        Wbxml.Node lastPing;
        Device(String id) { this.id = id; }
    }

    /** Sync keys of one collection on one device: each key names the item versions the client then held. */
    static final class SyncState {
        int counter;
        final Map<String, Map<String, Long>> snaps = new HashMap<>();
        String last;
        Set<String> supported;

        String issue(Map<String, Long> snap) {
            String key = String.valueOf(++counter);
            snaps.keySet().removeIf(k -> !k.equals(last));
            snaps.put(key, snap);
            last = key;
            return key;
        }
    }

    Store(File dir) throws IOException {
        this.dir = dir;
        File f = new File(dir, "users.txt");
        for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.trim().startsWith("#")) continue;
            String[] p = line.split("\\|", -1);
            if (p.length < 4) throw new IOException("users.txt: need user|password|display name|email[|options]: " + line);
            User u = new User();
            u.name = p[0].trim(); u.password = p[1].trim(); u.display = p[2].trim(); u.email = p[3].trim();
            if (p.length > 4) {
                for (String o : p[4].split(",")) {
                    if (o.trim().isEmpty()) continue;
                    int eq = o.indexOf('=');
                    u.opts.put((eq < 0 ? o : o.substring(0, eq)).trim().toLowerCase(Locale.ROOT), eq < 0 ? "" : o.substring(eq + 1).trim());
                }
            }
            for (String[] fd : FOLDERS) u.folders.put(fd[0], new Folder(fd));
            users.put(u.name.toLowerCase(Locale.ROOT), u);
            loadPim(new File(new File(dir, u.name), "contacts.txt"), u.folders.get("7"));
            loadPim(new File(new File(dir, u.name), "calendar.txt"), u.folders.get(CALENDAR));
        }
        poll();
    }

    /** Finds a user by login name ("DOMAIN\\user", "user" or the e-mail address). */
    User user(String login) {
        if (login == null) return null;
        String l = login.substring(login.indexOf('\\') + 1).toLowerCase(Locale.ROOT);
        if (users.containsKey(l)) return users.get(l);
        for (User u : users.values()) if (u.email.equalsIgnoreCase(l)) return u;
        return null;
    }

    /** The local user an address delivers to: the exact address, or user@<a local domain>. */
    User recipient(String addr) {
        for (User u : users.values()) if (u.email.equalsIgnoreCase(addr)) return u;
        int at = addr.indexOf('@');
        String local = addr.substring(0, at), dom = addr.substring(at + 1).replaceFirst(":\\d+$", "");
        boolean localDomain = dom.equals("localhost") || dom.equals("127.0.0.1");
        for (User u : users.values()) localDomain |= u.email.toLowerCase(Locale.ROOT).endsWith("@" + dom);
        if (!localDomain) return null;
        for (User u : users.values()) {
            if (u.name.equalsIgnoreCase(local) || u.email.toLowerCase(Locale.ROOT).startsWith(local + "@")) return u;
        }
        return null;
    }

    Device device(User u, String id) {
        return u.devices.computeIfAbsent(id == null ? "" : id, Device::new);
    }

    /** Adds an item to a folder with a fresh server id. */
    synchronized Item put(Folder f, Item it) {
        User owner = null;
        for (User u : users.values()) if (u.folders.get(f.id) == f) owner = u;
        it.id = f.id + ":" + (++owner.next);
        it.folder = f;
        f.items.put(it.id, it);
        touch(it);
        return it;
    }

    synchronized void touch(Item it) {
        it.version = ++clock;
        notifyAll();
    }

    synchronized void remove(Item it) {
        it.folder.items.remove(it.id);
        notifyAll();
    }

    synchronized Item move(Item it, Folder to) {
        remove(it);
        return put(to, it);
    }

    Item deliver(User u, String folderId, Mail m) {
        Item it = new Item();
        it.mail = m;
        it.read = folderId.equals(SENT);
        if (m.date == 0) m.date = System.currentTimeMillis();
        return put(u.folders.get(folderId), it);
    }

    /**
     * Adds new directories of data/<user>/ as mail folders and loads .eml files (and in Contacts
     * .txt files) not seen before from data/<user>/<Folder name>/ (called at start and by the poller).
     */
    synchronized void poll() {
        for (User u : users.values()) {
            File[] dirs = new File(dir, u.name).listFiles(File::isDirectory);
            if (dirs == null) dirs = new File[0];
            Arrays.sort(dirs);
            for (File d : dirs) {
                if (u.folders.values().stream().anyMatch(f -> f.name.equals(d.getName()))) continue;
                String id = String.valueOf(u.folders.size() + 1);
                u.folders.put(id, new Folder(new String[] {id, "0", d.getName(), "12"}));
                System.out.println("[eas] new folder " + d);
            }
            for (Folder f : u.folders.values()) {
                if (f.cls.equals("Calendar")) continue;
                String ext = f.cls.equals("Email") ? ".eml" : ".txt";
                File[] files = new File(new File(dir, u.name), f.name).listFiles((d, n) -> n.toLowerCase(Locale.ROOT).endsWith(ext));
                if (files == null) continue;
                Arrays.sort(files);
                for (File file : files) {
                    if (!seen.add(file)) continue;
                    try {
                        if (!f.cls.equals("Email")) {
                            loadPim(file, f);
                            System.out.println("[eas] loaded " + file);
                            continue;
                        }
                        Mail m = Mime.parse(Files.readAllBytes(file.toPath()));
                        if (m.date == 0) m.date = file.lastModified();
                        deliver(u, f.id, m);
                        System.out.println("[eas] loaded " + file);
                    } catch (IOException | RuntimeException e) {
                        System.err.println("[eas] cannot read " + file + ": " + e);
                    }
                }
            }
        }
    }

    /**
     * Reads blocks of "Tag: value" lines (tags of the Contacts/Contacts2 or Calendar page) into items;
     * a calendar "Recurrence: Type=1; Interval=1; ..." gives the Recurrence element with those children,
     * and each "Exception: ExceptionStartTime=...; Deleted=1" an Exception element in Exceptions.
     */
    private void loadPim(File src, Folder f) throws IOException {
        if (!src.exists()) return;
        List<String[]> block = new ArrayList<>();
        List<String> lines = new ArrayList<>(Files.readAllLines(src.toPath(), StandardCharsets.UTF_8));
        lines.add("");
        for (String line : lines) {
            if (line.trim().startsWith("#")) continue;
            if (line.trim().isEmpty()) {
                if (!block.isEmpty()) putOrChange(f, pimItem(f, block));
                block.clear();
                continue;
            }
            int c = line.indexOf(':');
            if (c < 0) throw new IOException(src + ": expected 'Tag: value': " + line);
            block.add(new String[] {line.substring(0, c).trim(), line.substring(c + 1).trim().replace("\\n", "\n")});
        }
    }

    /** Adds a contact or event, or changes the contact of the same FileAs to it. */
    private void putOrChange(Folder f, Item it) {
        String fileAs = it.data.text("FileAs");
        for (Item old : f.items.values()) {
            if (fileAs != null && fileAs.equals(old.data.text("FileAs"))) {
                old.data = it.data;
                old.body = it.body;
                touch(old);
                return;
            }
        }
        put(f, it);
    }

    private static Item pimItem(Folder f, List<String[]> block) {
        Item it = new Item();
        boolean cal = f.cls.equals("Calendar");
        Wbxml.Node d = it.data = new Wbxml.Node("AirSync:ApplicationData");
        String page = cal ? "Calendar:" : "Contacts:";
        Wbxml.Node attendees = null;
        for (String[] kv : block) {
            String k = kv[0], v = kv[1];
            if (k.equals("Body")) {
                it.body = v;
            } else if (k.equals("Categories") || k.equals("Children")) {
                Wbxml.Node c = d.add(page + k);
                for (String s : v.split(",")) c.add(k.equals("Children") ? "Child" : "Category", s.trim());
            } else if (cal && (k.equals("Recurrence") || k.equals("Exception"))) {
                Wbxml.Node r = k.equals("Recurrence") ? d.add("Calendar:Recurrence")
                    : (d.get("Exceptions") != null ? d.get("Exceptions") : d.add("Calendar:Exceptions")).add("Exception");
                for (String e : v.split(";")) r.add(e.substring(0, e.indexOf('=')).trim(), e.substring(e.indexOf('=') + 1).trim());
            } else if (cal && k.equals("Attendee")) {
                if (attendees == null) attendees = d.add("Calendar:Attendees");
                String[] a = v.split(";", 2);
                attendees.add("Attendee").add("Email", a[0].trim()).add("Name", a.length > 1 ? a[1].trim() : a[0].trim()).add("AttendeeType", "1");
            } else {
                d.add(k.indexOf(':') >= 0 ? k : (!cal && isContacts2(k) ? "Contacts2:" : page) + k, v);
            }
        }
        if (cal) {
            if (d.get("TimeZone") == null) d.kids.add(0, tag("Calendar:TimeZone", UTC_TZ));
            if (d.get("DtStamp") == null) d.add("Calendar:DtStamp", Mime.compact(System.currentTimeMillis()));
            if (d.get("UID") == null) d.add("Calendar:UID", "stub-" + Long.toHexString(System.nanoTime()));
            if (d.get("AllDayEvent") == null) d.add("Calendar:AllDayEvent", "0");
            if (d.get("BusyStatus") == null) d.add("Calendar:BusyStatus", "2");
            if (d.get("Sensitivity") == null) d.add("Calendar:Sensitivity", "0");
            if (d.get("MeetingStatus") == null) d.add("Calendar:MeetingStatus", attendees == null ? "0" : "1");
        }
        return it;
    }

    private static boolean isContacts2(String k) {
        return Arrays.asList("CustomerId", "GovernmentId", "IMAddress", "IMAddress2", "IMAddress3", "ManagerName",
            "CompanyMainPhone", "AccountName", "NickName", "MMS").contains(k);
    }

    static Wbxml.Node tag(String name, String text) {
        Wbxml.Node n = new Wbxml.Node(name);
        n.text = text;
        return n;
    }
}
