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
    // Request region repaint
    textField.invalidateBorder();
    textField.manager.getCanvas().requestRepaint();
  }
} // end of RefreshTask class
