package unnamed;

final class ResultHandler implements ActionListener {

  private final PopupDialog owner;

  private final int screenId;

  ResultHandler(PopupDialog popupDialog, int screen) {
    owner = popupDialog;
    screenId = screen;
  }

  /**
   * Flushes the application task queue before switching screens.
   */
  public final void actionPerformed(HighlightButton button) {
    owner.hide();
    PopupDialog.resetScroll();

    TaskQueue.getInstance().flush();

    AppController.showScreen(screenId);
  }
}
