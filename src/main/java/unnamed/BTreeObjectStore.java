package unnamed;

import java.util.Vector;

import javax.microedition.rms.RecordStore;

/** B-Tree based implementation of the record store interface.
 *  To redeem the speed of reading and writing it is important to 
 *  use autocommit and rollback only when necessary
 */
public final class BTreeObjectStore implements KeyedRecordStore
    {
    // -- Attributes --
    
    /** Underlying B-tree implementation. */
    private BTree tree;
    
    /** Name of store instance to pass on to the BTree. */
    private String name;
    
    /** Size of the index node blocks. */
    private int indexPageSize = 512;
    
    /** Size of the data node blocks. */
    private int dataPageSize = 512;
     
    /** Size of the index node cache. 0 disables caching. */
    private int indexCacheSize = 0;
    
    /** Size of the data node cache. 0 disables caching. */
    private int dataCacheSize = 0;
    
    /** Set to true if the tree is opened. Initially set to false. */
    private boolean opened = false;

    /** List of record names. Needs to be built on first access on tree. */
	private Vector recordNames;

	
	/** True if automatically flush changes after insert, update or delete.
	 *  This means a commit flush is performed on the index tree and data blocks.
	 */
	private boolean autoCommit = true;
	
	
	/** Set to true if this store is locked for a update. */
	private boolean locked = false;
	
	/** Monitor used to synchronize access. */
	private Object lockMonitor = new Object();
	
	/** True if the tree has been altered during the current operation. */
	private boolean dirty = false;

	
	// -- Constructors --

	/** Construct a RMS wrapper to retrieve and update key-value pair data
	 *  from a persistent store.
	 * @param name of store to be opened; may not be null or empty
	 */
	public BTreeObjectStore(final String name)
		{
	    // Log entry and exit if initialization code has a problem.
	    final MethodTrace trace = new MethodTrace("BTreeObjectStore", ".ctor");
	    // Validation runs inside the try so that trace.exit() is logged even when the name is
	    // rejected.
	    trace.logEntry();
	    if (trace.isVerbose())
	        {
	        final Vector logParams = new Vector();
            logParams.addElement("name");
            logParams.addElement(name);
            trace.logPropertyList(logParams);
	        }
	    try
    		{
		    if (StringUtil.isEmpty(name))
			    {
			    throw new IllegalArgumentException ("Illegal name parameter opening BTreeStore");
			    }
		    this.name = name;
    		}
	    finally
	        {
	        trace.exit();
	        }
		return;
		}


	/** Construct a RMS wrapper to retrieve and update key-value pair data
	 *  from a persistent store. Overloads the default constructor to set
	 *  the data storage block size; the index block size is always 512.
	 * @param name of store to be opened; may not be null or empty
	 * @param keySize ignored
	 * @param dataBlockSize number of bytes to allocate to each data element on the data block
	 */
	public BTreeObjectStore(final String name, final int keySize, final int dataBlockSize)
		{
	    // Log entry and exit if initialization code has a problem.
	    final MethodTrace trace = new MethodTrace("BTreeObjectStore", ".ctor");
	    trace.logEntry();
	    if (trace.isVerbose())
	        {
	        final Vector logParams = new Vector();
	        logParams.addElement("name");
	        logParams.addElement(name);
	        logParams.addElement("indexPageSize");
	        logParams.addElement(Integer.toString(512));
	        logParams.addElement("dataPageSize");
	        logParams.addElement(Integer.toString(dataBlockSize));
	        trace.logPropertyList(logParams);
	        }
	    try
    		{
		    if (StringUtil.isEmpty(name))
			    {
			    throw new IllegalArgumentException ("Illegal name parameter opening BTreeStore");
			    }
		    this.name = name;
		    // keySize is ignored. The index page size is fixed at 512 bytes whatever the caller
		    // passes.
		    this.indexPageSize = 512;
		    this.dataPageSize = dataBlockSize;
    		}
	    finally
	        {
	        trace.exit();
	        }
		return;
		}

	

	// -- API Methods --
	
	// Diagnosing tree errors.
	private void diagnoseTree()
	    {
	    try
	        {
    	    try
    	        {
    	        // List IND files.
    	        int index = 0;
    	        // Dumps name.IND0, name.IND1, and so on. The loop ends only when openRecordStore()
    	        // throws for the first missing index, because it is called without creating.
    	        while (true)
    	            {
    	            final RecordStore next = RecordStore.openRecordStore(this.name + ".IND" + index, false);
    	            try
    	                {
    	                RmsDump.dump(next);
    	                }
    	            finally
    	                {
    	                next.closeRecordStore();
    	                }
    	            index++;
    	            }
    	        }
    	        catch (final Exception exception)
    	            {
    	            // keep going
    	            }
    	    try
    	        {
                // List DAT files.
    	        int index = 0;
    	        // The same walk for the data stores, name.DAT0 onward. A failure here never stops
    	        // the caller, since all exceptions are swallowed.
    	        while (true)
    	            {
    	            final RecordStore next = RecordStore.openRecordStore(this.name + ".DAT" + index, false);
    	            try
    	                {
    	                RmsDump.dump(next);
    	                }
    	            finally
    	                {
    	                next.closeRecordStore();
    	                }
    	            index++;
    	            }
    	        }
    	        catch (final Exception exception)
    	            {
    	            // keep going
    	            }
	        }
	    catch (final Throwable exception)
	        {
	        // Catches Throwable so that even an Error raised while dumping does not escape the
	        // diagnosis.
	        AppLog.logErrorWithThrowable("Unexpected error in BTreeObjectStore::diagnoseTree", exception);
	        }
        return;
	    }
	
	
	
	/** Enable the index node cache with 64 nodes.
	 *  Must be called before the tree is opened.
	 */
	public final void setIndexCacheSize()
	    {
	    // Cache sizes are read only by openTree(), so a later change would have no effect. It is
	    // therefore refused.
	    if ( this.opened)
	        {
	        throw new IllegalStateException ("Cache sizes must be set before opening the tree.");
	        }
	    this.indexCacheSize = 64;
	    return;
	    }
	
	
	/** Enable the data node cache with 64 nodes.
	 *  Must be called before the tree is opened.
     */
	public final void setDataCacheSize()
	    {
	    if (this.opened)
	        {
	        throw new IllegalStateException ("Cache sizes must be set before opening the tree.");
	        }
        this.dataCacheSize = 64;
        return;
        }

	
	
	/** Open the record store under the preset name, creating it if necessary.
	 * @throws DataStoreException if the store can't be opened or created
	 */
	public final void open() throws DataStoreException
	    {
	    this.openTree (true);
		return;
		}

	
	/** Open the record store under the preset name. The tree is always
	 *  created if it does not exist.
	 * <DL>
	 * <DT>PRECONDITION:</DT>
	 * <DD>store has not been opened</DD>
	 * <DT>POSTCONDITION:</DT>
	 * <DD>the underlying store is opened</DD>
	 * </DL>
	 * @param createIfNecessary ignored
	 * @throws DataStoreException if the store can't be opened or created
	 */
	public final void openTree(final boolean createIfNecessary) throws DataStoreException
	    {
	    // Log entry and exit if initialization code has a problem.
        final MethodTrace trace = new MethodTrace("BTreeObjectStore", "open");
        trace.logEntry();
        if (trace.isVerbose())
            {
            final Vector logParams = new Vector();
            logParams.addElement("createIfNecessary");
            logParams.addElement(String.valueOf(true));
            trace.logPropertyList(logParams);
            }
        try
            {
    	    // Check the open state of this tree.
    	    if (this.opened)
    	        {
    	        // This is thrown inside the try, so the Throwable handler below wraps it. The
    	        // caller receives a DataStoreException, not an IllegalStateException.
    	        throw new IllegalStateException ("BTreeStore " + this.name + " is already open.");
    	        }
	    	try
	    		{
	    		this.tree = RecordStoreBTree.create
	    		    (this.name
	    			, this.indexCacheSize
	    			, this.dataCacheSize
	    			, this.indexPageSize
	    			, this.dataPageSize);
	    		}
	    	catch (final StorageException exception3)
	    		{
	    		// The tree could not be opened: create a new one and open it.
	    		final MethodTrace createTrace = new MethodTrace("BTreeObjectStore", "create");
	    		createTrace.logEntry();
	    		try
	    		    {
	    		    // Fallback when the tree cannot be opened: build one under name.DAT and
	    		    // name.IND with the create flag, then run create() again on the result.
	    		    this.tree = new RecordStoreBTree
	    		        (this.name + ".DAT"
	    		        , this.name + ".IND"
	    		        , this.indexCacheSize
	    		        , this.dataCacheSize
	    		        , this.indexPageSize
	    		        , this.dataPageSize
	    		        , true);
	    		    this.tree.open();
	    		    this.tree = RecordStoreBTree.create
	    		        (this.name
	    		        , this.indexCacheSize
	    		        , this.dataCacheSize
	    		        , this.indexPageSize
	    		        , this.dataPageSize);
	    		    }
	    		catch (final Exception exception)
	    		    {
	    		    try
	    		        {
	    		        // A reset failure is ignored, including the case where no new tree was
	    		        // assigned. The original creation error is the one reported.
	    		        this.tree.reset();
	    		        }
	    		    catch (final Exception resetException)
	    		        {
	    		        // ignore
	    		        }
	    		    this.tree = null;
	    		    throw new DataStoreException ("Error occurred creating tree " + this.name + ". " + exception.getMessage());
	    		    }
	    		finally
	    		    {
	    		    createTrace.exit();
	    		    }
	    		}
    	    // Config
    	    this.opened = true;
    	    this.autoCommit = true;
    	    if (AppLog.isRemoteLogging())
    	        {
    	        // getNumRecords() walks the whole tree, so remote logging adds a full scan to
    	        // every open.
    	        final String message = "Opened tree " + this.name + " with " + this.getNumRecords() + " indices.";
                AppLog.sendRemoteSystemMessage(message);
    	        }
            }
        catch (final DataStoreException exception)
            {
            this.diagnoseTree();
            throw exception;
            }
	    catch (final Throwable exception)
    	    {
            // Any Throwable is turned into a DataStoreException after collecting garbage and dumping
            // the stores.
            System.gc();                            // Try to free up some RAM.
            this.diagnoseTree();                    // Try to perform diagnosis.
    	    exception.printStackTrace();
    	    throw new DataStoreException ("Error occurred opening tree " + this.name + ". \r\n" + exception.toString());
    	    }
        finally
            {
            trace.exit();
            }
	    }

	
	
	/** Close all resources used to access the record store. This
	 *  reverts the state of the implementing object to closed.
	 */
	public final void close() throws DataStoreException
	    {
	    // Log exit if initialization code has a problem.
        final MethodTrace trace = new MethodTrace("BTreeObjectStore", "close");
        trace.logEntry();
        try
            {
    		if ( !this.opened )
    			{
    			return;
    			}
    		// Remove open resources and leave the tree in the committed state.
    		try
    		    {
    		    // Pending changes are committed before the tree is released. If the commit fails,
    		    // the store stays flagged as open.
    		    this.tree.commit();
    		    }
    		catch (final StorageException exception)
    		    {
    		    throw new DataStoreException ("Error committing tree " + this.name + ". " + exception.getMessage());
    		    }
            try
                {
                // Calling tree.open() is what ends access to the tree here. A failure is reported
                // as a closing error.
                this.tree.open();
                }
            catch (final StorageException exception)
                {
                throw new DataStoreException ("Error closing tree " + this.name + ". " + exception.getMessage());
                }
            this.recordNames = null;
    		this.tree = null;
    		// Unflag state.
    		this.opened = false;
    		this.autoCommit = true;
            }
        finally
            {
            trace.exit();
            }
		}
	
	
	/** Begin an update: changes are not committed until release() is called.
	 */
	public final void flush()
	    {
	    // Log exit if initialization code has a problem.
        final MethodTrace trace = new MethodTrace("BTreeObjectStore", "beginUpdate");
        trace.logEntry();
        try
            {
            // Starts batch mode. Writes mark the store dirty and are not committed until release()
            // or rollback().
            this.autoCommit = false;
            }
        finally
            {
            trace.exit();
            }
	    }
	
	
	/** End an update: restore automatic commit and commit any pending changes.
	 */
	public final void release() throws DataStoreException
	    {
	    // Log exit if initialization code has a problem.
        final MethodTrace trace = new MethodTrace("BTreeObjectStore", "endUpdate");
        trace.logEntry();
        try
            {
            // A commit error is thrown, and dirty then stays set for rollback().
            if (!this.autoCommit)
                {
                // Leave the mode set and commit changes.
                this.autoCommit = true;
                // Commit modifications when the pending buffers are purged.
                if ( this.dirty)
                    {
                    try
                        {
                        this.tree.commit();
                        this.tree.flush();
                        }
                    catch (final StorageException exception)
                        {
                        throw new DataStoreException ("Error committing tree " + this.name + ". " + exception.getMessage());
                        }
                    }
                }
            // Reset.
            this.dirty = false;
            }
        finally
            {
            trace.exit();
            }
	    }

	
	/** Rollback in-memory changes to the tree. Once called, changes by insert, update or delete 
	 *  are discarded and the state of the tree returned to the last commit point. Calling this 
	 *  method exits update mode.
	 * @throws DataStoreException if the tree stored in the record store streams cannot be
	 *  serialized back onto the record store.
	 */
	public final void rollback() throws DataStoreException
		{
	    // Log exit if initialization code has a problem.
        final MethodTrace trace = new MethodTrace("BTreeObjectStore", "rollback");
        trace.logEntry();
        try
            {
    		try
    		    {
    		    // Clear all stored constructs, reverting to the current on-disk state.
                if (this.dirty)
                    {
                    this.tree.clearCache();
                    this.tree.flush();
                    // Reset.
                    this.dirty = false;
                    }
                // Turn on autocommit, allowing changes to be written
                // when the buffers are flushed.
                this.autoCommit = true;
    		    }
    		catch (final StorageException exception)
    		    {
    			throw new DataStoreException ("Error rolling back tree " + this.name + ". " + exception.getMessage());
    		    }
            }
        finally
            {
            trace.exit();
            }
		return;
		}

	
	/** Gain exclusive access to this object. */
	public final boolean lock()
	    {
	    // Loop until acquired.
	    while (true)
    	    {
	        // Waits on the monitor until the flag is free. An interrupt only leads to another
	        // attempt, so this never fails and always returns true.
	        synchronized (this.lockMonitor)
    	        {
    	        if (this.locked)
    	            {
    	            try
    	                {
    	                this.lockMonitor.wait();
    	                }
    	            catch (final InterruptedException exception)
    	                {
    	                // no-op -- try to lock again
    	                }
    	            }
    	        else
    	            {
    	            this.locked = true;
    	            break;
    	            }
	            }
    	    }
	    return(true);
	    }
	
	
	/** Release exclusive access to this object. */
	public final void unlock()
	    {
	    synchronized (this.lockMonitor)
	        {
	        this.locked = false;
	        // notify() wakes one waiter, which re-checks the flag in its loop.
	        this.lockMonitor.notify();
	        }
	    }
	
	
	/** Adds a key/value pair to the store.
	 * <DL>
	 * <DT>PRECONDITION:</DT>
	 * <DD>name is not empty</DD>
	 * <DD>The store is open</DD>
	 * <DT>POSTCONDITION:</DT>
	 * <DD>The key backed with value exist in the store</DD>
	 * </DL>
	 * @param payload the value associated with the key
	 * @param name the name key
	 * @throws IllegalArgumentException if the name is null or empty
	 * @throws IllegalStateException if the store is not opened
	 * @throws DataStoreException if the tree cannot be updated
	 */
	public final void add(final byte[] payload, final String name) throws DataStoreException
	    {
        // Log exit if initialization code has a problem.
        final MethodTrace trace = new MethodTrace("BTreeObjectStore", "add");
        trace.logEntry();
        if (trace.isVerbose())
            {
            final Vector logParams = new Vector();
            logParams.addElement("data");
            logParams.addElement(String.valueOf(payload));
            logParams.addElement("name");
            logParams.addElement(name);
            trace.logPropertyList(logParams);
            }
        try
            {
    		// Check the preconditions.
    		if (StringUtil.isEmpty(name))
    		    {
    		    throw new IllegalArgumentException ("Illegal empty name argument in key.");
    		    }
            if ( !this.opened)
    			{
    			throw new IllegalStateException ("BTreeObjectStore " + this.name + " is not open.");
    			}
            if (!this.autoCommit)
                {
                // Marked dirty before the write, so release() and rollback() act even if the
                // insert then fails.
                this.dirty = true;
                }
    		// Encode data according to tree's internal representation.
            final ByteString nameRecord = this.tree.newRecordFromString(name);
            final ByteString payloadRecord = this.tree.newRecordFromBytes(payload);
    		try
    			{
    			// Insert & flush changes if autocommit enabled.
    			try
    			    {
			        // With autoCommit true, the tree commits this insert itself.
			        this.tree.insert(nameRecord, payloadRecord, this.autoCommit);
    			    }
                catch (final ArrayIndexOutOfBoundsException arrayException)
                    {
                    // If the underlying tree is corrupt, close and re-open to fix.
                    // Preserve the current autoCommit state.
                    final boolean saveAutoCommit = this.autoCommit;
                    // An ArrayIndexOutOfBoundsException is treated as a corrupt tree. close()
                    // commits whatever was pending, the tree is reopened, batch mode is restored
                    // with flush(), and the insert is retried once. A second failure propagates.
                    this.close();
                    this.openTree(true);
                    if (!saveAutoCommit)
                        {
                        this.flush();
                        }
                    // Retry the operation.
                    this.tree.insert(nameRecord, payloadRecord, saveAutoCommit);
                    }
	            if (this.autoCommit)
	                {
			        // In autocommit mode the buffers are written out after every insert.
			        this.tree.flush();
	                }
    			}
    		catch (final StorageException exception3)
    			{
    			throw new DataStoreException ("Error adding key " + name + " to tree. " + exception3.getMessage());
    			}
            }
        finally
            {
            trace.exit();
            }
	    }


	/** update a record in the record store.
	 * <DL>
	 * <DT>PRECONDITION:</DT>
	 * <DD>name is not empty</DD>
	 * <DD>The store is open</DD>
	 * </DL>
	 * @param name name of record to be updated; must not be empty
	 * @param payload the value associated with the name
	 * @throws IllegalArgumentException if the name is empty
	 * @throws IllegalStateException if the store is not opened
	 * @throws DataStoreException if the tree cannot be stored in the record store streams
	 * @return the result of the tree insert
	 */
	public final boolean saveRecord(final String name, byte[] payload) throws DataStoreException
	    {
        // Log exit if initialization code has a problem.
        final MethodTrace trace = new MethodTrace("BTreeObjectStore", "update");
        trace.logEntry();
        if (trace.isVerbose())
            {
            final Vector logParams = new Vector();
            logParams.addElement("data");
            logParams.addElement(String.valueOf(payload));
            logParams.addElement("name");
            logParams.addElement(name);
            trace.logPropertyList(logParams);
            }
        try
            {
    		// Check the preconditions.
    		if (StringUtil.isEmpty(name))
    		    {
    		    throw new IllegalArgumentException ("Illegal empty name argument in key.");
    		    }
            if ( !this.opened)
    			{
    			throw new IllegalStateException ("BTreeObjectStore " + this.name + " is not open.");
    			}
            if (!this.autoCommit)
                {
                this.dirty = true;
                }
            // Encode data according to tree's internal representation.
            final ByteString nameRecord = this.tree.newRecordFromString(name);
            final ByteString payloadRecord = this.tree.newRecordFromBytes(payload);
            try
                {
                boolean insert = false;
                try
                    {
                    // Returns whatever the tree insert reports. Otherwise this follows the same
                    // dirty, recovery and flush rules as add().
                    insert = this.tree.insert(nameRecord, payloadRecord, this.autoCommit);
                    }
                catch (final ArrayIndexOutOfBoundsException arrayException)
                    {
                    // If the underlying tree is corrupt, close and re-open to fix.
                    // Preserve the current autoCommit state.
                    final boolean saveAutoCommit = this.autoCommit;
                    this.close();
                    this.openTree(true);
                    if (!saveAutoCommit)
                        {
                        this.flush();
                        }
                    // Retry the operation.
                    insert = this.tree.insert(nameRecord, payloadRecord, saveAutoCommit);
                    }
                if (this.autoCommit)
                    {
                    this.tree.flush();
                    }
                return (insert);
                }
            catch (final StorageException exception3)
                {
                throw new DataStoreException ("Error updating key " + name + " in tree. " + exception3.getMessage());
                }
            }
        finally
            {
            trace.exit();
            }
		}


	/** delete key/value pair with name requested.
	 * 
	 * @param name of key/value pair to delete
	 */
	public final void delete(final String name) throws DataStoreException
	    {
        // Log exit if initialization code has a problem.
        final MethodTrace trace = new MethodTrace("BTreeObjectStore", "delete");
        trace.logEntry();
        try
            {
    		// Argument checks
    		if (StringUtil.isEmpty(name))
    		    {
    		    throw new IllegalArgumentException ("Illegal empty name argument in key.");
    		    }
            if ( !this.opened)
    			{
    			throw new IllegalStateException ("BTreeObjectStore " + this.name + " is not open.");
    			}
            if (!this.autoCommit)
                {
                this.dirty = true;
                }
    		// Encode data according to tree's internal representation.
            final ByteString nameRecord = this.tree.newRecordFromString(name);
    		try
        		{
    			// Update and flush changes if autocommit enabled.
    			try
    			    {
    			    // The same corruption recovery as add(): commit on close, reopen, restore
    			    // batch mode, retry once.
    			    this.tree.delete(nameRecord, this.autoCommit);
    			    }
                catch (final ArrayIndexOutOfBoundsException arrayException)
                    {
                    // If the underlying tree is corrupt, close and re-open to fix.
                    // Preserve the current autoCommit state.
                    final boolean saveAutoCommit = this.autoCommit;
                    this.close();
                    this.openTree(true);
                    if (!saveAutoCommit)
                        {
                        this.flush();
                        }
                    // Retry the operation.
                    this.tree.delete(nameRecord, saveAutoCommit);
                    }
	            if (this.autoCommit)
	                {
			        this.tree.flush();
	                }
           		}
    		catch (final StorageException exception3)
    			{
    			throw new DataStoreException ("Error removing key " + name + " in tree. " + exception3.getMessage());
    			}
            }
        finally
            {
            trace.exit();
            }
		}
	

	/** Retrieves the payload from a record in the record store.
	 * <DL>
	 * <DT>PRECONDITION:</DT>
	 * <DD>name is not empty</DD>
	 * <DT>POSTCONDITION:</DT>
	 * <DD>The byte array backed by key is returned</DD>
	 * </DL>
	 * @param name the name key
	 * @return byte[] of the payload, or null if not found
	 * @throws IllegalArgumentException if the name is null or empty
	 * @throws IllegalStateException if the store is not opened
	 * @throws DataStoreException if the tree cannot be read
	 */
	public final byte[] loadRecord(final String name) throws DataStoreException
		{
	    // Log exit if initialization code has a problem.
        final MethodTrace trace = new MethodTrace("BTreeObjectStore", "retrieve");
        trace.logEntry();
        try
            {
    		// Check the preconditions.
    		if (StringUtil.isEmpty(name))
    		    {
    		    throw new IllegalArgumentException ("Illegal empty name argument in key.");
    		    }
            if ( !this.opened)
    			{
    			throw new IllegalStateException ("BTreeObjectStore " + this.name + " is not open.");
    			}
    		try
        		{
                // An empty tree returns null before any lookup, so a missing key and an empty
                // store look the same.
                if (this.tree.isEmpty())
                    {
                    return(null);
                    }
                // Encode data according to tree's internal representation.
                final ByteString nameRecord = this.tree.newRecordFromString(name);
    			ByteString value = null;
    			try
                    {
                    value = this.tree.transform(nameRecord);
                    }
                catch (final ArrayIndexOutOfBoundsException arrayException)
                    {
                    // If the underlying tree is corrupt, close and re-open to fix.
                    // Preserve the current autoCommit state.
                    final boolean saveAutoCommit = this.autoCommit;
                    this.close();
                    this.openTree(true);
                    if (!saveAutoCommit)
                        {
                        this.flush();
                        }
                    // Retry the operation.
                    value = this.tree.transform(nameRecord);
                    }
        		// A missing key gives null, never an empty array.
        		if (value == null)
            		{
        			return(null);
           			}
                // Decode from the record.
                return(value.data);
                }
            catch (final ArrayIndexOutOfBoundsException exception)
                {
                this.diagnoseTree ();
                throw new DataStoreException ("Error retrieving key " + name + " in tree. " + exception.getMessage());
                }
    		catch (final StorageException exception3)
    			{
    			throw new DataStoreException ("Error retrieving key " + name + " in tree. " + exception3.getMessage());
    			}
            }
        finally
            {
            trace.exit();
            }
		}


	/** Destroy the underlying tree by invoking a reset. To reuse, this instance must be re-opened.
	 *  @throws DataStoreException if the tree cannot be closed or destroyed
	 */
	public final void destroy() throws DataStoreException
		{
        // Destroying requires an open tree, because reset() runs on the live tree object.
        if ( !this.opened)
			{
            throw new IllegalStateException ("Tree " + this.name + " must be opened to destroy it.");
			}
        try
            {
            this.tree.open();
            }
        catch (final StorageException exception)
            {
            throw new DataStoreException ("Error closing tree " + this.name + ". " + exception.getMessage());
            }
		try
    		{
    		this.tree.reset();
    		}
		catch (final StorageException exception3)
    		{
			throw new DataStoreException ("Error destroying tree " + this.name + ". " + exception3.getMessage());
    		}
	    // After destroy the instance is closed and must be reopened before use.
	    this.recordNames = null;
	    this.tree = null;
	    this.opened = false;
		}

	
	/** Return the record count.
	 * @return the record count
	 */
	public final int getNumRecords() throws DataStoreException
		{
        if ( !this.opened)
    		{
            throw new IllegalStateException ("Tree " + this.name + " must be opened to get number of records.");
    		}
        try
    	    {
    		// An empty tree counts as 0 without walking it.
    		int count = 0;
            if ( !this.tree.isEmpty())
        	    {
        	    // Walk all key/value pairs.
        	    this.tree.compact();
        		ByteString [] record = this.tree.toArray();
        		// After compact(), each toArray() call is expected to yield the next key/value
        		// pair. The walk stops at the first result that is not two non-null records, so
        		// counting costs a full pass.
        		while (record.length == 2 && record[0] != null && record[1] != null)
        		    {
        			count++;
        			record = this.tree.toArray();
        		    }
				}
    		return(count);
    	    }
        catch (final StorageException exception3)
    	    {
			throw new DataStoreException ("Error retrieving record count for tree " + this.name + ". " + exception3.getMessage());
    	    }
		}
	
	
	/** Test whether or not a record with the given key exists in the tree.
	 * @param name index into tree to verify
	 * @return true if no error and record exists with associated key
	 */
	public final boolean hasRecord(final String name) throws DataStoreException
		{
        // Check the preconditions.
        if (StringUtil.isEmpty(name))
            {
            throw new IllegalArgumentException ("Illegal empty name argument in key.");
            }
        if ( !this.opened)
            {
            throw new IllegalStateException ("Tree " + this.name + " must be opened to test for record.");
            }
        final byte[] data = this.loadRecord (name);
        // Any stored payload counts, including a zero-length one. Only a missing key, or an empty
        // tree, gives false.
        if (data != null)
            {
            return(true);
            }
        return(false);
		}
	
	
	/** This returns a list of the string representations of the record names.
	 * @return Vector containing the names of all the records
	 * @throws DataStoreException if error occurs reading from store 
	 */
	public final Vector getRecordNames() throws DataStoreException
		{
        if ( !this.opened)
    		{
            throw new IllegalStateException ("Tree " + this.name + " must be opened to get record names.");
    		}
        try
    	    {
    		// The list is rebuilt on every call. Keys are decoded with the platform's default
    		// character set.
    		this.recordNames = new Vector();
            if ( !this.tree.isEmpty())
        	    {
        	    // Walk all key/value pairs.
        	    this.tree.compact();
        		ByteString [] record = this.tree.toArray();
        		while (record.length == 2 && record[0] != null && record[1] != null)
        		    {
                    this.recordNames.addElement(new String(record[0].data));
        			record = this.tree.toArray();
        		    }
				}
            return(this.recordNames);
    	    }
        catch (final StorageException exception3)
    	    {
			throw new DataStoreException ("Error generating enumeration for tree " + this.name + ". " + exception3.getMessage());
    	    }
		}	

	
	/**  Checks for an existing store with the provided name. This 
	 *  means that an IND0 and a DAT0 record store are present. 
	 * @param name
	 * @return true if the store exists
	 */
	public static boolean storeExists (final String name)
	    {
	    boolean foundDataStore = false;
	    boolean foundIndexStore = false;
	    final String [] records = RecordStore.listRecordStores();
	    // listRecordStores() returns null when the application has no record stores.
	    if (records == null)
	        {
	        return (false);
	        }
	    // A store exists only if both name.IND0 and name.DAT0 are present. The loop stops as soon
	    // as both are seen.
	    for (int index = 0; index < records.length; index++)
	        {
	        final String next = records[index];
	        if (next.equals(name + ".IND0"))
	            {
	            foundIndexStore = true;
	            }
	        if (next.equals(name + ".DAT0"))
	            {
	            foundDataStore = true;
	            }
	        if (foundIndexStore && foundDataStore)
	            {
	            break;
	            }
	        }
	    if (foundIndexStore && foundDataStore)
	        {
	        return (true);
	        }
	    return (false);
	    }
    }  // end of BTreeObjectStore
