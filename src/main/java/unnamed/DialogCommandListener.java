/*
 * Handles the commands of a confirmation screen for a sync folder. Yes resyncs the folder; any
 * other command either shows a warning or deactivates the folder.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.pim.PIMList;

final class DialogCommandListener implements CommandListener {
    private final SyncRecord dialog;
    private final Command[] commands;

    DialogCommandListener(final SyncRecord dialog, final Command[] commands) {
        this.dialog = dialog;
        this.commands = commands;
    }

    public final void commandAction(Command c, Displayable d) {
        boolean yes = (c == ConfirmDialog.yesCommand);
        if (yes) {
            AppController.resyncFolder(dialog);
            return;
        }

        PIMList l = null;
        // Id 1 selects the contact list; any other id selects the event list.
        if (dialog.getId() == 1) {
            l = AppController.contactListOf(AppController.getInstance());
        } else {
            l = AppController.eventListOf(AppController.getInstance());
        }

        // When the chosen list already has items, a warning is shown with the same commands;
        // otherwise the folder is deactivated and the config saved.
        if (PimUtil.hasExistingItems(l)) {
            AppController.showDesktopManagerWarning(dialog, commands);
        } else {
            AppController.getConfirmScreen().isActive = false;
            AppController.showScreen(AppController.currentState);
            dialog.setActive(false);
            AppController.getAppData().saveConfig();
        }
    }
}
