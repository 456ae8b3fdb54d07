/*
 * Ignores entry selection, dismissal and opening; any list change calls
 * AppController.transitionTo(11).
 */
package unnamed;

final class NullUiListener implements ScreenListener {

	public final void onEntrySelected(Address selectedEntry) {
	}

	public final void onEntryDismissed(Address controller) {
	}

	public final void onEntryOpened(Address controller) {
	}

	public final void onListChanged() {
		AppController.transitionTo(11);
	}
}
