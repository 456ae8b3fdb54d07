package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Mail jobs on alice's synced mailbox as the inbox, viewer and folder screens run them: reading a
 * message (its body fetched when the phone could not store it), read / follow-up flags, delete and
 * move (the change reaching the server and the local store), opening another folder, and saving an
 * attachment to the phone's file system. The phone keeps at most 256 KB per record store, so a
 * 300 KB message body is not stored at sync.
 */
public class MailboxJobsTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static JobHarness phone;
    private static String handbook;
    private static File files;

    /**
     * Alice's mailboxes in dir with, in her inbox, a 300 KB "Staff handbook" (whose text is
     * returned) and ten notes after it, and a "Project plan" in her Projects folder.
     */
    static String mailboxWithHandbook(File data) throws Exception {
        JobHarness.copyOfData(data);
        StringBuilder text = new StringBuilder();
        for (int i = 1; text.length() < 300000; i++) {
            text.append("Section ").append(i).append(": rule ").append(Integer.toHexString(i * 7919)).append(" applies.\r\n");
        }
        Files.write(new File(data, "alice/Inbox/00-handbook.eml").toPath(), ("From: \"Carol Chen\" <carol@localhost>\r\n"
                + "To: alice@localhost\r\nSubject: Staff handbook\r\nDate: Fri, 03 May 2024 08:00:00 +0000\r\n"
                + "Content-Type: text/plain; charset=utf-8\r\n\r\n" + text).getBytes(StandardCharsets.UTF_8));
        // ten more after it: the phone keeps the last ten messages it handled in memory
        for (int i = 1; i <= 10; i++) {
            Files.write(new File(data, "alice/Inbox/1" + (i - 1) + "-note.eml").toPath(), ("From: bob@localhost\r\n"
                    + "To: alice@localhost\r\nSubject: Note " + i + "\r\nDate: Sat, 11 May 2024 09:0" + (i - 1) + ":00 +0000\r\n"
                    + "Content-Type: text/plain; charset=utf-8\r\n\r\nNote " + i + ".\r\n").getBytes(StandardCharsets.UTF_8));
        }
        File projects = new File(data, "alice/Projects");
        projects.mkdirs();
        Files.write(new File(projects, "01-plan.eml").toPath(), ("From: \"Bob Baker\" <bob@localhost>\r\n"
                + "To: alice@localhost\r\nSubject: Project plan\r\nDate: Mon, 06 May 2024 12:00:00 +0000\r\n"
                + "Content-Type: text/plain; charset=utf-8\r\n\r\nMilestones are in the plan.\r\n").getBytes(StandardCharsets.UTF_8));
        return text.toString();
    }

    @BeforeClass
    public static void startPhone() throws Exception {
        File data = tmp.newFolder("data");
        handbook = mailboxWithHandbook(data);
        files = JobHarness.fileSystem(tmp.newFolder("phone"));
        phone = JobHarness.start(data, 256 * 1024);
        ConfigStore cs = phone.storeAccount("alice", "alice123", "alice@localhost");
        cs.config.htmlEnabled = true; // Email settings: HTML
        cs.config.htmlEmailTruncationSize = 8; // Performance settings: HTML truncation 500 KB
        cs.saveConfig();
        phone.boot();
        phone.joinController();
        phone.syncEmail();
        phone.waitUntil("alice's inbox", () -> phone.message(2, "Staff handbook") != null && phone.message(2, "Note 10") != null);
        phone.awaitFirstSync();
    }

    @AfterClass
    public static void stopPhone() throws Exception {
        if (phone != null) {
            phone.stop();
        }
    }

    /** What InboxList hears back for a queued download (ValueListener). */
    static final class Download implements ValueListener {
        final CopyOnWriteArrayList<Object> values = new CopyOnWriteArrayList<>();

        public void onValueChanged(SettingsStore settings, Object value) {
            values.add(value);
        }

        public void onTextChanged(SettingsStore settings, String text) {
            values.add(text);
        }

        public void onRemoved(SettingsStore settings) {
        }
    }

    /** InboxList.performAction(open): the stored message, or null once its download is queued. */
    static BaseMessage open(JobHarness phone, IdentifiedRecord folder, SyncItem item, Download download) throws Exception {
        SettingsStore params = new SettingsStore();
        params.setInt("action", 1);
        BaseMessage content = phone.service.getFolderCollection().getOrQueueMessage(folder, item.getRecurrence(), true, download, params);
        if (content == null) {
            AppController.getSyncService().resume();
            phone.service.getContactsHandler().setIdleRequired(true);
        }
        return content;
    }

    @Test
    public void readMessages() throws Exception {
        IdentifiedRecord inbox = phone.folder(2);
        // stored at sync: the HTML part of the newsletter, as the .eml holds it
        BaseMessage news = open(phone, inbox, phone.message(2, "This week at Example Ltd"), new Download());
        assertNotNull(news);
        assertEquals(2, news.contentType);
        assertTrue(news.getContent(), news.getContent().startsWith("<html><body><h1>This week</h1><p>The <b>canteen</b>"));

        // too big for the phone's store: fetched (ItemOperations) when opened
        Download download = new Download();
        assertNull(open(phone, inbox, phone.message(2, "Staff handbook"), download));
        phone.waitUntil("the message download", () -> !download.values.isEmpty());
        BaseMessage fetched = (BaseMessage) download.values.get(0);
        assertEquals("Staff handbook", fetched.getSubject());
        assertEquals(handbook.trim(), fetched.getContent().trim());
    }

    /** The folder of that name in the app's folder tree (FolderListScreen), or null. */
    private static IdentifiedRecord folderNamed(String name) throws Exception {
        for (Object o : phone.service.getFolderCollection().getFolderTree().getRoot().children) {
            IdentifiedRecord f = ((FolderNode) o).folder;
            if (f.name.equals(name)) {
                return f;
            }
        }
        return null;
    }

    @Test
    public void flagDeleteAndMove() throws Exception {
        IdentifiedRecord inbox = phone.folder(2);
        IdentifiedRecord projects = folderNamed("Projects");
        // InboxList.setReadFlags (mark read) and setFollowUpFlags (0 -> 2, flagged for follow-up)
        SyncItem welcome = phone.message(2, "Welcome to the team");
        welcome.setFlag(1, true);
        AppController.updateMessage(welcome, inbox);
        SyncItem report = phone.message(2, "Quarterly figures");
        report.setFlags((short) 2);
        AppController.updateMessage(report, inbox);
        // InboxList.removeMessage and moveMessageTo
        AppController.removeMessage(phone.message(2, "Note 1"), inbox);
        AppController.moveMessage(phone.message(2, "Note 2"), inbox, projects);

        phone.waitUntil("the changes on the server", () -> "1".equals(phone.serverMail("alice", "Inbox", "Welcome to the team").get("Read"))
                && "2".equals(phone.serverMail("alice", "Inbox", "Quarterly figures").get("Flag"))
                && phone.serverMail("alice", "Deleted Items", "Note 1") != null && phone.serverMail("alice", "Inbox", "Note 1") == null
                && phone.serverMail("alice", "Projects", "Note 2") != null && phone.serverMail("alice", "Inbox", "Note 2") == null);
        phone.waitUntil("the moved message gone from the local inbox", () -> phone.message(2, "Note 2") == null);
        assertNull(phone.message(2, "Note 1"));
        assertTrue(phone.message(2, "Welcome to the team").isSet(1));
        assertEquals(2, phone.message(2, "Quarterly figures").getFlags());
    }

    @Test
    public void markReadThenMoveSendsTheMoveAlone() throws Exception {
        List<String> said = phone.status.messages;
        phone.waitUntil("the engine waiting for the next sync", () -> said.get(said.size() - 1).startsWith("Next sync"));
        int from = said.size();
        ByteArrayOutputStream requests = new ByteArrayOutputStream();
        PrintStream out = System.out;
        phone.eas.trace = true;
        System.setOut(new PrintStream(requests, true));
        try {
            // InboxList.setReadFlags, then moveMessageTo Projects before the next sync
            SyncItem review = phone.message(2, "Project review");
            review.setFlag(1, true);
            AppController.updateMessage(review, phone.folder(2));
            AppController.moveMessage(review, phone.folder(2), folderNamed("Projects"));
            phone.waitUntil("the move and the sync after it", () -> said.stream().skip(from).anyMatch("Moving messages"::equals)
                    && said.get(said.size() - 1).startsWith("Next sync"));
        } finally {
            System.setOut(out);
            phone.eas.trace = false;
        }
        assertNotNull(phone.serverMail("alice", "Projects", "Project review"));
        assertNull(phone.message(2, "Project review"));
        assertFalse(requests.toString(), requests.toString().contains("<AirSync:Change>"));
    }

    @Test
    public void openAnotherFolder() throws Exception {
        // the folder list from the server's FolderSync (FolderListScreen)
        for (String name : new String[] {"Inbox", "Drafts", "Deleted Items", "Sent Items", "Outbox", "Projects"}) {
            assertNotNull(name, folderNamed(name));
        }
        // Manage Folders: subscribe Projects (FolderTreeView), Save; then the folder's message list (InboxList)
        IdentifiedRecord projects = folderNamed("Projects");
        phone.appData.config.findCollectionByType(0).subscribe(projects);
        phone.appData.saveConfig();
        phone.syncEmail();
        phone.waitUntil("the Projects messages", () -> {
            for (Object o : phone.service.getFolderCollection().listMessages(projects)) {
                if ("Project plan".equals(((SyncItem) o).getSubject())) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void saveAnAttachment() throws Exception {
        // MessageViewer attachments: Save -> startAttachmentDownload(downloadPath, false, attachment)
        BaseMessage report = open(phone, phone.folder(2), phone.message(2, "Quarterly figures"), new Download());
        FileAttachment csv = (FileAttachment) report.getAttachments().elementAt(0);
        assertEquals("figures.csv", csv.getName());
        Download saved = new Download();
        SettingsStore settings = new SettingsStore();
        settings.setBoolean("openAfterDownload", false);
        AppController.storeAttachment(csv, phone.appData.config.downloadPath, csv.getName(), saved, settings);
        phone.waitUntil("the attachment saved", () -> !saved.values.isEmpty());
        assertEquals("store/home/user/figures.csv", saved.values.get(0));
        assertEquals("quarter,revenue,cost\nQ1,120,90\nQ2,135,95\n",
                new String(Files.readAllBytes(new File(files, "store/home/user/figures.csv").toPath()), StandardCharsets.ISO_8859_1));
    }
}
