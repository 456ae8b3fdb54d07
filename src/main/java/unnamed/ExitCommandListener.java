/*
 * Handles any command on its popup, whichever one was chosen, by hiding the popup and then exiting
 * through AppController.exit.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

final class ExitCommandListener implements CommandListener
{
    private final PopupDialog screen;

    ExitCommandListener(final PopupDialog screen)
    {
        this.screen = screen;
    }

    public final void commandAction(final Command command, final Displayable displayable)
    {
        this.screen.hide();
        AppController.exit();
    }
}
