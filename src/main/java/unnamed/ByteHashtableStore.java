/*
 * Keeps an in-memory Hashtable of String keys to byte arrays and rewrites the whole table to
 * device record stores after every add, saveRecord or delete. persistHashtable serializes and
 * encodes the table, encrypting it when CipherUtil is enabled, then writes it either into one
 * record store at index 0 or, once it no longer fits, across several stores that each hold exactly
 * one record, via writeChunk. The number of stores in use is kept as a decimal string in
 * indexStore, with 0 meaning the single-store layout. retrieveHashtable reverses this by reading
 * and joining the chunks. The table is null until open runs, so open must come before any other
 * access.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Stores a hashtable of byte arrays in device storage, either in a single record store
 * or spread over several record stores.
 */
public final class ByteHashtableStore implements KeyedRecordStore
    {
    
    
    /**
     * Root of every record-store name built by createName.
     */
    private String name;
    
    /**
     * In-memory copy of all records; each mutation persists the entire table, not just the changed
     * entry.
     */
    private Hashtable table;   
    /**
     * Holds the chunk-store count as a string: 0 means everything sits in store 0; n greater than
     * 0 means stores 0 to n-1 hold consecutive chunks.
     */
    private GenericKeyStore indexStore;
    
    /**
     * Held while reading the chunk count and writing chunks, so two persists cannot interleave
     * their writes across the same stores.
     */
    private Object lock = new Object();
    
    /**
     * Only records names; no table is loaded until open.
     */
    public ByteHashtableStore(String storeName) 
        {
        this.name = storeName;
        this.indexStore = new GenericKeyStore(storeName + "htIndex");
        }
    
    /**
     * Loads the stored table; when nothing has been stored yet, it creates an empty table and
     * persists it right away, so the record store exists for later reads.
     */
    public final void open() throws DataStoreException 
        {
        MethodTrace methodTrace = new MethodTrace("ByteHashtableObjectStore", "open");
        methodTrace.logEntry();
        try
            {
            // Returns null only when the single-store layout finds no record in store 0.
            this.table = this.retrieveHashtable();
            
            if (this.table == null) // does not exist yet, so create
                {
                this.table = new Hashtable();
                this.persistHashtable();
                }      
            
            if (AppLog.isRemoteLogging())
                AppLog.logDebug("internal: " +  toString());
            }
        finally
            {
            methodTrace.exit();
            }
        }
    
    /**
     * Nothing is buffered, because every change has already been written by persistHashtable.
     */
    public final void flush()
        {
        // nothing to do now
        }
    
    public final void release()
        {
        // no-op
        }
    
    /**
     * Adds a record to the store and persists the table.
     * 
     * @param record       the record in byte array form.
     * @param key          a way to identify each record uniquely and a way to retrieve it.
     * @throws DataStoreException if an error occurs
     */
    public final void add (byte [] record, String key) throws DataStoreException
        {
        // Hashtable.put replaces any earlier value for the same key and rejects a null key or
        // record with NullPointerException before anything is written.
        MethodTrace methodTrace = new MethodTrace("ByteHashtableObjectStore", "add");
        methodTrace.logEntry();
        try
            {
            this.table.put(key, record);
            this.persistHashtable();
            }
        finally
            {
            methodTrace.exit();
            }

        }
    
   
    /**
     * Returns true on every path that does not throw; any failure surfaces as DataStoreException.
     */
    private boolean persistHashtable() throws DataStoreException
        {
        MethodTrace methodTrace = new MethodTrace("ByteHashtableObjectStore", "persistHashtable");
        methodTrace.logEntry();
        try
            {
            synchronized(this.lock)
                {
                int lastIndexUsed = Integer.parseInt(this.indexStore.getKey());
                
                byte[] bytes;
                try
                    {
                    bytes = RecordSerializer.toBytes(this.table);
                    }
                catch (RecordSerializationException e)
                    {
                    throw new DataStoreException("PersistHashtable." + e.getClass().getName() + ", message: " + e.getMessage());
                    }
                
                byte[] persistentBytes;
                try
                    {
                    // The encryption flag is picked at write time; decode on the read side is
                    // called without it.
                    boolean encrypted = CipherUtil.isEnabled();
                    persistentBytes = RecordSerializer.encode(bytes, encrypted);
                    }
                catch (CryptoException cryptoException)
                    {
                    throw new DataStoreException("PersistHashtable encryption error:" + cryptoException.getClass().getName() + ", message: " + cryptoException.getMessage());
                    }
                
                // Single layout: try to fit everything into store 0 and fall over to the
                // multi-store layout only if writeChunk could not take all the bytes.
                if (lastIndexUsed == 0)
                    {
                    // single record store
                    String recordStoreName = createName(lastIndexUsed);
                    int offset = 0;
                    // writeChunk stores at most the store's capacity. With 50,000 encoded bytes
                    // and room for 30,000, it returns 30,000, which triggers the switch below.
                    int bytesWritten = ByteHashtableStore.writeChunk(recordStoreName, offset, persistentBytes);
                    if (bytesWritten < persistentBytes.length)
                        {
                        // does not fit in one store, so switch to the multiple store layout
                        this.indexStore.setKey(String.valueOf(1));
                        // The count is set to 1 first; the multi-store writer then starts again at
                        // offset 0, rewriting store 0 and raising the count for each new store it
                        // adds.
                        return this.persistHashtableOverMultipleRecordStores(1, persistentBytes);
                        }
                    }
                else                    
                    {
                    // multiple record store
                    return this.persistHashtableOverMultipleRecordStores(lastIndexUsed, persistentBytes);
                    }
                }
            }
        finally
            {
            methodTrace.exit();
            }

        // Reached only when the single-store write took every byte.
        return true;
        }
    
   
    /**
     * Rewrites the existing stores 0 to lastIndexUsed-1 in order, each taking as many bytes as it
     * can hold, then adds new stores at lastIndexUsed and above until all bytes are written.
     * Example: count 1, 50,000 bytes, 30,000 per store: store 0 takes 30,000, then store 1 is
     * created, the count becomes 2, and store 1 takes the remaining 20,000.
     */
    private boolean persistHashtableOverMultipleRecordStores(int lastIndexUsed, byte[] bytes) throws DataStoreException
        {
        MethodTrace methodTrace = new MethodTrace("ByteHashtableObjectStore", "persistHashtableOverMultipleRecordStores");
        methodTrace.logEntry();
        try
            {        
            int offset = 0;
            for (int x = 0; x < lastIndexUsed; x++)
                {
                // write the next part of the bytes to each existing store
                String recordStoreNameX = createName(x);
                                    
                // When the data has shrunk, later existing stores get zero-length chunks because
                // offset has already reached bytes.length; the stored count is not lowered here.
                offset += ByteHashtableStore.writeChunk(recordStoreNameX, offset, bytes);
                }
    
            // now write the rest to last + 1 and up
            while (offset < bytes.length)
                {
                // The name comes from the index before the increment, and the new count is saved
                // before the chunk is written.
                String recordStoreName = createName(lastIndexUsed);
                this.indexStore.setKey(String.valueOf(++lastIndexUsed));
                
                int bytesWritten = ByteHashtableStore.writeChunk(recordStoreName, offset, bytes);
                offset += bytesWritten;
                }   
            }
        finally
            {
            methodTrace.exit();
            }

        
        return true;
        }

    
    /**
     * Each store holds exactly one record. This writes min(remaining bytes, store capacity)
     * starting at offset, replaces the record or adds the first one, and returns the count
     * written. A store with more than one record throws DataStoreException.
     */
    private static int writeChunk(String recordStoreName, int offset, byte[] bytes) throws DataStoreException
        {
        MethodTrace methodTrace = new MethodTrace("ByteHashtableObjectStore", "writeChunk");
        methodTrace.logEntry();
        if (methodTrace.isVerbose())
            {
            Vector properties = new Vector();
            properties.addElement("recordStoreName");
            properties.addElement(recordStoreName);
            methodTrace.logPropertyList(properties);
            }
    
        RecordStore rStore = null;
        int bytesWrittenThis = 0;
        try
            {
            
            rStore = RecordStore.openRecordStore(recordStoreName, true);
            
            // Capacity is the current size plus the free space, counting the room used by the one
            // record that is about to be replaced.
            int sizeLimit = rStore.getSize() + rStore.getSizeAvailable();
            // Remaining bytes or capacity, whichever is smaller; an offset equal to bytes.length
            // yields an empty chunk.
            byte [] chunk = new byte[Math.min(bytes.length - offset, sizeLimit)];
    
            // Note: remember that indexes in rms are 1-based rather than 0-based
            if (rStore.getNumRecords() == 1)
                {
                // The one existing record is taken to be the id just below the next id the store
                // would assign.
                int recordId = rStore.getNextRecordID();
                recordId--; // go back to message we expect to exist
                System.arraycopy(bytes, offset, chunk, 0, chunk.length);
                rStore.setRecord(recordId, chunk, 0, chunk.length);
                }
            else if (rStore.getNumRecords() == 0) 
                {
                // add new record
                System.arraycopy(bytes, offset, chunk, 0, chunk.length);
                int recordId = rStore.addRecord(chunk, 0, chunk.length);
                // A new store assigns id 1 to its first record; any other id means ids were used
                // in this store before, so the write is refused.
                if (recordId != 1)
                    throw new DataStoreException("addRecord returned id: " + recordId);
                }
            else  // > 1 messages!  
                {
                throw new DataStoreException("Only one chunk per record store");
                }
            bytesWrittenThis = chunk.length;
            }
        catch (RecordStoreException e)
            {
            throw new DataStoreException("writeChunk." + e.getClass().getName() + ", message: " + e.getMessage());
            }   
        finally
            {
            // The nested finally makes methodTrace.exit run even when closing the store throws; an
            // exception thrown while closing replaces any exception from the write.
            try
                {
                if (rStore != null)
                    {
                    try
                        {
                        rStore.closeRecordStore();
                        }
                    catch (RecordStoreException e)
                        {
                        throw new DataStoreException(e.getClass().getName() + ", message: " + e.getMessage());
                        }
                    }
                }
            finally
                {
                methodTrace.exit();
                }
            }
        
        return bytesWrittenThis;
        }
      
    /**
     * Returns null only when store 0 exists with no record; in the multi-store layout a missing
     * chunk throws instead.
     */
    private Hashtable retrieveHashtable() throws DataStoreException
        {
        MethodTrace methodTrace = new MethodTrace("ByteHashtableObjectStore", "retrieveHashtable");
        methodTrace.logEntry();
        try
            {
            Hashtable result = null;
            
            int lastIndexUsed = Integer.parseInt(this.indexStore.getKey());
            
            if (lastIndexUsed == 0)
                {      
                byte[] persistentBytes;
                try
                    {
                    String recordStoreName = createName(lastIndexUsed);
                    
                    persistentBytes = ByteHashtableStore.retrieveChunk(recordStoreName);
                    if (persistentBytes == null)
                        return result;
                    
                    byte[] unencryptedBytes;
                    try
                        {
                        // Undoes RecordSerializer.encode, including decryption when the bytes were
                        // stored encrypted.
                        unencryptedBytes = RecordSerializer.decode(persistentBytes);
                        }
                    catch (CryptoException cryptoException)
                        {
                        throw new DataStoreException("RetrieveHashtable decryption error: " + cryptoException.getClass().getName() + ", message: " + cryptoException.getMessage());
                        }
                    
                    result = (Hashtable)RecordSerializer.fromBytes(unencryptedBytes);
                    }
                catch (RecordSerializationException e)
                    {
                    throw new DataStoreException("RetrieveHashtable." + e.getClass().getName() + ", message: " + e.getMessage());
                    }    
                 
                
                }
            else
                {
                // load from multiple RecordStores and then deserialize
                result = this.retrieveHashtableFromMultipleRecordStores(lastIndexUsed);
                }
            
            return result;
            }
        finally
            {
            methodTrace.exit();
            }
        }
    
    /**
     * Turns an index into a store name. For name "abc" and 2 it gives "abcht2"; the parameter is
     * any index, not only the last one.
     */
    private String createName(int lastIndexUsed)
        {
        MethodTrace methodTrace = new MethodTrace("ByteHashtableObjectStore", "createName");
        methodTrace.logEntry();
        try
            {
            return this.name + "ht" + lastIndexUsed;
            }
        finally
            {
            methodTrace.exit();
            }
        }
    
    
    /**
     * Reads stores 0 to lastIndexUsed-1 in order, joins their bytes into one array and decodes and
     * deserializes them once. A store with no record throws, because the joined bytes would be
     * incomplete.
     */
    private Hashtable retrieveHashtableFromMultipleRecordStores(int lastIndexUsed) throws DataStoreException
        {
        MethodTrace methodTrace = new MethodTrace("ByteHashtableObjectStore", "retrieveHashtableFromMultipleRecordStores");
        methodTrace.logEntry();
        try
            {
            Vector partTable = new Vector();
            
            int totalLength = 0;
            // load the chunks of all record stores in order
            for (int i = 0; i < lastIndexUsed; i++)
                { 
                String recordStoreName = createName(i);
                byte[] bytes = ByteHashtableStore.retrieveChunk(recordStoreName);
                if (bytes == null)
                    throw new DataStoreException("No bytes stored in recordStore: " + createName(i));
                
                partTable.addElement(bytes);
                totalLength += bytes.length;
                }
    
            // The first pass adds up the lengths so the joined array can be sized exactly before
            // copying.
            byte[] data = new byte[totalLength];
            int offset = 0;
            for (int i = 0; i < partTable.size(); i++)
                {
                byte[] bytes = (byte[]) partTable.elementAt(i);
                
                System.arraycopy(bytes, 0, data, offset, bytes.length);
                offset += bytes.length;
                }
                
            Hashtable result;
            try
                {
                // Decoding comes before deserializing, mirroring persist, which serializes before
                // encoding.
                result = (Hashtable)RecordSerializer.fromBytes(RecordSerializer.decode(data));
                }
            catch (RecordSerializationException e)
                {
                throw new DataStoreException("RetrieveHashtable, multiple stores." + e.getClass().getName() + ", message: " + e.getMessage());
                }
            catch (CryptoException cryptoException)
                {
                throw new DataStoreException("retrieveHashtableFromMultipleRecordStores decryption error: " + cryptoException.getClass().getName() + ", message: " + cryptoException.getMessage());
                }
            
            return result;
            }
        finally
            {
            methodTrace.exit();
            }
        
        }
    
    /**
     * Reads the single record held in the given record store.
     *   
     * @param recordStoreName try to retrieve this record store name
     * @return record as byte[] if successful, else null
     */
    private static byte[] retrieveChunk(String recordStoreName) throws DataStoreException
        {
        MethodTrace methodTrace = new MethodTrace("ByteHashtableObjectStore", "retrieveChunk");
        methodTrace.logEntry();
    
        RecordStore rStore = null;
        try
            {
            
            byte[] ret = null;
            // Opening with create set to true means that reading a store that does not exist
            // creates it empty, and null is returned.
            rStore = RecordStore.openRecordStore(recordStoreName, true);
            if (rStore.getNumRecords() == 1)
                {
                // No filter or comparator is needed because the store is known to hold a single
                // record.
                RecordEnumeration re = rStore.enumerateRecords(null, null, false);      
                ret = re.nextRecord();
                }
            else if (rStore.getNumRecords() == 0) 
                {
                // nothing found
                }
            else  // > 1 messages!  
                {
                throw new DataStoreException("Only one message per record store");
                }
            
            return ret;
            }
        catch (RecordStoreException e)
            {
            throw new DataStoreException("retrieveChunk. " + e.getClass().getName() + ", message: " + e.getMessage());
            }   
        finally
            {
            try
                {
                if (rStore != null)
                    {
                    try
                        {
                        rStore.closeRecordStore();
                        }
                    catch (RecordStoreException e)
                        {
                        throw new DataStoreException(e.getClass().getName() + ", message: " + e.getMessage());
                        }
                    }
                }
            finally
                {
                methodTrace.exit();
                }
            }
            
        }   

    /**
     * Uses the linear key scan in findKey, so its cost grows with the number of records.
     */
    public final boolean hasRecord(String key)
        {
        MethodTrace trace = new MethodTrace("ByteHashtableObjectStore", "contains");
        trace.logEntry();
        try
            {
            return (this.findKey(key) != null);
            }
        finally
            {
            trace.exit();
            }
        }       
    
    
    
    /**
     * Behaves like add with the arguments swapped and always returns true when it does not throw.
     */
    public final boolean saveRecord (String key, byte[] data) throws DataStoreException 
        {
        MethodTrace methodTrace = new MethodTrace("ByteHashtableObjectStore", "update");
        methodTrace.logEntry();
        try
            {
            this.table.put(key, data);
            this.persistHashtable();
            }
        finally
            {
            methodTrace.exit();
            }
        
        return true;
        }
    
    
    public final Enumeration enumerateNames()
        {
        MethodTrace methodTrace = new MethodTrace("ByteHashtableObjectStore", "enumerateNames");
        methodTrace.logEntry();
        try
            {
            // Enumerates the live in-memory table, not the stored copy.
            return this.table.keys();
            }
        finally
            {
            methodTrace.exit();
            }
        }
    
    
    public  final int getNumRecords ()
        {
        MethodTrace methodTrace = new MethodTrace("ByteHashtableObjectStore", "getNumRecords");
        methodTrace.logEntry();
        try
            {
            return this.table.size();
            }
        finally
            {
            methodTrace.exit();
            }
        }
        
    /** 
    * Retrieves the record values if it exists.     
    * @param key The name of the record to load.
    * @return a byte array of the record value and <b>null</b> if not found.
    */
    public final byte [] loadRecord(String key)
        {
        // Returns null for a missing key; otherwise returns the array held in the table, so
        // changing it changes the in-memory record until the next persist writes it out.
        MethodTrace methodTrace = new MethodTrace("ByteHashtableObjectStore", "retrieve");
        methodTrace.logEntry();
        try
            {
            byte[] ret = null;
            String key2 = this.findKey(key);
            if (key2 == null)
                return ret;
            
            ret = (byte[])this.table.get(key2);
            return ret;
            }
        finally
            {
            methodTrace.exit();
            }
        }
    
    /**
     * Scans every key and returns the stored key instance equal to the argument, or null. Keys
     * that are not Strings are logged and skipped, and a null argument never matches.
     */
    private String findKey(String key)
        {
        String key2 = null;
        Enumeration e = this.table.keys();
        while (e.hasMoreElements())
            {
            try
                {
                String k2 = (String)e.nextElement();
                if (k2 != null && k2.equals(key))
                    {
                    key2 = k2;
                    break;
                    }
                }
            catch (ClassCastException cExc)
                {
                AppLog.logErrorWithThrowable("ByteHashtable contains a key that is not a string.", cExc);
                }
            
            }
        return key2;
        }
    
    
    /**
     * A missing key changes nothing and triggers no write.
     */
    public final void delete (String key) throws DataStoreException 
        {
        MethodTrace methodTrace = new MethodTrace("ByteHashtableObjectStore", "delete");
        methodTrace.logEntry();
        try
            {
            String key2 = this.findKey(key);
            if (key2 != null)
                {
                this.table.remove(key2);
                this.persistHashtable();
                }
            }
        finally
            {
            methodTrace.exit();
            }
        }
    
    /**
     * The table stays loaded; nothing is released.
     */
    public final void close()
        {
        // NO-OP
        }
       
    /**
     * Deletes stores 0 through the stored count inclusive, then the index store. The inclusive
     * bound covers store 0 when the count is 0. Each deletion failure is logged and the loop
     * carries on. The in-memory table is not cleared.
     */
    public final void destroy()
        {
        MethodTrace methodTrace = new MethodTrace("ByteHashtableObjectStore", "destroy");
        methodTrace.logEntry();
        try
            {
            int lastIndexUsed = Integer.parseInt(this.indexStore.getKey());
                
            for (int i = 0; i <= lastIndexUsed; i++)
                {
                String recordStoreName = createName(i);
    
                try
                    {
                    RecordStore.deleteRecordStore(recordStoreName); 
                    }
                catch (RecordStoreException e)
                    {
                    AppLog.logErrorWithThrowable("ByteHashTable::destroy", e);
                    }       
                }
            
            this.indexStore.destroy();
            }
        finally
            {
            methodTrace.exit();
            }
        }
    
    /**
     * Lists the chunk count followed by each chunk store name ending in "|"; with a count of 0 it
     * shows no names.
     */
    public final String toString()
        {
        StringBuffer sb = new StringBuffer();
        int lastIndexUsed = Integer.parseInt(this.indexStore.getKey());
        sb.append("lastIndexUsed: " + lastIndexUsed);
        for (int i = 0; i < lastIndexUsed; i++)
            {
            sb.append(this.createName(i) + "|");
            }
        
        return sb.toString();
        }

    }
