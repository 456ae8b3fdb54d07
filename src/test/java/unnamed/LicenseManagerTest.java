package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Date;

import org.junit.Test;

/** A licence rule a sync rests on (SynchronizingState lets codes 0, 100 and 920 sync), over in-memory RMS. */
public class LicenseManagerTest {

    @Test
    public void clockBeforeTheTrialStartIsRefused() throws Exception {
        HeadlessRms.install();
        LicenseStore s = new LicenseStore();
        LicenseStore.load(s);
        s.setStartDate(new Date(System.currentTimeMillis() + 24L * 60 * 60 * 1000));
        s.setLaunchCount(1);
        s.save();
        assertEquals(30, LicenseManager.checkLicense("DOMAIN\\ann"));
    }
}
