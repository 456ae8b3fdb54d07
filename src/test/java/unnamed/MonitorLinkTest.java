package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melreno.bramble.monitor.api.changesSince.ChangesUnavailableException;
import com.melreno.bramble.monitor.api.interfaces.IChangeRecord;

import java.util.Date;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;

import org.junit.Test;

import stubs.monitor.Monitor;

/** The client's monitor link (IpcServer, IpcSession, MonitorClient, the channels) against the stand-in monitor, over MicroEmulator's record stores. */
public class MonitorLinkTest {

    /**
     * Polls done every 20 ms until it returns true. After 10000 ms it fails the test, so a link
     * that never answers ends the run instead of hanging it.
     */
    private static void await(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting until " + what);
            }
            Thread.sleep(20);
        }
    }

    @Test
    public void idleStateUnreadCountAndChangesSinceFlowThroughTheLink() throws Exception {
        HeadlessRms.install();
        Monitor monitor = Monitor.start();
        await("the monitor is up", monitor::isUp);

        // As AppController.startIpcServer does: the handshake runs over the command channel.
        IpcServer link = new IpcServer();
        DeviceInfo.setIdleListener(link);
        link.start(DeviceInfo.getInstance());
        await("the link is up", link::isActive);
        assertTrue(link.supportsChangesSince());
        assertFalse(link.isBlocking());

        // a key pressed a moment ago, and DeviceIdleAction's 5-second check has stored: busy
        DeviceInfo.markActivity();
        DeviceInfo.getInstance().setIdle(DeviceInfo.getInstance().isBusy());
        monitor.setDeviceIdle(true);
        await("the client hears the device is idle", link::isIdle);
        // syncs that wait for an idle device (SyncController.waitForIdle) may now run
        await("the device counts as idle", () -> !DeviceInfo.getInstance().isBusy());
        // The wait below needs both conditions: the link stops reporting idle and has no pending
        // request left.
        link.wakeUp();
        await("the monitor wakes the device", () -> !monitor.isDeviceIdle());
        await("the client hears the device is awake", () -> !link.isIdle() && !link.isPending());

        link.updateUnreadCount(7);
        await("the monitor has the unread count", () -> monitor.getUnreadCount() == 7);

        Date since = new Date();
        // Keeps the contact's change time strictly later than since, so the new record falls
        // inside the window being asked about.
        Thread.sleep(5);
        ContactList contacts = (ContactList) PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_WRITE);
        Contact c = contacts.createContact();
        c.addString(Contact.NICKNAME, 0, "Ann");
        c.commit();
        String uid = c.getString(Contact.UID, 0);
        Vector changes = link.getContactChangesSince(since);
        assertEquals(1, changes.size());
        assertEquals(uid, ((IChangeRecord) changes.elementAt(0)).getKey());
        assertEquals(1, ((IChangeRecord) changes.elementAt(0)).getState());
        // No event was written after since, so the event side answers with an empty vector rather
        // than throwing.
        assertEquals(0, link.getEventChangesSince(since).size());
        try {
            // 3600000 ms puts the start of the window one hour before since.
            link.getContactChangesSince(new Date(since.getTime() - 3600000L));
            fail("the monitor cannot know changes from before it started");
        } catch (ChangesUnavailableException expected) {
        }

        link.stop();
        assertFalse(link.isEnabled());
    }
}
