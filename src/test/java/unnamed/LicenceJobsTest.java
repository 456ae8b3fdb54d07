package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.licence.LicenceServer;
import stubs.logsink.LogSink;

/**
 * Trial, registration, update check and diagnostics log as the MIDlet runs them: BrambleMidlet
 * launched on a fresh install with alice's account stored, its JAD's License-Server-URL pointing
 * at the licence stand-in (which offers version 9.9.9), and the diagnostics settings stored to
 * start with the launch, pointed at the log sink over http. Screens are driven by their soft keys.
 */
public class LicenceJobsTest {

    private static JobHarness phone;
    private static LicenceServer licence;
    private static LogSink sink;
    private static File logs;
    private static long launched;

    @BeforeClass
    public static void launch() throws Exception {
        licence = LicenceServer.start(0, "9.9.9", "http://127.0.0.1/bramble.jad");
        logs = Files.createTempDirectory("diagnostics").toFile();
        sink = LogSink.start(0, logs, false, null);
        phone = JobHarness.start();
        ConfigStore cs = phone.storeAccount("alice", "alice123", "alice@localhost");
        // what DiagnosticsScreen.save stores, with this machine's sink over http, on at the next start
        cs.config.diagnosticServer = "127.0.0.1:" + sink.port();
        cs.config.diagnosticTls = false;
        cs.config.diagnosticFlags = 255;
        cs.config.diagnosticEnableOnStart = true;
        cs.saveConfig();
        phone.jad.put("License-Server-URL", "http://127.0.0.1:" + licence.port() + "/licence");
        launched = System.currentTimeMillis();
        phone.launch();
        phone.waitUntil("alice's inbox", () -> phone.message(2, "Project review") != null);
    }

    @AfterClass
    public static void stopPhone() throws Exception {
        try {
            if (phone != null) {
                phone.stop();
            }
        } finally {
            licence.stop();
            sink.stop();
        }
    }

    /** The texts the current panel shows. */
    private static List<String> shown() {
        List<String> texts = new ArrayList<>();
        collect(((GameCanvasHost) AppController.getCanvas()).getCurrentPanel(), texts);
        return texts;
    }

    private static void collect(Component c, List<String> texts) {
        if (c instanceof TextItem) {
            texts.add(((TextItem) c).getText());
        }
        for (Component child : c.getChildren()) {
            collect(child, texts);
        }
    }

    /** To the inbox: Close, from the sync status screen or the options menu. */
    private static void toInbox() throws InterruptedException {
        if (AppController.currentState != 6) {
            phone.press("Close");
        }
        phone.waitUntil("the inbox", () -> AppController.currentState == 6);
    }

    @Test
    public void freshInstallSyncsDuringItsTrial() throws Exception {
        assertEquals(4, phone.messages(2).size());
        // the first synced collection started the trial
        LicenseStore trial = new LicenseStore();
        LicenseStore.load(trial);
        long start = trial.getStartDate().getTime();
        assertTrue(start >= launched && start <= System.currentTimeMillis());
    }

    @Test
    public void registrationIsRefusedByTheLicenceServer() throws Exception {
        toInbox();
        phone.press("Options");
        phone.waitUntil("the options menu", () -> AppController.currentState == 7);
        phone.press("Select"); // Register, the first option
        phone.waitUntil("the registration screen",
                () -> ((GameCanvasHost) AppController.getCanvas()).getCurrentPanel() instanceof RegistrationScreen);
        RegistrationScreen screen = (RegistrationScreen) ((GameCanvasHost) AppController.getCanvas()).getCurrentPanel();
        RegistrationScreen.getLicenseKeyField(screen).setText("Vicky@Example.com ");
        phone.press("Register");
        phone.waitUntil("the registration's answer", () -> !screen.isBusy());
        assertEquals(Arrays.asList("The license key entered is not valid.  Try again and if the error persists"
                + " then contact Relaymail support."), shown());
        assertFalse(LicenseManager.hasLicenseKey());
        // the answer's on-screen button is its retry, Cancel (Register went with the question)
        assertEquals(1, screen.buttonBar.getChildCount());
        assertEquals("Cancel", ((LabelItem) screen.buttonBar.getChildren()[0]).getLabel());
        phone.press("Cancel");
        phone.waitUntil("the options menu",
                () -> ((GameCanvasHost) AppController.getCanvas()).getCurrentPanel() instanceof OptionsScreen);
        toInbox();
    }

    @Test
    public void updateCheckOffersTheServersVersion() throws Exception {
        toInbox();
        phone.press("Check for Update");
        phone.waitUntil("the update prompt with the server's version", () -> AppController.currentState == 12
                && shown().contains("Version 9.9.9 of MailBridge is available.\nDownload now?"));
        phone.press("No");
        phone.waitUntil("the inbox", () -> AppController.currentState == 6);
    }

    @Test
    public void upToDateCheckGivesTheInboxItsCommandsBack() throws Exception {
        toInbox();
        int port = licence.port();
        licence.stop();
        licence = LicenceServer.start(port, "0", null);
        try {
            phone.press("Check for Update");
            phone.waitUntil("the up-to-date message", () -> shown().contains("No new version is available."));
            phone.press("OK");
            phone.press("Options");
            phone.waitUntil("the options menu", () -> AppController.currentState == 7);
            toInbox();
        } finally {
            licence.stop();
            licence = LicenceServer.start(port, "9.9.9", "http://127.0.0.1/bramble.jad");
        }
    }

    @Test
    public void diagnosticsLogArrivesAtTheSink() throws Exception {
        File log = new File(logs, phone.appData.config.deviceId + ".log");
        // TraceSenderThread sends the logger's buffer when it is full or after 10 s
        phone.waitUntil("the diagnostics log at the sink", () -> read(log).contains("Bramble\u2122 v1.0.0"));
        assertTrue(read(log).startsWith("// Beginning trace capture"));
        assertTrue(read(log).contains("Unregistered."));
    }

    private static String read(File f) {
        try {
            return f.isFile() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
