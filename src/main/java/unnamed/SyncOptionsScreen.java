/*
 * Shows a pop-up that asks whether to sync now or later, with an Always Ask check box. Either
 * button, or a command, hides the pop-up and starts a sync through the SyncController, passing
 * true for now. The check box and the choice are then written into the account config, and the
 * config is saved, but only when either value differs. Each registered observer then gets onDone.
 * setAccount must run before init, which reads the account's config.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class SyncOptionsScreen extends PopupDialog implements CommandListener, ActionListener, Refreshable {
    public Command syncNowCommand = new Command("Sync Now", 1, 111);
    public Command syncLaterCommand = new Command("Sync Later", 1, 222);
    private HighlightButton syncNowItem = null;
    private HighlightButton syncLaterItem = null;
    private Component optionsList;
    private CheckBoxItem alwaysAskItem;
    private ConfigStore account;
    private SyncController syncController;
    private Vector listeners = new Vector();

    public SyncOptionsScreen(String title, SyncController syncController) {
        super(title, false);
        this.syncController = syncController;
        this.optionsList = new Component();
        // Places the options list inside the dialog's content area, ahead of the buttons added
        // later in init.
        super.contentArea.insert2(this.optionsList, 1, 0);
    }

    public final void init() {
        // Registers the pop-up as a DeviceInfo listener.
        DeviceInfo.addListener(this);
        this.alwaysAskItem = new CheckBoxItem("Always Ask.");
        this.alwaysAskItem.setChecked(this.account.config.warnUserOfPushedChanges);
        addOption(this.alwaysAskItem);
        TextItem deviceNoteItem;
        (deviceNoteItem = new TextItem("(Options > Performance Settings)")).requestPreferredSize();
        deviceNoteItem.setFocusable(false);
        addOption(deviceNoteItem);
        this.syncNowItem = new HighlightButton("Sync Now", this);
        this.syncLaterItem = new HighlightButton("Sync Later", this);
        ((PopupDialog) this).addItem(this.syncNowItem);
        ((PopupDialog) this).addItem(this.syncLaterItem);
        ((Component) this).setColor(2, 0);
        ((Component) this).setColor(3, 16777215);
        ((Component) this).setColorRecursive(7, 0);
        ((Component) this).setColorRecursive(6, 16777215);
        this.alwaysAskItem.setColor(0, 3238854);
        ((Component) this).requestPreferredSize();
    }

    private void addOption(Component component) {
        this.optionsList.add(component);
        this.optionsList.requestPreferredSize();
        super.contentArea.requestPreferredSize();
        this.optionsList.relayout();
    }

    public final void onRefresh() {
    }

    public final void setAccount(ConfigStore account) {
        this.account = account;
    }

    /**
     * The listener's onDone runs once the choice is made, so a screen under the pop-up can
     * rebuild its commands.
     */
    public final void addListener(UpdateObserver listener) {
        this.listeners.addElement(listener);
    }

    /**
     * Treats any command other than syncNowCommand as Sync Later, and the Displayable is not read.
     */
    public final void commandAction(Command syncNowCommand, Displayable displayable) {
        ((PopupDialog) this).hide();
        PopupDialog.resetScroll();
        AppController.getCanvas().removePopUpCommandListener();
        AppController.getCanvas().refreshDisplay();
        if (syncNowCommand == this.syncNowCommand) {
            this.syncController.startSync(true);
        } else {
            this.syncController.startSync(false);
        }
        // Saves only when the Always Ask flag or the background flag would change. A Sync Later
        // with the background flag already false and an unchanged check box saves nothing.
        if (this.account.config.warnUserOfPushedChanges != this.alwaysAskItem.isChecked() || this.account.config.syncInBackgroundWhenDeviceBusy != (syncNowCommand == this.syncNowCommand)) {
            this.account.config.warnUserOfPushedChanges = this.alwaysAskItem.isChecked();
            this.account.config.syncInBackgroundWhenDeviceBusy = syncNowCommand == this.syncNowCommand;
            this.account.saveConfig();
        }
        for (int i = 0; i < this.listeners.size(); i++) {
            ((UpdateObserver) this.listeners.elementAt(i)).onDone();
        }
    }

    public final void showPopup(LayerPanel layerPanel, Component component, int x, int y, int width, boolean height) {
        // Each showing starts a new TimeoutWaiter thread built with this pop-up.
        new Thread(new TimeoutWaiter(this)).start();
        super.showPopup(layerPanel, component, x, y, width, height);
    }

    public final void actionPerformed(HighlightButton button) {
        // Any button other than Sync Now counts as Sync Later.
        if (button == this.syncNowItem) {
            commandAction(this.syncNowCommand, null);
        } else {
            commandAction(this.syncLaterCommand, null);
        }
    }

    /**
     * Disabling hides the pop-up without starting a sync or notifying observers, and enabling does
     * nothing.
     */
    public final void setEnabled(boolean enabled) {
        if (!enabled) {
            ((PopupDialog) this).hide();
            PopupDialog.resetScroll();
            AppController.getCanvas().removePopUpCommandListener();
            AppController.getCanvas().refreshDisplay();
        }
    }
}
