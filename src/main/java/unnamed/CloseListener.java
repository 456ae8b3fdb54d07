/*
 * Installed by UpdateAlert on the canvas while the update check runs; any command closes the
 * alert, whichever fired.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

final class CloseListener implements CommandListener {

	private final UpdateAlert dialog;

	CloseListener(UpdateAlert dialog) {
		this.dialog = dialog;
	}

	public final void commandAction(Command command, Displayable displayable) {
		dialog.close();
	}
}
