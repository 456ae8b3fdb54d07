package unnamed;

/**
 * Holds records sorted by key (first element). Each record's second element is the key as stored:
 * the full key for record 0, and a prefixDelta against the previous key for the others. entryCount
 * must equal entries.length, and size() checks this.
 */
public abstract class ListBase implements CacheEntry {
    public BufferTriple[] entries = new BufferTriple[0];

    public int entryCount;

    public int dataSize;

    public boolean dirty;

    public BTree context;

    public abstract void appendEntry(int i, BTreeFile btreefile)
            throws MailException;

    public abstract void deleteAt(int i) throws MailException;

    public abstract boolean isLeaf();

    public abstract void writeEntry(int i, BTreeFile btreefile)
            throws MailException;

    /**
     * Returns a new array one longer with t last. entries is left unchanged, so the caller must
     * assign the result.
     */
    public final BufferTriple[] appendRecord(BufferTriple t) {
        BufferTriple newRecords[] = new BufferTriple[entries.length + 1];
        System.arraycopy(entries, 0, newRecords, 0, entries.length);
        newRecords[entries.length] = t;
        return newRecords;
    }

    public static BufferTriple[] concatRecords(BufferTriple left[],
            BufferTriple right[]) {
        BufferTriple newRecords[] = new BufferTriple[left.length + right.length];
        System.arraycopy(left, 0, newRecords, 0, left.length);
        System.arraycopy(right, 0, newRecords, left.length, right.length);
        return newRecords;
    }

    /**
     * Binary search for the record with the given key. Returns its index, or
     * -1 if no record has exactly that key.
     */
    public final int findRecord(ByteString toFind) {
        // If the key is present, it lies in [start, end), and equal keys move start up. The loop
        // stops when the range holds one slot. When entryCount is 0, -1 is returned without a read.
        if (entryCount == 0)
            return -1;
        int start = 0;
        int end = entryCount;
        int num = 0;
        try {
            do {
                num = (start + end) / 2;
                if (start == num)
                    return toFind.compareTo(getKey(start)) != 0 ? -1 : start;
                if (toFind.compareTo(getKey(num)) < 0)
                    end = num;
                else
                    start = num;
            } while (true);
        } catch (ArrayIndexOutOfBoundsException e) {
            // Logs the search state and the key in hex, then rethrows so the caller still sees the
            // exception.
            StringBuffer sb = new StringBuffer();
            RmsDump.toHex(toFind.data, sb);

            AppLog
                    .sendRemoteSystemMessage("ArrayIndexOutOfBoundsException for record with value "
                            + sb.toString());
            AppLog.sendRemoteSystemMessage("pos = " + String.valueOf(num));
            AppLog.sendRemoteSystemMessage("start = " + String.valueOf(start));
            AppLog.sendRemoteSystemMessage("end = " + String.valueOf(end));
            AppLog.sendRemoteSystemMessage("numrecords = "
                    + String.valueOf(entryCount));
            AppLog.sendRemoteSystemMessage("this.entries.length = "
                    + String.valueOf(entries.length));
            AppLog.sendRemoteSystemMessage(e.toString());

            throw e;
        }
    }

    /**
     * Binary search for the position at which a record with the given key
     * would be inserted.
     */
    public final int findInsertIndex(ByteString toFind) {
        // compareTo below 1 means toFind is at most the first key, so it goes in front even when
        // equal. Reading the first key needs at least one record.
        if (toFind.compareTo(getFirstKey()) < 1)
            return 0;
        int start = 0;
        int end = entryCount;
        // Finds the last index whose key is at most toFind and returns one past it. Example: with
        // keys a, c, e and toFind d, this gives start 1, end 2 and result 2.
        do {
            int num = (start + end) / 2;
            if (start == num)
                return start + 1;
            if (toFind.compareTo(getKey(num)) < 0)
                end = num;
            else
                start = num;
        } while (true);
    }

    public final ByteString getFirstKey() {
        return entries[0].getFirst();
    }

    public final ByteString getData(int i) {
        return entries[i].getSecond();
    }

    public final ByteString getKey(int i) {
        return entries[i].getFirst();
    }

    public final int size() {
        if (entryCount != entries.length) {
            throw new IllegalArgumentException(
                    "Btree has become inconsistent. Please send debug log to support@vendor.example (Debug info: "
                            + entryCount + ", " + entries.length + ")");
        }
        return entryCount;
    }

    public final BufferTriple[] getRecords() {
        return entries;
    }

    public final boolean isModified() {
        return dirty;
    }

    /**
     * Returns a new array and leaves entries unchanged. Any i past the last index appends.
     */
    public final BufferTriple[] insertRecord(BufferTriple t, int i) {
        if (i == 0) {
            BufferTriple[] newRecords = new BufferTriple[entries.length + 1];
            newRecords[0] = t;
            System.arraycopy(entries, 0, newRecords, 1, entries.length);
            return newRecords;
        }
        if (i > entries.length - 1)
            return appendRecord(t);
        BufferTriple[] newRecords = new BufferTriple[entries.length + 1];
        System.arraycopy(entries, 0, newRecords, 0, i);
        newRecords[i] = t;
        System.arraycopy(entries, i, newRecords, i + 1, entries.length - i);
        return newRecords;
    }

    public final ByteString getLastKey() {
        return entries[entryCount - 1].getFirst();
    }

    public final BufferTriple[] removeRecordAt(int i) {
        // Returns a new array without record i. A null array or an i above length returns entries
        // unchanged.
        if (entries == null || i > entries.length) {
            return entries;
        }
        if (i == 0) {
            BufferTriple[] newRecords = new BufferTriple[entries.length - 1];
            System.arraycopy(entries, 1, newRecords, 0, entries.length - 1);
            return newRecords;
        }
        if (i == entries.length - 1) {
            BufferTriple[] newRecords = new BufferTriple[entries.length - 1];
            System.arraycopy(entries, 0, newRecords, 0, entries.length - 1);
            return newRecords;
        }
        BufferTriple[] newRecords = new BufferTriple[entries.length - 1];
        System.arraycopy(entries, 0, newRecords, 0, i);
        System.arraycopy(entries, i + 1, newRecords, i, entries.length - 1 - i);
        return newRecords;
    }

    /**
     * Writes the stored (second) element, not the key used for searching.
     */
    public final void setKeyAt(ByteString key, int i) {
        entries[i].setSecond(key);
    }

    /**
     * Recompute the stored key of record i, either in full (first record) or
     * as a delta against the previous key, and update the byte size.
     */
    public final void recomputeKeyAt(int i) {
        // Swaps the old stored length for the new one in dataSize. An index past the end is
        // ignored, so callers may pass i + 1 for the last record.
        if (i < entries.length) {
            if (getData(i) != null) {
                dataSize -= getData(i).data.length;
            }
            if (i == 0) {
                setKeyAt(getKey(i), i);
            } else {
                setKeyAt(getKey(i).prefixDelta(getKey(i - 1)), i);
            }
            dataSize += getData(i).data.length;
        }
    }

    /**
     * Encodes record i, then record i + 1, whose delta base changed. The new length is added
     * without removing an old one, so record i must not already count in dataSize.
     */
    public final void rebuildKeyAt(int i) {
        if (i == 0) {
            ByteString first = getFirstKey();
            dataSize += first.data.length;
            setKeyAt(first, 0);
            recomputeKeyAt(1);
        } else {
            ByteString key = getKey(i).prefixDelta(getKey(i - 1));
            dataSize += key.data.length;
            setKeyAt(key, i);
            if (i < entries.length - 1)
                recomputeKeyAt(i + 1);
        }
    }

    public final void recalculateKeys() {
        // Rebuilds dataSize from scratch as the sum of record sizes.
        dataSize = 0;
        ByteString lastKey = null;
        boolean writePlainKey = false;
        for (int i = 0; i < entries.length; i++) {
            // Records with no stored form are encoded. The flag is set by each such record, so the
            // record after such a record is encoded too, against its new predecessor.
            if (entries[i].getSecond() == null || writePlainKey) {
                writePlainKey = entries[i].getSecond() == null;
                ByteString keyToWrite = entries[i].getFirst();
                // Only record 0 sees a null lastKey, so it is stored in full.
                if (lastKey == null) {
                    entries[i].setSecond(keyToWrite);
                } else {
                    entries[i].setSecond(keyToWrite.prefixDelta(lastKey));
                }

            }

            lastKey = entries[i].getFirst();
            dataSize += entries[i].size();
        }
    }

    private boolean invalid;

    /**
     * Reads the page at block i of the file into this object.
     */
    public final void load(int i, BTreeFile btreefile) throws MailException {
        appendEntry(i, btreefile);
    }

    public final boolean isDirty() {
        return dirty;
    }

    public final void invalidate() {
        invalid = true;
    }

    public final boolean isValid() {
        return !invalid;
    }

    public final int indexOf(ByteString key) {
        return findRecord(key);
    }

    public final ByteString first() {
        return getFirstKey();
    }

    public final ByteString get(int i) {
        return getKey(i);
    }

    public final int size2() {
        return size();
    }

    public final BufferTriple[] getEntries() {
        return entries;
    }

    public final int getEntryCount() {
        return entryCount;
    }

    // The index pages and the data pages name the members above in their own words.

    public final ByteString keyAt(int i) {
        return getKey(i);
    }

    public final ByteString fullKeyAt(int i) {
        return getKey(i);
    }

    public final ByteString storedKey(int i) {
        return getData(i);
    }

    public final ByteString compressedKeyAt(int i) {
        return getData(i);
    }

    public final void setStoredKey(ByteString key, int i) {
        setKeyAt(key, i);
    }

    public final void setKey(ByteString key, int i) {
        setKeyAt(key, i);
    }

    public final ByteString firstEntryKey() {
        return getFirstKey();
    }

    public final ByteString firstFullKey() {
        return getFirstKey();
    }

    public final ByteString lastEntryKey() {
        return getLastKey();
    }

    public final int insertionPoint(ByteString key) {
        return findInsertIndex(key);
    }

    public final BufferTriple[] append(BufferTriple t) {
        return appendRecord(t);
    }

    public static BufferTriple[] concat(BufferTriple left[], BufferTriple right[]) {
        return concatRecords(left, right);
    }

    public final BufferTriple[] insertAt(BufferTriple t, int i) {
        return insertRecord(t, i);
    }

    public final BufferTriple[] insertEntry(BufferTriple t, int i) {
        return insertRecord(t, i);
    }

    public final BufferTriple[] removeAt(int i) {
        return removeRecordAt(i);
    }

    public final BufferTriple[] removeEntry(int i) {
        return removeRecordAt(i);
    }

    public final void compressInsertedKey(int i) {
        rebuildKeyAt(i);
    }

    public final void compressInserted(int i) {
        rebuildKeyAt(i);
    }

    public final void recompressKey(int i) {
        recomputeKeyAt(i);
    }

    public final void recompress(int i) {
        recomputeKeyAt(i);
    }

    public final void rebuildKeys() {
        recalculateKeys();
    }

    public final void prepare() {
        recalculateKeys();
    }
}
