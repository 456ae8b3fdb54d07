/*
 * Button that closes its UpdateAlert; added labelled OK once no update is found.
 */
package unnamed;

final class OkCommand extends HighlightButton {

	private final UpdateAlert dialog;

	OkCommand(UpdateAlert dialog, String label) {
		super(label);
		this.dialog = dialog;
	}

	protected final void fireAction() {
		dialog.close();
	}
}
