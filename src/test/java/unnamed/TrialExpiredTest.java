package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.junit.Test;

/**
 * The trial a sync rests on: once the trial that the first synced collection started is over,
 * SynchronizingState's licence check stops every sync with the trial's code and message (what
 * SyncScreen shows as the error), and nothing is synced.
 */
public class TrialExpiredTest {

    @Test
    public void expiredTrialStopsTheSync() throws Exception {
        JobHarness phone = JobHarness.start();
        try {
            phone.storeAccount("alice", "alice123", "alice@localhost");
            // LicenseManager.startTrial, at a first sync TRIAL_DAYS + 1 days ago
            LicenseStore trial = new LicenseStore();
            LicenseStore.load(trial);
            trial.setStartDate(new Date(System.currentTimeMillis() - (LicenseManager.TRIAL_DAYS + 1) * 24L * 60 * 60 * 1000));
            trial.setLaunchCount(1);
            trial.save();

            phone.boot();
            phone.syncEmail();
            phone.waitUntil("the licence error", () -> !phone.status.errors.isEmpty());
            Exception e = phone.status.errors.get(0);
            assertTrue(String.valueOf(e), e instanceof ErrorCodeException);
            assertEquals(950, ((ErrorCodeException) e).getCode());
            assertEquals("Corvel has not been registered.  Enter your license key using the Register screen.", e.getMessage());
            assertNull(phone.folder(2));
            assertEquals(0, phone.messages(2).size());
        } finally {
            phone.stop();
        }
    }
}
