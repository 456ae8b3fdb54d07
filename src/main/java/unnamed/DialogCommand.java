/*
 * Button that, when fired, passes its SyncRecord to AppController.resyncFolder.
 */
package unnamed;

final class DialogCommand extends HighlightButton
{
	private final SyncRecord dialog;

	DialogCommand(final String s, final SyncRecord dialog)
	{
		super(s);
		this.dialog = dialog;
	}

	protected final void fireAction()
	{
		AppController.resyncFolder(this.dialog);
	}
}
