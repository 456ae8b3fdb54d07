/*
 * Whitespace element with exactly two shared instances, one non-breaking and one collapsible,
 * whose width comes from the current font's space character. layoutItem returns either a packed
 * size or a negative code. In a packed size the space width sits in the low 16 bits and the font
 * height in the upper bits. paint draws a space at a vertical position chosen by the alignment in
 * wrapFlags, and underlines it when the context is underlined.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * This class is used to represent a white space of any kind.
 * The shape of the space itself is dependant on the active font at render time.
 */
public final class SpaceElement extends AbstractElement implements Layoutable {

	private boolean collapsible;
	/**
	 * Shared singletons, so the inherited lastWasSpace flag is shared by every use of each
	 * instance.
	 */
	private static SpaceElement NON_BREAKING = new SpaceElement(false);
	private static SpaceElement COLLAPSIBLE = new SpaceElement(true);

	private SpaceElement(boolean collapsible) {
		this.collapsible = collapsible;
	}

	public final boolean isCollapsible() {
		return collapsible;
	}

	public final Style getStyle() { return NoMarker.getInstance(); }

	public final boolean isVisible() {
		return false;
	}

	public final boolean isSplittable() {
		return false;	
	}

	public final boolean isFloating() {
		return false;
	}

	public final int getPreferredWidth(final RenderState rs) {
		return 0;
	}

	public final void onLayoutStart() { }
	
	public final void onLayoutEnd() { }

	public final int layoutItem(final int availableHeight, final RenderState rs)
	{
		final int spaceSize = rs.getFont().charWidth(' ');
		// A collapsible space at rs.start returns -4. If availableHeight holds the space, the
		// packed size is returned; for example, width 4 and height 14 give 4 | 14 << 16 = 917508.
		// Otherwise a collapsible space returns -4, and a non-breaking one alternates -2 and -4 on
		// consecutive calls through lastWasSpace.
		if (collapsible && (availableHeight == rs.start)) {
			lastWasSpace = false;
			return -4;
		} else if (availableHeight >= spaceSize) {
			lastWasSpace = false;
			return (spaceSize | (rs.getFont().getHeight() << 16));
		} else if (collapsible) {
			lastWasSpace = false;
			return -4;
		} else if (lastWasSpace) {
			lastWasSpace = false;
			return -4;
		} else {
			lastWasSpace = true;
			return -2;
		}
	}

	public final int paint(final int defectivePixels, final PaintContext context, final int startX, final int startY, final int extraHeight) {
		final Font font;
		final int spaceSize = (font = context.getFont()).stringWidth(" ");
		Font savedFont = context.graphics.getFont();
		context.graphics.setFont(font);
		int lobHeight = font.getHeight();
		int align = context.wrapFlags >> 16;
		// The underline row sits a quarter of the font height above the baseline; for example,
		// height 16 and baseline 12 give 8.
		int baseLine = font.getBaselinePosition() - font.getHeight() / 4;
		if (align == 1) {
			context.graphics.drawString(" ", 0, 0, Graphics.TOP | Graphics.LEFT);
		} else if (align == 4) {
			// For alignment 4 the space is anchored at the bottom at context.color, and the
			// underline row is shifted by context.color minus the font height. Other non-1
			// alignments place the space's top at half of that difference.
			baseLine += context.color - lobHeight;
			context.graphics.drawString(" ", 0, context.color, Graphics.BOTTOM | Graphics.LEFT);
		} else {
			int top = (context.color - lobHeight) / 2;
			baseLine += top;
			context.graphics.drawString(" ", 0, top, Graphics.TOP | Graphics.LEFT);
		}
		if (context.isUnderlined()) {
			context.graphics.drawLine(0, baseLine, spaceSize, baseLine);
		}
		// The graphics font is restored so that this space's font does not leak into later
		// drawing.
		context.graphics.setFont(savedFont);
		return spaceSize;
	}

	public static SpaceElement getNonBreaking() {
		return NON_BREAKING;
	}

	public static SpaceElement getCollapsible() {
		return COLLAPSIBLE;
	}
}
