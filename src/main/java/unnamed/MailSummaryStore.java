package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * A utility class for storing and retrieving summaries of messages to the device
 * storage. The summaries are stored as a serialized list in a single RecordStore record.
 */
public final class MailSummaryStore {

    /** The maximum number of messages that will be stored. */
    private int maxMessages = 0;

    /**
     * Flag indicating if this store is open or not. Store must be open to
     * perform any other operation.
     */
    private boolean isStoreOpen = false;

    /** The name of the RecordStore. */
    private String name = null;

    /** The record id holding the message list. */
    private int recordId = -1;

    /** The object used for synchronized access to the list. */
    private Object listLock = null;

    /** The object used for synchronized access to the cache. */
    private Object cacheLock = null;

    /** The last list of messages saved to the store. */
    private Vector cache = null;

    /**
     * This is null whenever the store is closed, and getMessages then falls back to an empty list.
     */
    private RecordStore recordStore = null;
    
    /**
     * Public constructor.
     *
     * @param storeName
     *                   The name of the RecordStore to be used.
     * @param maxCount
     *                   The maximum number of messages to be stored.
     * @exception NullPointerException
     *                        if storeName is null.
     */
    public MailSummaryStore(String storeName, int maxCount) {
        // maxCount is applied only on saves that check store size, that is, from addMessages and
        // updateMessages. Removals never truncate.
        if (storeName == null) {
            throw new NullPointerException("Message store name cannot be null");
        }

        name = storeName;
        maxMessages = maxCount;
        listLock = new Object();
        cacheLock = new Object();
    }

    /**
     * Opens the RecordStore.
     */
    public final void open() throws RecordStoreException {
        if (isStoreOpen) {
            throw new IllegalStateException("store is already open.");
        }

        // The store is created if it is missing. It counts as open from here on, even if the
        // record-id lookup below throws.
        recordStore = RecordStore.openRecordStore(name, true);
        isStoreOpen = true;

        // initialise the record id
        try {
            // Serialization and decryption errors are only logged. The id then falls back to 1,
            // the first id a RecordStore hands out.
            recordId = ensureRecordId();
        } catch (SerializationException e) {
            AppLog.logErrorWithThrowable("Exception getting record ID for mail summary", e);
        } catch (CryptoException e) {
            AppLog.logErrorWithThrowable("Decryption error getting record ID for mail summary", e);
        }
        if (recordId == -1) {
            recordId = 1;
        }
    }

    /**
     * Closes the store.
     * @exception IllegalStateException if the store is not open.
     */
    public final void close() {
        if (!isStoreOpen) {
            throw new IllegalStateException("store is not open.");
        }

        if (recordStore != null) {
            try {
                // Close errors are ignored so the store is always marked closed.
                recordStore.closeRecordStore();
            } catch (RecordStoreException e) {
            }
        }

        recordStore = null;
        cache = null;
        isStoreOpen = false;
    }

    /**
     * Gets the size of the RecordStore.
     * @return The total size of the RecordStore or 0 on a RecordStore error.
     */
    public final int getSize() {
        try {
            return recordStore.getSize();
        } catch (RecordStoreException e) {
            return 0;
        }
    }

    /**
     * Method to query if this store is currently open.
     *
     * @return {@code true} if this store is currently open, and {@code false} if not
     *         currently open.
     */
    public final boolean isOpen() {
        return isStoreOpen;
    }

    /**
     * Add message summaries to this store. The stored list may be truncated
     * to the maximum number of messages.
     * @param items The new items to add.
     * @param listener Told the uid of each message dropped by truncation, may be null.
     */
    public final void addMessages(Vector items, IntSink listener)
            throws RecordStoreException, SerializationException, CryptoException {
        // The stored list is kept in date order. New items are sorted and then merged into it, and
        // the merged list may be cut to maxMessages by dropping entries from its end.
        MessageDateComparator comparator = new MessageDateComparator();

        // sort the new items by their date attribute
        Vector newItems = MergeSort.mergeSort(items, comparator);

        // listLock makes each read, change and save a single step, so two writers cannot
        // interleave.
        synchronized (listLock) {
            // get the current store of messages
            Vector oldItems = getMessages();

            // merge the now ordered new items into the stored items, maintaining the order
            Vector newList = MergeSort.merge(newItems, oldItems, comparator);
            saveMessages(newList, true, listener);
        }
    }

    /**
     * Remove the message summaries that match the given items by date.
     * @param items the messages to remove.
     */
    public final void removeMessages(Vector items)
            throws RecordStoreException, SerializationException, CryptoException {
        // Make sure the messages are sorted by date
        MessageDateComparator comparator = new MessageDateComparator();
        Vector updateItems = MergeSort.mergeSort(items, comparator);

        synchronized (listLock) {
            // Get the current summary of messages
            Vector oldItems = getMessages();

            // This is a two-pointer walk over both date-ordered lists. It relies on the comparator
            // returning exactly -1, 0 or 1, and any other value throws. On a match only i moves
            // on, because the removal shifts the next stored item into slot j. Matching is by date
            // alone. Example: new dates 5 and 9 against stored 3, 5, 7, 9 leave 3 and 7.
            int i = 0;
            int j = 0;
            while (i < updateItems.size() && j < oldItems.size()) {
                SyncItem newMsg = (SyncItem)updateItems.elementAt(i);
                SyncItem oldMsg = (SyncItem)oldItems.elementAt(j);

                // Compare the items by date
                switch (comparator.compare(newMsg, oldMsg)) {

                case 1:
                    // We've gone past oldItem.
                    j++;
                    break;
                case -1:
                    // We haven't got to oldItem yet.
                    i++;
                    break;
                case 0:
                    // These are the same item, remove.
                    oldItems.removeElementAt(j);
                    i++;
                    break;
                default:
                    AppLog.logError("The comparator returned an unrecognised value.");
                    throw new IllegalStateException("The comparator returned an unrecognised value.");
                }
            }

            // save the rebuilt list
            saveMessages(oldItems, false, null);
        }
    }

    /**
     * Remove the message summaries whose uids are in the given array.
     *
     * @param uids uids of the messages to delete.
     */
    public final void removeMessagesById(int[] uids)
            throws RecordStoreException, SerializationException, CryptoException {
        // Walking from the end means a removal never shifts an entry not yet visited. The scan
        // stops once as many entries have been removed as there are uids. Nothing is saved if none
        // matched.
        synchronized (listLock) {
            // get the current summary of messages
            Vector oldItems = getMessages();
            SyncItem oldItem = null;
            int removed = 0;
            int total = uids.length;

            // work backwards, so we can short-cut
            for (int i = oldItems.size() - 1; i > -1; i--) {
                oldItem = (SyncItem)oldItems.elementAt(i);
                int oldUid = oldItem.getRecurrence();

                for (int j = 0; j < total; j++) {
                    if (oldUid == uids[j]) {
                        oldItems.removeElementAt(i);
                        removed++;
                        break;
                    }
                }

                if (removed == total) {
                    break;
                }
            }

            // check if we found any to remove
            if (removed > 0) {
                // save the rebuilt list
                saveMessages(oldItems, false, null);
            }
        }
    }

    /**
     * Update a list of message summaries. The list is only saved if any summary changed.
     *
     * @param items The new items to update.
     * @param listeners Told the uid of each message dropped by truncation, may be null.
     */
    public final void updateMessages(Vector items, IntSink listeners)
            throws RecordStoreException, SerializationException, CryptoException {
        MethodTrace trace = new MethodTrace("MailSummaryStore", "update");
        trace.logEntry();

        if (trace.isVerbose()) {
            Vector properties = new Vector();
            properties.addElement("messageUpdates");
            properties.addElement(String.valueOf(items.size()));
            trace.logPropertyList(properties);
        }

        try {
            // Make sure the messages are sorted by date
            MessageDateComparator comparator = new MessageDateComparator();
            Vector updateItems = MergeSort.mergeSort(items, comparator);

            synchronized (listLock) {
                // Get the current summary of messages
                Vector oldItems = getMessages();

                // We'll only save the list again, if we make any changes.
                boolean changes = false;

                int i = 0;
                int j = 0;
                while (i < updateItems.size() && j < oldItems.size()) {
                    SyncItem newItem = (SyncItem)updateItems.elementAt(i);
                    ToDoItem oldItem = (ToDoItem)oldItems.elementAt(j);

                    // Compare the items by date
                    switch (comparator.compare(newItem, oldItem)) {
                    case 1:
                        // We've gone past oldItem.
                        j++;
                        break;
                    case -1:
                        // We haven't got to oldItem yet.
                        i++;
                        break;
                    case 0:
                        // Ok, we have two items to compare.
                        ToDoItem item = null;
                        if (newItem instanceof ToDoItem) {
                            item = (ToDoItem)newItem;
                        } else {
                            item = new ToDoItem((BaseMessage)newItem);
                        }
                        
                        // Replace the stored item if it differs.
                        if (!item.isSameAs(oldItem)) {
                            // Set the update
                            oldItems.setElementAt(item, j);
                            changes = true;
                        }
                        i++;
                        break;
                    default:
                        AppLog.logError("The comparator returned an unrecognised value.");
                        throw new IllegalStateException("The comparator returned an unrecognised value.");
                    }
                }

                if (changes) {
                    saveMessages(oldItems, true, listeners);
                }
            }
        } finally {
            trace.exit();
        }
    }

    /**
     * Update the flags for the list of given summary message uids. A null flag or a
     * colour of -1 is not set.
     * @param uids the array uids of the summaries to update.
     * @param flags the new flag settings.
     * @param colours the new colour settings.
     * @return The updated summaries.
     */
    public final Vector updateMessageFlags(int[] uids, Boolean[] flags, short[] colours)
            throws RecordStoreException, SerializationException, CryptoException {
        // flags and colours are read at the index of the matching uid, so both arrays must be at
        // least as long as uids. The returned entries are the stored objects themselves, changed
        // in place. The list is saved even when nothing matched.
        Vector update = new Vector();
        SyncItem oldItem = null;
        int matched = 0;
        int total = uids.length;

        synchronized (listLock) {
            Vector oldItems = getMessages();
            int oldSize = oldItems.size();
            for (int i = 0; i < oldSize; i++) {
                oldItem = (SyncItem)oldItems.elementAt(i);
                int oldUid = oldItem.getRecurrence();

                for (int j = 0; j < total; j++) {
                    if (oldUid == uids[j]) {
                        if (flags[j] != null) {
                            oldItem.setFlag(1, flags[j]);
                        }
                        if (colours[j] != -1) {
                            oldItem.setFlags(colours[j]);
                        }
                        update.addElement(oldItem);
                        matched++;
                        break;
                    }
                }

                if (matched == total) {
                    break;
                }
            }

            // save the rebuilt list
            saveMessages(oldItems, false, null);
            return update;
        }
    }

    /**
     * Get all the messages in this store.
     * @return A Vector of message summaries.
     */
    public final Vector getMessages()
            throws RecordStoreException, SerializationException, CryptoException {

        // This is a double-checked read under cacheLock. Only saveMessages fills the cache, so
        // until the first save every call reads and decodes the record again. A cached list is
        // returned as is, and the methods here change it in place before saving.
        if (cache == null) {
            synchronized(cacheLock) {
                if (cache == null) {
                    if (recordStore != null) {
                        // RecordStore.getRecord gives null for a record with no data, and that
                        // case is treated as an empty list.
                        byte[] bytes = recordStore.getRecord(ensureRecordId());
                        if (bytes != null) {

                            // Now deserialize the list
                            try {
                                byte[] unencryptedBytes = Serializer.decode(bytes);
                                // When decode hands back the same array, the record is taken to be
                                // in the unencoded format and is read with readVector.
                                if (unencryptedBytes == bytes) {
                                    // The old, unencoded format.
                                    return Serializer.readVector(new DataInputStream(new ByteArrayInputStream(bytes)));
                                } else {
                                    return (Vector)Serializer.fromBytes(unencryptedBytes);
                                }
                            } catch (SerializationException e) {
                                AppLog.logDebug("MailSummaryStore deserializing problem: " + recordId);
                                throw e;
                            }
                        } else {
                            AppLog.logWarn("Message list for " + name + " not in store");
                            return new Vector();
                        }
                    } else {
                        AppLog.logError("The Store was already closed when trying to retrieve message");
                        return new Vector();
                    }
                }
            }
        }

        return cache;
    }

    /**
     * Destroys the store. You must be sure that the store is not in use.
     */
    public final void destroy() throws RecordStoreException {
        // Make sure the RecordStore is closed.
        close();
        recordId = -1;

        try {
            // close throws IllegalStateException if the store is not open. A store that is already
            // gone counts as deleted.
            RecordStore.deleteRecordStore(name);
        } catch (RecordStoreNotFoundException e) {
            // if its not found, then its deleted.
        }
    }

    /**
     * Returns the record ID of the record in the store. If no record has been
     * created yet, then one is.
     */
    private int ensureRecordId() throws RecordStoreException, SerializationException, CryptoException {

        // The store holds a single record. The first existing record is used; otherwise an empty,
        // encoded list is added. A second record in the store throws IllegalStateException.
        if (recordId == -1) {
            RecordEnumeration renum = null;

            // check there is a record
            renum = recordStore.enumerateRecords(null, null, false);
            try {
                if (renum.hasNextElement()) {
                    recordId = renum.nextRecordId();
                } else {
                    // create an empty one
                    byte[] bytes = Serializer.toBytes(new Vector());
                    bytes = Serializer.encode(bytes, CipherUtil.isEnabled());
                    recordId = recordStore.addRecord(bytes, 0, bytes.length);
                }

                // safety net
                if ((renum != null) && renum.hasNextElement()) {
                    throw new IllegalStateException("There are more records than expected");
                }
            } finally {
                renum.destroy();
            }
        }

        return recordId;
    }

    private void saveMessages(Vector items, boolean checkStoreSize, IntSink listeners)
            throws RecordStoreException, SerializationException, CryptoException {
        // convert the list of messages to a byte array
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);

        if (checkStoreSize) {
            // check if we need to truncate the list
            if (items.size() > maxMessages) {
                // Truncation works on the caller's vector itself, removing from the end, and
                // reports the uid of each dropped entry.
                for (int i = items.size() - 1; i >= maxMessages; i--) {
                    SyncItem item = (SyncItem)items.elementAt(i);
                    items.removeElementAt(i);
                    if (listeners != null) {
                        listeners.accept(item.getRecurrence());
                    }
                }
            }

            // check if the messages fit into the record store
            int recordId = ensureRecordId();
            // The record is replaced, so its current size counts as free space. Example: a
            // 2000-byte record with 500 bytes free gives 2500.
            int available = recordStore.getRecordSize(recordId)
                        + recordStore.getSizeAvailable();

            // count how many messages will fit in the available space
            int maxSets = countFittingMessages(items, available);

            if (maxSets < items.size()) {
                AppLog.logWarn("There is not enough room to store the last " + (items.size() - maxSets) + " messages");
                
                // Create a new list of messages
                Vector newItems = new Vector();

                // copy the messages that fit
                for (int i = 0; i < maxSets; i++) {
                    newItems.addElement(items.elementAt(i));
                }

                Serializer.writeObject((Object) newItems, dos);
                items = newItems;

            } else {
                // Write all messages out
                Serializer.writeObject((Object) items, dos);
            }
        } else {
            Serializer.writeObject((Object) items, dos);
        }

        // write the data to the store
        byte[] bytes = baos.toByteArray();
        bytes = Serializer.encode(bytes, CipherUtil.isEnabled());
        // Encryption is applied according to the setting at the moment of each save.
        recordStore.setRecord(ensureRecordId(), bytes, 0, bytes.length);

        // and keep in memory
        cache = items;
    }

    /**
     * Counts how many message summaries will fit in the passed space.
     * @param items Vector of message summaries.
     * @param space int the space available.
     * @return int The total number of messages which will fit in the space.
     */
    private static int countFittingMessages(Vector items, int space) throws SerializationException {
        // The count starts at 4 bytes for the stored count and adds each entry's serialized size.
        // It stops at the first entry that would overflow, even if later entries are smaller.
        // Example: space 100 with sizes 40, 50 and 10 gives 2, because 94 plus 10 is 104.
        StreamSerializable ms = null;
        byte[] bytes = null;
        int total = 0;
        int size = 4; // allow for size of count record in store

        Enumeration enumeration = items.elements();

        while (enumeration.hasMoreElements()) {
            ms = (StreamSerializable)enumeration.nextElement();
            bytes = Serializer.toBytes(ms);

            if ((size + bytes.length) > space) {
                break;
            }

            total++;
            size += bytes.length;
        }

        return total;
    }

}
