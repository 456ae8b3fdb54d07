/*
 * Button that, when fired, hands its stored controller to AppController.restoreAfterDialog.
 */
package unnamed;

final class CancelCommand extends HighlightButton
{
	private final AppController controller;

	CancelCommand(final AppController controller, final String s)
	{
		super(s);
		this.controller = controller;
	}

	protected final void fireAction()
	{
		AppController.restoreAfterDialog(this.controller);
	}
}
