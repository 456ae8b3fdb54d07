package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;

/**
 * Simple subclass of MessageDialog that passes the Select
 * command on to a command listener.
 */
public final class ConfirmDeleteDialog extends MessageDialog {

	private CommandListener listener;

	private Command command;

	public ConfirmDeleteDialog(CommandListener listener, Command command) {
		super("Confirm Delete");
		this.listener = listener;
		this.command = command;
	}

	/**
	 * Code 11 fires the stored command and consumes the event; every other code goes to
	 * MessageDialog.
	 */
	protected final boolean handlePointerReleased(InputEvent event) {
		/*** Intercept select and fire the command. ***/
		int code = KeyCodeMapper.mapKeyToCode(event);
		if (code != 11) {
			return super.handlePointerReleased(event);
		} else {
			// The listener receives null as the Displayable and must not rely on it.
			listener.commandAction(command, null);
			return true;
		}
	}
}
