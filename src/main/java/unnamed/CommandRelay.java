/*
 * A button that, when fired, sends the yes command to its dialog, passing a null displayable.
 */
package unnamed;

final class CommandRelay extends HighlightButton 
{
	private final ConfirmDialog target;

	CommandRelay(String label, ConfirmDialog dialog) 
	{
		super(label);
		this.target = dialog;
	}

	protected final void fireAction() 
	{
		target.commandAction(ConfirmDialog.yesCommand, null);
	}
}
