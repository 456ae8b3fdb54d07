/*
 * Keeps one string value under the entry "key" of a named KeyValueStore and caches it in memory.
 * getKey loads the value on first use, turning a missing entry into "0" and a Long into its
 * decimal text. setKey updates the cache and writes it through, and destroy clears the cache and
 * deletes the store. getKey and setKey each open their own store and close it in finally.
 */
package unnamed;

import javax.microedition.rms.RecordStoreException;

public final class GenericKeyStore
{
    private String name;
    private String syncKey;
    
    public GenericKeyStore(final String db) {
        this.syncKey = "";
        this.name = db;
    }
    
    public final String getKey() {
        // An empty cache means not loaded. The test runs before the lock is taken, so concurrent
        // first calls may each read the store.
        if (this.syncKey.equals("")) {
            synchronized (this) {
                KeyValueStore store = null;
                try {
                    store = new KeyValueStore(this.name);
                    final Object key = store.get("key");
                    if (key == null) {
                        this.syncKey = "0";
                    }
                    else if (key instanceof Long) {
                        this.syncKey = key.toString();
                    }
                    else if (key instanceof String) {
                        this.syncKey = (String)key;
                    }
                }
                catch (IllegalArgumentException ex) {}
                catch (Exception e) {
                    // Any failure, logged or not, leaves the cache empty, so the next call reads
                    // the store again. A stored value that is neither Long nor String has the same
                    // result.
                    AppLog.logErrorWithThrowable("GenericKeyStore::getKey retrieving from store", e);
                }
                finally {
                    if (store != null) {
                        store.close();
                    }
                }
            }
        }
        return this.syncKey;
    }
    
    public final void setKey(final String val) {
        synchronized (this) {
            // The cache is updated before the write, so after a failed write getKey on this
            // instance still returns val.
            this.syncKey = val;
            KeyValueStore store = null;
            try {
                store = new KeyValueStore(this.name);
                store.put("key", (Object)this.syncKey);
            }
            catch (Exception e) {
                AppLog.logErrorWithThrowable("AirSyncClientImpl::setFolderSyncKey", e);
            }
            finally {
                if (store != null) {
                    store.close();
                }
            }
        }
    }
    
    public final void destroy() {
        // The cached key is cleared, so the next getKey reads the store again.
        this.syncKey = "";
        try {
            new KeyValueStore(this.name).destroy();
        }
        catch (RecordStoreException e) {
            AppLog.logErrorWithThrowable("GenericKeyStore::destroy", e);
        }
    }
}
