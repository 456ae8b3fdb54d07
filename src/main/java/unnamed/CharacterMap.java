package unnamed;

import java.util.Hashtable;

/**
 * Maps multi-tap key codes to the characters cycled through by repeated key presses.
 * The table is parsed from a string such as
 * &quot;0= 0 1=.,'?!1 2=abc2 3=def3 #=[MODE]&quot;, where each entry is a key, an equal
 * sign and the characters of that key; <tt>[MODE]</tt> stands for the mode switch control.
 * <p>
 * A table starting with <tt>QWERTY</tt> maps keys missing from the table to themselves,
 * the table <tt>NATIVE</tt> turns on native mode.
 */

public final class CharacterMap {
	/**
	 * Characters of each key, keyed by the key character
	 */
	private static final Hashtable multiTapTable = new Hashtable();
	
	/**
	 * Boolean flag indicating whether QWERTY mode is enabled
	 */
	private static boolean qwertyMode = false;

	/**
	 * Boolean flag indicating whether NATIVE mode is enabled
	 */
	private static boolean nativeMode = false;
	
	/**
	 * Loads the default multi-tap table
	 */
	static {
		// This block must stay below the multiTapTable field, because static initialisers run in
		// source order and parseTable would otherwise use a null table. The default table leaves
		// QWERTY mode off.
		parseTable("0= 0 1=.,'?!\"1()@/:_-+=\\&;$\u20ac\u00A3|[]<>%^~{} 2=abc2\u00E4\u00E6\u00E5\u00E0\u00E1\u00E2\u00E3\u00E7 3=def3\u00E8\u00E9\u00EA\u00EB\u00F0 4=ghi4\u00EC\u00ED\u00EE\u00EF 5=jkl5\u00A3 6=mno6\u00F6\u00F8\u00F2\u00F3\u00F4\u00F5\u00F1 7=pqrs7\u00DF$ 8=tuv8\u00F9\u00FA\u00FB\u00FC 9=wxyz9\u00FD\u00FE"
				+ " #=[MODE]");
	}

	/**
	 * Keyboard types allowed for each mode index
	 */
	private static final int[][] modeAllowedTypes = new int[6][];
	
	static {
		// Rows are indexed by mode. Rows 3 and 5 are the same array object as row 2, and
		// getAllowedTypes can return that array itself, so callers must not modify it.
		modeAllowedTypes[0] = new int[] { 1, 0, 2, 3 };
		modeAllowedTypes[1] = new int[] { 0, 2, 3 };
		modeAllowedTypes[2] = new int[] { 3 };
		modeAllowedTypes[3] = modeAllowedTypes[2];
		modeAllowedTypes[4] = new int[] { 0, 2, 3 };
		modeAllowedTypes[5] = modeAllowedTypes[2];
	}
	
	/**
	 * Returns the control character (new line or mode switch) bound to the key, or '\0' if there is none
	 * @param keyCode
	 * @param modeKeyValue
	 * @return
	 */
	public final static char getControlChar(final int keyCode, final int modeKeyValue) {
		char[] controls;
		if ((controls = getCharSet(keyCode, modeKeyValue)) != null) {
			switch(controls[0]) {
				case '\ufffe':
				case '\n':
					return controls[0];
			}
		}
		return '\0';
	}
	
	/**
	 * Returns the character map associated with the specific key codes
	 * @param keyCode
	 * @param modeKeyValue
	 * @return
	 */
	private static char[] getCharSet(final int keyCode, final int modeKeyValue) {
		// In QWERTY mode a key missing from the table maps to itself. The exception is mode values
		// 1, 2, 5 and 6, where such a key has no characters at all.
		if (qwertyMode && !multiTapTable.containsKey(new Character((char)keyCode)))	{
			switch (modeKeyValue) {
				case 1:
				case 6:
				case 2:
				case 5:
					return null;
			}
			// return a direct mapping to the key code
			return new char[] { (char)keyCode };
		}
		else {
			return (char[])multiTapTable.get(new Character((char)keyCode));
		}
	}

	/**
	 * Returns a boolean flag indicating if QWERTY mode is enabled
	 * @return
	 */
	public final static boolean isQwertyMode() {
		return qwertyMode;
	}
	
	/**
	 * Returns a boolean flag indicating if NATIVE mode is enabled
	 * @return
	 */
	public final static boolean isNativeMode() {
		return nativeMode;
	}
	
	/**
	 * Replaces the whole table. An entry ends at a space that is followed by one character and
	 * '='. For example "0= 0 1=.," gives key '0' the characters " 0". A repeated key replaces the
	 * earlier entry. NATIVE leaves the table empty and qwertyMode unchanged, and nothing here
	 * clears nativeMode.
	 */
	public final static void parseTable(String table) {
		multiTapTable.clear();
		if (table.startsWith("QWERTY")) {
			// enable QWERTY mode
			qwertyMode = true;
			// "QWERTY" alone has no entries. Otherwise exactly one separator is skipped, so
			// "QWERTY 1=x" continues as "1=x".
			if (table.length() <= 6) {
				// no multi-tap entries follow
				return;
			}
			table = table.substring(7);	// skip the prefix and its separator
		}
		else if (table.equals("NATIVE")) {
			// enable native mode
			nativeMode = true;
			return;
		}
		else {
			qwertyMode = false;
		}
		
		// '\0' means no key has been read yet, so '\0' cannot be a key. An entry may hold at most
		// 40 characters.
		char mapKey = '\0';
		char chars[] = new char[40];
		int charCount = 0;
		char token;
		for(int i = 0; i < table.length(); ++i) {
			if ((token = table.charAt(i)) == '='	&& mapKey == '\0') {
				mapKey = table.charAt(i - 1);	// char at token is '=', so assume char before is key value
			}
			else if (token == ' ' && i + 2 < table.length() && table.charAt(i + 2) == '=') {
				// space followed by equal sign -- this marks start of next multi-tap entry set
				char[] entryChars = new char[charCount];
				System.arraycopy(chars, 0, entryChars, 0, charCount); // copy only used chars
				multiTapTable.put(new Character(mapKey), entryChars);
				mapKey = '\0';
				charCount = 0;	// reset for next round
			}
			else if (mapKey != '\0') {
				// filled in mapKey with the associated key value -- assign the next char
				if (token == '\\' && table.charAt(i + 1) == 'u') {
					// read unicode
					final String unicode = table.substring(i + 2, i + 6);
					char unicodeChar = (char)Integer.parseInt(unicode, 16);
					chars[charCount++] = unicodeChar;
					i += 5;	// read extra unicode characters
				}
				else if (token == '[') {
					// look for end ']' token
					final int endToken;
					// ']' is searched in the rest of the whole table, not just this entry. For
					// "[]" the control text is empty, so '[' is kept and ']' is read as an
					// ordinary character.
					if ((endToken = table.indexOf(']', i)) != -1) {
						// read control value
						String controlText = table.substring(i + 1, endToken);
						if (controlText.equals("MODE")) {
							chars[charCount++] = '\ufffe';
							i = endToken; // skip all characters, including ']'
						}
						else {
							// unknown control, keep the bracket itself
							chars[charCount++] = token;
						}
					}
					else {
						chars[charCount++] = token;
					}
				}
				else {
					chars[charCount++] = token;
				}
			}
		}
		// assign last map key set
		char[] entryChars = new char[charCount];
		System.arraycopy(chars, 0, entryChars, 0, charCount); // copy only used chars
		multiTapTable.put(new Character(mapKey), entryChars);
	}

	/**
	 * Returns the array of keyboard types allowed for the given mode
	 * @param modeIndex
	 * @return
	 */
	public final static int[] getAllowedTypes(final int modeIndex, final boolean requireLegacy) {
		// Only the low 16 bits are used, and they must be 0 to 5. requireLegacy returns a new
		// array with type 4 appended, e.g. mode 1 gives {0, 2, 3, 4}.
		final int[] orig = modeAllowedTypes[modeIndex & 0xffff];
		if (requireLegacy) {
			final int[] subset = new int[orig.length + 1];
			System.arraycopy(orig, 0, subset, 0, orig.length); 
			subset[subset.length - 1] = 4;
			return subset;
		}
		return orig;
	}
	
	/**
	 * Returns the given character mapping to the key code given the specific mode flag facts
	 * @param keyCode
	 * @param modeKeyValue
	 * @param count number of key presses
	 * @param keyboardType
	 * @param initialCapsMode case mode of the key
	 * @param lastCap is the current character uppercase
	 * @return
	 */
	public final static char getChar(final int keyCode, final int modeKeyValue, final int count, final int keyboardType, final int initialCapsMode, boolean lastCap) {
		// Unlike getCharSet, this mapping applies in every mode and ignores count and caps mode.
		if (qwertyMode && !multiTapTable.containsKey(new Character((char)keyCode)))	{
			// special patch to support multi-tap, but only returns single character.
			// there is no additional logic required to support character scrolling since a 1-1 mapping.
			return (char)keyCode;
		}
		if (getControlChar(keyCode, modeKeyValue) != '\0') {
			return '\0';
		}
		else {
			char[] chars;
			if ((chars = getCharSet(keyCode, modeKeyValue)) == null) {
				return '\0';
			}
			// extract allowed characters
			int availableChars = 0;
			for(int i = 0; i < chars.length; ++i) {
				if (isAllowedChar(chars[i], keyboardType, initialCapsMode)) {
					availableChars += 1;	// add allowed character
				}
			}
			if (availableChars == 0) {
				return '\0';	// no characters found in the given set
			}
			
			// compute character offset based on the filtered (allowed) character count
			int targetChar = count % availableChars;
			int currentChar = 0;
			for(int i = 0; i < chars.length; ++i) {
				if (isAllowedChar(chars[i], keyboardType, initialCapsMode)) {
					if (currentChar == targetChar) {
						// return based on permitted case
						char ch = chars[i];
						// Caps mode 2 forces upper case, 0 forces lower case, and 1 follows
						// lastCap. Any other mode, including 3, keeps the character as stored.
						if (initialCapsMode == 2) {
							return Character.toUpperCase(ch);
						}
						else if (initialCapsMode == 0) {
							return Character.toLowerCase(ch);
						}
						else if (initialCapsMode == 1) {
							if (lastCap) {
								return Character.toUpperCase(ch);
							}
							else {
								return Character.toLowerCase(ch);
							}
						}
						else {
							return ch;
						}
					}
					currentChar += 1;
				}
			}
			// no character found
			return '\0';
		}
	}
	
	/**
	 * Returns the number of characters at the given position
	 * @param keyCode
	 * @param modeKeyValue
	 * @param keyboardType
	 * @param initialCapsMode
	 * @return
	 */
	public final static int countMatchingChars(final int keyCode, final int modeKeyValue, final int keyboardType, final int initialCapsMode) {
		int allowedChars = 0;
		final char[] chars;
		// Control entries are counted too, so a [MODE] key counts 1 for types 0, 1 and 4.
		if ((chars = getCharSet(keyCode, modeKeyValue)) != null) {
			for(int i = 0; i < chars.length; ++i) {
				if (isAllowedChar(chars[i], keyboardType, initialCapsMode)) {
					allowedChars += 1;	// add allowed character
				}
			}
		}
		return allowedChars;
	}
	
	/**
	 * Returns a boolean indicating if the character can be used in the given case
	 * @param ch
	 * @param keyboardType
	 * @param initialCapMode
	 * @return
	 */
	private final static boolean isAllowedChar(final char ch, final int keyboardType, final int initialCapMode) {
		// keep the low 16 bits of the type
		int type = keyboardType & 0xffff;
		// Caps mode 3 overrides the keyboard type and allows digits only.
		if (initialCapMode == 3) {
			type = 2;	// this case mode only accepts digits
		}
		// An unknown type allows nothing, so getChar returns '\0' for it.
		switch(type) {
			case 0:
			case 1:
				return true;
			case 2:
				return Character.isDigit(ch);
			case 3:
				return Character.isDigit(ch) || ch == '+';	// allows for + insertion
			case 4:
				return true;
			case 5:
				// match digits or '.'
				return Character.isDigit(ch) || ch == '.';
		}
		// unknown type
		return false;
	}
	
}
