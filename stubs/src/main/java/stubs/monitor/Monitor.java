// Stand-in for the Bramble monitor, the companion program on the phone that the client links to
// (package stubs.monitor, desktop run/test classpath only). It runs in the same JVM as the MIDlet
// under MicroEmulator. With --rms memory (as the README starts it) every suite's record stores are
// the same objects in one record store manager, so it reaches the client's stores by name as
// another suite would by vendor and suite name (the file manager reloads a store on each open, so
// the live link needs --rms memory).
//
// What it does, read off the client's IPC code (MonitorClient, ControlChannel, IpcSession):
// it creates the command channel store "BrambleMonitor"; a client posts Authenticate and then
// ChannelInitialisationRequest [appId, userId, request store, event store] there, and the monitor
// answers ChannelInitialisationSuccess (empty status = accepted) on the client's event store.
// After that it serves the client's request store: sinks, sources, listeners and connections,
// updates (the client's "unreadCount" and "wakeUp" sources), GetSources / GetSinks, and
// ChangesSince from its journal of the PIM lists. Its own source, the device's idle state, is a
// boolean pushed to every sink connected to it; setDeviceIdle changes it. As on a phone, the device
// turns idle when the user has not touched it for a while: 30 s (the system property
// bramble.monitor.idleAfter=<seconds>, 0 never) after it last woke or the last key or pointer press
// in the emulator's window, and a press wakes it.
package stubs.monitor;

import java.awt.AWTEvent;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.microedition.pim.PIM;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordListener;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.microemu.MIDletBridge;

public final class Monitor implements Runnable, RecordListener {
    public static final String CHANNEL = "BrambleMonitor";
    /** Id of the monitor's own source, the device's idle state. */
    public static final int IDLE_SOURCE = 10001;
    private static final int CHUNK = 50;

    private static Monitor running;

    /** One client's link: its stores and what it registered. */
    private static final class Session {
        final int id;
        final String appId;
        final RecordStore requests;
        final RecordStore events;
        boolean authenticated;

        Session(int id, String appId, RecordStore requests, RecordStore events) {
            this.id = id;
            this.appId = appId;
            this.requests = requests;
            this.events = events;
        }
    }

    private final Object wake = new Object();
    private boolean poked;
    private volatile boolean up;
    private RecordStore control;
    private String authenticatedUser;
    private final Map<Integer, Session> sessions = new HashMap<>();
    private final Map<Integer, Session> sinks = new HashMap<>();
    /** Sources the clients registered: id to {owner session, name}. */
    private final Map<Integer, Object[]> sources = new HashMap<>();
    /** Source id to the sink ids connected to it. */
    private final Map<Integer, List<Integer>> connections = new HashMap<>();
    private final long idleAfter = Long.getLong("bramble.monitor.idleAfter", 30L) * 1000L;
    private long awakeSince = System.currentTimeMillis();
    /** When the user last pressed a key or the pointer in the emulator's window. */
    private volatile long lastInput;
    private boolean deviceIdle;
    private int unreadCount = -1;
    private PimJournal contacts;
    private PimJournal events;

    /** Starts the monitor once per JVM, beside the MIDlet; it comes up when the emulator's RMS is there. */
    public static synchronized Monitor start() {
        if (running == null) {
            running = new Monitor();
            Thread t = new Thread(running, "Bramble monitor");
            t.setDaemon(true);
            t.start();
            if (!GraphicsEnvironment.isHeadless()) {
                final Monitor m = running;
                Toolkit.getDefaultToolkit().addAWTEventListener(e -> {
                    if (e.getID() == KeyEvent.KEY_PRESSED || e.getID() == MouseEvent.MOUSE_PRESSED) {
                        m.lastInput = System.currentTimeMillis();
                    }
                }, AWTEvent.KEY_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK);
            }
        }
        return running;
    }

    static void log(String message) {
        System.out.println("[monitor] " + message);
    }

    public boolean isUp() {
        return up;
    }

    public synchronized int getUnreadCount() {
        return unreadCount;
    }

    public synchronized boolean isDeviceIdle() {
        return deviceIdle;
    }

    /** The device goes idle or wakes; every sink connected to the idle source hears it. */
    public synchronized void setDeviceIdle(boolean idle) {
        if (!idle) {
            awakeSince = System.currentTimeMillis();
        }
        if (deviceIdle == idle) {
            return;
        }
        deviceIdle = idle;
        log("device " + (idle ? "idle" : "awake"));
        List<Integer> to = connections.get(IDLE_SOURCE);
        if (to != null) {
            for (Integer sink : to) {
                Session s = sinks.get(sink);
                if (s != null) {
                    send(s, new Wire.Obj("UpdateBoolean", s.id, IDLE_SOURCE, 1, idle));
                }
            }
        }
    }

    public void run() {
        while (control == null) {
            try {
                if (MIDletBridge.getMicroEmulator() != null && MIDletBridge.getRecordStoreManager() != null) {
                    control = RecordStore.openRecordStore(CHANNEL, true, RecordStore.AUTHMODE_ANY, true);
                }
            } catch (Exception e) {
                // the emulator's RMS is not ready yet
            }
            if (control == null) {
                pause(1); // up before the MIDlet looks for it
            }
        }
        control.addRecordListener(this);
        contacts = new PimJournal(PIM.CONTACT_LIST);
        events = new PimJournal(PIM.EVENT_LIST);
        up = true;
        log("up, command channel " + CHANNEL);
        while (true) {
            for (Wire.Obj m : drain(control)) {
                onControl(m);
            }
            for (Session s : sessionsNow()) {
                for (Wire.Obj m : drain(s.requests)) {
                    onRequest(s, m);
                }
            }
            contacts.scan();
            events.scan();
            synchronized (this) {
                if (lastInput > awakeSince) {
                    setDeviceIdle(false); // the user is at the device
                }
                if (idleAfter > 0 && !deviceIdle && System.currentTimeMillis() - awakeSince >= idleAfter) {
                    setDeviceIdle(true);
                }
            }
            synchronized (wake) {
                if (!poked) {
                    try {
                        wake.wait(1000);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                poked = false;
            }
        }
    }

    private synchronized List<Session> sessionsNow() {
        return new ArrayList<>(sessions.values());
    }

    /** Reads and deletes every record of the store, oldest first. */
    private List<Wire.Obj> drain(RecordStore store) {
        List<Wire.Obj> out = new ArrayList<>();
        try {
            List<Integer> ids = new ArrayList<>();
            for (RecordEnumeration en = store.enumerateRecords(null, null, false); en.hasNextElement();) {
                ids.add(en.nextRecordId());
            }
            Collections.sort(ids);
            for (int id : ids) {
                byte[] data = store.getRecord(id);
                store.deleteRecord(id);
                try {
                    Object o = Wire.read(new DataInputStream(new ByteArrayInputStream(data)));
                    if (o instanceof Wire.Obj) {
                        out.add((Wire.Obj) o);
                    }
                } catch (Exception e) {
                    log("unreadable record: " + e);
                }
            }
        } catch (RecordStoreException e) {
            // the client closed its store
        }
        return out;
    }

    private synchronized void onControl(Wire.Obj m) {
        switch (m.type) {
            case "Authenticate":
                authenticatedUser = m.s(2).length() > 0 ? m.s(2) : null;
                break;
            case "ChannelInitialisationRequest": {
                List<?> items = (List<?>) m.f[1];
                String appId = (String) items.get(0);
                try {
                    String vendor = MIDletBridge.getAppProperty("MIDlet-Vendor");
                    String suite = MIDletBridge.getAppProperty("MIDlet-Name");
                    RecordStore requests = RecordStore.openRecordStore((String) items.get(2), vendor, suite);
                    RecordStore eventStore = RecordStore.openRecordStore((String) items.get(3), vendor, suite);
                    Session s = new Session(m.i(0), appId, requests, eventStore);
                    String status = authenticatedUser == null ? "Not authenticated" : "";
                    if (authenticatedUser != null) {
                        sessions.put(s.id, s);
                        requests.addRecordListener(this);
                        log("channel " + s.id + " open for " + appId + ", user " + items.get(1));
                    }
                    authenticatedUser = null;
                    send(s, new Wire.Obj("ChannelInitialisationSuccess", s.id, status));
                } catch (RecordStoreException e) {
                    log("cannot open the channel stores of " + appId + ": " + e);
                }
                break;
            }
            case "ChannelTerminationRequest":
                drop(m.i(0));
                break;
            default:
                log("ignored on the command channel: " + m);
        }
    }

    private void drop(int id) {
        Session s = sessions.remove(id);
        if (s == null) {
            return;
        }
        sinks.values().removeIf(x -> x == s);
        sources.values().removeIf(x -> x[0] == s);
        log("channel " + id + " closed by " + s.appId);
    }

    private synchronized void onRequest(Session s, Wire.Obj m) {
        int h = m.i(0);
        switch (m.type) {
            case "Authenticate":
                s.authenticated = ((byte[]) m.f[3]).length > 0;
                log(s.appId + " authenticated as " + m.s(2) + " with a " + ((byte[]) m.f[3]).length + "-byte key for " + m.s(1));
                break;
            case "RegisterSink":
                sinks.put(m.i(1), s);
                break;
            case "DeregisterSink":
                sinks.remove(m.i(1));
                break;
            case "RegisterSource":
                sources.put(m.i(1), new Object[] {s, m.s(2)});
                break;
            case "DeregisterSource":
                sources.remove(m.i(1));
                break;
            case "AddListener":
            case "Connect":
                connect(m.i(1), m.type.equals("Connect") ? m.i(3) : m.i(2));
                if (m.i(1) == IDLE_SOURCE) {
                    send(s, new Wire.Obj("UpdateBoolean", h, IDLE_SOURCE, 1, deviceIdle));
                }
                break;
            case "RemoveListener":
            case "Disconnect": {
                List<Integer> to = connections.get(m.i(1));
                if (to != null) {
                    to.remove((Integer) (m.type.equals("Disconnect") ? m.i(3) : m.i(2)));
                }
                break;
            }
            case "GetSources": {
                List<Object> ids = new ArrayList<>();
                ids.add(IDLE_SOURCE);
                sources.forEach((id, v) -> {
                    if (v[0] != s) {
                        ids.add(id);
                    }
                });
                send(s, new Wire.Obj("VectorOfObservableIds", h, "", ids));
                break;
            }
            case "GetSinks":
                send(s, new Wire.Obj("VectorOfObserverIds", h, "", new ArrayList<Object>(sinks.keySet())));
                break;
            case "UpdateInt":
            case "UpdateBoolean":
            case "UpdateString":
                onUpdate(m);
                break;
            case "ChangesSince":
                changesSince(s, h, (Date) m.f[1], m.i(2));
                break;
            default:
                log("ignored from " + s.appId + ": " + m);
        }
    }

    private void connect(int source, int sink) {
        List<Integer> to = connections.computeIfAbsent(source, k -> new ArrayList<>());
        if (!to.contains(sink)) {
            to.add(sink);
        }
    }

    /** A client's source changed: the monitor acts on the ones it knows, and passes it on to the sinks connected to it. */
    private void onUpdate(Wire.Obj m) {
        Object[] source = sources.get(m.i(1));
        String name = source == null ? "?" : (String) source[1];
        if (name.equals("unreadCount") && m.type.equals("UpdateInt")) {
            unreadCount = m.i(3);
            log(((Session) source[0]).appId + ": " + unreadCount + " unread");
        } else if (name.equals("wakeUp") && Boolean.TRUE.equals(m.f[3])) {
            log(((Session) source[0]).appId + " asks to wake the device");
            setDeviceIdle(false);
        }
        List<Integer> to = connections.get(m.i(1));
        if (to != null) {
            for (Integer sink : to) {
                Session s = sinks.get(sink);
                if (s != null && s != (source == null ? null : source[0])) {
                    send(s, new Wire.Obj(m.type, s.id, m.f[1], m.f[2], m.f[3]));
                }
            }
        }
    }

    private void changesSince(Session s, int h, Date since, int listType) {
        PimJournal journal = listType == PIM.CONTACT_LIST ? contacts : listType == PIM.EVENT_LIST ? events : null;
        List<Object[]> changes = null;
        if (journal != null && s.authenticated) {
            journal.scan();
            changes = journal.since(since);
        }
        if (changes == null) {
            log("changes of list " + listType + " since " + since + " not available");
            send(s, new Wire.Obj("ChangesSinceUnavailable", h, "", since, 0));
            return;
        }
        log(changes.size() + " changes of list " + listType + " since " + since);
        send(s, new Wire.Obj("ChangesSinceStarted", h, "", new Date(), changes.size()));
        for (int i = 0; i < changes.size(); i += CHUNK) {
            List<Object> records = new ArrayList<>();
            for (Object[] c : changes.subList(i, Math.min(changes.size(), i + CHUNK))) {
                records.add(new Wire.Obj("ChangeRecord", c[0], c[1]));
            }
            send(s, new Wire.Obj("VectorOfChangeRecords", h, "", changes.size(), records));
        }
    }

    private void send(Session s, Wire.Obj m) {
        try {
            byte[] b = Wire.toBytes(m);
            s.events.addRecord(b, 0, b.length);
        } catch (Exception e) {
            log("cannot send " + m.type + " to " + s.appId + ": " + e);
            sessions.remove(s.id);
        }
    }

    private static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public void recordAdded(RecordStore store, int id) {
        synchronized (wake) {
            poked = true;
            wake.notify();
        }
    }

    public void recordChanged(RecordStore store, int id) {
    }

    public void recordDeleted(RecordStore store, int id) {
    }
}
