package unnamed;

/**
 * Holds records sorted by key (first element). Each record's second element is the key as stored:
 * the full key for record 0, and a prefixDelta against the previous key for the others. numRecords
 * must equal records.length, and size() checks this.
 */
public abstract class ListBase implements CacheEntry {
    public BufferTriple[] records = new BufferTriple[0];

    public int numRecords;

    public int byteSize;

    public boolean modified;

    public BTree context;

    public abstract void appendEntry(int i, BTreeFile btreefile)
            throws MailException;

    public abstract void deleteAt(int i) throws MailException;

    public abstract boolean isLeaf();

    public abstract void writeEntry(int i, BTreeFile btreefile)
            throws MailException;

    /**
     * Returns a new array one longer with t last. records is left unchanged, so the caller must
     * assign the result.
     */
    public final BufferTriple[] appendRecord(BufferTriple t) {
        BufferTriple newRecords[] = new BufferTriple[records.length + 1];
        System.arraycopy(records, 0, newRecords, 0, records.length);
        newRecords[records.length] = t;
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
        // stops when the range holds one slot. When numRecords is 0, index 0 is still read once.
        int start = 0;
        int end = numRecords;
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
                    + String.valueOf(numRecords));
            AppLog.sendRemoteSystemMessage("this.records.length = "
                    + String.valueOf(records.length));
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
        int end = numRecords;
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
        return records[0].getFirst();
    }

    public final ByteString getData(int i) {
        return records[i].getSecond();
    }

    public final ByteString getKey(int i) {
        return records[i].getFirst();
    }

    public final int size() {
        if (numRecords != records.length) {
            throw new IllegalArgumentException(
                    "Btree has become inconsistent. Please send debug log to support@vendor.example (Debug info: "
                            + numRecords + ", " + records.length + ")");
        }
        return numRecords;
    }

    public final BufferTriple[] getRecords() {
        return records;
    }

    public final boolean isModified() {
        return modified;
    }

    /**
     * Returns a new array and leaves records unchanged. Any i past the last index appends.
     */
    public final BufferTriple[] insertRecord(BufferTriple t, int i) {
        if (i == 0) {
            BufferTriple[] newRecords = new BufferTriple[records.length + 1];
            newRecords[0] = t;
            System.arraycopy(records, 0, newRecords, 1, records.length);
            return newRecords;
        }
        if (i > records.length - 1)
            return appendRecord(t);
        BufferTriple[] newRecords = new BufferTriple[records.length + 1];
        System.arraycopy(records, 0, newRecords, 0, i);
        newRecords[i] = t;
        System.arraycopy(records, i, newRecords, i + 1, records.length - i);
        return newRecords;
    }

    public final ByteString getLastKey() {
        return records[numRecords - 1].getFirst();
    }

    public final BufferTriple[] removeRecordAt(int i) {
        // Returns a new array without record i. A null array or an i above length returns records
        // unchanged.
        if (records == null || i > records.length) {
            return records;
        }
        if (i == 0) {
            BufferTriple[] newRecords = new BufferTriple[records.length - 1];
            System.arraycopy(records, 1, newRecords, 0, records.length - 1);
            return newRecords;
        }
        if (i == records.length - 1) {
            BufferTriple[] newRecords = new BufferTriple[records.length - 1];
            System.arraycopy(records, 0, newRecords, 0, records.length - 1);
            return newRecords;
        }
        BufferTriple[] newRecords = new BufferTriple[records.length - 1];
        System.arraycopy(records, 0, newRecords, 0, i);
        System.arraycopy(records, i + 1, newRecords, i, records.length - 1 - i);
        return newRecords;
    }

    /**
     * Writes the stored (second) element, not the key used for searching.
     */
    public final void setKeyAt(ByteString key, int i) {
        records[i].setSecond(key);
    }

    /**
     * Recompute the stored key of record i, either in full (first record) or
     * as a delta against the previous key, and update the byte size.
     */
    public final void recomputeKeyAt(int i) {
        // Swaps the old stored length for the new one in byteSize. An index past the end is
        // ignored, so callers may pass i + 1 for the last record.
        if (i < records.length) {
            if (getData(i) != null) {
                byteSize -= getData(i).data.length;
            }
            if (i == 0) {
                setKeyAt(getKey(i), i);
            } else {
                setKeyAt(getKey(i).prefixDelta(getKey(i - 1)), i);
            }
            byteSize += getData(i).data.length;
        }
    }

    /**
     * Encodes record i, then record i + 1, whose delta base changed. The new length is added
     * without removing an old one, so record i must not already count in byteSize.
     */
    public final void rebuildKeyAt(int i) {
        if (i == 0) {
            ByteString first = getFirstKey();
            byteSize += first.data.length;
            setKeyAt(first, 0);
            recomputeKeyAt(1);
        } else {
            ByteString key = getKey(i).prefixDelta(getKey(i - 1));
            byteSize += key.data.length;
            setKeyAt(key, i);
            if (i < records.length - 1)
                recomputeKeyAt(i + 1);
        }
    }

    public final void recalculateKeys() {
        // Rebuilds byteSize from scratch as the sum of record sizes.
        byteSize = 0;
        ByteString lastKey = null;
        boolean writePlainKey = false;
        for (int i = 0; i < records.length; i++) {
            // Records with no stored form are encoded. The flag flips on each encode, so the
            // record after such a record is encoded too, against its new predecessor.
            if (records[i].getSecond() == null || writePlainKey) {
                ByteString keyToWrite = records[i].getFirst();
                // Only record 0 sees a null lastKey, so it is stored in full.
                if (lastKey == null) {
                    records[i].setSecond(keyToWrite);
                } else {
                    records[i].setSecond(keyToWrite.prefixDelta(lastKey));
                }
                writePlainKey = !writePlainKey;
            }

            lastKey = records[i].getFirst();
            byteSize += records[i].size();
        }
    }
}
