/*
 * Starts one phone for the whole class on a copied mailbox with three added inbox messages, syncs
 * alice's account once, then lets each test work on a different message of that shared inbox.
 * Changes come from both sides: phone.eas edits the server as another client would, AppController
 * acts for the app, and waitUntil polls until the sync has carried the change across.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The rules the mail jobs rest on, at their edges: changes made on the server by another client
 * (read, deleted) reach the phone through the server-id map; a move of a message the server no
 * longer has (MoveItems status 1) is dropped, not retried, and the message leaves the phone with
 * the next sync; a body longer than the truncation size is stored cut and marked truncated.
 */
public class MailRulesTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static JobHarness phone;
    /**
     * Kept to check that the stored body is a prefix of the text the server holds.
     */
    private static String minutes;

    @BeforeClass
    public static void startPhone() throws Exception {
        File data = JobHarness.copyOfData(tmp.newFolder("data"));
        StringBuilder text = new StringBuilder();
        // Each line is ASCII, so characters equal UTF-8 bytes; the loop stops once the text passes
        // 60000, above the 51200-byte cut checked in longBodyStoredCutAndMarkedTruncated.
        for (int i = 1; text.length() < 60000; i++) {
            text.append("Point ").append(i).append(": noted.\r\n");
        }
        minutes = text.toString();
        write(new File(data, "alice/Inbox/05-minutes.eml"), "Board minutes", minutes);
        write(new File(data, "alice/Inbox/06-a.eml"), "Note A", "A.");
        write(new File(data, "alice/Inbox/07-b.eml"), "Note B", "B.");
        // The .eml files are written before start(data), so the first sync already finds them in
        // alice's inbox.
        phone = JobHarness.start(data);
        phone.storeAccount("alice", "alice123", "alice@localhost");
        phone.boot();
        phone.joinController();
        phone.syncEmail();
        phone.waitUntil("alice's inbox", () -> phone.message(2, "Note B") != null && phone.message(2, "Board minutes") != null);
        phone.awaitFirstSync();
    }

    private static void write(File eml, String subject, String text) throws Exception {
        Files.write(eml.toPath(), ("From: bob@localhost\r\nTo: alice@localhost\r\nSubject: " + subject
                + "\r\nDate: Fri, 10 May 2024 12:00:00 +0000\r\nContent-Type: text/plain; charset=utf-8\r\n\r\n" + text)
                .getBytes(StandardCharsets.UTF_8));
    }

    @AfterClass
    public static void stopPhone() throws Exception {
        if (phone != null) {
            phone.stop();
        }
    }

    @Test
    public void changesMadeElsewhereReachThePhone() throws Exception {
        // Precondition: the message is still unread on the phone before the server changes it.
        assertTrue(!phone.message(2, "Welcome to the team").isSet(1));
        phone.eas.markRead("alice", "Inbox", "Welcome to the team", true);
        phone.eas.delete("alice", "Inbox", "Note B");
        phone.syncEmail();
        phone.waitUntil("the read flag and the delete on the phone",
                () -> phone.message(2, "Welcome to the team").isSet(1) && phone.message(2, "Note B") == null);
    }

    @Test
    public void moveOfAMessageGoneFromTheServer() throws Exception {
        IdentifiedRecord projects = null;
        // Only the root's direct children are searched; if several are named Projects, the last
        // one wins.
        for (Object o : phone.service.getFolderCollection().getFolderTree().getRoot().children) {
            if (((FolderNode) o).folder.name.equals("Projects")) {
                projects = ((FolderNode) o).folder;
            }
        }
        // deleted on the desktop; the phone, not synced since, moves it (InboxList.moveMessageTo)
        phone.eas.delete("alice", "Inbox", "Note A");
        AppController.moveMessage(phone.message(2, "Note A"), phone.folder(2), projects);
        // Both conditions are needed: the message leaving the phone and no move still pending, so
        // the server checks below run after the move's answer was handled.
        phone.waitUntil("the move answered and the next sync done", () -> phone.message(2, "Note A") == null
                && !phone.service.getFolderCollection().hasPendingMoves());
        assertNull(phone.serverMail("alice", "Projects", "Note A"));
        assertTrue(phone.serverMail("alice", "Deleted Items", "Note A") != null);
    }

    @Test
    public void longBodyStoredCutAndMarkedTruncated() throws Exception {
        // Passed false and no listener, unlike the download path in MailboxJobsTest, so the copy
        // kept at sync is read back.
        BaseMessage stored = phone.service.getFolderCollection().getOrQueueMessage(phone.folder(2),
                phone.message(2, "Board minutes").getRecurrence(), false, null, null);
        assertTrue(stored.isTruncated());
        // 51200 bytes is 50 KB.
        assertEquals(51200, stored.getContent().getBytes(StandardCharsets.UTF_8).length);
        assertTrue(minutes.startsWith(stored.getContent()));
    }
}
