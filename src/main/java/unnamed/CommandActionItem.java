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
	 * Runs every command against the record given at construction. The array is used as passed,
	 * without a copy.
	 */
	protected final void fireAction() {
		AppController.runCommands(record, commands);
	}

}
