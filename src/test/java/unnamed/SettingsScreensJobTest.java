package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.pim.EventList;
import javax.microedition.pim.PIM;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.ui.CommandUI;

/**
 * Jobs 18, 26 and 32, Options › Sync settings, Performance settings and About, and job 11's Sync
 * Status, through the whole MIDlet: alice's account with email and calendar synced, the screens
 * driven by their keys and soft keys as a user does.
 */
public class SettingsScreensJobTest {

    private static JobHarness phone;

    @BeforeClass
    public static void launch() throws Exception {
        phone = JobHarness.start();
        phone.storeAccount("alice", "alice123", "alice@localhost");
        phone.jad.put("MIDlet-Version", "2.5.1");
        phone.launch();
        phone.waitUntil("alice's inbox", () -> phone.message(2, "Project review") != null);
        // after the first sync's end, which would undo Sync Now's release of the busy-device wait
        phone.awaitFirstSync();
        phone.enableCollection(2);
        phone.syncNow(); // the settings saved, then Sync Now
        EventList events = (EventList) PIM.getInstance().openPIMList(PIM.EVENT_LIST, PIM.READ_WRITE);
        phone.waitUntil("alice's calendar on the device", () -> {
            try {
                return events.items().hasMoreElements();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @AfterClass
    public static void stopPhone() throws Exception {
        if (phone != null) {
            phone.stop();
        }
    }

    /** Options (from the inbox or the sync status screen), then down or up the menu to that option, then Select. */
    private static void open(String option) throws Exception {
        if (AppController.currentState != 7) {
            phone.press("Options");
        }
        phone.waitUntil("the options menu", () -> phone.panel() instanceof OptionsScreen);
        for (int i = 0; i < 13 && !((LabelItem) phone.focused()).getLabel().equals("Register"); i++) {
            phone.key(-1); // up
        }
        for (int i = 0; i < 13 && !((LabelItem) phone.focused()).getLabel().equals(option); i++) {
            phone.key(JobHarness.DOWN);
        }
        phone.press("Select");
    }

    /** The soft-key commands the phone offers now. */
    private static List<String> commands() {
        List<String> labels = new ArrayList<>();
        for (Object c : MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrentUI().getCommandsUI()) {
            labels.add(((CommandUI) c).getCommand().getLabel());
        }
        return labels;
    }

    private static void texts(Component c, StringBuilder to) {
        if (c instanceof TextItem) {
            to.append(((TextItem) c).getText()).append('\n');
        }
        for (int i = 0; i < c.getChildCount(); i++) {
            texts(c.getChildren()[i], to);
        }
    }

    @Test
    public void deselectingACollectionWithDeviceItemsOffersToDeleteThem() throws Exception {
        // the form reads the server's folders, which a sync under way writes again
        List<String> said = phone.status.messages;
        phone.waitUntil("the engine waiting for the next sync", () -> said.get(said.size() - 1).startsWith("Next sync"));
        open("Sync settings");
        phone.waitUntil("the server's folders", () -> phone.focused() instanceof CheckBoxItem);
        while (!"Calendar".equals(((CheckBoxItem) phone.focused()).getLabel())) {
            phone.next();
        }
        CheckBoxItem calendar = (CheckBoxItem) phone.focused();
        phone.key(JobHarness.FIRE);
        assertFalse(calendar.isChecked());
        phone.press("Save");

        // the confirmation over the form, found along the focus
        Component c = phone.shown(PopupDialog.class);
        StringBuilder text = new StringBuilder();
        texts(c, text);
        assertTrue(text.toString(), text.indexOf("When deselecting a collection, AstraSync will delete these items from your device.") >= 0);
        assertFalse(text.toString(), text.indexOf("When selecting") >= 0);
        assertTrue(commands().contains("Delete Device Items"));
        assertFalse(commands().contains("Continue Anyway"));

        phone.press("Cancel Save");
        phone.waitUntil("the options menu", () -> phone.panel() instanceof OptionsScreen);
        assertTrue(phone.appData.config.findCollectionByType(2).isActive());
    }

    @Test
    public void idleMinutesSavedInPerformanceSettingsDecideWhenTheDeviceIsIdle() throws Exception {
        open("Performance settings");
        phone.waitUntil("Performance Settings", () -> phone.panel() instanceof PerformanceSettingsScreen);
        // the user has just pressed keys: busy for the 2 minutes the field shows
        assertTrue(DeviceInfo.getInstance().isBusy());
        while (!(phone.focused() instanceof MultiTapTextField && "2".equals(((MultiTapTextField) phone.focused()).getText()))) {
            phone.next();
        }
        phone.key(JobHarness.BACKSPACE);
        phone.type("0");
        phone.press("Save");
        phone.waitUntil("the options menu", () -> phone.panel() instanceof OptionsScreen);

        assertEquals(0L, phone.appData.config.deviceBusyTimeoutMillis);
        assertFalse(DeviceInfo.getInstance().isBusy());
    }

    @Test
    public void aboutShowsTheNameAndVersionOfTheJad() throws Exception {
        open("About");
        phone.waitUntil("About", () -> phone.panel() instanceof AboutForm);
        StringBuilder text = new StringBuilder();
        texts((Component) phone.panel(), text);
        assertEquals("Bramble\u2122\nVersion 2.5.1\nMelreno\n", text.toString());
        phone.press("Close");
        phone.waitUntil("the options menu", () -> phone.panel() instanceof OptionsScreen);
    }

    /** The labels in c that show text. */
    private static void labels(Component c, List<Component> to) {
        if (c instanceof TextItem && ((TextItem) c).getText().length() > 0) {
            to.add(c);
        }
        for (int i = 0; i < c.getChildCount(); i++) {
            labels(c.getChildren()[i], to);
        }
    }

    /** Whether the screen shows the whole of c: it lies inside each component it sits in (a scrolled view among them). */
    private static boolean shown(Component c) {
        int y = LayerPanel.absoluteY(c);
        for (Component in = c.getParent(); in != null; in = in.getParent()) {
            int top = LayerPanel.absoluteY(in);
            if (y < top || y + c.getHeight() > top + in.getHeight()) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void syncStatusShowsItsStatusTheLastSyncAndItsButtons() throws Exception {
        if (!(phone.panel() instanceof SyncScreen)) {
            if (AppController.currentState != 7) {
                phone.press("Options");
            }
            phone.press("Sync Status");
        }
        phone.waitUntil("Sync Status", () -> phone.panel() instanceof SyncScreen);
        phone.waitUntil("the status and the last sync time, each whole on the screen", () -> {
            StringBuilder text = new StringBuilder();
            texts((Component) phone.panel(), text);
            List<Component> labels = new ArrayList<>();
            labels((Component) phone.panel(), labels);
            return text.indexOf("Last sync was at: ") >= 0 && labels.stream().allMatch(SettingsScreensJobTest::shown);
        });
        // down to the Close button, which the view brings onto the screen
        for (int i = 0; i < 20 && !(phone.focused() instanceof LabelItem && "Close".equals(((LabelItem) phone.focused()).getLabel())
                && shown(phone.focused())); i++) {
            phone.key(JobHarness.DOWN);
        }
        assertEquals("Close", ((LabelItem) phone.focused()).getLabel());
        assertTrue(shown(phone.focused()));
    }
}
