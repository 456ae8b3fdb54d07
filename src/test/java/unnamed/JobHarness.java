package unnamed;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.microedition.pim.ContactList;
import javax.microedition.pim.EventList;
import javax.microedition.pim.PIM;

import org.microemu.microedition.ImplFactory;

import stubs.eas.EasServer;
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
        HeadlessRms.install();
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

    /** AppController.syncCollections(false), "Sync Now": the email collection of a copy of the config. */
    void syncEmail() {
        Vector collections = new Vector();
        collections.addElement(appData.config.copy().findCollectionByType(0));
        service.syncCollections(collections, 0);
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
