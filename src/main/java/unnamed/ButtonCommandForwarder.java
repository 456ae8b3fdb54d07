/*
 * Turns a button press on a CommandScreen into that screen's OK or cancel command, always passing
 * null as the item.
 */
package unnamed;

final class ButtonCommandForwarder implements ActionListener {

  private final CommandScreen displayable;

  ButtonCommandForwarder(CommandScreen displayable) {
    this.displayable = displayable;
  }

  /**
   * Any button other than the OK button counts as cancel.
   */
  public final void actionPerformed(HighlightButton button) {
    // Compares by identity against the screen's OK button.
    if (button == CommandScreen.getOkButton(this.displayable)) {
      this.displayable.commandAction(CommandScreen.okCommand, null);
    } else {
      this.displayable.commandAction(CommandScreen.cancelCommand, null);
    }
  }

}
