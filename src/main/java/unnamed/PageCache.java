/*
 * Declares reads and writes of cache records by id, a slot count, and a flush.
 */
package unnamed;

public interface PageCache {

	CacheEntry readRecord(int recordId, boolean allowCreate) throws MailException;
	void writeRecord(int recordId, CacheEntry record) throws MailException;
	int getSlotCount();
	void flush() throws MailException;

}
