/*
 * Shared stateless renderer for LinkTextItem. measure sets the item's preferred height from its
 * wrapped lines. paint draws each line in turn, alternating between the plain text between spans
 * and the spans themselves. The selected span of a focused item is drawn in white on a filled
 * rectangle.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class TextItemRenderer extends Renderer {

	public static final Renderer INSTANCE = new TextItemRenderer();
	
	public final void release(final Component c) 
	{		
	}
	
	/**
	 * Measures the item
	 */	
	public final void measure(final AbstractFont font, final Component c) 
	{		
		// Same line-height formula as LinkTextItem.setFont, so the measured height matches the
		// layout.
		final int lineHeight = font.getHeight() + 2;
		final LinkTextItem textItem = (LinkTextItem) c;
		final Vector lines = ((LinkTextItem) c).getLines();
		// Example: font height 12 gives a lineHeight of 14; with a minimum height of 20 and 3
		// lines, the result is max(max(12, 20), 42) = 42.
		final int prefHeight = Math.max(Math.max(font.getHeight(), textItem.getMinimumHeight()), lines.size() * lineHeight);		
		c.setPreferredSize(c.getPreferredWidth(), prefHeight);
	}
	
	/**
	 * Paints the item
	 */
	public final void paint(final Graphics g, final AbstractFont font, final Component c) 
	{
		final LinkTextItem textItem = (LinkTextItem) c;
		final String text = textItem.getText();
		final Vector lines = textItem.getLines();
		final int padding = textItem.getPadding();
		final int lineHeight = font.getHeight() + 2;
		final int baseline = lineHeight - 2;		    	
		
		final int frameWidth = c.getWidth();
		
		for (int i = 0; i < lines.size(); i++) {
			final TextLine line = (TextLine) lines.elementAt(i);			
			final Token[] items = ((LinkTextItem) c).getSpansOnLine(i);
			final int vPos = i * lineHeight + baseline;
			
			if (items != null) {
				int lastSpanWidth = 0;
				// The cursor starts at the line's first character and at pixel 0, so text before
				// the first span is drawn from the left padding.
				int lastSpanEndIndex = line.startIndex;
				for (int j = 0; j < items.length; j++) {					
					final Token span = items[j];					
					
					// A span that starts on an earlier line is clipped to this line's start and x
					// = 0. A span that continues onto a later line runs to the line's end and the
					// frame width.
					final int start = span.startLine < i ? line.startIndex : span.start;	
					final int end = span.endLine > i ? line.startIndex + line.length : span.end;
					final int rangeStart = span.startLine < i ? 0 : span.startX;
					final int rangeEnd = span.endLine > i ? frameWidth : span.endX;
										
					g.setColor(0);
					// Draws, in black, the plain text between the previous span's end and this
					// span's start.
					font.drawTextInBox(g, text, lastSpanEndIndex, start - lastSpanEndIndex, padding + lastSpanWidth, vPos, Graphics.BOTTOM | Graphics.LEFT);
					g.setColor(0x00FF00);
					// The highlight needs both conditions. The rectangle is widened by twice the
					// padding, and the span's highlighted flag is updated on every paint.
					if (span == textItem.getModel() && c.isFocusedLeaf()) {		
						g.setColor(0x0000FF);
						g.fillRect(rangeStart, i * lineHeight, rangeEnd - rangeStart + (padding << 1), lineHeight);
						span.highlighted = true;
						g.setColor(0xFFFFFF);
					} else {
						g.setColor(0x0000FF);
						span.highlighted = false;
					}
					
					font.drawTextInBox(g, text, start, end - start, padding + rangeStart, vPos, Graphics.BOTTOM | Graphics.LEFT);
					g.setColor(0);
					lastSpanEndIndex = end;
					lastSpanWidth = span.endX;
					
					// Trailing plain text is drawn only after the line's last span, and only if
					// that span ends on this line; a span that continues onto the next line fills
					// the rest of this one.
					if (j == items.length - 1 && span.endLine == i) {
						font.drawTextInBox(g, text, lastSpanEndIndex, line.startIndex + line.length - lastSpanEndIndex, padding + lastSpanWidth, vPos, Graphics.BOTTOM | Graphics.LEFT);
					}
				}
									
			} else {
				g.setColor(0x000000);
				// Lines that hold no spans are drawn whole in black.
				font.drawTextInBox(g, text, line.startIndex, line.length, padding, vPos, Graphics.BOTTOM | Graphics.LEFT);
			}
			
		}
	}

}
