package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Compose jobs on alice's phone as the compose, drafts and outbox screens run them: reply and
 * forward (SmartReply / SmartForward) reaching bob with the original as the app builds it, a draft
 * saved and listed, a file attached, a message the server refused kept in the outbox until Resend
 * sends it, and the company directory (GAL) search of the compose screen.
 */
public class ComposeJobsTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static JobHarness phone;
    private static File files;

    @BeforeClass
    public static void startPhone() throws Exception {
        files = JobHarness.fileSystem(tmp.newFolder("phone"));
        phone = JobHarness.start();
        phone.storeAccount("alice", "alice123", "alice@localhost");
        phone.boot();
        phone.joinController();
        phone.syncEmail();
        phone.waitUntil("alice's inbox", () -> phone.message(2, "Project review") != null);
        phone.awaitFirstSync();
    }

    @AfterClass
    public static void stopPhone() throws Exception {
        if (phone != null) {
            phone.stop();
        }
    }

    /** The opened message (MessageViewer.setMessage), as InboxList gets it from the store. */
    private static BaseMessage opened(String subject) throws Exception {
        return phone.service.getFolderCollection().getOrQueueMessage(phone.folder(2),
                phone.message(2, subject).getRecurrence(), true, null, null);
    }

    private static Map<String, String> bobsMail(String subject) {
        return phone.serverMail("bob", "Inbox", subject);
    }

    private static String signature() {
        return phone.appData.config.signature;
    }

    /** ComposeView Send: the message stored as a draft, then handed to the service. */
    private static void send(OutgoingMessage message) {
        AppController.getDraftsScreen().saveDraft(message);
        phone.service.onStart(message);
    }

    @Test
    public void replyAndForward() throws Exception {
        // MessageViewer Reply -> ComposeView.editDraft(message, false); the user types above the quote
        OutgoingMessage reply = OutgoingMessage.fromMessage(opened("Welcome to the team"), false, signature(),
                phone.appData.config.emailAddress);
        reply.setOrigin(1);
        reply.setContent("Thanks Bob, see you in B2." + reply.getContent());
        send(reply);
        // MessageViewer Reply All (ComposeView.editDraft(message, true)), then Forward of the same message
        BaseMessage figures = opened("Quarterly figures");
        OutgoingMessage.fromMessage(figures, true, signature(), phone.appData.config.emailAddress);
        // MessageViewer Forward -> ComposeView.replyMessage(message); a To row added
        OutgoingMessage forward = OutgoingMessage.forReply(figures, signature());
        forward.setOrigin(2);
        forward.addRecipient(0, new Address("bob@localhost", "Bob Baker"));
        forward.setContent("FYI" + forward.getContent());
        send(forward);

        phone.waitUntil("the reply and the forward at bob's", () -> bobsMail("RE: Welcome to the team") != null
                && bobsMail("FW: Quarterly figures") != null);
        String replyText = bobsMail("RE: Welcome to the team").get("Text").replace("\r\n", "\n");
        assertTrue(replyText, replyText.startsWith("Thanks Bob, see you in B2."));
        // the app's quote header (the date in the phone's time zone), then the original's text from the server
        assertTrue(replyText, Pattern.compile("-----Original Message-----\nFrom: \"Bob Baker\" <bob@localhost>\n"
                + "Sent: 0[5-7] May 2024 \\d\\d:\\d\\d\nTo: \"Alice Archer\" <alice@localhost>\nSubject: Welcome to the team\n\n"
                + "Hi Alice,\n\nwelcome aboard!").matcher(replyText).find());
        assertEquals(replyText, replyText.indexOf("-----Original Message-----"), replyText.lastIndexOf("-----Original Message-----"));
        Map<String, String> fw = bobsMail("FW: Quarterly figures");
        assertTrue(fw.get("Text"), fw.get("Text").startsWith("FYI"));
        assertTrue(fw.get("Text"), fw.get("Text").replace("\r\n", "\n").contains("\nTo: \"Alice Archer\" <alice@localhost>\nSubject: Quarterly"));
        assertTrue(fw.get("Text"), fw.get("Text").contains("the figures for Q1 are attached"));
        assertEquals("quarter,revenue,cost\nQ1,120,90\nQ2,135,95\n", fw.get("Attachment:figures.csv"));
        phone.awaitSent();
    }

    @Test
    public void draftSavedAndListed() throws Exception {
        // ComposeView.composeBlank (fillMessage) and its first draft id, then "Save as Draft" twice
        OutgoingMessage draft = new OutgoingMessage();
        draft.setSubject("Lunch plans");
        draft.setContent("Shall we try the new place?\r\n\r\n" + signature());
        draft.setOrigin(0);
        draft.setLocalId(-2);
        draft.addRecipient(0, new Address("bob@localhost", null));
        AppController.getDraftsScreen().saveDraft(draft);
        AppController.getDraftsScreen().saveDraft(draft);
        // DraftsScreen.refresh lists the folder's messages
        int listed = 0;
        for (Object o : AppController.getDraftsScreen().getDrafts()) {
            if ("Lunch plans".equals(((SyncItem) o).getSubject())) {
                listed++;
            }
        }
        assertEquals(1, listed);
    }

    private static String draftSubjects(int localId) {
        Vector subjects = new Vector();
        for (Object o : AppController.getDraftsScreen().getDrafts()) {
            if (((SyncItem) o).getUid() == localId) {
                subjects.addElement("'" + ((SyncItem) o).getSubject() + "'");
            }
        }
        return subjects.toString();
    }

    @Test
    public void draftListedAsSavedLastAndGoneOnceSent() throws Exception {
        // the inbox hears the sends, as AppController registers it (AirSyncService.saveEmail)
        phone.service.saveEmail(JobHarness.bare(InboxList.class));
        // ComposeView "Save as Draft": the message as composed, then as collected from the form
        OutgoingMessage draft = newMessage("", "See you at ten.");
        draft.setLocalId(-20);
        AppController.getDraftsScreen().saveDraft(draft);
        draft.setSubject("Tomorrow");
        AppController.getDraftsScreen().saveDraft(draft);
        assertEquals("['Tomorrow']", draftSubjects(-20));
        // Drafts: Open, then Send
        send(draft);
        phone.waitUntil("the draft at bob's", () -> bobsMail("Tomorrow") != null);
        phone.waitUntil("the sent draft gone from the drafts", () -> draftSubjects(-20).equals("[]"));
        phone.awaitSent();
    }

    /** ComposeView.onStatusUpdate: the file picked in the folder browser ("Attach File"), then collectMessage. */
    private static void attach(OutgoingMessage message, String path) {
        FileAttachment file = new FileAttachment();
        file.setPath(path);
        file.setName(path.substring(path.lastIndexOf('/') + 1));
        file.setSize(0);
        Vector attachments = new Vector();
        attachments.addElement(file);
        message.setAttachments(attachments);
    }

    private static OutgoingMessage newMessage(String subject, String text) {
        OutgoingMessage message = new OutgoingMessage();
        message.setSubject(subject);
        message.setContent(text + "\r\n\r\n" + signature());
        message.setOrigin(0);
        message.addRecipient(0, new Address("bob@localhost", "Bob Baker"));
        return message;
    }

    @Test
    public void attachAFile() throws Exception {
        byte[] photo = new byte[3000];
        for (int i = 0; i < photo.length; i++) {
            photo[i] = (byte) (i * 31);
        }
        Files.write(new File(files, "store/home/user/desk.jpg").toPath(), photo);
        OutgoingMessage message = newMessage("My desk", "A photo of the desk.");
        attach(message, "store/home/user/desk.jpg");
        send(message);
        phone.waitUntil("the message at bob's", () -> bobsMail("My desk") != null);
        assertEquals(new String(photo, StandardCharsets.ISO_8859_1), bobsMail("My desk").get("Attachment:desk.jpg"));
        phone.awaitSent();
    }

    @Test
    public void refusedMessageStaysInTheOutboxUntilResent() throws Exception {
        StringBuilder minutes = new StringBuilder();
        for (int i = 1; minutes.length() < 30000; i++) {
            minutes.append("Item ").append(i).append(": agreed.\n");
        }
        Files.write(new File(files, "store/home/user/minutes.txt").toPath(), minutes.toString().getBytes(StandardCharsets.UTF_8));
        phone.eas.maxRequest = 20000; // the server takes requests of up to 20 KB
        OutgoingMessage message = newMessage("Meeting minutes", "The minutes are attached.");
        attach(message, "store/home/user/minutes.txt");
        int shown = phone.status.errors.size();
        send(message);
        // the user resends once the error is shown
        phone.waitUntil("the send to fail", () -> message.getStatus() == 4 && phone.status.errors.size() > shown);
        // Outbox (OutboxScreen.setMessages): still there, marked failed, not delivered
        assertTrue(phone.service.getStoredEmails().contains(message));
        assertNull(bobsMail("Meeting minutes"));

        phone.eas.maxRequest = 0; // the administrator lifts the limit
        // Outbox: Resend (OutboxScreen.commandAction)
        AppController.getSyncService().onStop(message);
        phone.waitUntil("the resent message at bob's", () -> bobsMail("Meeting minutes") != null);
        assertEquals(minutes.toString(), bobsMail("Meeting minutes").get("Attachment:minutes.txt"));
        phone.waitUntil("the outbox emptied", () -> !phone.service.getStoredEmails().contains(message));
        assertEquals(1, phone.eas.mail("bob", "Inbox").stream().filter(m -> m.get("Subject").equals("Meeting minutes")).count());
    }

    @Test
    public void companyDirectory() throws Exception {
        // ComposeView "Company Directory" -> ContactSearchController: Search runs a GalSearch lookup
        CopyOnWriteArrayList<Vector> results = new CopyOnWriteArrayList<>();
        GalSearch search = new GalSearch(new GalSearchListener() {
            public void onResults(Vector entries) {
                results.add(entries);
            }

            public void onError(String message) {
                throw new AssertionError(message);
            }
        });
        search.setCancelled(false);
        search.startLookup("Example Ltd", 19);
        phone.waitUntil("the directory results", () -> !results.isEmpty());
        // ContactSearchListener: each entry listed by name, with the address "Add To" puts in the message
        Map<String, String> listed = new java.util.TreeMap<>();
        for (Object o : results.get(0)) {
            DirectoryEntry entry = (DirectoryEntry) o;
            listed.put(entry.displayName, new Address(entry.location, entry.displayName).getAddress());
        }
        assertEquals("{Alice Archer=alice@localhost, Bob Baker=bob@localhost, Carol Chen=carol@localhost}", listed.toString());
    }
}
