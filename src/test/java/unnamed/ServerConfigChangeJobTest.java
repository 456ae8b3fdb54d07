package unnamed;

import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * Job 2, Options › Server configuration with another user name, through the whole MIDlet: after
 * alice's first sync, while a sync waits for the busy device to go idle, the user name is changed
 * and saved; Yes to wiping shows the warning to disconnect from the Desktop Manager, OK wipes every
 * record store and ends the MIDlet, so the next start runs the setup wizard. A class of its own:
 * the wipe ends the MIDlet of this JVM.
 */
public class ServerConfigChangeJobTest {

    @Test
    public void changingTheUserNameShowsTheWarningThenWipesAndEnds() throws Exception {
        JobHarness phone = JobHarness.start();
        try {
            ConfigStore account = phone.storeAccount("alice", "alice123", "alice@localhost");
            account.config.username = "localhost\\alice"; // domain and user, as the wizard stores them
            account.saveConfig();
            phone.launch();
            phone.waitUntil("alice's inbox", () -> phone.message(2, "Project review") != null);

            phone.press("Options");
            phone.waitUntil("the options menu", () -> phone.panel() instanceof OptionsScreen);
            phone.key(JobHarness.DOWN); // Server configuration; the device is busy now
            // a sync asked for meanwhile (as Update Folder List does) waits for the device to go idle
            int pending = phone.status.messages.lastIndexOf("Pending Sync.");
            AppController.syncCollections(false);
            phone.waitUntil("the sync to wait", () -> phone.status.messages.lastIndexOf("Pending Sync.") > pending);

            phone.press("Select");
            phone.waitUntil("Server Configuration", () -> phone.panel() instanceof ServerConfigScreen);
            while (!(phone.focused() instanceof MultiTapTextField && "alice".equals(((MultiTapTextField) phone.focused()).getText()))) {
                phone.next();
            }
            phone.type("bob"); // after alice: another user name
            phone.next();
            phone.type("alice123"); // the password, which the form does not show
            phone.press("Save");
            phone.press("Yes");

            // the warning over the form, found along the focus: its first paragraph in view
            TextItem text = (TextItem) phone.shown(CommandScreen.class).contentArea.getChildren()[0];
            int end = text.getText().indexOf("or you will lose data.") + 22;
            int lines = 0;
            while (((TextLine) text.getLines().elementAt(lines)).startIndex < end) {
                lines++;
            }
            int inView = text.getParent().getParent().getHeight() / (text.font.getHeight() + 2);
            assertTrue("the warning shows " + inView + " lines, its first paragraph takes " + lines, inView >= lines);

            phone.press("OK");
            phone.waitUntil("the MIDlet to end", () -> AppController.isTerminated()
                    && RecordStore.listRecordStores() == null);
        } finally {
            phone.eas.stop();
        }
    }
}
