package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the security jobs rest on (SecurityManager under a server policy, as
 * ProvisionRequiredState applies it): password history, failed attempts, the idle lock and the
 * policy's limit on it. RMS in memory; the licence is a fresh trial, so the policy features apply.
 */
public class SecurityRulesTest {

    private final SecurityManager rules = SecurityManager.getInstance();

    @BeforeClass
    public static void phone() {
        HeadlessRms.install();
    }

    /** Each test starts from the defaults a fresh install loads. */
    @Before
    public void freshSettings() throws Exception {
        Field f = SecurityManager.class.getDeclaredField("config");
        f.setAccessible(true);
        f.set(rules, new SecurityConfig());
    }

    /** A policy as ProvisionCommand parses it: the numbered rules with their values. */
    private void policy(int... orderValue) throws MultiCodeException {
        ItemBatch p = new ItemBatch();
        for (int i = 0; i < orderValue.length; i += 2) {
            int order = orderValue[i];
            boolean flag = order == 1 || order == 2 || order == 8;
            p.items.addElement(flag ? (OrderedItem) new FlaggedItem(order, orderValue[i + 1] == 1)
                    : new IndexedEntry(order, orderValue[i + 1]));
        }
        rules.updatePolicy(p);
    }

    private interface Step {
        void run() throws MultiCodeException;
    }

    private static int[] codesOf(Step s) {
        try {
            s.run();
            return new int[0];
        } catch (MultiCodeException e) {
            return e.codes;
        }
    }

    /** DeviceInfo's last input that long ago. */
    private static void idleFor(long ms) throws Exception {
        Field f = DeviceInfo.class.getDeclaredField("lastActivityTime");
        f.setAccessible(true);
        f.setLong(null, System.currentTimeMillis() - ms);
    }

    @Test
    public void historyRefusesThePasswordsItHolds() throws Exception {
        // DevicePasswordHistory 3, MinDevicePasswordLength 4, no alphanumeric rule
        policy(2, 0, 3, 4, 7, 3);
        rules.setPassword("1111");
        rules.updatePassword("1111", "2222");
        rules.updatePassword("2222", "3333");
        assertArrayEquals(new int[] {6}, codesOf(() -> rules.updatePassword("3333", "1111")));
        assertArrayEquals(new int[] {6}, codesOf(() -> rules.updatePassword("3333", "2222")));
        assertArrayEquals(new int[] {3}, codesOf(() -> rules.updatePassword("3333", "444")));
        assertArrayEquals(new int[] {7}, codesOf(() -> rules.updatePassword("2222", "4444")));
        rules.updatePassword("3333", "4444");
        // three newer ones later, the first may come back
        rules.updatePassword("4444", "1111");
        assertTrue(rules.validatePassword("1111", false));
        assertFalse(rules.validatePassword("4444", false));
    }

    @Test
    public void tooManyFailedAttemptsAskForTheWipe() throws Exception {
        // MaxDevicePasswordFailedAttempts 3
        policy(2, 0, 5, 3);
        rules.setPassword("2468");
        assertFalse(rules.validatePassword("1357", true));
        assertFalse(rules.validatePassword("1357", true));
        assertTrue(rules.validatePassword("2468", true));
        assertEquals(0, rules.getFailedAttempts());
        assertFalse(rules.validatePassword("1357", true));
        assertFalse(rules.validatePassword("1357", true));
        assertArrayEquals(new int[] {1}, codesOf(() -> rules.validatePassword("1357", true)));
        // a later policy update finds the device over the limit too
        assertArrayEquals(new int[] {1}, codesOf(() -> policy(5, 3)));
    }

    @Test
    public void theLockEngagesOnlyAfterItsPeriod() throws Exception {
        rules.setInactivityLock(true, 1);
        idleFor(50000);
        rules.checkDeviceIdle();
        idleFor(70000);
        assertArrayEquals(new int[] {4}, codesOf(rules::checkDeviceIdle));
        rules.setInactivityLock(false, 1);
        rules.checkDeviceIdle();
    }

    @Test
    public void aPolicyLockBindsTheSettings() throws Exception {
        // DevicePasswordEnabled, MaxInactivityTimeDeviceLock 600 s: no password or lock yet
        assertArrayEquals(new int[] {0}, codesOf(() -> policy(1, 1, 4, 600)));
        assertEquals(10, rules.getMaxInactivityTimeout());
        assertArrayEquals(new int[] {8}, codesOf(() -> rules.setInactivityLock(true, 15)));
        assertArrayEquals(new int[] {0, 8}, codesOf(() -> rules.setInactivityLock(false, 0)));
        rules.setInactivityLock(true, 5);
        assertEquals(5, rules.getInactivityTimeout());
        // compliant now: the same policy applies without complaint
        policy(1, 1, 4, 600);
        assertEquals(5, rules.getInactivityTimeout());
    }
}
