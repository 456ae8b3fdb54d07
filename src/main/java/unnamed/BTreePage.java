/*
 * Declares a page of keyed records linked to its neighbours by previous and next block numbers.
 * Records are inserted, deleted and read by position, and the page is loaded from or written to a
 * block. Neighbours are relinked when a page is freed.
 */
package unnamed;

public interface BTreePage extends CacheEntry
{
    boolean insertRecord(ByteString record, ByteString key);

    boolean deleteRecord(ByteString record);

    void setFreeBlock(int freeBlock) throws MailException;

    ByteString getKeyAt(int keyB);

    int getPrevBlock();

    int getNextBlock();

    BTreePage withEntry(ByteString key, ByteString data);

    BTreePage loadPage(BTreeFile indexFile,int keyB) throws MailException;

    BTreePage loadPageAt(int keyB) throws MailException;

    BTreePage createPage(int blockSize,int dataPageSize,int freeBits,int flags,BufferTriple[] kList);

    public void linkNext(int fb,int nb) throws MailException;

    public void linkPrev(int fb,int pb) throws MailException;

    void makeRoom(int pageNum) throws MailException;

    void prepare();

    int size();

    ByteString getLowKey();

    ByteString fullKeyAt(int i);

    ByteString getRecordAt(int i);

    void writeEntry(int blockNumber, BTreeFile f) throws MailException;
}
