package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * The <code>CommandHandler</code> closes the popup dialog and navigates to
 * the given index.
 */
final class CommandHandler implements CommandListener {
    private final PopupDialog screen;
    private final int index;

    CommandHandler(PopupDialog screen, int index) {
        this.screen = screen;
        this.index = index;
    }

    /**
     * The command and displayable are ignored. The dialog is hidden, its scroll reset and its
     * command listener removed before opening index.
     */
    public final void commandAction(Command c, Displayable d) {
        screen.hide();
        PopupDialog.resetScroll();
        AppController.getCanvas().removePopUpCommandListener();
        AppController.navigateTo(index);
    }
}
