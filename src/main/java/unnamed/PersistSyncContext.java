/*
 * Keeps one shared sync context in memory and persists it as a single byte-keyed table saved under
 * the key "values" in a record store. Setters change the in-memory fields and mark the context
 * dirty. save() copies the non-null fields into the table and writes it back, while isEmpty() and
 * ensureLoaded() read the table and replace the fields with what it holds. The same cached table
 * also backs get() and reset(), which work on single entries. Callers get the object through
 * getInstance() and hand it back with release(), which closes the store and wakes a waiting
 * getInstance().
 */
package unnamed;

import java.util.Vector;

import javax.microedition.rms.RecordStoreException;

/**
 * Keeps the sync state (client changes, collections, folders, flags and PIM
 * change sets) in a record store.
 */
public final class PersistSyncContext {

    /**
     * Each of these seven fields stays null until set or loaded; null means nothing is held for
     * it, and isEmptyInternal() reports empty only when all seven are null.
     */
    private Vector clientChanges = null;
    private Vector collections = null;
    private Vector folders = null;
    private Boolean forceSync = null;
    private Boolean syncInbox = null;
    private PimChangeSet contactChanges = null;
    private PimChangeSet calendarChanges = null;

    /**
     * Set by every setter and add method and cleared after a successful load or save; while true,
     * isEmpty() skips reading the store so unsaved changes are not overwritten.
     */
    private boolean dirty = false;

    /**
     * Opened lazily by getInstance() or openedStore() and closed only by release().
     */
    private KeyValueStore store;
    /**
     * Cached copy of the persisted table, loaded on first use by get(), reset() or loadContents()
     * and then reused; save() and reset() update it in place before writing it.
     */
    private ByteKeyedTable values;

    private static PersistSyncContext instance = null;
    /**
     * Guards instance creation and is the monitor that release() notifies.
     */
    private static Object lock = new Object();

    private PersistSyncContext() {
    }

    /**
     * When an instance already exists, the caller waits on lock until release() calls notify, then
     * a fresh instance replaces the old one; an interrupt while waiting also yields a fresh one.
     * So release() must come before the next getInstance(), or that call waits until another
     * thread releases.
     */
    public static PersistSyncContext getInstance() {
        if (instance == null) {
            synchronized (lock) {
                instance = new PersistSyncContext();
            }
        } else {
            try {
                synchronized (lock) {
                    lock.wait();
                    instance = new PersistSyncContext();
                }
            } catch (InterruptedException ie) {
                instance = new PersistSyncContext();
            }
        }

        // The store is opened at most once per instance. If opening fails, the error is only
        // logged and the next use of the store tries again.
        if (instance.store == null) {
            try {
                // Uses the same store name as openedStore(), so both paths open the same record
                // store.
                instance.store = new KeyValueStore("86647801cff638a3a716");
            } catch (RecordStoreException e) {
                AppLog.logErrorWithThrowable("Creating new store: 86647801cff638a3a716", e);
            }
        }

        return instance;
    }

    /**
     * Closes the store, drops the instance so the next getInstance() builds a fresh one, and wakes
     * one thread waiting in getInstance(). Unsaved field changes are not written here, so call
     * save() first.
     */
    public static void release() {
        synchronized(lock) {
            if (instance != null && instance.store != null)
                instance.store.close();

            instance = null;
            lock.notify();
        }
    }

    /**
     * Unless there are unsaved changes, reads the store first, so the answer reflects persisted
     * state, not just in-memory changes.
     */
    public final boolean isEmpty() {
        if (!dirty) {
            ensureLoaded();
        }
        return isEmptyInternal();
    }

    /**
     * Looks only at the in-memory fields and never touches the store; loadContents() and save()
     * use it to decide whether the fields hold anything worth keeping.
     */
    public final boolean isEmptyInternal() {
        if (clientChanges != null) {
            return false;
        }
        if (contactChanges != null) {
            return false;
        }
        if (calendarChanges != null) {
            return false;
        }
        if (collections != null) {
            return false;
        }
        if (syncInbox != null) {
            return false;
        }
        if (forceSync != null) {
            return false;
        }
        if (folders != null) {
            return false;
        }
        return true;
    }

    /**
     * Store and decryption errors from the load are only logged and not rethrown, so isEmpty()
     * then answers from whatever the fields hold.
     */
    public final void ensureLoaded() {
        try {
            loadContents();
        } catch (RecordStoreException e) {
            AppLog.logErrorWithThrowable(
                    "Could not initialise PersistSyncContext.", e);
        } catch (CryptoException e) {
            AppLog.logErrorWithThrowable(
                    "Could not initialise PersistSyncContext.", e);
        }
    }

    /**
     * Replaces the whole change set rather than merging it; the value reaches the store only when
     * save() runs.
     */
    public final void setContactChanges(PimChangeSet contactChanges) {
        MethodTrace tracer = new MethodTrace("PersistSyncContext",
                "setContactClientChanges");
        tracer.logEntry();

        try {
            this.contactChanges = contactChanges;
            dirty = true;
        } finally {
            tracer.exit();
        }
    }

    public final PimChangeSet getContactChanges() {
        return contactChanges;
    }

    public final void setCalendarChanges(PimChangeSet calendarChanges) {
        MethodTrace tracer = new MethodTrace("PersistSyncContext",
                "setCalendarClientChanges");
        tracer.logEntry();

        try {
            this.calendarChanges = calendarChanges;
            dirty = true;
        } finally {
            tracer.exit();
        }
    }

    public final PimChangeSet getCalendarChanges() {
        return calendarChanges;
    }

    public final void setClientChanges(Vector clientChanges) {
        MethodTrace tracer = new MethodTrace("PersistSyncContext",
                "setClientChanges");
        tracer.logEntry();

        try {
            this.clientChanges = clientChanges;
            dirty = true;
        } finally {
            tracer.exit();
        }
    }

    public final void setSyncInbox() {
        // This method only ever sets the flag to true; isSyncInbox() reads an unset (null) flag as
        // false.
        syncInbox = new Boolean(true);
        dirty = true;
    }

    public final boolean isSyncInbox() {
        if (syncInbox != null) {
            return syncInbox.booleanValue();
        }

        return false;
    }

    public final void addFolder(IdentifiedRecord folder) {
        MethodTrace tracer = new MethodTrace("PersistSyncContext",
                "addFolder");
        tracer.logEntry();

        try {
            // The folder list is created on first use; repeated calls with the same folder append
            // it again, since the Vector keeps duplicates.
            if (folders == null) {
                folders = new Vector();
            }

            folders.addElement(folder);
            dirty = true;
        } finally {
            tracer.exit();
        }
    }

    public final Vector getFolders() {
        // Returns the live Vector, so a caller that changes it alters the context without marking
        // it dirty.
        return folders;
    }

    public final void setFolders(Vector folders) {
        MethodTrace tracer = new MethodTrace("PersistSyncContext",
                "setFolders");
        tracer.logEntry();

        try {
            this.folders = folders;
            dirty = true;
        } finally {
            tracer.exit();
        }
    }

    /**
     * Works like addFolder(): creates the list on first use, appends, and marks the context dirty.
     */
    public final void addCollection(SyncRecord collection) {
        MethodTrace tracer = new MethodTrace("PersistSyncContext",
                "addCollection");
        tracer.logEntry();

        try {
            if (collections == null) {
                collections = new Vector();
            }

            collections.addElement(collection);
            dirty = true;
        } finally {
            tracer.exit();
        }
    }

    public final Vector getCollections() {
        return collections;
    }

    public final void setCollections(Vector collections) {
        MethodTrace tracer = new MethodTrace("PersistSyncContext",
                "setCollections");
        tracer.logEntry();

        try {
            this.collections = collections;
            dirty = true;
        } finally {
            tracer.exit();
        }
    }

    public final void setForceSync(boolean forceSync) {
        MethodTrace tracer = new MethodTrace("PersistSyncContext",
                "setForceSync");

        tracer.logEntry();
        try {
            // The flag is kept boxed so an unset value (null) stays distinct from false in
            // isEmptyInternal() and saveSubContents().
            this.forceSync = new Boolean(forceSync);
            dirty = true;
        } finally {
            tracer.exit();
        }
    }

    public final boolean isForceSync() {
        if (forceSync != null) {
            return this.forceSync.booleanValue();
        }

        return false;
    }

    /**
     * Reads one entry from the cached table, loading the table on the first call. No stored table,
     * a missing key, or a store, deserialisation or decryption error each give null; errors are
     * only logged.
     */
    public final Object get(byte key) {
        MethodTrace tracer = new MethodTrace("PersistSyncContext", "get");

        if (tracer.isVerbose()) {
            tracer.logProperties(new String[] { "info",
                    String.valueOf(key) });
        }

        tracer.logEntry();
        Object rc = null;

        try {
            if (values == null) {
                values = (ByteKeyedTable)openedStore().load("values");
            }

            // Returning from inside the try still runs the finally block, so the trace exit is
            // logged.
            if (values == null)
                return null;

            rc = values.get(key);
        } catch (RecordStoreException e) {
            AppLog.logWarnWithThrowable("PSC::get", e);
        } catch (SerializationException e) {
            AppLog.logWarnWithThrowable("PSC::get", e);
        } catch (CryptoException e) {
            AppLog.logWarnWithThrowable("PSC::get", e);
        } finally {
            tracer.exit();
        }

        return rc;
    }

    /**
     * Removes one key and writes the table back at once, without touching the in-memory fields or
     * the dirty flag. A failed load reaches the caller as an IllegalArgumentException, while
     * errors while saving are only logged.
     */
    public final void reset(byte key) {
        MethodTrace tracer = new MethodTrace("PersistSyncContext", "reset");

        if (tracer.isVerbose()) {
            tracer
                    .logProperties(new String[] { "info", String.valueOf(key) });
        }

        tracer.logEntry();

        try {
            if (values == null) {
                try {
                    values = (ByteKeyedTable)openedStore().load("values");
                } catch (Exception e) {
                    if (AppLog.isRemoteLogging()) {
                        AppLog.logDebugWithThrowable("Couldn't retrieve store values", e);
                    }
                    throw new IllegalArgumentException("Couldn't retrieve store values");
                }

                if (values == null) {
                    values = new ByteKeyedTable();
                }
            }

            // An empty table is left as it is, so resetting when nothing is stored performs no
            // write.
            if (values.size() > 0) {
                values.remove(key);
                openedStore().save("values", values);
            }
        } catch (RecordStoreException e) {
            AppLog.logWarnWithThrowable("PSC::reset", e);
        } catch (SerializationException e) {
            AppLog.logWarnWithThrowable("PSC::reset", e);
        } catch (CryptoException e) {
            AppLog.logWarnWithThrowable("PSC::reset", e);
        } finally {
            tracer.exit();
        }
    }

    /**
     * Reads the table once per instance, copies keys 1 to 7 into the fields and clears dirty, so
     * any unsaved in-memory changes are replaced. Called by ensureLoaded() and, when remote
     * logging is on, by save().
     */
    private void loadContents() throws RecordStoreException, CryptoException {
        MethodTrace tracer = new MethodTrace("PersistSyncContext",
                "getContents");

        tracer.logEntry();

        try {
            if (values == null) {
                try {
                    values = (ByteKeyedTable)openedStore().load("values");
                } catch (Exception e) {
                    if (AppLog.isRemoteLogging()) {
                        AppLog.logDebugWithThrowable(
                                "Couldn't retrieve stores values", e);
                        throw new IllegalArgumentException(
                                "Couldn't retrieve store values");
                    }
                }
            }

            // A store with no "values" entry gives null; an empty table here means the steps below
            // need no null checks.
            if (values == null) {
                values = new ByteKeyedTable();
            }


            // With an empty table the fields keep their current values instead of being reset to
            // null.
            if (values.size() > 0) {
                loadSubContents(values);
            }

            dirty = false;

            // If none of keys 1 to 7 held a value yet the table has entries, the table is replaced
            // by an empty one and saved, which also drops keys read by get(). Example: a table
            // holding only key 9 is wiped here.
            if (isEmptyInternal() && values.size() > 0) {
                values = new ByteKeyedTable();
                try {
                    openedStore().save("values", values);
                } catch (SerializationException e) {
                    AppLog.logWarnWithThrowable(
                            "Updating persistSyncContext store", e);
                }
            }

            // Remote logging only: reports an empty store and a summary of the loaded state.
            if (AppLog.isRemoteLogging()) {
                if (values.size() == 0) {
                    AppLog.sendRemoteSystemMessage(
                            "PersistSyncContext is empty.");
                }
                AppLog.sendRemoteSystemMessage("Got: " + toString());
            }
        } finally {
            tracer.exit();
        }
    }

    /* Keys: 1 client changes, 2 collections, 3 force sync, 4 folders,
       5 sync inbox, 6 contact changes, 7 calendar changes */
    private void loadSubContents(ByteKeyedTable table) {
        MethodTrace tracer = new MethodTrace("PersistSyncContext",
                "getSubContents");
        tracer.logEntry();

        try {
            clientChanges = (Vector) table.get((byte) 1);
            collections = (Vector) table.get((byte) 2);
            folders = (Vector) table.get((byte) 4);
            syncInbox = (Boolean) table.get((byte) 5);
            forceSync = (Boolean) table.get((byte) 3);
            contactChanges = (PimChangeSet) table.get((byte) 6);
            calendarChanges = (PimChangeSet) table.get((byte) 7);
        } finally {
            tracer.exit();
        }
    }

    /**
     * Puts only non-null fields into the table, using the same keys as loadSubContents(); a null
     * field leaves any earlier entry under its key in place.
     */
    private void saveSubContents(ByteKeyedTable table) {
        MethodTrace tracer = new MethodTrace("PersistSyncContext",
                "saveSubContents");
        tracer.logEntry();

        try {
            if (clientChanges != null) {
                table.put((byte) 1, clientChanges);
            }
            if (collections != null) {
                table.put((byte) 2, collections);
            }
            if (folders != null) {
                table.put((byte) 4, folders);
            }
            if (syncInbox != null) {
                table.put((byte) 5, syncInbox);
            }
            if (forceSync != null) {
                table.put((byte) 3, forceSync);
            }
            if (contactChanges != null) {
                table.put((byte) 6, contactChanges);
            }
            if (calendarChanges != null) {
                table.put((byte) 7, calendarChanges);
            }
        } finally {
            tracer.exit();
        }
    }

    /**
     * Does nothing unless something changed since the last load or save. Writes the whole table,
     * entries under other keys included, then clears dirty; on failure the error is logged and
     * dirty stays set, so a later save() tries again.
     */
    public final void save() {
        MethodTrace tracer = new MethodTrace("PersistSyncContext",
                "saveContents");

        tracer.logEntry();

        try {
            if (!dirty) {
                return;
            }

            try {
                if (values == null) {
                    values = new ByteKeyedTable();
                }
                // When every field is null nothing is merged, but the existing table is still
                // written.
                if (!isEmptyInternal()) {
                    saveSubContents(values);
                }
                openedStore().save("values", values);

                dirty = false;

                if (AppLog.isRemoteLogging()) {
                    // Re-reads the store only to log what was persisted; this also replaces the
                    // fields with the table's values.
                    loadContents();
                    AppLog.logDebug("Set: " + toString());
                }
            } catch (RecordStoreException e) {
                AppLog.logWarnWithThrowable(
                        "Opening persistSyncContext store", e);
            } catch (SerializationException e) {
                AppLog.logWarnWithThrowable(
                        "Updating persistSyncContext store", e);
            } catch (CryptoException e) {
                AppLog.logWarnWithThrowable(
                        "Updating persistSyncContext store", e);
            }
        } finally {
            tracer.exit();
        }
    }

    /**
     * Builds a one-line debug summary for remote logging: collections and folders print names
     * only, change sets print their own summaries, and client changes print every element.
     */
    public final String toString() {
        StringBuffer result = new StringBuffer();
        String clientChangesStr = null;

        if (clientChanges != null) {
            clientChangesStr = describe(", client changes ("
                    + clientChanges.size() + "): ", clientChanges);
        } else {
            clientChangesStr = ", client changes: null";
        }

        result.append("collections: ");
        if (collections != null) {
            for (int i = 0; i < collections.size(); ++i) {
                result.append(((SyncRecord)collections.elementAt(i)).getName()
                        + ", ");
            }
        } else {
            result.append("null");
        }

        result.append("folders: ");
        if (folders != null) {
            for (int i = 0; i < folders.size(); ++i) {
                result.append(((IdentifiedRecord)folders.elementAt(i)).name
                        + ", ");
            }
        } else {
            result.append("null");
        }

        if (contactChanges != null) {
            result.append(", contact changes ("
                    + contactChanges.toString() + ")");
        } else {
            result.append(", contact changes (null)");
        }

        if (calendarChanges != null) {
            result.append(", calendar changes ("
                    + calendarChanges.toString() + ")");
        } else {
            result.append(", calendar changes (null)");
        }

        // The flags are appended after the change sets, and the client changes text, built first,
        // goes last.
        return result.toString() + ", syncInbox: " + syncInbox
               + ", forceSync: " + forceSync + clientChangesStr;
    }

    /**
     * Unlike getInstance(), a failure to open is thrown to the caller rather than logged.
     */
    private KeyValueStore openedStore() throws RecordStoreException {
        if (store == null) {
            store = new KeyValueStore("86647801cff638a3a716");
        }
        return store;
    }

    /**
     * Appends each element's string form with a trailing ", " after the prefix; a null Vector
     * gives the prefix plus "null". Example: prefix "x: " with elements a and b gives "x: a, b, ".
     */
    private static String describe(String name, Vector items) {
        if (items == null) {
            return name + "null";
        }
        StringBuffer result = new StringBuffer();

        for (int i = 0; i < items.size(); ++i) {
            result.append(items.elementAt(i) + ", ");
        }
        return name + result.toString();
    }
}
