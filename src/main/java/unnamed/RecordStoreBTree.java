package unnamed;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class RecordStoreBTree extends BasicBTree implements BTree
{

    public RecordStoreBTree()
    {
    }

    /**
     * Creates a {@link unnamed.BTree} on two record stores. With fileOverwriteOk
     * the stores are deleted first and the tree starts empty, otherwise the
     * existing tree is opened.
     *
     * @param dataFileName name to use for the data store
     * @param indexFileName name to use for the index store
     * @param dcCount size of the data cache
     * @param cacheCount size of the index cache
     * @param indexPageSize index page size, between 512 and 65024 bytes and not above dataPageSize
     * @param dataPageSize data page size, between 512 and 65024 bytes and a multiple of indexPageSize
     * @param fileOverwriteOk delete existing stores and start a new tree
     */

    public RecordStoreBTree(String dataFileName, String indexFileName, int dcCount,int cacheCount,int indexPageSize,int dataPageSize,boolean fileOverwriteOk ) throws StorageException
    {

        this.dataName = dataFileName;
        this.indexName = indexFileName;
        if(fileOverwriteOk)
        {
            deleteStores(dataFileName,indexFileName);
        }

        initCaches(cacheCount,dcCount);

        // maximum page size of 0xFE00
        if(indexPageSize > 0xFE00)
        {
            throw new StoreException("Index page size cannot exceed maximum index page size (65024 bytes)");
        }

        if(dataPageSize > 0xFE00)
        {
            throw new StoreException("Data page size cannot exceed maximum data page size (65024 bytes)");
        }

        // minimum index page size of 512
        if(indexPageSize < 0x200)
        {
            throw new StoreException("Index page size must exceed minimum index page size (512 bytes)");
        }

        // minimum data page size of 512
        if(dataPageSize < 0x200)
        {
            throw new StoreException("Data page size must exceed minimum data page size (512 bytes)");
        }

        if(indexPageSize > dataPageSize)
        {
            throw new StoreException("Index page size cannot exceed data page size ");
        }

        if(dataPageSize % indexPageSize != 0)
        {
            throw new StoreException("Data page size must be an even multiple of the index page size");
        }


        this.indexPageSize = indexPageSize;
        this.dataPageSize = dataPageSize;


        if(dataFile != null)
        {
            dataFile.close();
            dataFile = null;
        }
        dataFile = new BTreeFile(indexFileName, this.indexPageSize, fileOverwriteOk);

        if(indexFile != null)
        {
            indexFile.close();
            indexFile = null;
        }
        indexFile = new BTreeFile(dataFileName, this.dataPageSize, fileOverwriteOk);

        if (fileOverwriteOk)
        {
            reset2();
        }
        else
        {
            openBTree();
        }
    }

    /**
     * Deletes the data and index stores of this tree.
     */

    public final void reset()
    {
        deleteStores(dataName,indexName);
    }

    // clear out the index and data stores
    private void deleteStores(String aDataStoreName,String aIndexStoreName)
    {
        deleteStoreFiles(aDataStoreName);
        deleteStoreFiles(aIndexStoreName);
    }


    // delete the numbered stores of the given name until one is not found;
    // any other failure ends the deletion silently
    private void deleteStoreFiles(String aStoreName)
    {
        try
        {
            int i = 0;
            while(true)
            {
                try
                {
                    RecordStore.deleteRecordStore(aStoreName + i);
                }
                catch(RecordStoreNotFoundException e)
                {
                    break;
                }
                catch(RecordStoreException e)
                {
                    closeStore(aStoreName + i);

                    RecordStore.deleteRecordStore(aStoreName + i);
                }

                i++;
            }
        }
        catch(Exception e)
        {
            return;
        }
    }

    // Open the store and close it until it reports that it is no longer open,
    // so that it can be deleted.
    private static void closeStore(String aStoreId)
    {
        RecordStore recordStore;
        boolean closed = false;
        try
        {
            recordStore = RecordStore.openRecordStore(aStoreId,false);
        }
        catch(Exception e)
        {
            return;
        }

        while(!closed)
        {
            try
            {
                recordStore.closeRecordStore();
            }
            catch(RecordStoreNotOpenException e)
            {
                closed = true;
            }
            catch(RecordStoreException e)
            {
            }
        }
    }



    public final PageFactory getPageFactory()
    {
        if(pageFactory == null) {
            this.pageFactory = PageFactory.getInstance();
        }
        return pageFactory;
    }

    public static BTree create(String baseName,int dcCount,int cacheCount,int indexPageSize,int dataPageSize) throws StorageException
    {
        return new RecordStoreBTree(baseName + ".DAT",baseName + ".IND",dcCount,cacheCount,indexPageSize,dataPageSize,false);
    }
}
