package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Listener of the trial / licence expired dialog: Yes opens the Registration screen, any other
 * command leaves the dialog for the current state, as the dialog's Yes and No buttons do.
 */
final class RegistrationPromptListener implements CommandListener {

    RegistrationPromptListener() {
    }

    public final void commandAction(Command c, Displayable d) {
        AppController.getConfirmScreen().isActive = false;
        if (c == ConfirmDialog.yesCommand) {
            AppController.optionsOf(AppController.getInstance()).showRegister();
        } else {
            AppController.transitionTo(AppController.currentState);
        }
    }
}
