package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * Job 23, lock and unlock, through the whole MIDlet: with the inactivity lock on (as Security
 * settings saves it), the first input after the period shows the unlock screen and is held back;
 * a wrong password is refused and counted, the right one unlocks and the held-back input goes on.
 */
public class LockUnlockJobTest {

    @Test
    public void inputAfterTheIdlePeriodWaitsForThePassword() throws Exception {
        JobHarness phone = JobHarness.start();
        try {
            phone.storeAccount("alice", "alice123", "alice@localhost");
            phone.launch();
            phone.waitUntil("the app's own screen", () -> phone.panel() instanceof SyncScreen || phone.panel() instanceof InboxList);
            SecurityManager rules = SecurityManager.getInstance();
            rules.setPassword("ad0");
            rules.setInactivityLock(true, 1);

            // the phone left alone for two minutes: DeviceInfo's last input
            Field last = DeviceInfo.class.getDeclaredField("lastActivityTime");
            last.setAccessible(true);
            last.setLong(null, System.currentTimeMillis() - 120000);
            phone.press("Options");
            phone.waitUntil("the unlock screen", () -> phone.panel() instanceof UnlockForm);

            // typed, then select, which the unlock screen takes as Unlock
            phone.type("xx9");
            assertTrue(phone.panel() instanceof UnlockForm);
            assertEquals(1, rules.getFailedAttempts());

            phone.type("ad0");
            // the Options command held back at the lock goes on
            phone.waitUntil("the options menu", () -> phone.panel() instanceof OptionsScreen);
            assertEquals(0, rules.getFailedAttempts());
        } finally {
            phone.stop();
        }
    }
}
