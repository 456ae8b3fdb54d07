/*
 * Sizes and paints a TextItem's precomputed lines, each given the font height plus 2 pixels.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class TextLinesRenderer extends Renderer
{
    public static final Renderer INSTANCE = new TextLinesRenderer();

    public final void release(final Component component)
    {
    }

    public final void measure(final AbstractFont font, final Component component)
    {
        final int lineHeight = font.getHeight() + 2;
        final Vector lines = ((TextItem)component).getLines();
        final int max = Math.max(Math.max(font.getHeight(), 0), lines.size() * lineHeight);
        component.setPreferredSize(component.getPreferredWidth(), max);
    }

    public final void paint(final Graphics g, final AbstractFont font, final Component component)
    {
        final TextItem textItem = (TextItem)component;
        final String text = textItem.getText();
        final Vector lines = textItem.getLines();
        final int padding = textItem.getPadding();
        final int lineHeight = font.getHeight() + 2;
        final int baselineOffset = lineHeight - 2;
        final int clipHeight = g.getClipHeight();
        final int clipY = g.getClipY();
        // only the lines that intersect the clip area are drawn
        int firstLine = 0;
        if (clipY > 0 && lineHeight > 0)
        {
            firstLine = (int)Math.floor(clipY / lineHeight);
        }
        int lastLine = 0;
        if (clipHeight > 0 && lineHeight > 0)
        {
            // One extra line covers a partly visible last line; clip height 20 gives 2 + ceil(20 /
            // 14) + 1 = 5, capped at the line count.
            lastLine = Math.min(firstLine + (int)Math.ceil((double)clipHeight / lineHeight) + 1, lines.size());
        }
        for (int i = firstLine; i < lastLine; ++i)
        {
            final TextLine textLine = (TextLine)lines.elementAt(i);
            if (textLine.length > 0)
            {
                // y is the bottom of line i, matching the BOTTOM flag 0x20 combined with the
                // item's padding value; empty lines are skipped.
                font.drawTextBox(g, text, textLine.startIndex, textLine.length, component.getWidth() - 2, i * lineHeight + baselineOffset, padding | 0x20);
            }
        }
    }
}
