package unnamed;

import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;

import javax.microedition.io.Connection;

import org.junit.Test;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorAdapter;

import stubs.host.PhoneHttpConnection;

/**
 * Shut Down while a mail is being sent, through the whole MIDlet: AppController.exit cancels the
 * states and closes the outgoing store, then ExitThread stops the service while the send is still
 * under way; the MIDlet ends once the send is over, not at the two-minute ForceExitTask. A class of
 * its own: the exit ends the MIDlet of this JVM.
 */
public class ShutDownJobTest {

    @Test
    public void shutDownWhileAMailIsBeingSentEndsTheApp() throws Exception {
        JobHarness phone = JobHarness.start();
        // the phone's connection, with the SendMail request held until the shut down has begun
        CountDownLatch sending = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        PhoneHttpConnection.Factory http = new PhoneHttpConnection.Factory();
        ImplFactory.registerGCF("http", new ConnectorAdapter() {
            @Override
            public Connection open(String name, int mode, boolean timeouts) throws IOException {
                if (name.contains("Cmd=SendMail")) {
                    sending.countDown();
                    try {
                        release.await();
                    } catch (InterruptedException e) {
                        throw new IOException(e);
                    }
                }
                return http.open(name, mode, timeouts);
            }
        });
        try {
            phone.storeAccount("alice", "alice123", "alice@localhost");
            phone.launch();
            phone.waitUntil("alice's inbox", () -> phone.message(2, "Project review") != null);

            // ComposeView Send
            OutgoingMessage message = new OutgoingMessage();
            message.setSubject("Leaving now");
            message.setContent("See you tomorrow.");
            message.setOrigin(0);
            message.addRecipient(0, new Address("bob@localhost", null));
            AppController.getService().onStart(message);
            phone.service.getContactsHandler().setDirty(true);
            phone.waitUntil("the send to begin", () -> sending.getCount() == 0);

            // Shut Down, then the send ends after the service has begun to stop
            AppController.exit();
            phone.waitUntil("the service stopping", () -> !AirSyncService.isStarted(phone.service));
            release.countDown();
            phone.waitUntil("the MIDlet to end", () -> Thread.getAllStackTraces().keySet().stream()
                    .noneMatch(t -> t.getName().equals("Shutdown")));
            assertTrue(phone.serverMail("bob", "Inbox", "Leaving now") != null);
        } finally {
            release.countDown();
            phone.eas.stop();
        }
    }
}
