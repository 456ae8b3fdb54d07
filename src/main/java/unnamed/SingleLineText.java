/*
 * A single unwrapped line of text that measures and draws itself with the font from the render
 * state or paint context, clipped to a maximum width. layoutItem reports the size packed into one
 * int. paint draws with the style's foreground or the context colour, then restores the graphics
 * font and colour.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public final class SingleLineText extends TextBase implements Layoutable {

	private String text;
	private Style style;

	/**
	 * The byte argument is ignored.
	 */
	public SingleLineText(byte placeholder) {
		this();
	}

	private SingleLineText() {
		text = null;
		style = new Style();
	}

	public final void setText(String text) {
		this.text = text;
	}

	public final Style getStyle() {
		return style;
	}

	public final void onLayoutStart() {
	}

	public final void onLayoutEnd() {
	}

	public final int layoutItem(int maxWidth, RenderState rstate) {
		if (text == null) {
			// -4 is returned instead of a packed size when no text is set.
			return -4;
		}
		Font font = rstate.getFont();
		// For example, font height 16, string width 120 and maxWidth 100 give (16 << 16) | 100 =
		// 1048676.
		int stringWidth = font.stringWidth(text);
		// height in the upper 16 bits, width in the lower 16 bits
		return (font.getHeight() << 16) | Math.min(maxWidth, stringWidth);
	}

	public final int paint(int maxWidth, PaintContext p1, int p2, int p3, int p4) {
		Font font = p1.getFont();
		int width = Math.min(maxWidth, font.stringWidth(text));
		Font oldFont = p1.graphics.getFont();
		p1.graphics.setFont(font);
		int oldColor = p1.getColor();
		int color = -1;
		// A negative foreground means none is set, so the context colour is kept.
		if ((color = style.foreground) < 0) {
			color = oldColor;
		}
		p1.graphics.setColor(color);
		// The upper 16 bits of wrapFlags choose vertical placement against p1.color: 1 top, 4
		// bottom, anything else centred; anchors 20 and 36 are TOP|LEFT and BOTTOM|LEFT.
		int align = p1.wrapFlags >> 16;
		int baseline = font.getBaselinePosition();
		int fontHeight = font.getHeight();
		// The underline sits a quarter of the font height above the baseline and spans only the
		// clipped width.
		baseline -= fontHeight / 4;
		if (align == 1) {
			p1.graphics.drawString(text, 0, 0, 20);
		}
		else if (align == 4) {
			int y = p1.color - font.getHeight();
			baseline += y;
			p1.graphics.drawString(text, 0, p1.color, 36);
		}
		else {
			int y = (p1.color - font.getHeight()) / 2;
			baseline += y;
			p1.graphics.drawString(text, 0, y, 20);
		}
		if (p1.isUnderlined()) {
			p1.graphics.drawLine(0, baseline, width, baseline);
		}
		p1.graphics.setColor(oldColor);
		p1.graphics.setFont(oldFont);
		return width;
	}

	public final boolean isVisible() {
		return false;
	}

	public final boolean isSplittable() {
		return false;
	}

	public final boolean isFloating() {
		return false;
	}

	public final int getPreferredWidth(RenderState rstate) {
		Font font = rstate.getFont();
		return font.stringWidth(text);
	}

}
