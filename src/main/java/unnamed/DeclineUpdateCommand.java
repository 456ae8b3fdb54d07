package unnamed;

final class DeclineUpdateCommand extends HighlightButton 
{
	private final ConfirmDialog target;

	DeclineUpdateCommand(String label, ConfirmDialog dialog) 
	{
		super(label);
		this.target = dialog;
	}

	protected final void fireAction() 
	{
		// Pressing this button acts as the dialog's no command, with a null displayable.
		target.commandAction(ConfirmDialog.noCommand, null);
	}
}
