package unnamed;

import java.util.Hashtable;

/**
  The factory provides static access to ObjectStore instances with guaranteed
  cross-thread safe access to them.  The factory class also tracks use by
  retaining a reference count of reference to each store.
 */
public final class SyncingCollectionFactory {
	
	/**
	  The object used to synchronize access to stores.
	 */
	private static Object lock = new Object();
	
	/**
	  Hashtable of object stores indexed by unique key.
	 */	 
	private static Hashtable storesById = new Hashtable();

    /**
      Hashtable of reference counts indexed by unique key.
     */	 
	private static Hashtable refCounts = new Hashtable();


    /**
      Gets the store for the specified folder.  This method is thread safe and
      increments the stores reference count on non-error return.  The reference
      count should only be greater than zero if there are outstanding references
      to the store and thus it should not be closed.

      Clients should call returnCollection later to return the store and
      decrement the store's reference count.

      @param folder the folder identifying the store.
     */
    public static SyncCollection borrowCollection(final IdentifiedRecord folder) throws DataStoreException
    {
        // Check the parameter
        if (folder == null) {
            // A null folder fails at once, before the lock is taken and without touching the
            // tables.
            throw new NullPointerException("folder may not be null in SyncingCollectionFactory::borrowCollection");
        }

        // Synchronize access to the stores
        synchronized(lock) {

            // Look in the table for the store
            SyncCollection syncingCollection = (SyncCollection)storesById.get(folder.id);

            // Every borrower of the same folder id shares one instance, and its count is raised by
            // one.
            if (syncingCollection != null) {
                // Increment the reference count, since the store exists
                Integer refCount = (Integer)refCounts.get(folder.id);

                // The count always exists when the store does, because both tables change together
                // under the lock.
                refCounts.put(folder.id, new Integer(refCount.intValue() + 1));

            } else {
                try {
                    // Tables are updated only after open succeeds. A failed open is rethrown and
                    // leaves no entry, so a later borrow tries again.
                    syncingCollection = new SyncCollection(folder);

                    // Open the object store - may throw exception here
                    syncingCollection.open();
                } catch (DataStoreException e) {
                    AppLog.logDebug("ObjectStoreException happened: " + e.getMessage());
                    throw e;
                } catch (Error e) {
                    AppLog.logDebug("Error happened: " + e.getMessage());
                    throw e;
                }

                // Put the store in the table
                storesById.put(folder.id, syncingCollection);

                // The first borrower starts the count at 1.
                refCounts.put(folder.id, new Integer(1));
            }

            return syncingCollection;
        }
    }


    /**
      Return a store to the factory.  This method is thread safe and decrements
      the store's reference count and closes the store if the count would go to
      zero.

      Clients should call this method when access to a store is no longer required.

      @param syncingCollection      store to return
     */
    public static void returnCollection(final SyncCollection syncingCollection)
    {
        // Check the parameter
        if (syncingCollection == null) {
            throw new NullPointerException("store may not be null in SyncingCollectionFactory::returnCollection");
        }

        // Synchronize access to the factory
        synchronized(lock) {
            // Get the key
            final String key = syncingCollection.getCollectionId();

            // getCollectionId must yield the same key as folder.id did when the store was
            // borrowed.
            Integer refCount = (Integer)refCounts.get(key);

            if (refCount == null) {
            	throw new IllegalStateException("store with key " + key + " is not being reference counted in SyncingCollectionFactory::returnCollection");
            }

            int refCountValue = refCount.intValue();

            if (refCountValue < 1) {
            	throw new IllegalStateException("store with key " + key + " has unexpected reference count " + refCountValue + " in SyncingCollectionFactory::returnCollection");
            }

            // The last return closes the store. A close failure is only logged and the entries are
            // removed anyway, so the next borrow opens a fresh instance.
            if (refCountValue == 1) {
                try {
                    // Close the store before removing it
                	syncingCollection.close();
                } catch (DataStoreException e) {
                  AppLog.logError("Exception closing SyncingCollection." + e.getMessage());
                }

                storesById.remove(key);
                refCounts.remove(key);
            } else {
                refCounts.put(key, new Integer(refCountValue - 1));
            }
        }
    }

}
