package unnamed;

/**
 * Object designed to associate a node width to an index.
 */
public final class IndexedEntry extends OrderedItem {
	/**
	 * Node index
	 */
	public int index;
	
	/**
	 * Constructs the new container
	 * @param width
	 * @param index
	 */
	public IndexedEntry(final int width, final int index) {
		// The width goes to OrderedItem, and index is kept beside it.
		super(width);
		this.index = index;
	}
	
}
