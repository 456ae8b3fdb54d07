package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * A single wrapped line of text, stored as an offset, length, and pixel width
 * within the original string.
 */
public final class TextLine {

	/**
	 * Offset of the first character of the line in the source string.
	 */
	public final int startIndex;

	/**
	 * Number of characters in the line.
	 */
	public final int length;

	/**
	 * Pixel width of the line.
	 */
	public final int lineWidth;

	/**
	 * Creates a line descriptor.
	 */
	public TextLine(int offset, int len, int w) {

		this.startIndex = offset;
		this.length = len;
		this.lineWidth = w;
	}

	/**
	 * Wraps <code>src</code> into lines not wider than <code>lineWidth</code>.
	 * Splits on spaces where possible, measuring glyph widths via the supplied
	 * font.
	 */
	public static Vector wrapText(AbstractFont f0, String src, int lineWidth) {

		AbstractFont f = f0;

		// The font must be a SystemFont, or the cast throws ClassCastException.
		Font f1 = ((SystemFont) f).getFont();

		Vector lines = new Vector();
		int len = src.length();
		int letters = 0;
		int toBeWrapped = 0;
		int start = 0;
		int lastSpace = -1;

		for (int i = 0; i < len; i++) {
			char char1 = src.charAt(i);

			if (char1 != '\n' && char1 != '\r') {
				if (char1 == ' ') {
					lastSpace = i + 1;
				}
				toBeWrapped += f1.charWidth(char1);
				letters++;
			} else {
				// the line break characters count as part of the line
				letters++;

				// CR LF is consumed as one break, and both characters count toward the line
				// length.
				if (char1 == '\r' && i + 1 < len && src.charAt(i + 1) == '\n') {
					i++;
					letters++;
				}
				// A width of -1 marks a line whose pixel width was not measured.
				lines.addElement(new TextLine(start, letters, -1));
				letters = 0;
				toBeWrapped = 0;
				start = i + 1;
				lastSpace = i + 1;
			}

			if (toBeWrapped >= lineWidth) {
				// Summed character widths can differ from the real substring width, so the real
				// width is checked before wrapping.
				int toBeWrapped2 = f.substringWidth(src, start, letters);
				if (toBeWrapped2 < lineWidth) {
					toBeWrapped = toBeWrapped2;
				} else {
					// With no space to break at, the overflowing character is pushed back to start
					// the next line, unless it is alone on this one.
					if (toBeWrapped > lineWidth && char1 != ' ' && lastSpace <= start && letters > 1) {
						i--;
						letters--;
					}

					if (i + 1 < len && lastSpace > start) {
						// break at the last space
						lines.addElement(new TextLine(start, lastSpace - start - 1, -1));
						start = lastSpace;
						letters = i + 1 - lastSpace;
						toBeWrapped = 0;
						for (int j = lastSpace; j <= i; j++) {
							toBeWrapped += f1.charWidth(src.charAt(j));
						}
					} else {
						// no hit, must wrap anywhere
						lines.addElement(new TextLine(start, letters, -1));
						letters = 0;
						toBeWrapped = 0;
						start = i + 1;
						lastSpace = i + 1;
					}
				}

			}
		}

		// Empty input yields one empty line. Text ending in a line break adds no trailing empty
		// line.
		if (letters > 0 || len == 0) {
			lines.addElement(new TextLine(start, letters, -1));
		}

		return lines;

	}

}
