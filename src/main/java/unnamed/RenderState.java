/*
 * Holds mutable text state for layout and rendering: font and colour stacks with cached top
 * values, a bit set of style flags, and wrap and position fields. Fonts and colours are pushed and
 * popped in pairs, as applyStyle and endStyle do, and the bottom entry of each stack is never
 * popped. saveState and restoreState snapshot only wrapFlags, start, pos, isBreak and styleFlags
 * into a 17-byte array, so the font and colour stacks are not part of a snapshot.
 */
package unnamed;

import java.util.Stack;

import javax.microedition.lcdui.Font;

/**
 * Encapsulates the text properties used during rendering.
 * Also stores text buffering info.
 */
public class RenderState
{
	public int pos;
	public int start = 0;
	public int wrapFlags = 131073;
	public boolean dirty;
	public boolean isBreak;
	/**
	 * LIFO stack of 17-byte snapshots written by saveState.
	 */
	private Stack savedStates;
	private Stack fontStack = new Stack();
	private Stack colorStack;
	private int styleFlags;
	// Caches
	private Font currentFont;
	/**
	 * A value of -1 marks the colour cache stale; getColor then reloads it from the stack top.
	 */
	private int currentColor;

	public RenderState(final Font font, final int color)
	{
		// The constructor pushes the initial font and colour, so each stack starts with one entry
		// that the pop methods refuse to remove.
		pushFont(font);
		colorStack = new Stack();
		pushColor(color);
		savedStates = new Stack();
		styleFlags = 0;
	}

	public final Font getFont() {
		// popFont clears this cache; it is refilled lazily from the stack top.
		if (this.currentFont == null) {
			this.currentFont = (Font)fontStack.peek();
		}
		return currentFont;
	}

	public final void pushFont(Font font) {
		// A null font is ignored and leaves both the stack and the cache unchanged.
		if (font != null) {
			fontStack.push(font);
			this.currentFont = font;
		}
	}

	public final Font popFont() {
		// The initial font is kept: with one entry left, nothing is popped and null is returned.
		if (fontStack.size() == 1) {
			return null;
		}
		this.currentFont = null;
		// Returns the font just removed, not the one that becomes current.
		return (Font)fontStack.pop();
	}

	public final int getColor() {
		if (currentColor == -1) {
			currentColor = ((Integer)colorStack.peek()).intValue();
		}
		return currentColor;
	}

	public final void pushColor(int color) {
		colorStack.push(new Integer(color));
		currentColor = color;
	}

	public final void popColor() {
		// The initial colour is kept, in the same way that popFont keeps the initial font.
		if (colorStack.size() == 1) {
			return;
		}
		currentColor = -1;
		colorStack.pop();
	}

	public final boolean isUnderlined() {
		return (styleFlags & 2) != 0;
	}

	public final void setFlag(int mask, boolean value) {
		// Example: flags 01 with setFlag(2, true) give 11; then setFlag(1, false) gives 10, and
		// isUnderlined reports true.
		styleFlags = value ? (styleFlags | mask) : (styleFlags & ~mask);
	}

	/**
	 * A 0 in any of the three style switches assigns STYLE_PLAIN outright and discards styles
	 * added by earlier switches. For example, borderTopStyle 4 adds underline, but verticalAlign 0
	 * then replaces it with plain.
	 */
	public final void applyStyle(Style style) {
		FontStyleChange newFont = new FontStyleChange();
		switch (style.borderTopStyle) { // font style
			case 0:
				newFont.fontStyle = Font.STYLE_PLAIN;
				break;
			case 4:
				newFont.addStyle(Font.STYLE_UNDERLINED);
				break;
		}
		switch (style.verticalAlign) { // font style
			case 0:
				newFont.fontStyle = Font.STYLE_PLAIN;
				break;
			case 2:
				newFont.addStyle(Font.STYLE_ITALIC);
				break;
		}
		switch (style.borderRightStyle) { // font style
			case 0:
				newFont.fontStyle = Font.STYLE_PLAIN;
				break;
			case 1:
				newFont.addStyle(Font.STYLE_BOLD);
				break;
		}
		switch (style.borderBottomStyle) { // font face
			case 32:
				newFont.fontFace = Font.FACE_MONOSPACE;
				break;
		}
		switch (style.borderLeftStyle) { // font size
			case 0:
				newFont.fontSize = Font.SIZE_MEDIUM;
				break;
			case 4:
				newFont.sizeDelta = -1;
				break;
			case 5:
				newFont.sizeDelta = +1;
				break;
			case 8:
				newFont.fontSize = Font.SIZE_SMALL;
				break;
			case 16:
				newFont.fontSize = Font.SIZE_LARGE;
				break;
		}
		// This pushes one font even when newFont is empty, and endStyle's FontRestore pops it.
		newFont.paint(this);
		int fontColor;
		if ((fontColor = style.foreground) != -1) { // font color
			pushColor(fontColor);
		}
	}

	/**
	 * Pass the same Style as the matching applyStyle: the colour is popped only when foreground is
	 * not -1, mirroring the push.
	 */
	public final void endStyle(Style style) {
		FontRestore.getInstance().paint(this);
		if (style.foreground != -1) {
			popColor();
		}
	}

	/**
	 * Save internal state values.
	 */
	public final void saveState() {
		savedStates.push(snapshot());
	}
	
	/**
	 * Restore previous state.
	 */
	public final void restoreState() {
		// With no saved snapshot this does nothing.
		if (savedStates.size() > 0) {
			readFrom((byte[])savedStates.pop());
		}
	}
	
	protected byte[] snapshot() {
		// The 17 bytes hold 4 each for wrapFlags, start, pos and styleFlags, plus 1 for isBreak.
		byte[] data = new byte[17];
		writeTo(data);
		return data;
	}
	
	protected void writeTo(byte[] data) {
		// Each int is stored big-endian: shifting left and then right by 24 isolates one byte. For
		// example, start 0x00012345 gives the bytes 00 01 23 45.
		data[0] = (byte)(wrapFlags >> 24);
		data[1] = (byte)((wrapFlags << 8) >> 24);
		data[2] = (byte)((wrapFlags << 16) >> 24);
		data[3] = (byte)(wrapFlags);
		data[4] = (byte)(start >> 24);
		data[5] = (byte)((start << 8) >> 24);
		data[6] = (byte)((start << 16) >> 24);
		data[7] = (byte)(start);
		data[8] = (byte)(pos >> 24);
		data[9] = (byte)((pos << 8) >> 24);
		data[10] = (byte)((pos << 16) >> 24);
		data[11] = (byte)(pos);
		data[12] = (byte)(isBreak?1:0);
		data[13] = (byte)(styleFlags >> 24);
		data[14] = (byte)((styleFlags << 8) >> 24);
		data[15] = (byte)((styleFlags << 16) >> 24);
		data[16] = (byte)(styleFlags);
	}
	
	protected void readFrom(byte[] data) {
		// The first byte is sign-extended to restore the sign, and the others are masked with 0xFF
		// so negative bytes add no extra ones. For example, the bytes FF FF FF FE give -2.
		wrapFlags = ((int)(data[0]) << 24) | ((0xFF & (int)(data[1])) << 16) | ((0xFF & (int)(data[2])) << 8) | (0xFF & (int)(data[3]));
		start = ((int)(data[4]) << 24) | ((0xFF & (int)(data[5])) << 16) | ((0xFF & (int)(data[6])) << 8)| (0xFF & (int)(data[7]));
		pos = ((int)(data[8]) << 24) | ((0xFF & (int)(data[9])) << 16) | ((0xFF & (int)(data[10])) << 8)| (0xFF & (int)(data[11]));
		isBreak = data[12] == 1;
		styleFlags = ((int)(data[13]) << 24) | ((0xFF & (int)(data[14])) << 16) | ((0xFF & (int)(data[15])) << 8)| (0xFF & (int)(data[16]));
	}
}
