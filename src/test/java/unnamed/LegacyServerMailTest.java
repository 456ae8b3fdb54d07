package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The branches for a server that does not offer ItemOperations (its OPTIONS leave it out): a
 * message body the phone could not store is fetched with a Sync Fetch, and an attachment is
 * saved with GetAttachment. Same mailbox and phone as MailboxJobsTest.
 */
public class LegacyServerMailTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static JobHarness phone;
    private static String handbook;
    private static File files;

    @BeforeClass
    public static void startPhone() throws Exception {
        File data = tmp.newFolder("data");
        handbook = MailboxJobsTest.mailboxWithHandbook(data);
        files = JobHarness.fileSystem(tmp.newFolder("phone"));
        // Each record store holds at most 262144 bytes (256 * 1024).
        phone = JobHarness.start(data, 256 * 1024);
        // Must happen before boot, so the server's advertised commands lack ItemOperations from
        // the first request on.
        phone.eas.commands = phone.eas.commands.replace("ItemOperations,", "");
        ConfigStore cs = phone.storeAccount("alice", "alice123", "alice@localhost");
        cs.config.htmlEnabled = true;
        // Saved before boot, so the service starts with HTML on and a truncation size of 8 for its
        // first sync.
        cs.config.htmlEmailTruncationSize = 8;
        cs.saveConfig();
        phone.boot();
        phone.joinController();
        phone.syncEmail();
        // Both messages must be stored before the first sync is awaited; the tests look them up by
        // subject.
        phone.waitUntil("alice's inbox", () -> phone.message(2, "Staff handbook") != null && phone.message(2, "Note 10") != null);
        phone.awaitFirstSync();
    }

    @AfterClass
    public static void stopPhone() throws Exception {
        if (phone != null) {
            phone.stop();
        }
    }

    @Test
    public void readAMessageWithSyncFetch() throws Exception {
        MailboxJobsTest.Download download = new MailboxJobsTest.Download();
        // The expected null return means the body is still to be fetched; it reaches
        // download.values later.
        assertNull(MailboxJobsTest.open(phone, phone.folder(2), phone.message(2, "Staff handbook"), download));
        phone.waitUntil("the message download", () -> !download.values.isEmpty());
        BaseMessage fetched = (BaseMessage) download.values.get(0);
        assertEquals("Staff handbook", fetched.getSubject());
        // Both sides are trimmed, so surrounding whitespace does not fail the comparison.
        assertEquals(handbook.trim(), fetched.getContent().trim());
    }

    @Test
    public void saveAnAttachmentWithGetAttachment() throws Exception {
        BaseMessage report = MailboxJobsTest.open(phone, phone.folder(2), phone.message(2, "Quarterly figures"),
                new MailboxJobsTest.Download());
        FileAttachment csv = (FileAttachment) report.getAttachments().elementAt(0);
        MailboxJobsTest.Download saved = new MailboxJobsTest.Download();
        SettingsStore settings = new SettingsStore();
        settings.setBoolean("openAfterDownload", false);
        // With openAfterDownload off, the saved file is only written, not opened.
        AppController.storeAttachment(csv, phone.appData.config.downloadPath, csv.getName(), saved, settings);
        phone.waitUntil("the attachment saved", () -> !saved.values.isEmpty());
        assertEquals("store/home/user/figures.csv", saved.values.get(0));
        // ISO-8859-1 maps each byte to one char, so the file's bytes are compared exactly.
        assertEquals("quarter,revenue,cost\nQ1,120,90\nQ2,135,95\n",
                new String(Files.readAllBytes(new File(files, "store/home/user/figures.csv").toPath()), StandardCharsets.ISO_8859_1));
    }
}
