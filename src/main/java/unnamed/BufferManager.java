/*
 * Declares a store of ByteString slots with open and reset, space counters, slot insertion,
 * removal and reservation, compaction, and methods that combine ByteStrings into BufferTriple
 * results.
 */
package unnamed;

public interface BufferManager {
	public void open() throws MailException;
	
	public BufferTriple combine(ByteString first, ByteString key, ByteString second);
	public BufferTriple combine(ByteString first, ByteString second, int offsetFirst);
	public ByteString transform(ByteString trio) throws MailException, StoreException;
	public void reset() throws MailException;
	
	public int getCount();
	
	public int getFreeSpace();
	public int getTotalSpace();
	public int getUsedSpace();
	
	public ByteString[] toArray() throws MailException;
	
	public void compact();
	
	public boolean isEmpty();
	
	public void removeAt(int index);
	public void insertAt(int index);
	public void reserveSlots(int count);
	public void releaseSlots(int count);
}
