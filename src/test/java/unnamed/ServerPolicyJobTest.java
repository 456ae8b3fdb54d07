package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 3, the server's security policy, through the whole MIDlet: carol's server answers 449 until
 * the device is provisioned. The app fetches the policy, finds the device out of compliance (a
 * password is required), asks; Yes opens Security Settings bound by the policy; once a password is
 * saved the app provisions with the policy key, sends that key with every request and syncs.
 */
public class ServerPolicyJobTest {

    @Test
    public void policyIsAppliedAndSyncGoesOnWithItsKey() throws Exception {
        JobHarness phone = JobHarness.start();
        try {
            phone.storeAccount("carol", "carol123", "carol@localhost");
            phone.launch();
            phone.waitUntil("the policy dialog", () -> AppController.getConfirmScreen().isActive);
            // the policy's rules as the server set them (users.txt: pinlength=4; lock 900 s, 8 attempts)
            SecurityManager rules = SecurityManager.getInstance();
            assertTrue(rules.isPasswordRequired());
            assertEquals(4, rules.getMinPasswordLength());
            assertEquals(15, rules.getMaxInactivityTimeout());
            assertEquals(8, rules.getMaxFailedAttempts());
            assertFalse(rules.isAlphanumericRequired());
            assertFalse(rules.isCipherEnabled());
            phone.press("Yes");
            phone.waitUntil("Security Settings", () -> phone.panel() instanceof SecuritySettingsScreen);

            // the lock is the policy's (15 minutes, no check box): the new password and its confirmation
            phone.next();
            phone.type("2468");
            phone.next();
            phone.type("2468");
            phone.press("Save");

            String device = phone.appData.config.deviceId;
            phone.waitUntil("the device provisioned and its inbox synced", () -> phone.eas.policyKey("carol", device) != null
                    && phone.status.messages.contains("Syncing folder Inbox"));
            assertTrue(rules.isInactivityLockEnabled());
            assertEquals(15, rules.getInactivityTimeout());
            assertTrue(rules.validatePassword("2468", false));
            // the key the server issued is the one stored; the stand-in answers 449 to any other
            assertEquals(phone.eas.policyKey("carol", device), new GenericKeyStore2("PolicyKey").getKey());
        } finally {
            phone.stop();
        }
    }
}
