/*
 * Parses HTML-like markup from a Reader in 1024-character chunks with a character-driven state
 * machine. It reports what it finds to an HtmlDocumentBuilder as startDocument, then text, start
 * tags, end tags and unknown entities, then endDocument. All parser state lives in locals of
 * parse, so a tag or entity split across two reads carries on in the next chunk. A Stack of boxed
 * states records where to resume after a tag, comment or entity closes, and popping an empty stack
 * yields the root (markup) state. Parsing begins in plain-text mode and switches to markup mode
 * after the first tag, comment or end tag; declarations and DOCTYPE switch it back to plain text.
 */
package unnamed;

import java.io.IOException;
import java.io.Reader;
import java.util.Hashtable;
import java.util.Stack;

public final class MarkupParser {
	
	/**
	 * Boxed state codes compared against the int state in parse; the Stack stores states as
	 * Integer too.
	 */
	private static final Integer STATE_TEXT = new Integer(0);
	private static final Integer STATE_COMMENT = new Integer(1);
	private static final Integer STATE_TAG_OPEN = new Integer(2);
	private static final Integer STATE_TAG_NAME = new Integer(3);
	private static final Integer STATE_ATTR_SPACE = new Integer(4);
	private static final Integer STATE_END_TAG = new Integer(5);
	private static final Integer STATE_EMPTY_TAG = new Integer(6);
	private static final Integer STATE_ATTR_NAME = new Integer(7);
	private static final Integer STATE_ATTR_NAME_SPACE = new Integer(8);
	private static final Integer STATE_ATTR_VALUE_BEFORE = new Integer(9);	
	private static final Integer STATE_ATTR_VALUE = new Integer(10);	
	private static final Integer STATE_ROOT = new Integer(11);	
	private static final Integer STATE_ENTITY = new Integer(12);	
	private static final Integer STATE_DECLARATION = new Integer(13);	
	private static final Integer STATE_DONE = new Integer(14);

	public static final void parse(Reader reader, HtmlDocumentBuilder listener) throws IOException {
		int BUFSIZE = 1024;
		char[] cbuffer = new char[BUFSIZE];
		int nread = 0;
		// 0 is STATE_TEXT, so input starts in plain-text mode where nothing is parsed as markup
		// until the first '<'.
		int state = 0;
		int prevState = 0;
		// Holds the states to resume once the current tag, comment or entity closes.
		Stack stack = new Stack();
		boolean ignoreNextNewline = false;
		char stopChar = '\"';
		// Shared accumulator for text, tag names, attribute names and values, and comment bodies;
		// it is cleared as each token is handed off.
		StringBuffer text = new StringBuffer();
		StringBuffer entity = new StringBuffer();
		String blank = "";
		String currentTag = null;
		String currentAttr = null;
		Object attrEnd = null;
		// One table is reused for every tag: it is cleared when the next tag opens and passed to
		// each handleStartTag, so a listener that keeps it sees it change. A repeated attribute
		// name overwrites the earlier value.
		Hashtable currentAttrs = new Hashtable();
		listener.startDocument();
		do {
			// read may return fewer than BUFSIZE characters; -1 at end of input skips the loop
			// body and ends the do-while.
			int avail = reader.read(cbuffer, 0, BUFSIZE);
			nread = avail;
			for (int i = 0; avail > 0 && state != STATE_DONE; i++, avail--) {
				int c = cbuffer[i];
				// a "\r\n" pair is treated as a single newline
				if (ignoreNextNewline) {
					ignoreNextNewline = false;
					if (c == '\n') {
						if (state == STATE_TEXT || state == STATE_ROOT) {
							continue;
						}
						else {
							// Outside text and root, the second character of a CRLF pair becomes a
							// space, so tag and attribute states treat it as a separator.
							c = ' ';
						}
					}
				}
				else if (c == '\r') {
					// A lone CR also becomes a newline; the flag is cleared by whatever character
					// comes next.
					ignoreNextNewline = true;
					c = '\n';
				}
				if (state == STATE_ROOT) {
					if (c == '<') {
						// ROOT is pushed so the tag returns to markup mode, and pending text is
						// flushed before any tag event so events stay in document order.
						stack.push(boxState(state));
						state = STATE_TAG_OPEN;
						if (text.length() > 0) {
							listener.handleText(text.toString());
							text.setLength(0);
						}
					}
					else if (c == '&') {
						// Text before the entity is flushed; a decoded character is appended to
						// the now empty buffer and flushed at the next '<' or '&'.
						stack.push(boxState(state));
						state = STATE_ENTITY;
						entity.setLength(0);
						if (text.length() > 0) {
							listener.handleText(text.toString());
							text.setLength(0);
						}
					}
					else {
						text.append((char)c);
					}
					continue;
				}
				if (state == STATE_END_TAG) {
					if (c == '>') {
						state = ((Integer) popState(stack)).intValue();
						// The name is reported as written, without lowercasing or trimming, so
						// "</p >" yields "p ".
						currentTag = text.toString();
						text.setLength(0);
						listener.handleEndTag(currentTag);
					}
					else {
						text.append((char)c);
					}
					continue;
				}
				if (state == STATE_COMMENT) {
					// The body still begins with the "!-" left from the tag-name state, so
					// "<!--->" already ends with "--" at its '>' and closes.
					if (c == '>' && text.toString().endsWith("--")) {
						text.setLength(0);
						state = ((Integer) popState(stack)).intValue();
					}
					else {
						text.append((char)c);
					}
					continue;
				}
				if (state == STATE_TEXT) {
					// In plain-text mode '&' is not decoded, and everything up to '<' becomes one
					// "pre" block.
					if (c == '<') {
						if (text.length() > 0) {
							listener.handleStartTag("pre", new Hashtable());
							listener.handleText(text.toString());
							listener.handleEndTag("pre");
							text.setLength(0);
						}
						state = STATE_TAG_OPEN;
					}
					else {
						text.append((char)c);
					}
					continue;
				}
				if (state == STATE_DECLARATION) {
					if (c == '>') {
						state = ((Integer) popState(stack)).intValue();
						// A declaration or DOCTYPE met at root level puts the parser back in
						// plain-text mode, so characters before the next '<', even a single
						// newline, become a "pre" block.
						if (state == STATE_ROOT) {
							state = STATE_TEXT;
						}
					}
					continue;
				}
				if (state == STATE_TAG_OPEN) {
					// Pops the state saved before '<' (ROOT when the stack is empty) and pushes it
					// back in every case except a '?' declaration.
					prevState = ((Integer) popState(stack)).intValue();
					if (c == '/') {
						stack.push(boxState(prevState));
						state = STATE_END_TAG;
					}
					else if (c == '?') {
						state = STATE_DECLARATION;
					}
					else {
						stack.push(boxState(prevState));
						state = STATE_TAG_NAME;
						currentAttrs.clear();
						currentTag = null;
						text.append((char)c);
					}
					continue;
				}
				if (state == STATE_ENTITY) {
					if (c == ';') {
						state = ((Integer) popState(stack)).intValue();
						String entitystr = entity.toString();
						int charCode = -1;
						if (entitystr != null) {
							// Named entities match case-insensitively, but handleEntity below
							// receives the name in its original case.
							String entityName = entitystr.toLowerCase();
							if (entityName.equals("lt")) {
								charCode = 60;
							}
							else if (entityName.equals("gt")) {
								charCode = 62;
							}
							else if (entityName.equals("amp")) {
								charCode = 38;
							}
							else if (entityName.equals("quot")) {
								charCode = 34;
							}
							else if (entityName.equals("apos")) {
								charCode = 39;
							}
							else if (entityName.equals("reg")) {
								charCode = 174;
							}
							else if (entityName.equals("trade")) {
								charCode = 8482;
							}
							else if (entityName.equals("deg")) {
								charCode = 176;
							}
							else if (entityName.equals("cent")) {
								charCode = 162;
							}
							else if (entityName.equals("copy")) {
								charCode = 169;
							}
							else if (entityName.startsWith("#x")) {
								// Empty or non-hex input after "#x", or non-digits after "#",
								// is treated like an unknown entity.
								// Codes above 65535 keep only their low 16 bits, so "&#65601;"
								// yields 'A'.
								try {
									// After lowercasing, "&#X41;" and "&#x41;" both parse to 0x41
									// = 65, giving 'A'.
									charCode = Integer.parseInt(entityName.substring(2), 16);
								}
								catch (NumberFormatException e) {
									charCode = -1;
								}
							}
							else if (entityName.startsWith("#")) {
								try {
									// A decimal overflow such as "&#99999999999;" makes parseInt
									// throw, so it is handled as an unknown entity.
									charCode = Integer.parseInt(entityName.substring(1));
								}
								catch (NumberFormatException e) {
									charCode = -1;
								}
							}
						}
						if (charCode != -1) {
							// Decoded characters join text and are flushed with the surrounding
							// text, not as a separate event.
							text.append((char) charCode);
						}
						else if (state != STATE_ATTR_VALUE) {
							listener.handleEntity(entity.toString());
						}
						entity.setLength(0);
					}
					else if (c == '#' || (c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')) {
						entity.append((char)c);
					}
					else {
						// not an entity: keep the raw characters as text
						state = ((Integer) popState(stack)).intValue();
						text.append('&');
						text.append(entity.toString());
						// The terminating character is kept as text too, so in "a &<b>" the '<'
						// does not open a tag and "&<b>" stays text.
						text.append((char)c);
						entity.setLength(0);
					}
					continue;
				}
				if (state == STATE_EMPTY_TAG) {
					// Reached straight from a tag name as in "<br/>", where text still holds the
					// name; from the attribute states currentTag is already set. Characters after
					// '/' up to '>' are ignored.
					if (currentTag == null) {
						currentTag = text.toString();
					}
					if (c == '>') {
						listener.handleStartTag(currentTag, currentAttrs);
						// An empty-element tag produces both a start and an end event with the
						// same name and attributes.
						listener.handleEndTag(currentTag);
						text.setLength(0);
						state = ((Integer) popState(stack)).intValue();
					}
					continue;
				}
				if (state == STATE_TAG_NAME) {
					if (c == '>') {
						if (currentTag == null) {
							currentTag = text.toString();
						}
						text.setLength(0);
						// Tag names keep their case, unlike attribute names, which are lowercased.
						listener.handleStartTag(currentTag, currentAttrs);
						state = ((Integer) popState(stack)).intValue();
					}
					else if (c == '/') {
						state = STATE_EMPTY_TAG;
					}
					else if (c == '-' && text.toString().equals("!-")) {
						state = STATE_COMMENT;
					}
					else if (c == 'E' && text.toString().toUpperCase().equals("!DOCTYP")) {
						text.setLength(0);
						state = STATE_DECLARATION;
					}
					else if (isBlank(c) || c == '\n' || c == '\r') {
						currentTag = text.toString();
						text.setLength(0);
						state = STATE_ATTR_SPACE;
					}
					else {
						text.append((char)c);
					}
					continue;
				}
				if (state == STATE_ATTR_VALUE) {
					// Quoted values end only at the matching quote, so '>' and the other quote
					// character may appear inside; '&' is never decoded in attribute values.
					if (c == stopChar) {
						String val = text.toString();
						text.setLength(0);
						stopChar = '\0';
						currentAttrs.put(currentAttr, val);
						state = STATE_ATTR_SPACE;
					}
					else if (stopChar == '\0' && (isBlank(c) || c == '>')) {
						String val = text.toString();
						text.setLength(0);
						currentAttrs.put(currentAttr, val);
						if (isBlank(c)) {
							state = STATE_ATTR_SPACE;
						}
						else if (c == '>') {
							listener.handleStartTag(currentTag, currentAttrs);
							state = ((Integer) popState(stack)).intValue();
						}
					}
					else if (" \r\n\t".indexOf(c) >= 0) {
						// Space, CR, LF and tab are each stored as one space.
						text.append(' ');
					}
					else {
						text.append((char)c);
					}
					continue;
				}
				if (state == STATE_ATTR_VALUE_BEFORE) {
					if (c == '\"' || c == '\'') {
						stopChar = (char)c;
						state = STATE_ATTR_VALUE;
					}
					else if (!isBlank(c)) {
						stopChar = '\0';
						state = STATE_ATTR_VALUE;
						text.append((char)c);
					}
					continue;
				}
				if (state == STATE_ATTR_NAME) {
					if (isBlank(c)) {
						// Attribute names are lowercased; a name followed directly by '>' gets the
						// empty value.
						currentAttr = text.toString().toLowerCase();
						text.setLength(0);
						state = STATE_ATTR_NAME_SPACE;
					}
					else if (c == '=') {
						currentAttr = text.toString().toLowerCase();
						text.setLength(0);
						state = STATE_ATTR_VALUE_BEFORE;
					}
					else if (c == '>') {
						currentAttr = text.toString().toLowerCase();
						text.setLength(0);
						currentAttrs.put(currentAttr, blank);
						listener.handleStartTag(currentTag, currentAttrs);
						state = ((Integer) popState(stack)).intValue();
					}
					else {
						text.append((char)c);
					}
					continue;
				}
				if (state == STATE_ATTR_NAME_SPACE) {
					if (c == '=') {
						state = STATE_ATTR_VALUE_BEFORE;
					}
					else if (!isBlank(c)) {
						if (c == '>') {
							currentAttrs.put(currentAttr, blank);
							listener.handleStartTag(currentTag, currentAttrs);
							state = ((Integer) popState(stack)).intValue();
						}
						else {
							// attribute without a value; c starts the next attribute name
							String val = blank;
							currentAttrs.put(currentAttr, val);
							state = STATE_ATTR_NAME;
							text.append((char)c);
						}
					}
					continue;
				}
				if (state == STATE_ATTR_SPACE) {
					if (c == '>') {
						// Between attributes, blanks and line breaks are skipped, and '/' marks an
						// empty-element tag.
						state = ((Integer) popState(stack)).intValue();
						listener.handleStartTag(currentTag, currentAttrs);
					}
					else if (c == '/') {
						state = STATE_EMPTY_TAG;
					}
					else if (!isBlank(c) && c != '\r' && c != '\n') {
						state = STATE_ATTR_NAME;
						text.append((char)c);
					}
					continue;
				}
			}
		}
		while (nread != -1 && BrowserView.loadState == 0);
		// Anything left in text at end of input is emitted as a "pre" block: trailing plain or
		// root-level text, or the characters of a tag cut off before its '>'. An unfinished entity
		// is dropped.
		if (text.length() > 0) {
			listener.handleStartTag("pre", new Hashtable());
			listener.handleText(text.toString());
			listener.handleEndTag("pre");
		}
		listener.endDocument();
	}

	// returns the previous state, or the root state when the stack is empty
	private static final Integer popState(Stack stack) {
		Integer state = STATE_ROOT;
		if (!stack.empty()) {
			state = (Integer) stack.pop();
		}
		return state;
	}

	private static final Integer boxState(int v) {
		return new Integer(v);
	}

	/**
	 * Only space and tab count; callers test CR and LF separately where line breaks should also
	 * separate.
	 */
	private static final boolean isBlank(int c) {
		if (c != 32 && c != 9) {
			return false;
		}
		return true;
	}

}
