package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A font.
 */
public abstract class AbstractFont {
	/**
	 * Draws string on a graphics object.
	 *
	 * @param g context
	 * @param text the text
	 * @param x x
	 * @param y y
	 * @param ort position
	 */
	public abstract void drawText(Graphics g, String text, int x, int y, int ort);

	/**
	 * Draws string at the desired position in a box.
	 *
	 * @param g context
	 * @param text the text
	 * @param x x
	 * @param y y
	 * @param w maximal width
	 * @param h height
	 * @param ort orientation
	 */
	public abstract void drawTextInBox(Graphics g, String text, int x, int y, int w, int h, int ort);

	/**
	 * LEFT is tested before RIGHT, so a value carrying both bits takes the LEFT branch.
	 */
	public final void drawAlignedText(final Graphics g, final String text, final int x, final int y, final int w, final int ort) {
		if ((ort & Graphics.LEFT) == Graphics.LEFT) {
			drawText(g, text, x, w, ort);
		} else if ((ort & Graphics.RIGHT) == Graphics.RIGHT) {
			drawText(g, text, y, w, ort);
		} else {
			drawText(g, text, x + y / 2, w, ort);
		}
	}

	/**
	 * x and y are the substring's offset and length, and w the right edge, as
	 * drawTextInBox's implementations take them. The x passed on is 2 for LEFT, w for RIGHT,
	 * and 2 + w/2 otherwise. For example, w 40 gives 22 for centred text.
	 */
	public final void drawTextBox(final Graphics g, final String text, final int x, final int y, final int w, final int h, final int ort) {
		if ((ort & Graphics.LEFT) == Graphics.LEFT) {
			drawTextInBox(g, text, x, y, 2, h, ort);
		} else if ((ort & Graphics.RIGHT) == Graphics.RIGHT) {
			drawTextInBox(g, text, x, y, w, h, ort);
		} else {
			drawTextInBox(g, text, x, y, 2 + w / 2, h, ort);
		}
	}

	/**
	 * Calculates the number of chars that fit in the specified space.
	 *
	 * @param text text to query
	 * @param offset offset within text
	 * @param width maximum width of the text
	 * @return count
	 */
	public abstract int getCharsWidth(String text, int offset, int width);

	public abstract int substringWidth(String text, int offset, int limit);

	/**
	 * Returns the width of the text.
	 *
	 * @param text the string being measured
	 * @return the width of the character sequence in pixels
	 */
	public abstract int stringWidth(String text);

	/**
	 * Gets the text height.
	 *
	 * @return height
	 */
	public abstract int getHeight();
}
