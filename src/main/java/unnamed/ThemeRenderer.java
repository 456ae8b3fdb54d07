/*
 * Draws small widget glyphs (drop arrow, grip chevrons, plus/minus box, radio button, scrollbar
 * thumb), most on top of a shared sunken frame drawn before the black glyph lines. The
 * look-and-feel accessors return a fixed colour palette, shared static fonts and singleton
 * background renderers. Because the font fields are static, setFont changes the plain font for
 * every instance.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Look-and-feel with classic chrome drawing primitives such as drop arrows,
 * grip lines, plus/minus glyphs, radio buttons and scrollbars.
 */
public final class ThemeRenderer extends LookAndFeel {

	/**
	 * Triangle 8 pixels wide and 4 tall, centred one pixel right of middle; size 12 at the origin
	 * gives xc 7, yc 6 and points (3,5), (11,5), (7,9).
	 */
	public static final void drawDropArrow(Graphics g, int x, int y, int size) {
		drawSunkenFrame(g, x, y, size, size, false);
		g.setColor(0x00000000); // black
		int xc = x + size / 2 + 1;
		int yc = y + size / 2;
		g.fillTriangle(xc - 4, yc - 1, xc + 4, yc - 1, xc, yc + 3);
	}

	public static final void drawGripLines(Graphics g, int x, int y, int size,
			boolean expanded) {

		drawSunkenFrame(g, x, y, size, size, false);
		g.setColor(0x00000000); // black
		// The number of strokes is step + 1, so a size of 15 draws two strokes; the collapsed
		// state draws only the frame.
		int step = (size / 10);

		if (expanded) {
			for (int i = 0; i <= step; i++) {
				// round odd sizes up to an even length
				int len = size;
				// Odd sizes round up, so a size of 11 uses len 12.
				if ((size & 1) != 0) {
					++len;
				}
				int xc = len / 2 - step;
				int yc = len - (len / 4) - step;
				int rightRise = x + size - len / 4 - (x + xc);
				// The run and rise are equal, so each stroke is at 45 degrees from a low apex at
				// (x + xc, y + yc); each pass shifts both strokes up by i to thicken the V.
				g.drawLine(x + xc, y + yc - i, x + size - len / 4, y + yc - rightRise - i);
				int leftRise = x + xc - (x + len / 4);
				g.drawLine(x + xc, y + yc - i, x + len / 4, y + yc - leftRise - i);
			}
		}
	}

	public static final void drawPlusMinus(Graphics g, int x, int y, int size,
            boolean minus) {

		drawSunkenFrame(g, x, y, size, size, false);
		g.setColor(0x00000000);

		// Horizontal bar through the centre, inset 3 pixels from each side; the vertical bar is
		// added only for plus.
		int tmp = size / 2;
		g.drawLine(x + 3, y + tmp, x + (size - 3), y + tmp);
		if (!minus) {
			g.drawLine(x + tmp, y + 3, x + tmp, y + (size - 3));
		}

		// Odd sizes have no single centre pixel, so a second parallel line is drawn; size 11 gives
		// lines at offsets 5 and 6.
		if ((size & 1) != 0) {
			g.drawLine(x + 3, y + tmp + 1, x + (size - 3), y + tmp + 1);
			if (!minus) {
				g.drawLine(x + tmp + 1, y + 3, x + tmp + 1, y + (size - 3));
			}
		}
	}

	public static final void drawRadioButton(Graphics g, int x, int y, int size,
			boolean selected) {

		// draw the background
		g.setColor(0x00d6eef6);
		g.fillArc(x, y, size, size, 0, 360);

		// draw the light
		g.setColor(0x00e4f6fe);
		// Lighter upper-left quarter (90 to 180 degrees) over the base disc.
		g.fillArc(x, y, size, size, 90, 90);

		// draw the shadow
		g.setColor(0x00c4e8f4);
		// The shadow quarter (270 to 360 degrees) is offset by one pixel down and right.
		g.fillArc(x + 1, y + 1, size, size, 270, 90);

		// draw the circle
		g.setColor(0x001c5180);
		g.drawArc(x, y, size, size, 0, 360);

		// if we need to draw the inner dot
		if (selected) {
			g.setColor(0x001c5180);
			// The inner dot is inset 2 pixels on each side, so its diameter is size - 4.
			g.fillArc(x + 2, y + 2, size - 4, size - 4, 0, 360);

			g.setColor(0x00000000);
			g.drawArc(x + 2, y + 2, size - 4, size - 4, 0, 360);
		}
	}

	private static void drawSunkenFrame(Graphics g, int xx, int yy, int width,
			int height, boolean cornerDots) {

		g.setColor(0x00a9dff1);
		g.fillRect(xx + width / 2, yy, width / 2, height);
		g.setColor(0x00FFFFFF);
		g.fillRect(xx, yy, width / 2, height);
		g.setColor(0x001c5180);
		g.drawRect(xx, yy, width, height);
		// Four colour strips end at the frame's centre, with the last colour nearest the centre;
		// width 16 gives lightShadow 9, sz 2 and strips starting at 7, 5, 3 and 1.
		int lightShadow = (width / 2) + 1;
		int[] colors = { 0x00FFFFFF, 0x00e4f6fe, 0x00d6eef6, 0x00c4e8f4 };
		int sz = lightShadow / colors.length;
		for (int i = colors.length - 1; i >= 0; i--) {
			g.setColor(colors[i]);
			g.fillRect(xx + (lightShadow - sz * (colors.length - i)), yy + 1, sz, height - 1);
		}
		g.setColor(0x00d3dde1);
		g.drawLine(xx + width - 1, yy + 1, xx + width - 1, yy + (height - 1)); // right side
		g.setColor(0x00cbdee4);
		g.drawLine(xx + 1, yy + (height - 1), xx + width - 1, yy + (height - 1)); // bottom
		g.setColor(0x00ebf8ff);
		g.drawLine(xx + 1, yy + 1, xx + width - 1, yy + 1); // top
		g.setColor(0x00000000); // black
		g.drawLine(xx, yy, xx, yy + height); // left side

		// Only the scrollbar thumb asks for the corner pixels.
		if (cornerDots) {
			g.setColor(0x00bbc4d5);
			g.drawLine(xx, yy, xx, yy);
			g.setColor(0x00c7ced6);
			g.drawLine(xx + width, yy, xx + width, yy);
			g.setColor(0x008ea4c5);
			g.drawLine(xx, yy + height, xx, yy + height);
			g.setColor(0x006f86ab);
			g.drawLine(xx + width, yy + height, xx + width, yy + height);
		}
	}

	public static void drawVerticalScrollBar(Graphics g, int xx, int yy, int width,
			int height, int sbPos, int sbHeight) {

		// Begin scroll background
		GraphicsHelper.fillGradient(g, xx + 1, xx + (width / 2), 0, height, 0xf1f3ec,
				0xffffff);
		g.setColor(0x00FFFFFF);
		g.fillRect(xx + (width / 2), 0, (width / 2), height);
		g.setColor(0x00eeede5);
		g.drawLine(xx, 0, xx, 0 + height);

		drawSunkenFrame(g, xx + 1, sbPos, width - 2, sbHeight, true);

		// Grip lines are drawn only on a thumb taller than 8 pixels, so they fit within it around
		// yLine.
		if (sbHeight > 8) {
			int yLine = sbPos + sbHeight / 2;
			g.setColor(0x001c5180);
			g.drawLine(xx + 3, yLine, xx + width - 3, yLine);
			g.drawLine(xx + 3, yLine - 3, xx + width - 3, yLine - 3);
			g.drawLine(xx + 3, yLine + 3, xx + width - 3, yLine + 3);

			g.setColor(0x00bbc4d5);
			g.drawLine(xx + 4, yLine + 1, xx + width - 3, yLine + 1);
			g.drawLine(xx + 4, yLine - 2, xx + width - 3, yLine - 2);
			g.drawLine(xx + 4, yLine + 4, xx + width - 3, yLine + 4);
		}
	}
	
    /**
     * Returns the plain font.
     */
    public final AbstractFont getFont() {
        return plainFont;
    }

    /**
     * Sets the plain font.
     */
    public final void setFont(AbstractFont font) {
        plainFont = font;
    }

    public final int[] getColors() {
        // A new array is returned on each call, so callers may change it without affecting other
        // callers.
        return new int[] {
        		0x00316ac5,
        		0x00FFFFFF,
        		0x00f0f0f0,
        		0x00000000,
        		0x00316ac5,
        		0x00FFFFFF,
        		};
    }
    
    /**
     * This must stay declared before the two font fields, because their static initializers read
     * it.
     */
    private static Font defaultFont = Font.getDefaultFont();

	public static AbstractFont boldFont = new SystemFont(defaultFont.getFace(),
			Font.STYLE_BOLD, Font.SIZE_SMALL);

	private static AbstractFont plainFont = new SystemFont(defaultFont.getFace(),
			Font.STYLE_PLAIN, Font.SIZE_SMALL);
    
    public final Renderer getTitleBackground() {
        return SummaryRowRenderer.INSTANCE;
    }

    public final Renderer getMenuBackground() {
        return ImagePainter.INSTANCE;
    }

    public final Renderer getFocusBackground() {
        return LabelRenderer.INSTANCE;
    }

    public final Renderer getSelectionBackground() {
        return SelectionRenderer.INSTANCE;
    }

    public final Renderer getBorderBackground() {
        return TextLinesRenderer.INSTANCE;
    }

    public final Renderer getScrollBackground() {
        return TextFieldPainter.INSTANCE;
    }

    public final Renderer getTextBackground() {
        return CheckBoxRenderer.instance;
    }

    public final Renderer getDisabledBackground() {
        return StatusRenderer.instance;
    }

    public final Renderer getPressedBackground() {
        return ShadowFrameRenderer.INSTANCE;
    }

    public final Renderer getHighlightBackground() {
        return TextItemRenderer.INSTANCE;
    }

    public final CommandRenderer getPalette() {
        return SoftkeyRenderer.INSTANCE;
    }
}
