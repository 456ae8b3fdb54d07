/*
 * Declares a B-tree kept as index pages (BTreeNode) and data pages (BTreePage), each kind with its
 * own cache, file, preset byte array and free-block list head. Callers insert and delete keyed
 * records and may commit the pending page changes at once. Pages are read by block number, opened
 * from a given file, or put into the cache.
 */
package unnamed;

public interface BTree extends BufferManager {

    void commit() throws MailException;

    BTreePage newDataPage();

    BTreeNode newIndexPage();

    ByteString newRecordFromBytes(byte[] payload);

    ByteString newRecordFromString(String payload);

    BTreeNode buildRoot(Object[] out) throws MailException;

    void flush() throws MailException;

    PageCache getIndexCache();

    BTreeFile getIndexFile();

    BTreePage getPageAt(int key);

    int getIndexCacheCount();

    byte[] getEmptyIndexBits();

    int getDataPageSize();

    int getFreeIndexHead();

    int getFreeDataHead();

    /**
     * In BasicBTree this returns the free-list head when it is non-zero and moves the head on to
     * that page's next block; otherwise it grows the file and returns the incremented block
     * counter.
     */
    int allocateIndexBlock() throws MailException;

    int allocateDataBlock() throws MailException;

    int getDataCacheCount();

    byte[] getEmptyDataBits();

    PageCache getDataCache();

    BTreeFile getDataFile();

    BTreeNode getIndexPage(int key);

    BTreeNode loadIndexPage(int ans) throws MailException;

    int getRootBlock();

    BTreeNode getRootPage();

    boolean insert(ByteString key, ByteString value, boolean commit) throws StoreException, MailException;

    void cachePage(int x, BTreePage page);

    void cacheIndexPage(int x, BTreeNode page);

    BTreePage readDataPage(int dataBlock) throws MailException;

    BTreePage openDataPage(int dataBlock, BTreeFile dataFile) throws MailException;

    BTreeNode readIndexPage(int block) throws MailException;

    BTreeNode openIndexPage(int block,BTreeFile indexFile) throws MailException;

    boolean delete(ByteString key,boolean commit);

    void clearCache();

    void setFreeIndexHead(int ans);

    void setFreeDataHead(int newHead);

    void setRootPage(BTreeNode page);

    BufferTriple newEntry(ByteString key, ByteString stored, ByteString value);

    BufferTriple newEntry(ByteString key, ByteString stored, int child);

    int getFirstBlock();

    void setFirstBlock(int block);

    int getPageSize();

    void setRootBlock(int block);

}
