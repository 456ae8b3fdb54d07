package unnamed;

import javax.microedition.midlet.MIDlet;

/**
 * Factory creating multi-tap text fields
 */
final class MainMenuFactory
implements ConnectionFactory
{
  private final MIDlet midlet;

  MainMenuFactory(MIDlet midlet)
  {
    this.midlet = midlet;
  }

  /*
   * Creates a multi-tap text field with the given title and style
   */
  public final TextFieldBase createConnection(String title, int style)
  {
      // Every call builds a new field. Title and style pass through unchanged, and the last
      // argument is always false.
      return new MultiTapTextField(this.midlet, title, style, false);
  }
} // end of MainMenuFactory class
