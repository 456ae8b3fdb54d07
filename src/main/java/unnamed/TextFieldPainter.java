package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Defines painter to display multi-line text
 */
public final class TextFieldPainter
extends Renderer
{
  public static final Renderer INSTANCE = new TextFieldPainter();

  public final void measure(AbstractFont font, Component component)
  {
    // Nothing to check
  }

  public final void paint(Graphics graphics, AbstractFont font, Component component)
  {
    // Retrieve variables
    MultiTapTextField textField = (MultiTapTextField)component;
    int currentLine = textField.getCurrentLine();
    int align = textField.getCaretX();
    int justification = textField.getVisibleRows();
    Vector multiTapSpans = textField.getLines();
    char pendingChar = textField.getPendingChar();
    String hint = textField.getTitle();

    // Set standard color
    graphics.setColor(0x000000);
    // Draw the lines of text if there is any text
    if ((multiTapSpans != null) &&
        (textField.getDisplayText().length() > 0))
    {
      for (int i = 0; i < multiTapSpans.size(); i++)
      {
        // Line i is drawn at y = 2 + (i + 1) * height. With a 12 px font, line 0 is at y 14 and
        // line 1 at y 26.
        int lineNumber = i + 1;
        // Vertical position of the line (pad 2px)
        lineNumber = 2 + (lineNumber * font.getHeight());
        // Draw line of text
        TextLine span = (TextLine) multiTapSpans.elementAt(i);
        font.drawTextBox(graphics, textField.getDisplayText(), span.startIndex,
                         span.length, component.getWidth() - 2,
                         lineNumber, justification | 0x20);
      }

      // Draw caret cursor
      if (component.isFocused())
      {
        // With a multi-tap character pending, the caret moves right by that character's width so
        // it sits after it.
        int pendingCharWidth = 0;
        if (pendingChar != '\0')
        {
          pendingCharWidth = font.stringWidth("" + pendingChar);
        }

        // The caret's line starts at 2 + currentLine * height and is one font height tall.
        int lineLeft = 2 + (currentLine * font.getHeight()); // Top of the caret's line (pad 2px)
        graphics.drawLine(align + pendingCharWidth, lineLeft, align + pendingCharWidth, lineLeft + font.getHeight());
      }
    } else if (hint != null) // No lines present, but there is a hint/title
    {
      // The grey hint is drawn only when there is no text; typed text always takes precedence over
      // it.
      graphics.setColor(0x999999);
      font.drawText(graphics, hint, 2, 2 + font.getHeight(), 36);
    }
  }

  public final void release(Component component)
  {
    // Nothing to release
  }
} // end of TextFieldPainter class
