package unnamed;

/**
 * Defines action on button selection/click to return to main screen
 */
final class ReturnToMainAction
extends HighlightButton
{
  /**
   * The dialog hidden on click. resetScroll is static, so it resets shared PopupDialog state, not
   * just this instance.
   */
  private final PopupDialog screen;

  ReturnToMainAction(String text, PopupDialog screen)
  {
    super(text);
    this.screen = screen;
  }

  /**
   * Reset and return to main screen
   */
  protected final void fireAction()
  {
    // Exit screen
    screen.hide();
    // Reset variables
    PopupDialog.resetScroll();
    // Drop the popup's command listener
    AppController.getCanvas().removePopUpCommandListener();
    // Reset ignored device flag
    DeviceInfo.setIgnoreDeviceActive(false);
    // Return to main screen
    AppController.showScreen(AppController.currentState);
  }
} // end of ReturnToMainAction class
