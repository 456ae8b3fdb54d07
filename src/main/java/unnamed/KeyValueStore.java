package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Allows storage and retrieval of arbitrary objects using a string keyed data
 * store. The objects are kept in an object store, and a separate index maps
 * the names to the objects.
 */
public final class KeyValueStore {

    /**
     * Fixed at construction. It also decides whether the object store compresses.
     */
    private boolean durable = false;

    private NamedIdMap index;

    private ObjectStore store;

    private boolean batching = false;

    /**
     * Open a store for the given storename.
     * 
     * @param storeName
     *            Name of the storage region to hold the objects.
     */
    public KeyValueStore(String storeName) throws RecordStoreException {
        this(storeName, false);
    }

    public KeyValueStore(String storeName, boolean durable) throws RecordStoreException {
        this.durable = durable;
        open(storeName);
    }

    /**
     * Open the given storeName to allow retrieval and storage of objects.
     * 
     * @param storeName
     *            Name to use for storing the objects.
     */
    public final void open(String storeName) throws RecordStoreException {
        // The object store is made once and reused when open is called again.
        if (store == null) {
            store = new ObjectStore();
            store.setCompressed(durable);
        }

        // The index is replaced only when the store opens, and the old index's store is closed
        // first. If open fails, the earlier index, or none, stays.
        if (store.open(storeName)) {
            if (index != null) {
                index.store.close();
            }

            this.index = new NamedIdMap(this, storeName);
        }
    }

    /**
     * Close the store and its index. This can be called to close the
     * recordstore and allow another open call.
     */
    public final void close() {
        store.close();
        index.store.close();
    }

    /**
     * Calls are not counted, so one endBatch ends any number of beginBatch calls.
     */
    public final void beginBatch() {
        this.batching = true;
    }

    public final void endBatch() {
        // Without a pending batch this does nothing. Otherwise the index is saved once for all
        // puts made during the batch.
        if (this.batching) {
            this.batching = false;
            this.index.save();
        }
    }

    /**
     * Store an object in the store under the provided name.
     * 
     * @param obj
     *            Object to be stored.
     * @param name
     *            Assigned name used to retrieve the object at a later time.
     */
    public final void storeNamed(Object obj, String name) throws RecordStoreException, RecordSerializationException {

        // Always adds a new object, unlike updateOrInsert, which overwrites the object already
        // under the name.
        int id = store.add(obj);
        // Passes false while batching, and endBatch later calls index.save().
        index.put(name, id, !this.batching);
    }

    /**
     * Update the object named name with the data from obj. If the named key
     * does not exist, it's inserted.
     * 
     * @param name
     *            Name of the object to update.
     * @param obj
     *            The object holding the new values.
     * @return true if an existing object was updated, false if it was inserted.
     */
    public final boolean updateOrInsert(String name, Object obj) throws RecordStoreException, RecordSerializationException {
        MethodTrace t = new MethodTrace("NamedObjectStore", "update");
        t.logEntry();
        try {
            int id = index.get(name);
            // -1 means the name is not in the index.
            if (id == -1) {
                int objid = store.add(obj);

                index.put(name, objid, !this.batching);
                return false;
            }

            store.set(id, obj);
            return true;

        } finally {
            // Reports true whether the object was inserted or updated.
            t.exitWithResult(true);
        }
    }

    /**
     * Retrieve the named object from the store. If the object does not exist,
     * null is returned.
     * 
     * @param name
     *            Name of the object to retrieve.
     * @return the restored object.
     * @throws CryptoException
     *             if the object could not be decrypted.
     * @throws RecordSerializationException
     *             if the object could not be deserialized.
     */
    public final Object retrieve(String name) throws RecordSerializationException,
            CryptoException, RecordStoreException {
        MethodTrace t = new MethodTrace("NamedObjectStore", "retrieve");
        t.logEntry();
        if (t.isVerbose()) {
            Vector v = new Vector();
            v.addElement("name");
            v.addElement(name);
            t.logPropertyList(v);
        }

        try {
            int id = index.get(name);
            if (id == -1) {
                return null;
            }

            Object result;
            try {
                result = store.get(id);
            } catch (RecordSerializationException exc) {
                AppLog.logDebug("Deserializing problem: " + name);
                throw exc;
            } catch (CryptoException exc) {
                AppLog.logDebug("Decryption problem: " + name);
                throw exc;
            }

            return result;
        } finally {
            t.exitWithResult(true);
        }
    }

    /**
     * Destroy all of the objects in this store and the index.
     */
    public final void destroy() throws RecordStoreException {
        // Removes both the object store and the index's store.
        store.destroy();
        index.store.destroy();
    }

    /**
     * Get the number of records in the storage area.
     * 
     * @return the number of records in the underlying object store.
     */
    public final int getNumRecords() {
        return store.getNumRecords();
    }

    public final boolean containsName(String name) {
        // Reads the index's in-memory map directly.
        return index.map.containsKey(name);
    }

    /**
     * Get an enumeration of the names stored in this store.
     */
    public final Enumeration getNames() {
        return index.map.keys();
    }

    /**
     * Check to see if the storeName is a RecordStore that exists on the device.
     * If so, return TRUE.
     * 
     * @param storeName
     *            Name of the store to look for
     * 
     * @return True if the record store exists on the device. False otherwise.
     */
    public static boolean storeExists(String storeName) {
        boolean result = false;

        String[] names = RecordStore.listRecordStores();
        // listRecordStores returns null when the suite has no record stores.
        if (names == null) {
            return false;
        }

        for (String name : names) {
            if (name.equals(storeName)) {
                result = true;
                break;
            }
        }

        return result;
    }

    // The stores name the calls above in their own words.

    public final Object get(String name) throws RecordSerializationException, RecordStoreException {
        return retrieve(name);
    }

    public final Object getValue(String name) throws RecordSerializationException, RecordStoreException {
        return retrieve(name);
    }

    public final Object load(String name) throws RecordSerializationException, RecordStoreException {
        return retrieve(name);
    }

    public final boolean put(String name, Object obj) throws RecordStoreException, RecordSerializationException {
        return updateOrInsert(name, obj);
    }

    public final boolean save(String name, Object obj) throws RecordStoreException, RecordSerializationException {
        return updateOrInsert(name, obj);
    }

    public final void add(Object obj, String name) throws RecordStoreException, RecordSerializationException {
        storeNamed(obj, name);
    }

    public final boolean containsKey(String name) {
        return containsName(name);
    }

    static boolean isDurable(KeyValueStore kvStore) {
        return kvStore.durable;
    }

}
