package unnamed;

/**
 * Holds up to 10 entries. The oldest are removed first.
 */
public final class ItemBuffer {
    /**
     * Invariant: the non-null entries fill slots 0 to count-1 in insertion order, oldest at 0,
     * with nulls after them. findById and remove stop at the first null.
     */
    private BaseMessage[] items;
    private int capacity;
    private int count = 0;

    public ItemBuffer() {
        capacity = 10;
        items = new BaseMessage[capacity];
    }

    /**
     * Moves the non-null entries down in order, sets count to their number and nulls the tail.
     * Callers hold the lock on items.
     */
    private void compact() {
        int writeIdx = 0;

        for (int readIdx = 0; readIdx < items.length; readIdx++) {
            if (items[readIdx] != null) {
                items[writeIdx] = items[readIdx];
                ++writeIdx;
            }
        }

        count = writeIdx;
        while (writeIdx < items.length) {
            items[writeIdx] = null;
            ++writeIdx;
        }
    }


    /**
     * Gets a message with the specified <code>pkid</code> from the cache and
     * returns it.
     */
    public BaseMessage findById(int pkid) {
        synchronized (items) {
            final int length = items.length;
            for (int i = 0; i < length; i++) {
                if (items[i] == null) return null;
                if (items[i].getId() == pkid) {
                    return items[i];
                }
            }
            return null;
        }
    }

    /**
     * Removes the message with this <code>pkid</code>.
     */
    public void remove(int pkid) {
        synchronized (items) {
            final int length = items.length;
            for (int i = 0; i < length; i++) {
                if (items[i] == null) return;
                if (items[i].getId() == pkid) {
                    items[i] = null;
                    compact();
                }
            }
        }
    }

    /**
     * Adds the <code>message</code> to the internal map if the map does not
     * contain a message with the internal key.
     *
     * @param item The <code>message</code> to be added to the internal storage.
     */
    public void add(BaseMessage item) {
        if (item == null) return;

        synchronized (items) {
            // don't replace or readd
            if (findById(item.getId()) != null) {
                return;
            }

            // when full, the oldest entry is dropped first
            int idx;
            if (count < capacity) {
                idx = count++;
            } else {
                // Clearing slot 0 and compacting moves every entry down one place and frees the
                // last slot.
                items[0] = null;
                compact();
                idx = count++;
            }
            items[idx] = item;
        }
    }
}
