/*
 * Routes LCDUI commands from a confirmation dialog about a MultiCodeException. Yes or OK passes it
 * to AppController.handlePolicyResult, No restores the screen after the dialog, and any other
 * command does nothing.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

final class CommandRouter implements CommandListener
{
	private final MultiCodeException target;

	private final AppController controller;

	CommandRouter(final AppController controller, final MultiCodeException target)
	{
		this.controller = controller;
		this.target = target;
	}

	public final void commandAction(final Command command, final Displayable displayable)
	{
		// Compared by reference, so only ConfirmDialog's shared Command instances match.
		if (command == ConfirmDialog.yesCommand || command == ConfirmDialog.okCommand)
		{
			AppController.handlePolicyResult(this.controller, this.target);
		}
		else if (command == ConfirmDialog.noCommand)
		{
			AppController.restoreAfterDialog(this.controller);
		}
	}
}
