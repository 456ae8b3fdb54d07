/*
 * Defines a contract for storing byte-array records under string keys, with calls that open and
 * shut down the store around the per-key reads, writes and removals.
 */
package unnamed;

/**
 * Key-addressed byte-array storage; every operation except flush may throw DataStoreException.
 */
public interface KeyedRecordStore 
{
    void open() throws DataStoreException;
    
    void close() throws DataStoreException;
    
    void destroy() throws DataStoreException;
    
    boolean hasRecord(String key) throws DataStoreException;
    
    void delete(String key) throws DataStoreException;
    boolean saveRecord(String key, byte[] record) throws DataStoreException;
    
    byte[] loadRecord(String key) throws DataStoreException;
    
    int getNumRecords() throws DataStoreException;
    
    void flush();
    
    void release() throws DataStoreException;
    

}
