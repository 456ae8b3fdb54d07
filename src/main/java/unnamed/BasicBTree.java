package unnamed;

public abstract class BasicBTree implements BTree
{
    // page cache created with the index cache count
    private PageCache indexCache;

    // page cache created with the data cache count
    private PageCache dataCache;

    // shared page factory, obtained through getPageFactory()
    protected PageFactory pageFactory;

    // rollback context holding the pages of the current transaction
    private BTreeRollbackContext pageCache;

    // block counter advanced by allocateDataBlock
    private int dataCount;

    // page the cursor of toArray is on
    private BTreePage currentPage;

    // offset of the cursor within the current page
    private int currentIndex;

    // block number of the current page, 0 when no page is loaded
    private int currentBlock;

    // block the cursor starts from
    private int firstBlock;

    // root page of the tree
    private BTreeNode rootPage;

    // block number for rootpage
    private int rootBlock;

    // block counter advanced by allocateIndexBlock
    private int indexCount;

    // file holding the header and the blocks handed out by allocateIndexBlock
    public BTreeFile indexFile;

    // file holding the blocks handed out by allocateDataBlock
    public BTreeFile dataFile;

    // name of the data record store
    public String dataName;

    // name of the index record store
    public String indexName;

    // preset byte pattern, one data page long
    private byte[] emptyIndexBits;

    /**
     * Preset byte pattern, one index page long.
     */
    private byte[] emptyDataBits;

    // head of the free block list used by allocateIndexBlock
    private int freeIndexHead;

    /**
     * Head of the free block list used by allocateDataBlock.
     */
    private int freeDataHead;

    /**
     * Size of index pages in bytes.
     */
    public int indexPageSize;

    /**
     * Size of data pages in bytes.
     */
    public int dataPageSize;

    /**
     * Flushes the tree and closes both files, if they are open.
     */
    public final void open() throws MailException
    {
        MethodTrace mt = new MethodTrace("BasicBTree", "closeBTree");
        mt.logEntry();
        try {

            if(indexFile != null)
            {
                // an open btree needs to have its cache flushed and the
                // pages written to disk
                flush();

                // and the files closed

                MethodTrace mtFiles = new MethodTrace("BasicBTree", "closeFiles");
                mtFiles.logEntry();
                try {

                    dataFile.close();
                    indexFile.close();

                } finally {
                    mtFiles.exit();
                }

            }
        } finally {
            mt.exit();
        }
    }

    /**
     * Commits the pages in the current rollback context and initialises
     * the context again from this tree.
     */

    public final void commit() throws MailException
    {
        MethodTrace mt = new MethodTrace("BasicBTree", "commit");
        mt.logEntry();
        try {
            getPageCache().commit();
            getPageCache().initialiseFrom(this);
        } finally {
            mt.exit();
        }
    }

    /**
     * Returns a new BTreePage.
     * @return an instance of BTreePage
     */
    public final BTreePage newDataPage()
    {
        getPageFactory();
        return new FlushingRecordWriter(this);
    }

    /**
     * Returns a new BTreeNode.
     * @return an instance of BTreeNode
     */

    public final BTreeNode newIndexPage()
    {
        getPageFactory();
        return new IndexPageCopy(this);
    }

    /**
     * Creates a {@link unnamed.BufferTriple} consisting of two byte strings and an integer page number.
     *
     * @param x byte string
     * @param y byte string
     * @param page page number
     * @return BufferTriple
     */

    public final BufferTriple combine(ByteString x, ByteString y,int page)
    {
        getPageFactory();
        return new BufferTriple(x,y,page);
    }

    /**
     * Creates a {@link unnamed.BufferTriple} consisting of three byte strings.
     *
     * @param x byte string
     * @param y byte string
     * @param z byte string
     * @return BufferTriple
     */

    public final BufferTriple combine(ByteString x, ByteString y,ByteString z)
    {
        getPageFactory();
        return new BufferTriple(x,y,z);
    }

    /**
     * Returns a new ByteString based on a byte array.
     * @param payload array of bytes
     * @return ByteString
     */

    public final ByteString newRecordFromBytes(byte[] payload)
    {
        getPageFactory();
        return new ByteString(payload);
    }

    /**
     * Returns a new ByteString based on a String.
     * @param payload String
     * @return ByteString
     */

    public final ByteString newRecordFromString(String payload)
    {
        getPageFactory();
        return new ByteString(payload);
    }

    /**
     * Resets the record cursor, so that toArray starts again from the first block.
     */
    public final void compact()
    {
        setCursor(null, 0);
    }

    /**
     * Initialises the caches
     *
     * @param numIndexCaches number of pages in the index cache
     * @param numDataCaches number of pages in the data cache
     */
    protected final void initCaches(int numIndexCaches, int numDataCaches)
    {
        getPageFactory();
        indexCache = new RecordArray(numIndexCaches,this);
        getPageFactory();
        dataCache = new DataCache(numDataCaches,this);
    }


    private void initBits()
    {
        emptyIndexBits = new byte[dataPageSize];
        emptyDataBits = new byte[indexPageSize];

        emptyDataBits[5] |= 1;
        emptyIndexBits[5] |= 1;

        emptyDataBits[6] |= 2;
        emptyDataBits[9] |= 7;
        emptyDataBits[11] |= 7;

    }


    public final boolean isEmpty()
    {
        if(rootPage==null)
            return true;
        if(rootPage.size()==0)
            return true;
        return false;
    }

    /**
     * Opens an existing {@link unnamed.BTree}: reads the header from the
     * indexFile, loads the root page if there is one and sets up the
     * rollback context.
     */

    public final void openBTree() throws MailException
    {
        MethodTrace mt = new MethodTrace("BasicBTree", "openBTree");
        mt.logEntry();
        try {
            indexFile.seek(0);
            indexCount = indexFile.readShort();
            dataCount = indexFile.readShort();
            freeIndexHead = indexFile.readShort();
            freeDataHead = indexFile.readShort();
            indexFile.readShort();
            indexFile.readShort();
            indexFile.readShort();
            indexFile.readShort();
            rootBlock = indexFile.readShort();
            firstBlock = indexFile.readShort();

            initBits();

            if(rootBlock != 0) {
                rootPage = loadIndexPage(rootBlock);
                pageCache = null;
            }

            getPageCache();

        } finally {
            mt.exit();
        }
    }

    /**
     * Insert a record into the btree. If there is no root page yet, or the
     * data page found for the key asks for it, a new root page and data page
     * are created holding the record.
     *
     * @param key record to insert
     * @param value buffer to insert
     * @param commit whether to commit afterwards
     * @return result of adding the record to its data page
     */
    public final boolean insert(ByteString key, ByteString value ,boolean commit) throws StoreException, MailException
    {
        boolean result = false;

        // check argument validity
        if(key == null) {
            throw new IllegalArgumentException("Input parameter iRecord may not be null.");
        }
        if(value == null) {
            throw new IllegalArgumentException("Input parameter dRecord may not be null.");
        }

        // a new block can only be taken while the counter has room or the
        // free list is not empty
        if(key.data.length > 0 && key.data.length < 121 && (indexCount < 65534 || freeIndexHead != 0))
        {
            // combine params together
            if(key.data.length + value.data.length + 9 > dataPageSize)
            {
                int maxlen = dataPageSize - 9;
                throw new StoreException("Combined Index and Data Record length is too long - maximum is " + maxlen + " bytes");
            }

            if(rootBlock == 0)
            {
                try
                {
                    initWith(key, value);
                }
                catch(NullPointerException ne)
                {
                    throw new StoreException("NullPointerException calling initBtreeWith with rootIndexPage == 0.");
                }
            }
            else
            {
                // get the first data page that could hold the new record
                int dataBlock = 0;

                try
                {
                    dataBlock = rootPage.findLeaf(key);
                }
                catch(NullPointerException ne)
                {
                    throw new StoreException("NullPointerException calling rootPage.getDataPageAt.");
                }

                BTreePage tpage = null;

                try
                {
                    tpage = (BTreePage)readDataPage(dataBlock);
                }
                catch(NullPointerException ne)
                {
                    throw new StoreException("NullPointerException calling this.readNewDataPage for iblock " + dataBlock);
                }

                if (tpage == null)
                {
                    throw new StoreException("readNewDataPage returned null.");
                }


                if(tpage.isEmpty())
                {
                    try
                    {
                        initWith(key, value);
                    }
                    catch(NullPointerException ne)
                    {
                        throw new StoreException("NullPointerException calling initBtreeWith for iBlock " + dataBlock);
                    }
                }
                else
                {
                    try
                    {
                        result = tpage.insertRecord(value,key);
                    }
                    catch(NullPointerException ne)
                    {
                        throw new StoreException("NullPointerException calling tpage.addString");
                    }

                    if(tpage.getLowKey().compareTo(key)==0)
                    {
                        // the key is now the lowest of its page, so the index page must learn it
                        if(rootPage == null)
                        {
                            throw new StoreException("rootPage is null");
                        }

                        int ans = 0;

                        try
                        {
                            ans = rootPage.seekKey(key, rootBlock);
                        }
                        catch(NullPointerException ne)
                        {
                            throw new StoreException("NullPointerException calling tpage.findIndexPageAt for rootIndexPage " + rootBlock);
                        }

                        try
                        {
                            BTreeNode ipage = readIndexPage(ans);
                            ipage.insert(dataBlock,key,ans);
                        }
                        catch(NullPointerException ne)
                        {
                            throw new StoreException("NullPointerException calling this.readNewIndexPage for ans " + ans);
                        }
                    }

                    try
                    {
                        tpage.makeRoom(dataBlock);
                    }
                    catch(NullPointerException ne)
                    {
                        throw new StoreException("NullPointerException calling tpage.writePageOut for iblock " + dataBlock);
                    }
                }
            }

            try
            {
                if(commit)
                {
                    commit();
                }
            }
            catch(NullPointerException ne)
            {
                throw new StoreException("NullPointerException calling commit");
            }
        }
        else
        {
            if(key.data.length < 1)
            {
                throw new StoreException("Record length is too short");
            }

            if(key.data.length > 120)
            {
                throw new StoreException("Record length is too long - maximum is 120 bytes");
            }

            if(indexCount > 65533 && freeIndexHead == 0)
            {
                throw new StoreException("Not enough Data pages left to add record");
            }
        }
        return result;
    }



    // Create a new root page and a new data page holding the given record.
    private void initWith(ByteString key, ByteString value) throws MailException
    {

        Object[] out = new Object[5];

        BTreePage dp = newDataPage();

        int ansBlock = allocateIndexBlock();

        out[0] = key;
        out[1] = new Integer(1);
        out[2] = new Integer(0);
        out[3] = new Integer(0);
        out[4] = new Integer(ansBlock);

        buildRoot(out);

        // write the key-value pair in the new data page
        dp.withEntry(key,value).makeRoom(ansBlock);
    }

    public final BTreeNode buildRoot(Object[] out) throws MailException
    {
        ByteString minKey = (ByteString) out[0];

        int left = -1;
        int block;

        rootBlock = allocateDataBlock();

        int page;

        if(((Integer)out[4]).intValue() == 0)
        {
            page = 1;
            left = ((Integer)out[2]).intValue();
            block = ((Integer)out[3]).intValue();
        }
        else
        {
            page = 0;
            block = ((Integer)out[4]).intValue();
        }

        BufferTriple[] out1 = new BufferTriple[1];
        out1[0] = combine(minKey, minKey, block);

        rootPage = newIndexPage().init(0,out1, minKey.data.length, 1, page, true, left);

        rootPage.saveNode(rootBlock);
        return rootPage;
    }

    /**
     * Flushes both caches, writes the header to the indexFile and
     * flushes both files.
     */
    public final void flush() throws MailException
    {
        MethodTrace mt = new MethodTrace("BasicBTree", "flushBTree");
        mt.logEntry();
        try {
            if(indexCache != null)
            {
                indexCache.flush();
            }

            if(dataCache != null)
            {
                dataCache.flush();
            }

            indexFile.seek(0);
            indexFile.writeShort(indexCount);
            indexFile.writeShort(dataCount);
            indexFile.writeShort(freeIndexHead);
            indexFile.writeShort(freeDataHead);
            indexFile.writeShort(dataPageSize);
            indexFile.writeShort(indexPageSize);
            indexFile.writeShort(0);
            indexFile.writeShort(0);
            indexFile.writeShort(rootBlock);
            indexFile.writeShort(firstBlock);
            dataFile.flush();
            indexFile.flush();

        } finally {
            mt.exit();
        }
    }


    /**
     * Return the record stored for the given key.
     *
     * @param s key to look up
     * @return record that corresponds to the key
     */
    public final ByteString transform(ByteString s) throws StoreException, MailException
    {
        if(rootPage == null || rootPage.size() == 0)
        {
            throw new StoreException("Btree is empty");
        }

        return rootPage.lookup(s);
    }


    public final PageCache getIndexCache()
    {
        return indexCache;
    }

    public final BTreeFile getIndexFile() {
        return indexFile;
    }

    public final BTreePage getPageAt(int key)
    {
        return getPageCache().getSavedPage(key);
    }

    public final int getIndexCacheCount()
    {
        return indexCache.getSlotCount();
    }

    public final byte[] getEmptyIndexBits()
    {
        return emptyIndexBits;
    }

    public final int getDataPageSize()
    {
        return dataPageSize;
    }

    public abstract PageFactory getPageFactory();

    public final int getFreeIndexHead() {
        return freeIndexHead;
    }

    public final int getFreeDataHead() {
        return freeDataHead;
    }

    public final int allocateIndexBlock() throws MailException
    {
        int ans = 0;

        if(freeIndexHead == 0)
        {
            // grow the file by one page, or two for a new file
            long endofFile = indexFile.getSize();

            indexFile.seek(endofFile);

            if(endofFile == 0) // new file
            {
                indexFile.writeBytes(new byte[dataPageSize << 1]);
            }
            else
            {
                indexFile.writeBytes(new byte[dataPageSize]);
            }

            ans = ++indexCount;

            return ans;

        }
        else
        {

            ans = freeIndexHead;

            int prevPageBlock = freeIndexHead;

            BTreePage pg = readDataPage(prevPageBlock);

            freeIndexHead = pg.getNextBlock();

            return ans;
        }
    }

    public final int allocateDataBlock() throws MailException
    {
        int ans = 0;

        if(freeDataHead == 0)
        {

            //increase storage
            long endofFile = dataFile.getSize();
            dataFile.seek(endofFile);

            if(endofFile == 0) // new file
            {
                dataFile.writeBytes(new byte[indexPageSize << 1]);
            }
            else
            {
                dataFile.writeBytes(new byte[indexPageSize]);
            }

            ans = ++dataCount;
            return ans;

        }
        else
        {

            ans = freeDataHead;

            int prevPageBlock = freeDataHead;

            BTreeNode pg = readIndexPage(prevPageBlock);

            freeDataHead = pg.firstChild();

            return ans;
        }

    }

    public final int getDataCacheCount()
    {
        return dataCache.getSlotCount();
    }

    public final byte[] getEmptyDataBits()
    {
        return emptyDataBits;
    }

    public final PageCache getDataCache()
    {
        return dataCache;
    }

    public final BTreeFile getDataFile() {
        return dataFile;
    }

    public final BTreeNode getIndexPage(int key)
    {
        return getPageCache().getSavedNode(key);
    }

    public final int getCount()
    {
        return indexPageSize;
    }

    public final int getFreeSpace()
    {
        return indexCount;
    }

    public final int getTotalSpace()
    {
        return dataCount;
    }

    public final int getUsedSpace() {
        return firstBlock;
    }

    public final BTreeNode loadIndexPage(int ans) throws MailException
    {
        BTreeNode ib = newIndexPage();

        return ib.getOrLoad(ans);
    }

    // Returns the next record of the cursor: the record in [0] and its key in [1].
    // Both are null once the last page has been passed.
    public final ByteString[] toArray() throws MailException
    {
        if(currentBlock==0)
        {
            loadCursorBlock(firstBlock);
        }

        ByteString[] rList = new ByteString[2];

        if(currentIndex >= currentPage.size() - 1)
        {
            int nextBlock = currentPage.getNextBlock();
            if(nextBlock != 0)
            {
                loadCursorBlock(nextBlock);
            }
            else
            {
                setCursor(null,0);
                return rList;

            }
        }
        currentIndex++;
        rList[0]=currentPage.getRecordAt(currentIndex);
        rList[1]=currentPage.getKeyAt(currentIndex);

        return rList;
    }

    private BTreeRollbackContext getPageCache() {
        if(pageCache==null) {
            getPageFactory();
            pageCache = new BTreeRollbackContext(this);
        }
        return pageCache;

    }

    public final int getRootBlock() {
        return rootBlock;
    }

    public final BTreeNode getRootPage() {
        return rootPage;
    }

    public final void reset2()
    {
        initBits();

        rootBlock=0;
        indexCount=0;
        dataCount=0;
        freeIndexHead=0;
        freeDataHead=0;
        firstBlock=0;

        getPageCache();
    }

    // Set the current iterator to data page n
    private void loadCursorBlock(int n) throws MailException
    {
        BTreePage ttp = readDataPage(n);

        setCursor(ttp, n);
    }

    // Set the current iterator to the given page and block
    private void setCursor(BTreePage ttp, int n)
    {
        currentPage = ttp;
        currentBlock = n;
        currentIndex = -1;
    }

    /**
     * Puts a data page into the rollback context.
     *
     * @param x block number
     * @param page data page
     */
    final public void cachePage(int x, BTreePage page) {
        getPageCache().putSavedPage(x, page);
    }

    /**
     * Puts an index page into the rollback context.
     *
     * @param x block number
     * @param page index page
     */
    final public void cacheIndexPage(int x, BTreeNode page) {
        getPageCache().putSavedNode(x, page);
    }

    public final BTreePage readDataPage(int dataBlock) throws MailException
    {
        BTreePage btp = newDataPage();
        return btp.loadPageAt(dataBlock);
    }

    public final BTreePage openDataPage(int dataBlock, BTreeFile dataFile) throws MailException
    {
        BTreePage btp = newDataPage();
        return btp.loadPage(dataFile, dataBlock);
    }

    public final BTreeNode readIndexPage(int block) throws MailException
    {
        BTreeNode btp = newIndexPage();
        return btp.readNode(block);
    }

    public final BTreeNode openIndexPage(int block, BTreeFile indexFile) throws MailException
    {
        BTreeNode btp = newIndexPage();
        return btp.load(indexFile, block);
    }

    /**
     * Delete a record from the tree.
     *
     * @param key key of the record to delete
     * @param commit whether to commit afterwards
     * @return result of deleting the record from its data page
     */

    public final boolean delete(ByteString key,boolean commit)
    {
        try
        {
            if(rootPage == null || rootPage.size() == 0)
            {
                throw new StoreException("Btree is empty");
            }

            int iblock = rootPage.findLeaf(key);
            BTreePage tpage = (BTreePage)readDataPage(iblock);

            ByteString klow=tpage.getLowKey();

            boolean deleted = tpage.deleteRecord(key);

            if(tpage.size() == 0)
            {
                // unlink the empty page from its neighbours and free it
                int prev=tpage.getPrevBlock();
                int next=tpage.getNextBlock();
                tpage.setFreeBlock(iblock);

                if(prev!=0)
                    readDataPage(prev).linkPrev(prev, next);

                if(next!=0)
                    readDataPage(next).linkNext(next,prev);

                int ipage = rootPage.seekKey(key,rootBlock);

                readIndexPage(ipage).removeEntry(iblock,ipage);
            }
            else
            {
                // update the index page when the lowest key of the page changed
                if(klow!=tpage.getLowKey())
                {
                    int ans = rootPage.seekKey(key,rootBlock);
                    BTreeNode ipage=loadIndexPage(ans);
                    ipage.insert(iblock, tpage.getLowKey(), ans);
                }

                tpage.makeRoom(iblock);
            }

            if(commit)
            {
                commit();
            }

            return deleted;
        }
        catch(Throwable t)
        {
            throw sneakyThrow(t);
        }
    }

    public final void clearCache()
    {
        getPageCache().rollback();
    }


    public final void setFreeIndexHead(int ans)
    {
        freeIndexHead = ans;
    }

    public final void setFreeDataHead(int i)
    {
        freeDataHead = i;
    }

    public final void removeAt(int ans)
    {
        indexCount = ans;
    }

    public final void insertAt(int dataBlock)
    {
        dataCount = dataBlock;
    }

    public final void reserveSlots(int i)
    {
        firstBlock = i;
    }

    public final void releaseSlots(int i)
    {
        rootBlock = i;
    }

    final public void setRootPage(BTreeNode page)
    {
        rootPage = page;
    }


    public abstract void reset();

    public final BufferTriple newEntry(ByteString key, ByteString stored, ByteString value)
    {
        return combine(key, stored, value);
    }

    public final BufferTriple newEntry(ByteString key, ByteString stored, int child)
    {
        return combine(key, stored, child);
    }

    // block number of the first data page, where toArray starts
    public final int getFirstBlock()
    {
        return firstBlock;
    }

    public final void setFirstBlock(int block)
    {
        firstBlock = block;
    }

    // size of the index pages held in the dataFile
    public final int getPageSize()
    {
        return indexPageSize;
    }

    public final void setRootBlock(int block)
    {
        rootBlock = block;
    }

    // rethrows any throwable, checked or not, without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
