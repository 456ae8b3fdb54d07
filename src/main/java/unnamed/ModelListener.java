package unnamed;

/**
 * Key listener of a DropDownChoice's option list: pressing fire on an option gives the host its
 * commands back and closes the popup, which takes the focused option as the choice. The press is
 * used, not the release, because the release of the press that opened the popup also reaches the
 * list.
 */
final class ModelListener implements MembershipListener {
	private final DropDownChoice choice;

	ModelListener(final DropDownChoice choice) {
		this.choice = choice;
	}

	public final void itemAdded(final InputEvent e) {
	}

	/**
	 * GameCanvasHost reports key presses here.
	 */
	public final void itemRemoved(final InputEvent e) {
		if (e.type == 8 && choice.popupOpen) {
			DropDownChoice.restoreCommandsOf(choice);
			DropDownChoice.closePopupOf(choice);
		}
	}
}
