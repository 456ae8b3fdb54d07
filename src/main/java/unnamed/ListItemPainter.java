package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Defines visual rendering of list items containing multiple lines
 */
final class ListItemPainter
extends Renderer
{
  private final LargeTextArea area;

  ListItemPainter(LargeTextArea area)
  {
    this.area = area;
  }

  public final void measure(AbstractFont font, Component component)
  {
    // Nothing to check
  }

  /**
   * Draws the visible lines with their spans and caret
   */
  public final void paint(Graphics graphics, AbstractFont font, Component component)
  {
      // Calculate landmarks
      final int xOffset, yOffset;
      int clipHeight, clipY, firstLine, lastLine;
      TextLine span;
      String text;
      int lineY;

      xOffset = this.area.getPadding();
      // Text is anchored at its bottom, 2 px above the bottom of its row.
      yOffset = LargeTextArea.getLineHeight(this.area) - 2;

      // Determine the range of lines inside the clip region
      clipHeight = graphics.getClipHeight();
      // Lines above the clip are skipped, rounding down so a partly visible top line is still
      // drawn. For example, clipY 25 with 12 px lines gives firstLine 2.
      clipY = graphics.getClipY();

      // Set default number of lines to skip
      firstLine = 0;

      // Handle when top of clipping is within text
      if ((clipY > 0) &&
          (this.area.getLines().size() > 0))
      {

          // Calculate number of lines to skip
          // Round-down to account for the top-most partial line
          firstLine = (int)Math.floor(clipY / LargeTextArea.getLineHeight(this.area));

      }

      // Set default number of lines to end drawing
      lastLine = 0;

      // Handle when bottom of clipping is within text
      if ((clipHeight > 0) &&
          (this.area.getLines().size() > 0))
      {
          // Draws enough rows to cover the clip plus one spare for a partial bottom row, capped at
          // the line count. For example, firstLine 2, clip height 30 and 12 px rows give 2 + 3 + 1
          // = 6. With no visible lines, lastLine stays 0 and nothing is drawn.
          lastLine = Math.min(firstLine + (int)Math.ceil((double) clipHeight / LargeTextArea.getLineHeight(this.area)) + 1,
                              this.area.getLines().size());
      }

      // Check if lines should be displayed
      for (int i = firstLine; i < lastLine; i++)
      {
          // Retrieve span description
          span = (TextLine) this.area.getLines().elementAt(i);
          // Calculate vertical placement
          lineY = (i * LargeTextArea.getLineHeight(this.area)) + yOffset;

          // Check that the line has characters in it
          if (span.length > 0)
          {
              // Check if current line has a span in it
              Token[] spans = this.area.getSpansOnLine(i);
              // Null means no span touches this line, so one of the plain branches below draws it.
              if (spans != null) // One or more spans on line
              {
                  // textPos is the next undrawn character index and nextInnerX is the x where it
                  // goes. Both advance past each span.
                  int paddingX = xOffset;
                  int nextInnerX = 0;
                  int textPos = span.startIndex;
                  int startInner, endInner, startX, endX;
                  Token thisSpan;
                  for (int j = 0; j < spans.length; j++)
                  {
                      // Calculate this span's positions
                      thisSpan = spans[j];
                      // A span that started on an earlier line begins at this line's first
                      // character and x 0. A span that continues onto a later line ends at this
                      // line's last character and the right edge.
                      startInner = ((thisSpan.startLine < i) ? span.startIndex: thisSpan.start);
                      endInner = ((thisSpan.endLine > i) ? span.startIndex + span.length : thisSpan.end) ;
                      startX = ((thisSpan.startLine < i) ? 0 : thisSpan.startX);
                      endX = ((thisSpan.endLine > i) ? this.area.getWidth() : thisSpan.endX);

                      // Draw pre-span region
                      graphics.setColor(0x000000);
                      // Draws the text between the previous span, or the line start, and this span
                      // in black.
                      font.drawTextInBox(graphics, this.area.getText(), textPos, startInner - textPos,
                                         paddingX + nextInnerX, lineY, 36);

                      // Draw in-span region
                      // Check if span is selected
                      if ((thisSpan == this.area.getModel()) &&
                          (component.isFocusedLeaf()))
                      {
                          // The highlight state is written back onto the shared Token on every
                          // paint, so it reflects the most recent paint.
                          thisSpan.highlighted = true;
                          // Draw active cursor (inset for padding)
                          graphics.setColor(0x216BC6);
                          // The highlight is widened by twice the padding. Its top is the
                          // line height times the line index.
                          graphics.fillRect(startX, LargeTextArea.getLineHeight(this.area) * i,
                                            endX - startX + (paddingX << 1),
                                            LargeTextArea.getLineHeight(this.area));

                          // Set overlay text color
                          graphics.setColor(0xFFFFFF);
                      } else {
                          thisSpan.highlighted = false;
                          graphics.setColor(0x216BC6);
                      }
                      font.drawTextInBox(graphics, this.area.getText(), startInner, endInner - startInner,
                                         paddingX + startX, lineY, 36);

                      // Draw after-span region if this is the end of the line
                      graphics.setColor(0x000000);
                      // Adjust offsets
                      textPos = endInner;
                      // The next gap starts at this span's end x. For a span that continues onto
                      // the next line, this is its stored endX, not the right edge used above.
                      nextInnerX = thisSpan.endX;

                      // Tail text is drawn only after the last span, and only if that span ends on
                      // this line; a span running on already covers the rest of the line.
                      if ((j == spans.length - 1) &&
                          (thisSpan.endLine == i))
                      {
                          // Paint post-text
                          text = this.area.getText();
                          font.drawTextInBox(graphics, text, textPos, (span.startIndex + span.length) - textPos,
                                             paddingX + nextInnerX, lineY, 36);
                      }

                  } // End span loop
              } // End of span exists check
              else if (i == LargeTextArea.getSelectedRow(this.area))
              {
                  // draw single line with caret
                  SystemFont para = (SystemFont)font;
                  // This branch casts the font to SystemFont, so any other AbstractFont here raises
                  // ClassCastException.
                  Font lcd = para.getFont();
                  graphics.setColor(0x216BC6);
                  // The caret box is as wide as the line's first character. The span.length > 0
                  // check above guarantees that character exists.
                  int length = lcd.charWidth(this.area.getText().charAt(span.startIndex));
                  graphics.fillRect(0, lineY - LargeTextArea.getCaretYOffset(this.area), length, LargeTextArea.getLineHeight(this.area));

                  // Set overlay text color
                  graphics.setColor(0xFFFFFF);

                  // The first character is drawn in white over the box; the rest of the line
                  // follows in black, shifted by the box width.
                  font.drawTextInBox(graphics, this.area.getText(), span.startIndex, 1,
                                     xOffset, lineY, 36);

                  // Rest of the line in regular color
                  graphics.setColor(0x000000);

                  font.drawTextInBox(graphics, this.area.getText(), span.startIndex + 1, span.length - 1,
                                     xOffset + length, lineY, 36);
              }
              else
              // Set regular pen color
              {
                  graphics.setColor(0x000000);
                  font.drawTextInBox(graphics, this.area.getText(), span.startIndex, span.length,
                                     xOffset, lineY, 36);
              }
          } else
          // Empty line: draw a small box
          {
              // An empty line shows only a 10 px wide box; no text is drawn for it.
              graphics.setColor(0x216BC6);
              graphics.fillRect(0, lineY - LargeTextArea.getCaretYOffset(this.area),
                                10, LargeTextArea.getLineHeight(this.area));

              graphics.setColor(0xFFFFFF);
          }
      }
  }

  public final void release(Component component)
  {
    // Nothing to release
  }
} // end of ListItemPainter class
