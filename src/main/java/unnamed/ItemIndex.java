/*
 * Keeps the tokens in first-added order plus, for each TextLine, an array of the tokens mapped to
 * it; getItemsAt finds a line through the owner's lines by position and returns null when that
 * line has no mapping.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class ItemIndex {
	private Hashtable itemsByKey; 	
	private Vector items;

	private final LinkTextItem owner;

	protected ItemIndex(final LinkTextItem owner) {
		this.owner = owner;
		this.itemsByKey = new Hashtable();
		this.items = new Vector();
	}

	final void clear() {
		this.itemsByKey.clear();
		this.items.removeAllElements();
	}

	public final Token getItem(final int index) {
		return (Token) this.items.elementAt(index);
	}

	public final int indexOfItem(final Token token) {
		return this.items.indexOf(token);
	}

	public final int size() {
		return this.items.size();
	}

	/**
	 * The flat list holds each token once, but the line's array grows by one on every call, so
	 * repeating a pair repeats the token there.
	 */
	final void addMapping(final TextLine line, final Token item) {
		final Token[] tokens = (Token[]) this.itemsByKey.get(line);

		if (!this.items.contains(item)) {
			this.items.addElement(item);
		}

		Token[] newTokens = null;

		if (tokens == null) {
			newTokens = new Token[] { item };
		} else {
			newTokens = new Token[tokens.length + 1];

			System.arraycopy(tokens, 0, newTokens, 0, tokens.length);

			newTokens[newTokens.length - 1] = item;
		}

		// The array is rebuilt one longer on each call, so callers holding an old array never see
		// it change.
		this.itemsByKey.put(line, newTokens);
	}

	public final Token[] getItemsAt(final int linePosition) {
		final TextLine line = (TextLine) this.owner.lines.elementAt(linePosition);
		final Token[] tokens = (Token[]) this.itemsByKey.get(line);

		return tokens;
	}
}
