/*
 * Installed by UpdateAlert on the canvas once no new version is found; any command then closes the
 * alert.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

final class CloseCommandListener implements CommandListener {

	private final UpdateAlert dialog;

	CloseCommandListener(UpdateAlert dialog) {
		this.dialog = dialog;
	}

	public final void commandAction(Command command, Displayable displayable) {
		dialog.close();
	}
}
