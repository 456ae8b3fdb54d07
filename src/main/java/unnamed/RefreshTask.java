package unnamed;

import java.util.TimerTask;

/**
 * Timer task to display pending character dot
 */
final class RefreshTask
extends TimerTask
{
  private final MultiTapTextField textField;

  /**
   * Each timer run commits the field's pending character and asks the canvas to repaint its
   * region.
   */
  RefreshTask(MultiTapTextField textField)
  {
    this.textField = textField;
  }

  /*
   * Dot visibility timer routine
   */
  public final void run()
  {
    // Display not-in-progress char
    MultiTapTextField.flushPending(textField);
    // Request region repaint (none once the field has left its screen before the timer ran)
    textField.repaint();
  }
} // end of RefreshTask class
