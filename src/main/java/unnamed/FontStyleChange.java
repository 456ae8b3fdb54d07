/*
 * A painter that pushes a font derived from the render state's current font, overriding only the
 * face, style or size fields that are set. A value of -1 means unset, and a sizeDelta of 0 means
 * no relative change. Every paint call pushes exactly one font, even when nothing is set, so a
 * following FontRestore pop stays balanced.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public class FontStyleChange extends AbstractPainter {
	public int fontStyle = -1;
	public int fontSize = -1;
	public int sizeDelta = 0;
	public int fontFace = -1;

	public final Style getStyle() { return NoMarker.getInstance(); }

	public final void addStyle(final int fontStyle) {
		// The first style added replaces the unset -1, and later ones are OR-ed in; for example,
		// BOLD then ITALIC gives both.
		this.fontStyle = (this.fontStyle == -1) ? fontStyle : this.fontStyle | fontStyle;
	}

	public boolean isEmpty() {
		return (fontFace == -1 && fontSize == -1 && fontStyle == -1 && sizeDelta == 0);
	}

	public void paint(RenderState state) {
		Font old = state.getFont();
		if (isEmpty()) {
			state.pushFont(old);
			return;
		}
		// A requested STYLE_PLAIN replaces the old style, since OR-ing 0 would leave it unchanged;
		// any other style is added to the old one.
		final int style = (fontStyle == -1) ? old.getStyle()
			: fontStyle == Font.STYLE_PLAIN ? fontStyle
			: old.getStyle() | fontStyle;
		int size = fontSize;
		if (fontSize == -1) {
			size = old.getSize();
			if (sizeDelta != 0) {
				// Growing from SMALL by at most 1 gives MEDIUM and any other growth gives LARGE.
				// Shrinking mirrors this: from LARGE by at most 1 gives MEDIUM, otherwise SMALL.
				if (sizeDelta > 0) {
					size = sizeDelta <= 1 && size == Font.SIZE_SMALL
						? Font.SIZE_MEDIUM : Font.SIZE_LARGE;
				} else if (sizeDelta < 0) {
					size = sizeDelta >= -1 && size == Font.SIZE_LARGE ? Font.SIZE_MEDIUM
						: Font.SIZE_SMALL;
				}
			}
		}
		final int face = (fontFace == -1) ? old.getFace() : fontFace;
		state.pushFont(Font.getFont(face, style, size));
	}
}
