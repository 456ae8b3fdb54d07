package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Enumeration;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.Event;
import javax.microedition.pim.EventList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMList;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * Job 24, remote wipe, through the whole MIDlet: dave's server answers 449 and its Provision
 * response carries RemoteWipe. The app asks (the policy dialog); Yes wipes: the phone's contacts
 * and calendar entries and every record store are deleted, the wipe is acknowledged to the server
 * (RemoteWipe Status 1) and the MIDlet ends.
 */
public class RemoteWipeJobTest {

    /** JSR-75 Event.SUMMARY. */
    private static final int SUMMARY = 107;

    private static int count(PIMList list) throws Exception {
        int n = 0;
        for (Enumeration e = list.items(); e.hasMoreElements(); e.nextElement()) {
            n++;
        }
        return n;
    }

    @Test
    public void remoteWipeClearsThePhoneAndIsAcknowledged() throws Exception {
        JobHarness phone = JobHarness.start();
        try {
            ContactList book = (ContactList) PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_WRITE);
            Contact c = book.createContact();
            c.addString(Contact.EMAIL, 0, "erin@example.com");
            c.commit();
            EventList cal = (EventList) PIM.getInstance().openPIMList(PIM.EVENT_LIST, PIM.READ_WRITE);
            Event e = cal.createEvent();
            e.addString(SUMMARY, 0, "Board meeting");
            e.commit();
            String device = phone.storeAccount("dave", "dave123", "dave@localhost").config.deviceId;

            phone.launch();
            phone.waitUntil("the wipe request", () -> AppController.getConfirmScreen().isActive);
            assertFalse(phone.eas.wipeAcknowledged("dave", device));
            phone.press("Yes");
            phone.waitUntil("the wipe acknowledged", () -> phone.eas.wipeAcknowledged("dave", device));
            phone.waitUntil("the MIDlet to end", () -> AppController.isTerminated()
                    && RecordStore.listRecordStores() == null);

            assertEquals(0, count(book));
            assertEquals(0, count(cal));
        } finally {
            phone.eas.stop();
        }
    }
}
