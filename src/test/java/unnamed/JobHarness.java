package unnamed;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import javax.microedition.lcdui.Displayable;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.EventList;
import javax.microedition.pim.PIM;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.cldc.file.FileSystem;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.ui.CommandUI;
import org.microemu.device.ui.DisplayableUI;
import org.microemu.microedition.ImplFactory;

import com.melreno.bramble.BrambleMidlet;

import stubs.eas.EasServer;
import stubs.host.PhoneClassLoader;
import stubs.host.PhoneHttpConnection;

/**
 * Test helper for the job tests: one phone run of the app's engine, headless. It brings up RMS in
 * memory (HeadlessRms), the phone-like HTTP connection in MicroEmulator's GCF, the JSR-75 PIM
 * stand-in and the EAS stand-in server in-process (free port, mailboxes from stubs/data), stores
 * the account as the setup wizard does and starts the sync service as AppController.initialise
 * does. The app's statics live as long as the JVM, so use one harness per test class (surefire
 * gives each test class its own JVM).
 */
final class JobHarness {

    /** Generous: the engine's state thread runs at the lowest priority on a busy machine. */
    static final long TIMEOUT_MS = 120000;

    final EasServer eas;
    ConfigStore appData;
    AirSyncService service;
    final Status status = new Status();
    /** The launched MIDlet's JAD properties (getAppProperty) over those of src/main/jad/bramble.jad. */
    final Map<String, String> jad = new LinkedHashMap<>();

    private JobHarness(EasServer eas) {
        this.eas = eas;
    }

    /** The stand-in's mailboxes (read only): stubs/data beside the midlet module (surefire runs in midlet/). */
    static File data() {
        File data = new File("../stubs/data");
        return data.isDirectory() ? data : new File("stubs/data");
    }

    static JobHarness start() throws IOException {
        return start(data());
    }

    /** With the mailboxes in data (a copy, where a test drops new mail). */
    static JobHarness start(File data) throws IOException {
        return start(data, 0);
    }

    /** On a phone whose record stores hold at most bytesPerStore bytes each (0: no limit). */
    static JobHarness start(File data, int bytesPerStore) throws IOException {
        if (bytesPerStore > 0) {
            HeadlessRms.install(bytesPerStore);
        } else {
            HeadlessRms.install();
        }
        PhoneHttpConnection.Factory http = new PhoneHttpConnection.Factory();
        ImplFactory.registerGCF("http", http);
        ImplFactory.registerGCF("https", http);
        return new JobHarness(EasServer.start(0, data));
    }

    /**
     * Stores the account as the setup wizard does: network plan TCP (NetworkConfigScreen, then
     * ConnectionManager.configure), server without SSL, user without domain, password and e-mail
     * (ServerConfigScreen.save), the email collection checked (SyncSettingsForm.save), then
     * ConfigStore.saveConfig.
     */
    ConfigStore storeAccount(String user, String password, String email) {
        ConfigStore cs = new ConfigStore();
        cs.config.cellularConnectionParameters = ";deviceside=true";
        cs.config.wifiPreference = 0;
        ConnectionManager.getInstance().configure(cs.config);
        cs.config.emailAddress = email;
        cs.config.username = "\\" + user;
        cs.config.password = password;
        cs.config.serverUrl = "http://127.0.0.1:" + eas.port();
        cs.config.autoDiscoveryInUse = false;
        cs.config.findCollectionByType(0).setActive(true);
        cs.saveConfig();
        return cs;
    }

    /**
     * The start as BrambleMidlet and AppController run it: the stored configuration, the PIM
     * lists, the service started, saved settings passed on to it (AppController.settingsChanged),
     * and its state changes heard (as SyncScreen hears them). Returns once the state machine runs.
     */
    void boot() throws Exception {
        appData = new ConfigStore();
        ConnectionManager.getInstance().configure(appData.config);
        service = new AirSyncService();
        service.setContactList((ContactList) PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_WRITE));
        service.setEventList((EventList) PIM.getInstance().openPIMList(PIM.EVENT_LIST, PIM.READ_WRITE));
        service.setStartupConfig(appData.config);
        // heard from the first state on (AppController adds SyncScreen after start)
        service.addStateListener(status);
        service.start();
        final AirSyncService s = service;
        appData.addListener(settings -> s.reconfigure(settings));
        waitUntil("the sync state machine to run", () -> !status.states.isEmpty());
    }

    /**
     * The whole MIDlet instead of boot(): BrambleMidlet run by MicroEmulator headless in this JVM
     * (its default device, the system class loader, so the test sees the app's statics) on the
     * harness's RMS, as the launcher starts it. AppController then starts as on the phone: screens,
     * PIM lists, the service and the first sync. Returns once the controller has its service.
     */
    void launch() throws Exception {
        RecordStoreManager rms = MIDletBridge.getRecordStoreManager();
        PhoneClassLoader.mendSystemLoader();
        Headless headless = new Headless();
        Field f = Headless.class.getDeclaredField("emulator");
        f.setAccessible(true);
        Common emulator = (Common) f.get(headless);
        emulator.initParams(new ArrayList<>(Arrays.asList("--rms", "memory", "--appclassloader", "system",
                "--propertiesjad", jadFile().getPath(), BrambleMidlet.class.getName())), new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        emulator.setRecordStoreManager(rms);
        emulator.initMIDlet(true);
        // the first screen, or a confirmation that came first and holds the screens back (a remote wipe)
        waitUntil("the app to start its service", () -> AppController.getInstance() != null && AppController.getAppData() != null
                && (AppController.currentState != -1 || AppController.getConfirmScreen() != null && AppController.getConfirmScreen().isActive));
        appData = AppController.getAppData();
        service = AppController.getService();
        service.addStateListener(status);
    }

    /** src/main/jad/bramble.jad with the properties of jad put over it, in a temporary file. */
    private File jadFile() throws IOException {
        File from = new File(data(), "../../src/main/jad/bramble.jad");
        List<String> lines = new ArrayList<>();
        for (String line : Files.readAllLines(from.toPath())) {
            if (!jad.containsKey(line.substring(0, Math.max(0, line.indexOf(':'))))) {
                lines.add(line);
            }
        }
        jad.forEach((name, value) -> lines.add(name + ": " + value));
        File to = File.createTempFile("bramble", ".jad");
        to.deleteOnExit();
        Files.write(to.toPath(), lines);
        return to;
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /**
     * A key of the phone's keypad pressed and released on the current screen; returns once the
     * MIDlet's event thread has handled both, as a person waits for the screen to answer.
     */
    void key(int code) throws InterruptedException {
        display().keyPressed(code);
        display().keyReleased(code);
        CountDownLatch handled = new CountDownLatch(1);
        display().getDisplay().callSerially(handled::countDown);
        if (!handled.await(TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
            throw new AssertionError("the MIDlet's event thread did not handle key " + code);
        }
    }

    /** Key codes of MicroEmulator's default device: the d-pad's down, its select (fire), backspace. */
    static final int DOWN = -2, FIRE = -5, BACKSPACE = 8;

    /**
     * Text typed into the focused field on the phone's keyboard (the app runs its QWERTY table
     * here), then select, which commits the last character as the user moves on.
     */
    void type(String text) throws InterruptedException {
        for (char c : text.toCharArray()) {
            key(c);
        }
        key(FIRE);
    }

    /** The panel the app shows on its canvas. */
    Object panel() {
        return ((GameCanvasHost) AppController.getCanvas()).getCurrentPanel();
    }

    /** The field that has the focus: the end of the current panel's focus chain. */
    Component focused() {
        Component c = (Component) panel();
        while (c.getFocusedChild() != null) {
            c = c.getFocusedChild();
        }
        return c;
    }

    /**
     * The first component of that type along the current panel's focus chain, once another thread
     * has shown it (a confirmation over a form).
     */
    <T> T shown(Class<T> type) throws InterruptedException {
        Object[] found = new Object[1];
        waitUntil("a " + type.getSimpleName() + " shown", () -> {
            for (Component c = (Component) panel(); c != null; c = c.getFocusedChild()) {
                if (type.isInstance(c)) {
                    found[0] = c;
                    return true;
                }
            }
            return false;
        });
        return type.cast(found[0]);
    }

    /** Down on the d-pad until the focus moves to the next field (a long form scrolls its text first). */
    void next() throws InterruptedException {
        Component from = focused();
        for (int i = 0; i < 20 && focused() == from; i++) {
            key(DOWN);
        }
        if (focused() == from) {
            throw new AssertionError("the focus stays on " + from);
        }
    }

    /**
     * The soft-key command of that label on the current screen, fired as MicroEmulator fires a soft
     * key: on the MIDlet's event thread (its repaint queue and command menu are not safe against
     * other threads); returns once it has run. Waits for the screen to show the command (a panel
     * puts some up as it is shown, on the thread that shows it).
     */
    void press(String label) {
        DisplayAccess display = display();
        CommandUI[] found = new CommandUI[1];
        try {
            waitUntil("the command " + label + " on the current screen", () -> (found[0] = command(display, label)) != null);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        CommandUI c = found[0];
        Displayable current = display.getCurrent();
        CountDownLatch handled = new CountDownLatch(1);
        display.getDisplay().callSerially(() -> {
            try {
                display.commandAction(c.getCommand(), current);
            } finally {
                handled.countDown();
            }
        });
        try {
            if (!handled.await(TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                throw new AssertionError("the MIDlet's event thread did not run " + label);
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The command of that label on the current screen, or null; read under the lock its command
     * list changes under (DisplayableImplUI as PhoneClassLoader mends it).
     */
    private static CommandUI command(DisplayAccess display, String label) {
        DisplayableUI ui = display.getCurrentUI();
        synchronized (ui) {
            for (Object o : ui.getCommandsUI()) {
                if (((CommandUI) o).getCommand().getLabel().equals(label)) {
                    return (CommandUI) o;
                }
            }
        }
        return null;
    }

    /** The stand-in's message of that subject in the user's folder, or null. */
    Map<String, String> serverMail(String user, String folder, String subject) {
        for (Map<String, String> m : eas.mail(user, folder)) {
            if (subject.equals(m.get("Subject"))) {
                return m;
            }
        }
        return null;
    }

    /** A writable copy of the stand-in's mailboxes (stubs/data) in dir, for a test that adds mail. */
    static File copyOfData(File dir) throws IOException {
        Path from = data().toPath();
        try (Stream<Path> files = Files.walk(from)) {
            for (Path f : (Iterable<Path>) files::iterator) {
                Path to = dir.toPath().resolve(from.relativize(f).toString());
                if (!Files.exists(to)) {
                    Files.copy(f, to);
                }
            }
        }
        return dir;
    }

    /**
     * The phone's file system (JSR-75 FileConnection) on the desktop: MicroEmulator's FileSystem
     * extension (what "--impl org.microemu.cldc.file.FileSystem" registers) with its root in dir,
     * so "file:///store/home/user/x" is dir/store/home/user/x. Creates the "store/home/user/" root
     * the app's default download path names.
     */
    static File fileSystem(File dir) {
        new File(dir, "store/home/user").mkdirs();
        Map<String, String> params = new HashMap<>();
        params.put("fsRoot", dir.getAbsolutePath());
        new FileSystem().registerImplementation(params);
        return dir;
    }

    /**
     * The controller's static entry points that screens call (AppController.updateMessage,
     * moveMessage, storeAttachment, exportMeeting, syncCollections...) without its display: an
     * AppController that holds this service, the stored configuration and the phone's PIM lists,
     * with the parts of initialise's screens those entry points use: the drafts screen over the
     * local "Mobile Drafts" folder, and the compose view's account settings.
     */
    void joinController() throws Exception {
        Object controller = bare(AppController.class);
        setField(AppController.class, controller, "syncService", service);
        setField(AppController.class, controller, "pendingEvents", new Vector());
        setField(AppController.class, controller, "eventList", PIM.getInstance().openPIMList(PIM.EVENT_LIST, PIM.READ_WRITE));
        setField(AppController.class, controller, "contactList", PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_WRITE));
        IdentifiedRecord draftsFolder = new IdentifiedRecord();
        draftsFolder.name = "Mobile Drafts";
        draftsFolder.type = 3;
        draftsFolder.id = "ASMobileDrafts";
        DraftsScreen drafts = bare(DraftsScreen.class);
        setField(DraftsScreen.class, drafts, "folder", draftsFolder);
        setField(AppController.class, controller, "draftsScreen", drafts);
        ComposeView compose = bare(ComposeView.class);
        setField(ComposeView.class, compose, "accountSettings", appData.config.copy());
        setField(ComposeView.class, compose, "lock", new Object());
        setField(AppController.class, controller, "composeView", compose);
        setField(AppController.class, null, "instance", controller);
        setField(AppController.class, null, "appData", appData);
    }

    /** An instance made without running a constructor (for a screen whose model methods a test calls). */
    static <T> T bare(Class<T> type) throws Exception {
        Class<?> unsafe = Class.forName("sun.misc.Unsafe");
        Field the = unsafe.getDeclaredField("theUnsafe");
        the.setAccessible(true);
        return type.cast(unsafe.getMethod("allocateInstance", Class.class).invoke(the.get(null), type));
    }

    static void setField(Class<?> type, Object target, String name, Object value) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }

    /** AppController.syncCollections(false), "Sync Now": the email collection of a copy of the config. */
    void syncEmail() {
        Vector collections = new Vector();
        collections.addElement(appData.config.copy().findCollectionByType(0));
        service.syncCollections(collections, 0);
    }

    /**
     * Sync settings, a collection (1 contacts, 2 calendar) checked and saved: SyncSettingsForm.save
     * (the record active, contact categories on when contacts are turned on, the active records in
     * the persisted sync context), then OptionsController's save (ConfigStore.saveConfig, which
     * hands the settings to the service, and setIdleRequired).
     */
    void enableCollection(int type) {
        AccountSettings config = appData.config;
        config.findCollectionByType(type).setActive(true);
        if (type == 1) {
            config.includeContactCategories = true;
        }
        Vector active = new Vector();
        for (Enumeration e = config.collections.elements(); e.hasMoreElements();) {
            SyncRecord r = (SyncRecord) e.nextElement();
            if (r.isActive()) {
                active.addElement(r);
            }
        }
        PersistSyncContext ctx = PersistSyncContext.getInstance();
        try {
            ctx.ensureLoaded();
            ctx.setCollections(active);
            ctx.save();
        } finally {
            PersistSyncContext.release();
        }
        appData.saveConfig();
        service.getContactsHandler().setIdleRequired(true);
    }

    /**
     * "Sync Now" as InboxList runs it: a sync waiting for the busy device released, the service
     * resumed, then AppController.syncAndReset(true, true), all collections and a forced PIM check.
     */
    void syncNow() {
        service.getContactsHandler().setIdleRequired(true);
        service.resume();
        service.syncCollections(appData.config.copy().collections, 0);
        service.resetSync();
    }

    /** The end of the first sync, when the engine first says when it syncs next: the contents are stored by then. */
    void awaitFirstSync() throws InterruptedException {
        waitUntil("the end of the first sync", () -> status.messages.stream().anyMatch(m -> m.startsWith("Next sync")));
    }

    /** The phone's end of its sends: the outbox (the outgoing store) emptied. */
    void awaitSent() throws InterruptedException {
        waitUntil("the outbox emptied", () -> service.getStoredEmails().isEmpty());
    }

    /** The app's exit (AppController.exit, ExitThread): cancel the states, stop the service, then the server. */
    void stop() throws InterruptedException {
        try {
            if (service != null) {
                service.saveState();
                Thread stopper = new Thread(service::stop, "test-stop");
                stopper.start();
                stopper.join(TIMEOUT_MS);
                if (stopper.isAlive()) {
                    throw new AssertionError("the sync service did not stop");
                }
            }
        } finally {
            eas.stop();
        }
    }

    /** The folder of that EAS type (2 inbox, 5 sent items) in the app's folder tree, or null. */
    IdentifiedRecord folder(int type) throws Exception {
        Enumeration e = service.getFolderCollection().getFolderTree().getRoot().children.elements();
        while (e.hasMoreElements()) {
            IdentifiedRecord f = ((FolderNode) e.nextElement()).folder;
            if (f.type == type) {
                return f;
            }
        }
        return null;
    }

    /** The messages of the folder of that type in the app's message store (empty if none yet). */
    Vector messages(int type) {
        try {
            IdentifiedRecord f = folder(type);
            Vector v = f == null ? null : service.getFolderCollection().listMessages(f);
            return v == null ? new Vector() : v;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The message of that subject in the folder of that type, or null. */
    SyncItem message(int type, String subject) {
        Enumeration e = messages(type).elements();
        while (e.hasMoreElements()) {
            SyncItem m = (SyncItem) e.nextElement();
            if (subject.equals(m.getSubject())) {
                return m;
            }
        }
        return null;
    }

    /** Waits until the condition holds; fails with what the service reported if it never does. */
    void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + "; service said " + status.messages
                        + ", errors " + status.errors);
            }
            Thread.sleep(100);
        }
    }

    /** What the service tells its state listeners: states, messages, errors. */
    static final class Status implements StatusListener {
        final List<Integer> states = new CopyOnWriteArrayList<>();
        final List<String> messages = new CopyOnWriteArrayList<>();
        final List<Exception> errors = new CopyOnWriteArrayList<>();

        public void onStatus(int state) {
            states.add(state);
        }

        public void onMessage2(String message) {
            messages.add(message);
        }

        public void onError(Exception e) {
            errors.add(e);
        }
    }
}
