package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.microedition.ImplFactory;

import stubs.host.PhoneHttpConnection;
import stubs.licence.LicenceServer;

/** The licence rules a sync rests on (SynchronizingState lets codes 0, 100 and 920 sync), over in-memory RMS. */
public class LicenseManagerTest {

    private static final long DAY = 24L * 60 * 60 * 1000;
    private LicenceServer server;

    @Before
    public void freshInstall() throws Exception {
        HeadlessRms.install();
        set("store", null);
        set("recheck", Boolean.FALSE);
        set("serverUrl", null);
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /** LicenseManager keeps the loaded store and the server URL (from the JAD) in statics. */
    private static void set(String name, Object value) throws Exception {
        Field f = LicenseManager.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    private static void storeTrialStart(Date start) throws Exception {
        LicenseStore s = new LicenseStore();
        LicenseStore.load(s);
        s.setStartDate(start);
        s.setLaunchCount(1);
        s.save();
    }

    @Test
    public void freshInstallSyncsWithinItsTrial() {
        assertEquals(100, LicenseManager.checkLicense("DOMAIN\\ann"));
        LicenseManager.startTrial();
        assertEquals(100, LicenseManager.checkLicense("DOMAIN\\ann"));
        assertTrue(LicenseManager.isFeature1Allowed());
        assertFalse(LicenseManager.isRegistered());
    }

    @Test
    public void expiredTrialIsRefused() throws Exception {
        storeTrialStart(new Date(System.currentTimeMillis() - (LicenseManager.TRIAL_DAYS + 1) * DAY));
        assertEquals(950, LicenseManager.checkLicense("DOMAIN\\ann"));
        assertFalse(LicenseManager.isFeature1Allowed());
        // startTrial does not start it again
        LicenseManager.startTrial();
        assertEquals(950, LicenseManager.checkLicense("DOMAIN\\ann"));
    }

    @Test
    public void clockBeforeTheTrialStartIsRefused() throws Exception {
        storeTrialStart(new Date(System.currentTimeMillis() + DAY));
        assertEquals(30, LicenseManager.checkLicense("DOMAIN\\ann"));
    }

    @Test
    public void registrationIsRefusedByTheStandIn() throws Exception {
        server = LicenceServer.start(0, "1.0.0", null);
        set("serverUrl", "http://127.0.0.1:" + server.port() + "/licence");
        ImplFactory.registerGCF("http", new PhoneHttpConnection.Factory());
        DeviceInfo.setIdleListener(null);
        AccountSettings settings = new AccountSettings();
        settings.collections = new java.util.Vector();
        settings.syncSchedule = new SyncSchedule();
        settings.wifiPreference = 3;
        ConnectionManager.getInstance().configure(settings);

        assertTrue(LicenseManager.isValidEmail("vicky@example"));
        assertEquals(60, LicenseManager.provisionLicense("vicky@example", "DOMAIN\\ann"));
        assertFalse(LicenseManager.hasLicenseKey());
        assertFalse(LicenseManager.isRegistered());
        assertEquals(100, LicenseManager.checkLicense("DOMAIN\\ann"));
    }
}
