package unnamed;

/**
 * Record store for B-tree index nodes (BTreeNode, kept in the data file) that either goes
 * through the cache or, with a zero capacity, reads and writes nodes directly.
 */
final class DataCache extends AbstractCache implements PageCache {

	public DataCache(int capacity, BTree loader) {
		super(capacity, loader);
	}

	/**
	 * Loads the node directly from disk, bypassing the cache.
	 */
	public final CacheEntry loadEntry(int index) throws MailException {
		return loader.openIndexPage(index, loader.getDataFile());
	}

	public final CacheEntry readRecord(int index, boolean modifyCache) throws MailException {
		if (this.capacity == 0)
			return loadEntry(index);

		return (BTreeNode) getCachedRecord(index, modifyCache);
	}

	public final void writeRecord(int index, CacheEntry record) throws MailException {
		if (this.capacity > 0) {
			storeRecord(index, record);
		} else
			record.write(index, loader.getDataFile());
	}

	public final void writeSlot(int slot, int key) throws MailException {
		slots[slot].write(key, loader.getDataFile());
	}
}
