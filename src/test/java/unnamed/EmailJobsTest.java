package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Email jobs through the app's own sync engine against the EAS stand-in: alice's account stored
 * as the setup wizard stores it, the service started as the MIDlet starts it.
 */
public class EmailJobsTest {

    private static JobHarness phone;

    @BeforeClass
    public static void startPhone() throws Exception {
        phone = JobHarness.start();
        phone.storeAccount("alice", "alice123", "alice@localhost");
        phone.boot();
    }

    @AfterClass
    public static void stopPhone() throws Exception {
        if (phone != null) {
            phone.stop();
        }
    }

    /** The four messages of stubs/data/alice/Inbox: subject and sender as the inbox list shows them. */
    private static final String[][] ALICE_INBOX = {
        {"Welcome to the team", "Bob Baker"},
        {"Quarterly figures", "Carol Chen"},
        {"This week at Example Ltd", "Example News"},
        {"Project review", "Bob Baker"},
    };

    /** The sender's name as ListItemRenderer shows it: the display name, else the address. */
    private static String sender(SyncItem message) {
        Address a = message.getFromAddress();
        return a.getComment() != null && a.getComment().length() > 0 ? a.getComment() : a.getAddress();
    }

    private static void awaitInbox() throws InterruptedException {
        phone.waitUntil("alice's inbox", () -> {
            for (String[] m : ALICE_INBOX) {
                if (phone.message(2, m[0]) == null) {
                    return false;
                }
            }
            return true;
        });
    }

    @Test
    public void syncTheInbox() throws Exception {
        phone.syncEmail();
        awaitInbox();
        for (String[] m : ALICE_INBOX) {
            assertEquals(m[0], m[1], sender(phone.message(2, m[0])));
        }
    }

    @Test
    public void sendToSelf() throws Exception {
        awaitInbox();
        // Manage Folders: subscribe Sent Items (FolderTreeView), Save (ConfigStore.saveConfig)
        phone.appData.config.findCollectionByType(0).subscribe(phone.folder(5));
        phone.appData.saveConfig();

        // the outgoing store tells the inbox list when a message has gone (AppController registers it)
        final List<SyncItem> sent = new CopyOnWriteArrayList<>();
        phone.service.saveEmail(new MessageListener() {
            public void messageAdded(SyncItem message) {
                sent.add(message);
            }

            public void messageChanged(SyncItem message) {
            }
        });
        // ComposeView: fillMessage, a To row, collectMessage, Send
        OutgoingMessage o = new OutgoingMessage();
        o.setSubject("Note to self");
        o.setContent("Remember the milk.\r\n\r\n" + phone.appData.config.signature);
        o.setOrigin(0);
        o.addRecipient((byte) 0, new Address("alice@localhost", null));
        o.setPriority(o.getPriority());
        phone.service.onStart(o);
        phone.waitUntil("the message to be sent", () -> !sent.isEmpty());

        phone.syncEmail();
        phone.waitUntil("the message back in the inbox and in Sent Items",
                () -> phone.message(2, "Note to self") != null && phone.message(5, "Note to self") != null);
        assertEquals("alice@localhost", sender(phone.message(2, "Note to self")));
        assertEquals("alice@localhost", sender(phone.message(5, "Note to self")));
    }
}
