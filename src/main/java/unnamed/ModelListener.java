package unnamed;

/**
 * Key listener of a DropDownChoice's option list: releasing fire on an option gives the host its
 * commands back and closes the popup, which takes the focused option as the choice.
 */
final class ModelListener implements MembershipListener {
	private final DropDownChoice choice;

	ModelListener(final DropDownChoice choice) {
		this.choice = choice;
	}

	public final void itemAdded(final InputEvent e) {
		if (e.type == 8 && choice.popupOpen) {
			DropDownChoice.restoreCommandsOf(choice);
			DropDownChoice.closePopupOf(choice);
		}
	}

	public final void itemRemoved(final InputEvent e) {
	}
}
