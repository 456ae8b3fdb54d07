package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The error path the email sync rests on: a wrong password stops the sync with the login error
 * SyncScreen shows, and saving the right one (Options, Server configuration) syncs the inbox.
 */
public class LoginFailureTest {

    @Test
    public void wrongPasswordStopsTheSyncUntilTheRightOneIsSaved() throws Exception {
        JobHarness phone = JobHarness.start();
        try {
            phone.storeAccount("alice", "not-alice", "alice@localhost");
            phone.boot();
            phone.syncEmail();
            phone.waitUntil("the login error", () -> !phone.status.errors.isEmpty());
            assertTrue(String.valueOf(phone.status.errors), phone.status.errors.get(0) instanceof AuthFailedException);
            assertEquals(0, phone.messages(2).size());

            // OptionsController saving a changed ServerConfigScreen
            phone.appData.config.password = "alice123";
            phone.service.getSettings().getStore().wipe();
            phone.appData.saveConfig();
            phone.service.getContactsHandler().setIdleRequired(true);
            phone.waitUntil("alice's inbox", () -> phone.message(2, "Project review") != null);
        } finally {
            phone.stop();
        }
    }
}
