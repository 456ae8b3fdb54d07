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
            AppController.confirmDialog(dialog);
            return;
        }

        PIMList l = null;
        if (dialog.getId() == 1) {
            l = AppController.openPrimaryList(AppController.getPimSource());
        } else {
            l = AppController.openSecondaryList(AppController.getPimSource());
        }

        if (PimUtil.hasExistingItems(l)) {
            AppController.showDialog(dialog, commands);
        } else {
            AppController.getSyncStatus().isActive = false;
            AppController.showScreen(AppController.currentState);
            dialog.setActive(false);
            AppController.getMainScreen().refresh();
        }
    }
}
