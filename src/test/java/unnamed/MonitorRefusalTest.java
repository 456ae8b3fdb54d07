package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.melreno.bramble.monitor.api.interfaces.INotificationManagerListener;

import java.util.Date;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotOpenException;

import org.junit.Test;

import stubs.monitor.Monitor;

/**
 * A channel the stand-in monitor refuses (Authenticate with no user): the client gives up on it.
 * Its own class, as MonitorLinkTest's link holds the JVM's one monitor and scheduler.
 */
public class MonitorRefusalTest {

    private volatile boolean down;

    /** How many opens of the store are not closed yet, counting the one made here. */
    private static int openHandles(String name) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, false);
        int opens = 0;
        try {
            while (opens < 10) {
                store.closeRecordStore();
                opens++;
            }
        } catch (RecordStoreNotOpenException closed) {
        }
        return opens;
    }

    @Test
    public void aRefusedChannelsStoresAreClosedWhenTheClientGivesUp() throws Exception {
        HeadlessRms.install();
        Monitor monitor = Monitor.start();
        long end = System.currentTimeMillis() + 20000;
        while (!monitor.isUp()) {
            Thread.sleep(20);
        }
        MonitorClient.setRegistry(new TaskScheduler());
        INotificationManagerListener events = new INotificationManagerListener() {
            public void disconnected() {
                down = true;
            }
            public void sourcesRetrieved(Vector ids) {
            }
            public void sinksRetrieved(Vector ids) {
            }
            public void changesSinceNotAvailable(int count, Date timestamp) {
            }
            public void changesSinceRetrieved(Vector records, int count) {
            }
            public void changesAvailableFrom(int count, Date timestamp) {
            }
        };
        // The key store name is the user of Authenticate: empty, so the monitor refuses the channel.
        IpcSession session = new IpcSession("Refused", MessageFactory.nextId(), "BrambleMonitor", "app",
                "Refused", "", "", new IpcServer(), events, "app", "/monitor.key");
        while (!down) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting until the client gives up");
            }
            Thread.sleep(20);
        }
        assertFalse(session.isConnected());
        // The monitor's open and this count's are left; the client has closed its own.
        assertEquals(2, openHandles("toRefused"));
        assertEquals(2, openHandles("fromRefused"));
    }
}
