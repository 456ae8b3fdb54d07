package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 22, Options › Security settings, through the whole MIDlet: alice turns the inactivity lock
 * on (5 minutes) with a password, then changes the password, which now needs the current one.
 */
public class SecuritySettingsJobTest {

    private static void openSecuritySettings(JobHarness phone) throws Exception {
        phone.waitUntil("the options menu", () -> phone.panel() instanceof OptionsScreen);
        phone.press("Select");
        phone.waitUntil("Security Settings", () -> phone.panel() instanceof SecuritySettingsScreen);
    }

    @Test
    public void lockOnThenPasswordChanged() throws Exception {
        JobHarness phone = JobHarness.start();
        try {
            phone.storeAccount("alice", "alice123", "alice@localhost");
            phone.launch();
            phone.waitUntil("the app's own screen", () -> phone.panel() instanceof SyncScreen || phone.panel() instanceof InboxList);
            phone.press("Options");
            // Register, Server configuration, Network settings, Security settings
            for (int i = 0; i < 3; i++) {
                phone.key(JobHarness.DOWN);
            }
            openSecuritySettings(phone);

            // "Enable ... inactivity lock" checked, the period 150 -> 5, the password twice
            phone.key(JobHarness.FIRE);
            phone.next();
            for (int i = 0; i < 3; i++) {
                phone.key(JobHarness.BACKSPACE);
            }
            phone.key('5');
            phone.next();
            phone.type("ad0");
            phone.next();
            phone.type("ad0");
            phone.press("Save");

            SecurityManager rules = SecurityManager.getInstance();
            openSecuritySettings(phone);
            assertTrue(rules.isInactivityLockEnabled());
            assertEquals(5, rules.getInactivityTimeout());
            assertTrue(rules.validatePassword("ad0", false));

            // a new password and its confirmation, then the current one
            phone.next();
            phone.next();
            phone.type("be1");
            phone.next();
            phone.type("be1");
            phone.next();
            phone.type("ad0");
            phone.press("Save");
            phone.waitUntil("the options menu", () -> phone.panel() instanceof OptionsScreen);
            assertTrue(rules.validatePassword("be1", false));
            assertFalse(rules.validatePassword("ad0", false));
            assertTrue(rules.isInactivityLockEnabled());
            assertEquals(5, rules.getInactivityTimeout());
        } finally {
            phone.stop();
        }
    }
}
