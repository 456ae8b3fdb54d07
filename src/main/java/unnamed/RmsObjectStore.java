/*
 * Stores each byte value under a serverId in its own RMS record store holding exactly one record.
 * A ByteHashtableStore maps each serverId to its store name, and a GenericKeyStore holds the next
 * file number. saveRecord creates a new store through add when the id is unknown, and otherwise
 * overwrites the single record. loadRecord and delete resolve the store name through the map
 * first. Lookups and changes hold lock, which nested calls such as saveRecord into hasRecord and
 * add re-enter on the same thread. Failures surface as ObjectStoreException, thrown unchecked
 * through rethrow where the signature declares nothing.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class RmsObjectStore implements KeyedRecordStore {

    /**
     * Maps serverId to the bytes of the name of the store holding its value; the map is named
     * after mapId, so each instance has its own map.
     */
    private ByteHashtableStore map;

    /**
     * Part of the map's name and of every store name, which keeps instances with different ids
     * apart.
     */
    private int mapId;

    /**
     * Its key is the decimal text of the next file number, parsed and rewritten by add.
     */
    private GenericKeyStore idCounter;

    private String name;

    private Object lock = new Object();

    public RmsObjectStore(String name, int mapId) {
        this.name = name;
        this.mapId = mapId;
        this.map = new ByteHashtableStore("S2FMap" + mapId);
        this.idCounter = new GenericKeyStore(mapId + "nextId");
    }

    /**
     * Only the map is opened here; value stores are opened and closed around each access.
     */
    public final void open() throws DataStoreException {
        MethodTrace trace = new MethodTrace("DistributedRMSObjectStore", "open");
        trace.logEntry();

        try {
            this.map.open();
        } finally {
            // exit runs even when opening fails, pairing with logEntry.
            trace.exit();
        }

    }

    public final void flush() {
    }

    public final void release() {
    }

    public final void delete(String serverId) {
        try {
            MethodTrace trace = new MethodTrace("DistributedRMSObjectStore", "delete");
            trace.logEntry();
            if (trace.isVerbose()) {
                Vector properties = new Vector();
                properties.addElement("serverId");
                properties.addElement(serverId);
                trace.logPropertyList(properties);
            }

            try {
                synchronized (this.lock) {
                    byte[] fileNameBytes;
                    // An unknown id logs the full dump from toString before failing.
                    if ((fileNameBytes = this.map.loadRecord(serverId)) == null) {
                        AppLog.logDebug(this.toString());
                        throw new ObjectStoreException("ServerId: " + serverId + ", not stored and cannot be deleted.");
                    }

                    // Decoded with the platform default charset, matching getBytes in add.
                    String fileName = new String(fileNameBytes);
                    try {
                        // The value store is deleted before the map entry, so if deletion fails
                        // the mapping stays and a retry still finds the name.
                        RecordStore.deleteRecordStore(fileName);
                        this.map.delete(serverId);
                    } catch (RecordStoreException e) {
                        throw new ObjectStoreException("DRMSOS::delete:" + e.getClass().getName() + ", message: " + e.getMessage());
                    }
                }
            } finally {
                trace.exit();
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    private String createFileName(int nextId) throws ObjectStoreException {
        MethodTrace trace = new MethodTrace("DistributedRMSObjectStore", "createFileName");
        trace.logEntry();
        if (trace.isVerbose()) {
            Vector properties = new Vector();
            properties.addElement("nextId");
            properties.addElement(String.valueOf(nextId));
            trace.logPropertyList(properties);
        }

        try {
            // For name "inbox", mapId 7 and nextId 255 the result is "inbox:7:ff", which is 10
            // characters. A name of 32 characters or more is rejected with an empty message, which
            // add catches.
            String fileName;
            // record store names are limited in length
            if ((fileName = this.name + ":" + String.valueOf(this.mapId) + ":" + Integer.toHexString(nextId)).length() >= 32) {
                throw new ObjectStoreException("");
            }
            return fileName;
        } finally {
            trace.exit();
        }
    }

    /**
     * Only the map is closed; the id counter is left as it is.
     */
    public final void close() {
        (new MethodTrace("DistributedRMSObjectStore", "close")).logEntry();
        this.map.close();
    }

    public final void destroy() {
        MethodTrace trace = new MethodTrace("DistributedRMSObjectStore", "destroy");
        trace.logEntry();

        try {
            synchronized (this.lock) {
                // Deletes each mapped store, then the map and the counter. The first
                // RecordStoreException stops the loop, skips those later steps and is only logged.
                Enumeration names = this.map.enumerateNames();

                while (names.hasMoreElements()) {
                    String serverId = (String) names.nextElement();
                    RecordStore.deleteRecordStore(new String(this.map.loadRecord(serverId)));
                }

                this.map.destroy();
                this.idCounter.destroy();
            }
        } catch (RecordStoreException e) {
            AppLog.logErrorWithThrowable("DistributedRMSObjectStore::destroy", e);
        } finally {
            trace.exit();
        }
    }

    public final boolean hasRecord(String serverId) {
        MethodTrace trace = new MethodTrace("DistributedRMSObjectStore", "contains");
        trace.logEntry();

        boolean contains;
        try {
            synchronized (this.lock) {
                // Checks the map only; the value store itself is not opened.
                contains = this.map.hasRecord(serverId);
            }
        } finally {
            trace.exit();
        }
        return contains;
    }

    private Enumeration enumerateNames() {
        MethodTrace trace = new MethodTrace("DistributedRMSObjectStore", "enumerateNames");
        trace.logEntry();

        Enumeration names;
        try {
            synchronized (this.lock) {
                // The enumeration is returned and walked after this lock block ends.
                names = this.map.enumerateNames();
            }
        } finally {
            trace.exit();
        }
        return names;
    }

    public final int getNumRecords() {
        MethodTrace trace = new MethodTrace("DistributedRMSObjectStore", "getNumRecords");
        trace.logEntry();

        int numRecords;
        try {
            synchronized (this.lock) {
                numRecords = this.map.getNumRecords();
            }
        } finally {
            trace.exit();
        }
        return numRecords;
    }

    public final byte[] loadRecord(String serverId) {
        try {
            MethodTrace trace = new MethodTrace("DistributedRMSObjectStore", "retrieve");
            trace.logEntry();
            if (trace.isVerbose()) {
                Vector properties = new Vector();
                properties.addElement("serverId");
                properties.addElement(serverId);
                trace.logPropertyList(properties);
            }

            byte[] data;
            try {
                synchronized (this.lock) {
                    byte[] fileNameBytes;
                    // An unknown id fails before any value store is touched.
                    if ((fileNameBytes = this.map.loadRecord(serverId)) == null) {
                        AppLog.logDebug(this.toString());
                        throw new ObjectStoreException("ServerId: " + serverId + ", not in map.");
                    }

                    String fileName = new String(fileNameBytes);
                    RecordStore store = null;

                    try {
                        // Opening with create set to true means a missing value store is created
                        // empty here, then rejected by the count check because it has 0 records.
                        if ((store = RecordStore.openRecordStore(fileName, true)).getNumRecords() != 1) {
                            if (AppLog.isRemoteLogging()) {
                                AppLog.logDebug("data: " + this.map.toString());
                            }

                            throw new ObjectStoreException("Could not retrieve serverId: " + serverId);
                        }
                        // The store holds one record, so the first one enumerated is the value.
                        data = store.enumerateRecords(null, null, false).nextRecord();
                    } catch (RecordStoreException e) {
                        throw new ObjectStoreException("Retrieve. " + e.getClass().getName() + ", message: " + e.getMessage());
                    } finally {
                        if (store != null) {
                            try {
                                store.closeRecordStore();
                            } catch (RecordStoreException e) {
                                throw new ObjectStoreException("DRMSOS::retrieve:" + e.getClass().getName() + ", message: " + e.getMessage());
                            }
                        }
                    }
                }
            } finally {
                trace.exit();
            }
            return data;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public final boolean saveRecord(String serverId, byte[] data) {
        try {
            MethodTrace trace = new MethodTrace("DistributedRMSObjectStore", "update");
            trace.logEntry();
            if (trace.isVerbose()) {
                Vector properties = new Vector();
                properties.addElement("serverId");
                properties.addElement(serverId);
                trace.logPropertyList(properties);
            }

            try {
                synchronized (this.lock) {
                    // Unknown ids go to add; hasRecord re-enters lock on this same thread.
                    if (!this.hasRecord(serverId)) {
                        this.add(serverId, data);
                        return true;
                    }

                    byte[] fileNameBytes;
                    if ((fileNameBytes = this.map.loadRecord(serverId)) == null) {
                        AppLog.logDebug(this.toString());
                        throw new ObjectStoreException("ServerId: " + serverId + ", not stored and cannot be deleted.");
                    }

                    RecordStore store = null;

                    try {
                        if ((store = RecordStore.openRecordStore(new String(fileNameBytes), true)).getNumRecords() != 1) {
                            throw new ObjectStoreException("Could not update serverId: " + serverId);
                        }

                        // the single record of the store is the last one added
                        int recordId = store.getNextRecordID();
                        // For example, a next ID of 5 gives record 4. This holds because add
                        // writes one record into a new, empty store and this method only
                        // overwrites it.
                        recordId--;
                        // The new value must be smaller than the store's current size plus its
                        // free space. For example, 100 used and 400 free accepts up to 499 bytes.
                        if (data.length >= store.getSize() + store.getSizeAvailable()) {
                            throw new ObjectStoreException("Unable to store the full value as it is too big for the recordstore.");
                        }
                        // setRecord replaces the record in place, so the store keeps exactly one
                        // record.
                        store.setRecord(recordId, data, 0, data.length);
                    } catch (RecordStoreException e) {
                        throw new ObjectStoreException("Update. " + e.getClass().getName() + ", message: " + e.getMessage());
                    } finally {
                        if (store != null) {
                            try {
                                store.closeRecordStore();
                            } catch (RecordStoreException e) {
                                throw new ObjectStoreException("DRMSOS::update:" + e.getClass().getName() + ", message: " + e.getMessage());
                            }
                        }
                    }
                }
            } finally {
                trace.exit();
            }
            return true;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Allocates a file number, maps serverId to the new store name, then writes data as the
     * store's only record. The map entry is added once the store is found to be new, so a later
     * failure leaves the mapping in place.
     */
    private void add(String serverId, byte[] data) throws DataStoreException {
        MethodTrace trace = new MethodTrace("DistributedRMSObjectStore", "add");
        trace.logEntry();
        if (trace.isVerbose()) {
            Vector properties = new Vector();
            properties.addElement("serverId");
            properties.addElement(serverId);
            trace.logPropertyList(properties);
        }

        try {
            synchronized (this.lock) {
                int nextId = Integer.parseInt(this.idCounter.getKey());
                RecordStore store = null;
                String fileName;
                try {
                    fileName = this.createFileName(nextId);
                } catch (ObjectStoreException e) {
                    // the name grew too long, so numbering starts again at zero
                    nextId = 0;
                    // If even the name for file number zero is too long, this second exception
                    // propagates.
                    fileName = this.createFileName(0);
                }

                try {
                    store = RecordStore.openRecordStore(fileName, true);
                    nextId++;
                    // The counter is advanced and saved before the emptiness check. A name that
                    // turns out to be in use therefore still consumes its number, and the next add
                    // tries the following one.
                    this.idCounter.setKey(String.valueOf(nextId));
                    if (store.getNumRecords() != 0) {
                        // After numbering restarts at zero, an older store may still hold a value.
                        // For example, with counter 0 and the store for number 0 occupied, this
                        // throws and leaves the counter at 1.
                        throw new ObjectStoreException("Only one message per record store");
                    }

                    // The value comes first and the key second in this call.
                    this.map.add(fileName.getBytes(), serverId);
                    if (AppLog.isRemoteLogging()) {
                        AppLog.sendRemoteSystemMessage("serverId: " + serverId + ", fileName: " + fileName);
                    }

                    if (data.length > store.getSizeAvailable()) {
                        throw new ObjectStoreException("Unable to store the full value as it is too big for the recordstore.");
                    }
                    store.addRecord(data, 0, data.length);
                } catch (RecordStoreException e) {
                    throw new ObjectStoreException("DRMSOS::add:" + e.getClass().getName() + ", message: " + e.getMessage());
                } finally {
                    if (store != null) {
                        try {
                            store.closeRecordStore();
                        } catch (RecordStoreException e) {
                            throw new ObjectStoreException("DRMSOS::add:" + e.getClass().getName() + ", message: " + e.getMessage());
                        }
                    }
                }
            }
        } finally {
            trace.exit();
        }
    }

    /**
     * Dumps the map, then each serverId with its store name and decoded message. Every entry is
     * loaded and deserialised, and this runs while lock is held on the error paths of delete,
     * loadRecord and saveRecord.
     */
    public final String toString() {
        StringBuffer buffer;
        (buffer = new StringBuffer()).append("serverIdToFilenameMapping:" + this.map.toString() + ":");

        try {
            // never taken; lets the compiler accept the catch of the undeclared exception
            if (false) {
                throw (ObjectStoreException) null;
            }
            synchronized (this.lock) {
                Enumeration names = this.enumerateNames();

                while (names.hasMoreElements()) {
                    String serverId = (String) names.nextElement();
                    byte[] fileNameBytes;
                    if ((fileNameBytes = this.map.loadRecord(serverId)) != null) {
                        String fileName = new String(fileNameBytes);
                        buffer.append(serverId + "->" + fileName + "->");

                        try {
                            // never taken; lets the compiler accept the catch of the undeclared exception
                            if (false) {
                                throw (RecordSerializationException) null;
                            }
                            // loadRecord re-enters lock and reopens the value store for each
                            // entry.
                            buffer.append(((BaseMessage) RecordSerializer.fromBytes(this.loadRecord(serverId))).toString());
                        } catch (RecordSerializationException e) {
                            buffer.append("Couldn't deserialise message: " + serverId);
                        }
                    } else {
                        buffer.append("Could not find serverId: " + serverId);
                    }

                    buffer.append("|");
                }
            }
        } catch (ObjectStoreException e) {
            // A failing loadRecord ends the walk, but the text gathered so far is still returned.
            AppLog.logError("toString." + e);
        }

        return buffer.toString();
    }

    /** Throws the given exception without declaring it. */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The erased cast lets any Throwable, including ObjectStoreException, leave unchanged
        // without a throws clause.
        throw (T) thrown;
    }
}
