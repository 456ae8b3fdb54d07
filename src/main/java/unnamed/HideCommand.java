/*
 * Button that closes its UpdateAlert when fired; UpdateAlert adds it labelled Hide.
 */
package unnamed;

final class HideCommand extends HighlightButton {

	private final UpdateAlert dialog;

	HideCommand(UpdateAlert dialog, String label) {
		super(label);
		this.dialog = dialog;
	}

	protected final void fireAction() {
		dialog.close();
	}
}
