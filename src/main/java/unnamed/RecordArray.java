package unnamed;

/**
 * Record store for B-tree pages that either goes through the cache
 * or, with a zero capacity, reads and writes pages directly.
 */
public final class RecordArray extends AbstractCache implements PageCache {
	
	public RecordArray(int capacity, BTree loader) {
		super(capacity, loader);
	}

	/**
	 * Loads the record directly from disk, bypassing the cache.
	 */
	public final CacheEntry getRecord(int index) throws MailException {
		return loader.openDataPage(index, loader.getIndexFile());
	}

	/**
	 * IF cache has a zero size, THEN load the record directly from disk
	 * 
	 * OTHERWISE get it through the cache
	 */
	public final CacheEntry readRecord(int index, boolean expectedType) throws MailException {
		if (this.capacity == 0)
			return getRecord(index);

		// The cached entry is cast to BTreePage, so an entry of another type fails here with
		// ClassCastException.
		return (BTreePage) getCachedRecord(index, expectedType);
	}
	
	/**
	 * IF caching of pages is enabled, THEN put the page in the cache.
	 * OTHERWISE, write it directly to disk
	 */
	public final void writeRecord(int index, CacheEntry record) throws MailException {
		// A negative capacity reads through the cache (readRecord only checks for zero) but writes
		// straight to the index file.
		if (this.capacity > 0) {
			/* Add record to cache */
			storeRecord(index, record);
		} else
			/* Write it directly to disk */
			((BTreePage) record).write(index, loader.getIndexFile());
	}

	/**
	 * IF the slot at index holds a valid page, write that page
	 * using the given value
	 */
	public final void setRecordValue(int index, int value)
			throws MailException {
		// index must lie within the slot array, and the slot must be filled, or this throws.
		if ( slots[index].isValid() )
			((BTreePage) slots[index]).write(value,
					loader.getIndexFile());
	}

	public final CacheEntry loadEntry(int index) throws MailException {
		return getRecord(index);
	}

	public final void writeSlot(int slot, int key) throws MailException {
		((BTreePage) slots[slot]).write(key, loader.getIndexFile());
	}

}
