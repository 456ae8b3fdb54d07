package unnamed;

final class ResultHandler implements ActionListener {

  private final PopupDialog owner;

  private final int screenId;

  ResultHandler(PopupDialog popupDialog, int screen) {
    owner = popupDialog;
    screenId = screen;
  }

  /**
   * Removes the popup's command listener before switching screens, as CommandHandler does.
   */
  public final void actionPerformed(HighlightButton button) {
    owner.hide();
    PopupDialog.resetScroll();

    AppController.getCanvas().removePopUpCommandListener();

    AppController.showScreen(screenId);
  }
}
