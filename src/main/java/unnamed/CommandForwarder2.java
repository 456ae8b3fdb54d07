package unnamed;

final class CommandForwarder2 implements ActionListener {

  private final CommandScreen displayable;

  CommandForwarder2(CommandScreen displayable) {
    this.displayable = displayable;
  }

  /**
   * Any button other than the OK button counts as cancel.
   */
  public final void actionPerformed(HighlightButton button) {
    if (button == CommandScreen.getOkButton(this.displayable)) {
      this.displayable.commandAction(CommandScreen.okCommand, null);
    } else {
      this.displayable.commandAction(CommandScreen.cancelCommand, null);
    }
  }

}
