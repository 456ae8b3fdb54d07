package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.lang.reflect.Proxy;
import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEFontManager;

/**
 * The animated progress bar of the wait popups: its timer runs while the bar is on the screen.
 */
public class ProgressBarTest {

    /** Fonts from a device that answers only getFontManager; components need the look and feel. */
    @BeforeClass
    public static void headless() {
        System.setProperty("java.awt.headless", "true");
        J2SEFontManager fonts = new J2SEFontManager();
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(ProgressBarTest.class.getClassLoader(),
                new Class<?>[] {Device.class},
                (proxy, method, args) -> method.getName().equals("getFontManager") ? fonts : null));
        Theme.install(null);
    }

    /** The threads started since before was taken. */
    private static Set<Thread> started(Set<Thread> before) {
        Set<Thread> now = new HashSet<>(Thread.getAllStackTraces().keySet());
        now.removeAll(before);
        return now;
    }

    @Test
    public void aBarTakenOffItsPopupStopsItsTimerAndAnimatesAgainWhenPainted() throws Exception {
        Component popup = new Component();
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        ProgressBar bar = new ProgressBar(100, ProgressBar.STYLE_ANIMATED);
        popup.add(bar);
        Set<Thread> timers = started(before);
        assertEquals(1, timers.size());
        Thread timer = timers.iterator().next();

        // the popup hidden or its content replaced (its first tick is 500 ms after the bar was made)
        popup.remove2(bar);
        timer.join(200);
        assertFalse(timer.isAlive());

        // shown again
        popup.add(bar);
        before = new HashSet<>(Thread.getAllStackTraces().keySet());
        bar.paintContent(null);
        assertEquals(1, started(before).size());
        popup.remove2(bar);
    }
}
