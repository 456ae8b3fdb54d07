package unnamed;

/**
 * Key-addressed byte-array storage; every operation except flush and release may throw
 * StoreException2.
 */
public interface KeyedRecordStore 
{
    void open() throws StoreException2;
    
    void close() throws StoreException2;
    
    void destroy() throws StoreException2;
    
    boolean hasRecord(String key) throws StoreException2;
    
    void delete(String key) throws StoreException2;
    boolean saveRecord(String key, byte[] record) throws StoreException2;
    
    byte[] loadRecord(String key) throws StoreException2;
    
    int getNumRecords() throws StoreException2;
    
    void flush();
    
    void release();
    

}
