/*
 * A button whose action drops the composed message from the drafts screen.
 */
package unnamed;

final class RemoveCommand extends HighlightButton {
	private final ComposeView compose;

	RemoveCommand(final ComposeView compose, final String name) {
		super(name);
		this.compose = compose;
	}

	protected final void fireAction() {
		ComposeView.clearDraftFlag(this.compose);

		AppController.navigate(6);

		// The uid is read under the compose lock before clearMessage runs, so it still comes from
		// the current message.
		synchronized (ComposeView.lockOf(this.compose)) {
			AppController.getDraftsScreen().remove(ComposeView.messageOf(this.compose).getUid());
			ComposeView.clearMessage(this.compose);
		}
	}
}
