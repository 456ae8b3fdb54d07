/*
 * Deletes every item in each PIM list that OptionsController has pending, showing the list's name
 * in the dialog while it works. The first list that throws ends the run, restores the form's
 * commands and shows an error popup whose OK button goes to the command listener. On success the
 * form is saved to the session config, the sync controller is marked changed, and navigation
 * depends on wizard mode. The controller's deleting state is reset in every case.
 */
package unnamed;

import java.util.Enumeration;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Displayable;
import javax.microedition.pim.PIMList;

/**
 * Thread that deletes all items from each pending PIM list.
 */
final class PimDeleteThread extends Thread {
    private final PopupDialog dialog;
    private final OptionsController commandListener;
    private final OptionsController controller;

    PimDeleteThread(final OptionsController controller, final PopupDialog dialog, final OptionsController listener) {
        this.controller = controller;
        this.dialog = dialog;
        this.commandListener = listener;
    }

    public final void run() {
        try {
            Enumeration catList = OptionsController.getPendingItems(controller).elements();
            while (catList.hasMoreElements()) {
                try {
                    PIMList category = (PIMList) catList.nextElement();

                    dialog.setText("Deleting items from " + category.getName() + "\n" + "Please do not close the application.");
                    // The confirmed flag is cleared again before each list is handed to
                    // PimUtil.deleteItems.
                    OptionsController.setConfirmed(controller, false);
                    PimUtil.deleteItems(category, new DeleteProgressListener(this, category));
                } catch (Exception e) {
                    // Any failure ends the whole run: later lists are not touched, and the return
                    // below still runs the finally block but skips the save.
                    AppLog.logErrorWithThrowable("Exception deleting existing PIM items", e);
                    updateCommands();
                    dialog.hide();
                    OptionsController.setAlertDialog(controller, new PopupDialog("An error occurred deleting items: " + e.getMessage()));
                    OptionsController.setDismissAction(controller, new HighlightButton("OK", commandListener));
                    OptionsController.getAlertDialog(controller).addItem(OptionsController.getDismissAction(controller));
                    OptionsController.getAlertDialog(controller).setAlertType(AlertType.ERROR);
                    // The popup sits 25 pixels in from the left and is 50 narrower than the
                    // current displayable, leaving 25 on each side.
                    OptionsController.getAlertDialog(controller).showPopup(OptionsController.getCurrentForm(controller), OptionsController.getCurrentForm(controller), 25, 25, ((Displayable) AppController.getCurrentDisplayable()).getWidth() - 50, true);
                    return;
                }
            }
        } finally {
            // Runs on both the error return and normal completion.
            OptionsController.resetDeleting(controller);
        }
        updateCommands();
        // Wizard mode saves through a SyncSettingsForm cast, sets state 10 and clears the current
        // form and pending screen; otherwise the form saves itself and the controller goes back.
        if (OptionsController.isWizardMode(controller)) {
            ((SyncSettingsForm) OptionsController.getCurrentForm(controller)).save(OptionsController.getSession(controller).config);
            OptionsController.getSession(controller).saveConfig();
            OptionsController.getSyncController(controller).markChanged(true);
            AppController.setState(10);
            OptionsController.clearCurrentForm(controller);
            OptionsController.clearPendingScreen(controller);
        } else {
            OptionsController.getCurrentForm(controller).save(OptionsController.getSession(controller).config);
            OptionsController.getSession(controller).saveConfig();
            OptionsController.getSyncController(controller).markChanged(true);
            controller.goBack();
        }
    }

    /**
     * Replaces the commands shown during deletion with the form's normal ones and hides the
     * progress dialog. In wizard mode close and cancel give way to back and next; otherwise cancel
     * and close are removed and save and cancel added.
     */
    private void updateCommands() {
        if (OptionsController.isWizardMode(controller)) {
            OptionsController.getCurrentForm(controller).getCanvas().removeCommand2(OptionsController.getCurrentForm(controller).getManager(), OptionsController.getCloseCommand(controller));
            OptionsController.getCurrentForm(controller).getCanvas().removeCommand2(OptionsController.getCurrentForm(controller).getManager(), OptionsController.getCancelCommand(controller));
            OptionsController.getCurrentForm(controller).getCanvas().addCommand2(OptionsController.getCurrentForm(controller).getManager(), controller.wizardBackCommand);
            OptionsController.getCurrentForm(controller).getCanvas().addCommand2(OptionsController.getCurrentForm(controller).getManager(), controller.wizardNextCommand);
        } else {
            OptionsController.getCurrentForm(controller).getCanvas().removeCommand2(OptionsController.getCurrentForm(controller).getManager(), OptionsController.getCancelCommand(controller));
            OptionsController.getCurrentForm(controller).getCanvas().removeCommand2(OptionsController.getCurrentForm(controller).getManager(), OptionsController.getCloseCommand(controller));
            OptionsController.getCurrentForm(controller).getCanvas().addCommand2(OptionsController.getCurrentForm(controller).getManager(), OptionsController.getSaveCommand(controller));
            OptionsController.getCurrentForm(controller).getCanvas().addCommand2(OptionsController.getCurrentForm(controller).getManager(), OptionsController.getCancelCommand(controller));
        }
        // The command listener is set again after the command changes.
        OptionsController.getCurrentForm(controller).getCanvas().setCommandListener(commandListener);
        dialog.hide();
    }

    static OptionsController getController(PimDeleteThread pimDeleteThread) {
        return pimDeleteThread.controller;
    }

    static PopupDialog getDialog(PimDeleteThread pimDeleteThread) {
        return pimDeleteThread.dialog;
    }
}
