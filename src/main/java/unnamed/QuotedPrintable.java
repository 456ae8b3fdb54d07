package unnamed;

import java.util.Vector;

/**
 *Incapsulate utility methods for MIME header and body encoding.
 */
public final class QuotedPrintable {
	/**
	 * Header escape set for encodeWord: space, tab and the listed punctuation become =XX.
	 */
	private static final Vector specialCharsText;
	private static final Vector specialCharsHeader;
	private static final Vector noSpecialChars;
	private static int maxLineLength;

	static {
		specialCharsText = new Vector();
		specialCharsText.addElement(new Character(' '));
		specialCharsText.addElement(new Character('\t'));
		specialCharsText.addElement(new Character('"'));
		specialCharsText.addElement(new Character('#'));
		specialCharsText.addElement(new Character('$'));
		specialCharsText.addElement(new Character('%'));
		specialCharsText.addElement(new Character('&'));
		specialCharsText.addElement(new Character('\''));
		specialCharsText.addElement(new Character('('));
		specialCharsText.addElement(new Character(')'));
		specialCharsText.addElement(new Character(','));
		specialCharsText.addElement(new Character('.'));
		specialCharsText.addElement(new Character(':'));
		specialCharsText.addElement(new Character(';'));
		specialCharsText.addElement(new Character('<'));
		specialCharsText.addElement(new Character('>'));
		specialCharsText.addElement(new Character('?'));
		specialCharsText.addElement(new Character('@'));
		specialCharsText.addElement(new Character('['));
		specialCharsText.addElement(new Character('\\'));
		specialCharsText.addElement(new Character(']'));
		specialCharsText.addElement(new Character('^'));
		specialCharsText.addElement(new Character('_'));
		specialCharsText.addElement(new Character('`'));
		specialCharsText.addElement(new Character('{'));
		specialCharsText.addElement(new Character('|'));
		specialCharsText.addElement(new Character('}'));
		specialCharsText.addElement(new Character('~'));
		
		// Header escape set for encodePhrase: only space, tab, '?' and '_' are escaped.
		specialCharsHeader = new Vector();
		specialCharsHeader.addElement(new Character(' '));
		specialCharsHeader.addElement(new Character('\t'));
		specialCharsHeader.addElement(new Character('?'));
		specialCharsHeader.addElement(new Character('_'));
		
		// Bodies escape nothing extra; only control characters and '=' become =XX.
		noSpecialChars = new Vector();
		
		// Room for encoded characters in one full word: 75 - 10 - 2 = 63.
		maxLineLength = (75 - "=?UTF-8?Q?".length() - "?=".length());
	}
	
	/**
	 *Encodes a text string as one or more "=?UTF-8?Q?...?=" encoded words,
	 *escaping the characters of the text special set.
	 * 
	 * @param text Text to encode.
	 * @param usedChars Characters already used on the current line. The first encoded word
	 * only fills the space left up to 75 characters; the rest goes on folded lines.
	 * @return The encoded string.
	 */
	public static String encodeWord(String text, int usedChars) {
		return encodeHeader(text, specialCharsText, usedChars);
	}
	
	/**
	 *Encodes a text string suitable for putting into a MIME header phrase,
	 *escaping only space, tab, '?' and '_'.
	 * 
	 * @param text Text to encode.
	 * @param usedChars Characters already used on the current line. The first encoded word
	 * only fills the space left up to 75 characters; the rest goes on folded lines.
	 * @return The encoded string.
	 */
	public static String encodePhrase(String text, int usedChars) {
		return encodeHeader(text, specialCharsHeader, usedChars);
	}
	
	/**
	 * Encodes the specified text as UTF-8 "Q" encoded words.
	 * 
	 * @param text Text to encode.
	 * @param specialChars Characters that are escaped in addition to the control characters and '='.
	 * @param usedChars Characters already used on the current line. The first encoded word
	 * only fills the space left up to 75 characters; the rest goes on folded lines.
	 * @return The encoded string.
	 */
	private static String encodeHeader(String text, Vector specialChars, int usedChars) {
		StringBuffer result = new StringBuffer(); 
		int offset = 0;
		// Room left on the current line, e.g. usedChars 20 gives 55.
		int maxCurrent = (75 - usedChars);
		
		// The first word goes on the current line only if more than the 12 wrapper characters fit.
		// Otherwise offset stays 0 and the whole text goes on folded lines, e.g. usedChars 70
		// gives 5.
		if (maxCurrent > ("=?UTF-8?Q?".length() + "?=".length())) {
			// fill up the remaining space
			String prefix = "=?UTF-8?Q?";
			result.append(prefix);
			// Budget is 63 - usedChars, e.g. usedChars 20 allows 43 encoded characters before the
			// rest moves on.
			offset = encodeChunk(text, result, specialChars, 0, (maxLineLength - usedChars));
			result.append("?=");
		}
		
		// rest of the header
		while (offset != -1) {
			String prefix = null;
			prefix = "=?UTF-8?Q?";
			// CRLF followed by a space folds the header, so the next word continues the same
			// field.
			result.append("\r\n ");
			result.append(prefix);
			offset = encodeChunk(text, result, specialChars, offset, maxLineLength);
			result.append("?=");
		}
		
		return result.toString();
	}
	
	// Each chunk of at most 75 characters is followed by a soft line break "=\r\n", the last one too.
	public static String encodeBody(String text) {
		StringBuffer result = new StringBuffer(); 
		
		int offset = 0;
		do {
			// With at most 75 characters per chunk plus "=", each line holds at most 76. Null or
			// empty text yields a single "=\r\n".
			offset = encodeChunk(text, result, noSpecialChars, offset, 75);
			
			result.append("=\r\n");
		} while (offset != -1);
		
		return result.toString();
	}
	
	// Returns the offset at which the chunk was full, or -1 once the whole text is encoded.
	private static int encodeChunk(String text, StringBuffer target, Vector specialChars, int offset, int offsetOffset) {
		if (text == null || offset > text.length()) {
			return -1;
		}
		
		// The budget counts from the buffer's current end, so earlier content does not use it up.
		int targetMaxLength = target.length() + offsetOffset;
		for (int i = offset; i < text.length(); i++) {
			char c = text.charAt(i);
			String token = null;
			boolean pair = false;
			
			// Escapes control characters below 32 except tab, plus '=' and the given set. For
			// example '=' becomes "=3D".
			if (c < (byte) ' ' && c != '\t' && c != ' ' || c == '=' || specialChars.contains(new Character(c))) {
				// character needs to be escaped
				token = toQuotedHex((byte) c);
			} else if (c > 127) {
				// UTF-8 encode non-ASCII characters
				if (c < 2048) {
					// Two-byte UTF-8, e.g. U+00E9 gives bytes C3 A9, written as two =XX tokens.
					token = toQuotedHex((byte) (0xC0 | (0x1F & (c >>> 6))))
							+ toQuotedHex((byte) (0x80 | (0x3F & c)));
				} else if (c >= 0xD800 && c < 0xDC00 && i + 1 < text.length()
						&& text.charAt(i + 1) >= 0xDC00 && text.charAt(i + 1) < 0xE000) {
					// Surrogate pair, written as one four-byte UTF-8 sequence.
					int cp = 0x10000 + ((c - 0xD800) << 10) + (text.charAt(i + 1) - 0xDC00);
					token = toQuotedHex((byte) (0xF0 | (0x07 & (cp >>> 18))))
							+ toQuotedHex((byte) (0x80 | (0x3F & (cp >>> 12))))
							+ toQuotedHex((byte) (0x80 | (0x3F & (cp >>> 6))))
							+ toQuotedHex((byte) (0x80 | (0x3F & cp)));
					pair = true;
				} else if (c >= 0x800 && c < 0x10000) {
					// Three-byte UTF-8, e.g. U+20AC gives E2 82 AC.
					token = toQuotedHex((byte) (0xE0 | (0x0F & (c >>> 12))))
							+ toQuotedHex((byte) (0x80 | (0x3F & (c >>> 6))))
							+ toQuotedHex((byte) (0x80 | (0x3F & c)));
				} else if (c >= 0x10000 && c < 0xFFFFF) {
					token = toQuotedHex((byte) (0xF0 | (0x07 & (c >>> 18))))
							+ toQuotedHex((byte) (0x80 | (0x3F & (c >>> 12))))
							+ toQuotedHex((byte) (0x80 | (0x3F & (c >>> 6))))
							+ toQuotedHex((byte) (0x80 | (0x3F & c)));
				}
			} else {
				// don't need to escape the character
				token = String.valueOf(c);
			}
			
			// A token is never split, so a multi-byte sequence stays in one encoded word.
			// Returning i makes the next chunk start at this character.
			if ((target.length() + token.length()) > targetMaxLength) {
				return i;
			}
			
			target.append(token);
			if (pair) {
				i++;
			}
		}
		
		return -1;
	}

	private static String toQuotedHex(byte c) {
		// Masking makes the byte unsigned, e.g. (byte) 0xC3 is -61 and becomes 195, so the high
		// nibble is C.
		int i = c & 0xFF;
		String result = "=" + (char) StringUtil.HEX_DIGITS[i >> 4];
		result += (char) StringUtil.HEX_DIGITS[i & 0xF];
		
		return result;
	}
}
