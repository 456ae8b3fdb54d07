package unnamed;

import javax.microedition.lcdui.Command;

final class CommandActionItem extends HighlightButton {
	
	private final SyncRecord record;
	private final Command[] commands;
	
	CommandActionItem(String caption, SyncRecord record, Command[] commands) {
		
		super(caption);
		
		this.record = record;
		this.commands = commands;
		
	}
	
	/**
	 * Acts as the confirm dialog's No command for the record given at construction. The array is
	 * used as passed, without a copy.
	 */
	protected final void fireAction() {
		new DialogCommandListener(record, commands).commandAction(ConfirmDialog.noCommand, null);
	}

}
