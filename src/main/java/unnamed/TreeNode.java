/*
 * Implements the index pages of a B-tree kept in fixed-size file pages; each node holds a parent
 * page id, sorted prefix-compressed keys and child page ids. Type 0 nodes point at data pages,
 * type 1 nodes have one more child than keys, and type 2 marks a page placed on the free-page
 * chain. Lookups descend from the root through findLeaf or seekKey. insertEntry, insert,
 * removeEntry and deleteAt change keys; the first three then call rebalance, which splits, merges
 * or caches the node, and first-key changes are pushed up to parents as separators. Nodes reach
 * parents and neighbours by page id through the btree, never by held references.
 */
package unnamed;

public class TreeNode extends ListBase implements BTreeNode, CacheEntry {

    /**
     * Extra leftmost child, used only by type 1 nodes: for them child index 0 is this page and
     * child i is entries[i-1].
     */
    public int firstChildId;

    /**
     * Page id of the parent index page; 0 marks the root, where the upward walks and separator
     * propagation stop.
     */
    public int parentId;

    /**
     * A type 0 or type 1 node has entryCount + type children; a type 2 node keeps a single link in
     * entries[0].
     */
    public int type;

    public BTree btree;

    /**
     * Each entry is copied before init, which then builds new entry objects again, into a node
     * taken from btree.newIndexPage().
     */
    public Object clone() {
        TreeNode node = (TreeNode) btree.newIndexPage();
        BufferTriple[] copies = new BufferTriple[entries.length];
        for (int i = 0; i < entries.length; i++) {
            copies[i] = entries[i].copy();
        }
        node.init(parentId, copies, dataSize, getEntryCount(), type, dirty, firstChildId);
        return node;
    }

    /**
     * Turns this node into an empty type 2 page and pushes pageId onto the btree's free chain,
     * with its single entry holding the previous head. With head 12, initRoot(30) stores 12 and
     * makes 30 the head; an empty chain (head 0) leaves 0 as the terminator. The node is then
     * cached, not written.
     */
    public final void initRoot(int pageId) {
        type = 2;
        this.dirty = true;
        this.dataSize = 0;
        this.entryCount = 1;
        entries = new BufferTriple[1];
        entries[0] = btree.newEntry(null, null, 0);
        // link this page into the free page chain
        if (btree.getFreeDataHead() == 0) {
            btree.setFreeDataHead(pageId);
            setFirstPage(0);
        } else {
            setFirstPage(btree.getFreeDataHead());
            btree.setFreeDataHead(pageId);
        }
        saveNode(pageId);
    }

    /**
     * Maps a child page id to its child index, or -1 if it is not a child. For type 1, entries[j]
     * is child j+1, so a match in entries[2] gives 1 + 2 = 3, which childAt(3) maps back to the
     * same page.
     */
    private int indexOfPage(int pageId) {
        if (type == 1 && pageId == firstChildId) {
            return 0;
        } else {
            boolean found = false;
            int pos = 0;
            while (pos < entries.length && !found) {
                found = (entries[pos++].getOffset() == pageId);
            }
            if (found) {
                return type + (pos - 1);
            } else {
                return -1;
            }
        }
    }

    private int childAt(int index) {
        if (type == 1 && index == 0) {
            return firstChildId;
        } else if (type == 2) {
            return entries[index].getOffset();
        } else {
            return entries[index - type].getOffset();
        }
    }

    public final int firstChild() {
        if (type == 1) {
            return firstChildId;
        } else {
            return entries[0].getOffset();
        }
    }

    private int lastChild() {
        return entries[entryCount - 1].getOffset();
    }

    public final int getParent() {
        return parentId;
    }

    public final int getType() {
        return type;
    }

    /**
     * Returns the page id of the node just left of pageId on the same level, or 0 if it is
     * leftmost. It climbs while pageId is its parent's first child, counting levels in depth. It
     * then takes that parent's previous child and descends its rightmost path depth levels back
     * down. pageId must be this node's own page id.
     */
    private int findPredecessor(int pageId, int depth) throws MailException {
        int i;
        if (parentId == 0) {
            return 0;
        }
        TreeNode parentNode = (TreeNode) btree.loadIndexPage(parentId);
        i = parentNode.indexOfPage(pageId);
        if (i == 0) {
            return parentNode.findPredecessor(parentId, depth + 1);
        } else {
            int pred = parentNode.childAt(i - 1);
            if (depth == 0) {
                return pred;
            } else {
                TreeNode predNode = (TreeNode) btree.loadIndexPage(pred);
                return predNode.descendLast(depth - 1);
            }
        }
    }

    private int descendLast(int depth) throws MailException {
        int childId = this.lastChild();
        if (depth == 0)
            return childId;
        TreeNode descNode = (TreeNode) btree.readIndexPage(childId);
        return descNode.descendLast(depth - 1);
    }

    /**
     * Mirror of findPredecessor: it climbs while pageId is the parent's last child (index
     * entryCount + type - 1), then descends the leftmost path of the next sibling. It returns 0 at
     * the right edge.
     */
    private int findNext(int pageId, int depth) throws MailException {
        int i;
        if (parentId == 0) {
            return 0;
        }
        TreeNode parentNode = (TreeNode) btree.loadIndexPage(parentId);
        i = parentNode.indexOfPage(pageId);
        if (i == parentNode.getEntryCount() + parentNode.type - 1) {
            return parentNode.findNext(parentId, depth + 1);
        } else {
            int next = parentNode.childAt(i + 1);
            if (depth == 0) {
                return next;
            } else {
                TreeNode nextNode = (TreeNode) btree.loadIndexPage(next);
                return nextNode.descendFirst(depth - 1);
            }
        }
    }

    private int descendFirst(int depth) throws MailException {
        if (depth == 0) {
            return firstChild();
        } else {
            TreeNode childNode = (TreeNode) btree.readIndexPage(firstChild());
            return childNode.descendFirst(depth - 1);
        }
    }

    /**
     * True only for type 2, the free-chain form that initRoot produces.
     */
    public final boolean isEmpty() {
        if (type == 2) return true;
        return false;
    }

    /**
     * Returns the value stored under key in its leaf, or null when the leaf has none.
     */
    public final ByteString lookup(ByteString key) throws MailException {
        BTreePage page = btree.readDataPage(findLeaf(key));
        int index = page.indexOf(key);
        if (index == -1) {
            return null;
        }
        return page.getKeyAt(index);
    }

    /**
     * Returns the data page id for key. In both node kinds entries[j] holds the child for keys
     * from keyAt(j) up to keyAt(j+1). Keys below keyAt(0) go to firstChild(), which is entries[0]
     * for type 0 and firstChildId for type 1. With keys b, d, f, key c stops the scan at index 1,
     * so type 0 returns childAt(0) and type 1 descends childAt(1), both entries[0]. The scan
     * always ends because keys at or above the last key are handled before it.
     */
    public final int findLeaf(ByteString key) throws MailException {
        if (type == 0) {
            if (key.compareTo(firstEntryKey()) < 0) {
                return firstChild();
            }
            if (key.compareTo(lastEntryKey()) > -1) {
                return lastChild();
            }
            int index;
            for (index = 1; key.compareTo(keyAt(index)) > -1; index++) {
            }
            return childAt(index - 1);
        }
        if (key.compareTo(firstEntryKey()) < 0) {
            return btree.readIndexPage(firstChild()).findLeaf(key);
        }
        if (key.compareTo(lastEntryKey()) > -1) {
            return btree.readIndexPage(lastChild()).findLeaf(key);
        }
        int index;
        for (index = 1; key.compareTo(keyAt(index)) > -1; index++) {
        }
        return btree.readIndexPage(childAt(index)).findLeaf(key);
    }

    /**
     * Fills this node from its page and returns it, replacing the receiver's previous contents.
     * The page holds parentId, dataSize, entryCount and type. A type 2 page then holds one link.
     * Any other page holds the stored keys back to back, one length byte for every key but the
     * last, and entryCount + type child ids, the order that write produces.
     */
    public final BTreeNode load(BTreeFile file, int pageId) throws MailException {
        byte[] prefixData;
        byte[] keyData;
        int[] keyLengths;
        int[] offsets;

        file.seek(pageId * btree.getPageSize());
        parentId = file.readShort();
        dataSize = file.readShort();
        entryCount = file.readShort();
        type = file.readByte();
        if (type == 2) {
            entries = new BufferTriple[1];
            entries[0] = btree.newEntry(null, null, file.readShort());
        } else {
            entries = new BufferTriple[entryCount];
            keyLengths = new int[entryCount];
            offsets = new int[entryCount + type];

            keyData = file.readBytes(dataSize);
            for (int i = 0; i < entryCount - 1; i++) {
                keyLengths[i] = file.readByte();
            }

            for (int i = 0; i < entryCount + type; i++) {
                offsets[i] = file.readShort();
            }

            if (this.type == 1) {
                this.firstChildId = offsets[0];
            }

            int offset = 0;
            for (int i = 0; i < entryCount; i++) {
                int length;
                // The last key has no length byte, so its length is whatever remains of dataSize.
                if (i == entryCount - 1) {
                    length = dataSize - offset;
                } else {
                    length = keyLengths[i];
                }
                prefixData = new byte[length];
                System.arraycopy(keyData, offset, prefixData, 0, length);

                // the first byte of a stored key is the length shared with the previous key
                byte[] keyBuffer;
                if (i == 0) {
                    keyBuffer = new byte[length];
                    System.arraycopy(prefixData, 0, keyBuffer, 0, length);
                } else {
                    // Example: previous key apple and stored bytes 3, l, y give a 3 + 3 - 1 = 5
                    // byte key, app followed by ly, which is apply. This reads entries[i-1], so
                    // keys must be rebuilt in order.
                    keyBuffer = new byte[length + prefixData[0] - 1];
                    System.arraycopy(keyAt(i - 1).data, 0, keyBuffer, 0, prefixData[0]);
                    System.arraycopy(prefixData, 1, keyBuffer, prefixData[0], length - 1);
                }
                offset += keyLengths[i];
                ByteString fullKey = btree.newRecordFromBytes(keyBuffer);
                ByteString prefixKey = btree.newRecordFromBytes(prefixData);
                // For type 1 the child ids are shifted by one, because offsets[0] went to
                // firstChildId.
                entries[i] = btree.newEntry(fullKey, prefixKey, offsets[i + type]);
            }
        }
        return this;
    }

    public final BTreeNode readNode(int pageId) throws MailException {
        return fetch(pageId, false);
    }

    public final BTreeNode getOrLoad(int pageId) throws MailException {
        Object cachedNode = null;

        cachedNode = btree.getIndexPage(pageId);
        if (cachedNode == null) {
            return fetch(pageId, true);
        } else {
            return (BTreeNode) cachedNode;
        }
    }

    /**
     * Checks the btree's index page cache first, then its data cache when one exists, passing
     * evict through. Only when neither applies does it parse the page from the data file into this
     * object.
     */
    private BTreeNode fetch(int pageId, boolean evict) throws MailException {
        Object cachedNode = btree.getIndexPage(pageId);
        if (cachedNode == null) {
            if (btree.getDataCache() != null) {
                return (BTreeNode) btree.getDataCache().readRecord(pageId, evict);
            } else {
                return load(btree.getDataFile(), pageId);
            }
        }
        return (BTreeNode) cachedNode;
    }

    /**
     * Builds a node from entries from..to for a split. For a type 1 node starting past 0,
     * entries[from] supplies only the new node's firstChildId, and its key is left out. The first
     * kept key is stored in full, in this node's entry too, because it has no predecessor left to
     * share a prefix with. This happens before sizes are summed, so the new dataSize counts the
     * full key. The new node has parent 0 until the caller sets it.
     */
    private BTreeNode subNode(int from, int to) {
        int startIndex = from;
        BTreeNode resultNode;
        int size = 0;
        ByteString firstKey = null;
        int firstChild = firstChildId;

        if (from != 0 && type == 1) {
            firstChild = entries[from].getOffset();
            startIndex = from + type;
        }
        BufferTriple[] subEntries = new BufferTriple[to - startIndex + 1];
        firstKey = keyAt(startIndex);
        setStoredKey(firstKey, startIndex);

        for (int i = startIndex; i < to + 1; i++) {
            size += entries[i].size();
        }
        System.arraycopy(entries, startIndex, subEntries, 0, to - startIndex + 1);

        resultNode = btree.newIndexPage();
        return resultNode.init(0, subEntries, size, to - startIndex + 1, type, dirty, firstChild);
    }

    /**
     * Marks the node dirty, then hands it to the data cache when the btree has one, and writes
     * straight to the file only when it has none.
     */
    public final void writeEntry(int pageId, BTreeFile file) throws MailException {
        this.dirty = true;
        if (btree.getDataCacheCount() > 0) {
            btree.getDataCache().writeRecord(pageId, this);
        } else {
            write(pageId, file);
        }
    }

    /**
     * This only places the node in the btree's index page cache; nothing reaches the file here.
     */
    public final void saveNode(int pageId) {
        btree.cacheIndexPage(pageId, this);
    }

    /**
     * Uses the same child choice as findLeaf but stops at the type 0 node and returns its page id,
     * passing each child's page id down as pageId.
     */
    public final int seekKey(ByteString key, int pageId) throws MailException {
        BTreeNode child;

        if (type == 0) {
            return pageId;
        }

        if (key.compareTo(keyAt(0)) < 0) {
            child = btree.readIndexPage(firstChild());
            return child.seekKey(key, firstChild());
        } else if (key.compareTo(keyAt(entryCount - 1)) > -1) {
            child = btree.readIndexPage(lastChild());
            return child.seekKey(key, lastChild());
        } else {
            int index = 1;
            while (key.compareTo(keyAt(index)) > -1) {
                index++;
            }
            child = btree.readIndexPage(childAt(index));
            return child.seekKey(key, childAt(index));
        }
    }

    /**
     * Adds a key and child at the sorted position, taking the child id from data[2 * type + 1]:
     * data[1] for type 0 and data[3] for type 1, where rebalance places a new split page. The key
     * is compressed against its predecessor, and rebalance may then split the node. A key that
     * became first is pushed to the parent as its new separator.
     */
    public final void insertEntry(Object[] data, int pageId) throws MailException {
        ByteString key = (ByteString) data[0];
        int pos = findInsertIndex(key);
        entries = insertAt(btree.newEntry(key, null, ((Integer) data[(type << 1) + 1]).intValue()), pos);
        compressInsertedKey(pos);
        entryCount++;
        rebalance(pageId);
        if (pos == 0 && parentId > 0) {
            // The page is reloaded by id because rebalance may have cached a split half under it
            // in place of this object.
            BTreeNode childNode = btree.loadIndexPage(pageId);
            if (!childNode.isEmpty()) {
                BTreeNode parentNode = btree.loadIndexPage(childNode.getParent());
                parentNode.insert(pageId, childNode.firstKey(), childNode.getParent());
            }
        }
    }

    /**
     * Joins this node with the next node on its level. If there is none, this node is cached and
     * its predecessor merges instead, with this node as its next node. Otherwise both nodes'
     * entries are combined on this node's page, and a type 1 node's children are reparented. The
     * neighbour's entry then leaves the parent and its page goes on the free chain. When the
     * parent is a root with a single entry, that root is freed too and the merged node becomes the
     * root, so the tree loses one level.
     */
    private void merge(int pageId) throws MailException {
        BTreeNode node2;
        int otherId;
        if ((otherId = findNext(pageId, 0)) == 0) {
            int leftChild = findPredecessor(pageId, 0);
            saveNode(pageId);
            TreeNode leftNode = (TreeNode) btree.readIndexPage(leftChild);
            leftNode.merge(leftChild);
        } else {
            node2 = btree.loadIndexPage(otherId);
            int node1Parent = parentId;
            TreeNode newNode = (TreeNode) btree.newIndexPage();
            if (type == 1) {
                ByteString sep = node2.firstKey();
                int rightFirstChild = node2.firstChild();
                // For type 1 the neighbour's first child becomes an ordinary entry keyed by its
                // first key, which is the extra + 1 in the count.
                entries = append(btree.newEntry(sep, null, rightFirstChild));
                newNode.init(node1Parent, ListBase.concat(entries, node2.getEntries()), 0, entryCount + node2.getEntryCount() + 1, type, true, firstChildId);
            } else {
                newNode.init(node1Parent, ListBase.concat(entries, node2.getEntries()), 0, entryCount + node2.getEntryCount(), type, true, firstChildId);
                // Clears the stored form at the join position, where the neighbour's first key was
                // kept in full, before rebuildKeys runs.
                newNode.setStoredKey(null, entryCount);
            }

            newNode.rebuildKeys();
            ByteString otherFirstKey = newNode.firstKey();
            ByteString oldLastKey = this.firstKey();
            newNode.setParent(node1Parent);
            if (newNode.getType() == 1) {
                newNode.updateChildren(pageId);
            }
            newNode.rebalance(pageId);

            int node2Parent;
            if ((node2Parent = btree.loadIndexPage(pageId).getParent()) != 0) {
                BTreeNode pnode = btree.loadIndexPage(node2Parent);
                if (node2Parent != btree.getRootBlock() || pnode.getEntryCount() != 1) {
                    BTreeNode origRoot = btree.readIndexPage(otherId);
                    int parent = origRoot.getParent();
                    BTreeNode parentNode = btree.readIndexPage(parent);
                    parentNode.removeEntry(otherId, parent);
                    origRoot.initRoot(otherId);
                    // A new separator is inserted only when the merged node's first key differs
                    // from this node's first key taken before the merge.
                    if (oldLastKey.compareTo(otherFirstKey) != 0) {
                        int level = btree.getRootPage().seekKey(oldLastKey, btree.getRootBlock());
                        parent = btree.readIndexPage(level).getParent();
                        pnode = btree.readIndexPage(node2Parent);
                        pnode.insert(pageId, otherFirstKey, parent);
                    }
                } else {
                    btree.readIndexPage(otherId).initRoot(otherId);
                    pnode.initRoot(btree.getRootBlock());
                    newNode.setParent(0);
                    btree.setRootPage(newNode);
                    btree.setRootBlock(pageId);
                    newNode.rebalance(pageId);
                }
            }
        }
    }

    /**
     * Removes child pageId from this node, which is cached under prevPage, then rebalances. A root
     * holding one entry is left alone unless it is type 0; in that case the tree is emptied and
     * the page freed.
     */
    public final void removeEntry(int pageId, int prevPage) throws MailException {
        int pos;
        ByteString key = btree.newRecordFromString("");

        if ((pos = indexOfPage(pageId)) != -1) {
            if (prevPage != btree.getRootBlock() || entryCount != 1) {
                // When child 0 is dropped, the key of entry 1 becomes first, so its stored prefix
                // form is swapped for the full key and dataSize is adjusted. With stored apple (5
                // bytes) and 3, l, y (3 bytes) for apply, dataSize falls by 5, rises by 5 - 3 and
                // ends at 5 for apply alone. For type 1, the child in entries[0] takes over as
                // firstChildId.
                if (pos == 0) {
                    dataSize -= storedKey(0).data.length;
                    ByteString deltaKey = keyAt(1);
                    dataSize += deltaKey.data.length - storedKey(1).data.length;
                    setStoredKey(deltaKey, 1);

                    if (type == 1) {
                        firstChildId = entries[0].getOffset();
                    }
                    entries = removeAt(0);
                    entryCount--;
                    key = firstKey();
                } else {
                    int offset = pos - type;
                    dataSize -= entries[offset].size();
                    entries = removeAt(offset);
                    // The entry now at offset has a new predecessor, so its prefix form is
                    // recomputed.
                    recompressKey(offset);
                    entryCount--;
                }

                rebalance(prevPage);

                // The node is reloaded because rebalance may have split or merged it. Its new
                // first key becomes the parent's separator for prevPage.
                if (pos == 0 && parentId > 0) {
                    BTreeNode childNode = btree.loadIndexPage(prevPage);
                    if (childNode.getType() != 2) {
                        if (childNode.getParent() > 0) {
                            BTreeNode parentNode = btree.loadIndexPage(childNode.getParent());
                            parentNode.insert(prevPage, key, childNode.getParent());
                        }
                    }
                }
            } else if (type == 0) {
                btree.setRootBlock(0);
                btree.setRootPage(null);
                initRoot(prevPage);
            }
        }
    }

    /**
     * Replaces the separator for child pageId with key and returns 1. A type 1 node has no
     * separator for its first child, so in that case it pushes this node's first key to its parent
     * and returns 0. In a type 0 node a change at position 0 alters the node's own first key, so
     * the key is passed up after rebalance.
     */
    public final int insert(int pageId, ByteString key, int prevPage) throws MailException {
        ByteString sep;
        BTreeNode parentNode;
        int pos;

        int result = 1;

        if (type == 1) {
            if ((pos = indexOfPage(pageId)) == 0) {
                if (parentId > 0) {
                    parentNode = btree.readIndexPage(parentId);
                    parentNode.insert(prevPage, firstKey(), parentId);
                }
                return 0;
            } else {
                updateKey(pos - 1, key);
            }
        } else {
            pos = indexOfPage(pageId);
            updateKey(pos, key);
        }

        rebalance(prevPage);

        if (pos == 0 && parentId > 0) {
            BTreeNode childNode = btree.loadIndexPage(prevPage);
            if (childNode.getType() != 2) {
                sep = childNode.firstKey();
                int parent;
                if ((parent = childNode.getParent()) > 0) {
                    parentNode = btree.loadIndexPage(parent);
                    parentNode.insert(prevPage, sep, parent);
                }
            }
        }
        return result;
    }

    /**
     * Stores key as the full key of entry pos and its prefix-delta form as the stored bytes, and
     * changes dataSize by the difference in size. The next entry's stored form is then recomputed
     * because its predecessor changed.
     */
    private void updateKey(int pos, ByteString key) {
        if (pos == -1)
            return;

        int existingEntrySize = storedKey(pos).data.length;
        entries[pos].setFirst(key);
        key = (pos != 0) ? key.prefixDelta(keyAt(pos - 1)) : key;
        setStoredKey(key, pos);

        dataSize += key.data.length - existingEntrySize;
        recompressKey(pos + 1);
    }

    /**
     * Estimates the serialised size using the same terms that write emits, counting two bytes per
     * short: 7 header bytes, dataSize key bytes, entryCount - 1 length bytes and entryCount + type
     * child ids. These sum to dataSize + 6 + 2 * type + 3 * entryCount; with dataSize 100, type 1
     * and 10 entries that is 138.
     */
    public final void rebalance(int pageId) throws MailException {
        // Keeps the btree's root page pointing at this object whenever it is rebalanced under the
        // root block.
        if (pageId == btree.getRootBlock()) {
            btree.setRootPage(this);
        }
        int used = dataSize + 6 + (type << 1) + entryCount * 3;

        // split when the serialized page no longer fits, merge when it is under a third full
        if (used > btree.getPageSize()) {
            dirty = false;
            int splitBlockId = btree.allocateDataBlock();
            // The node splits in half by entry count. With 7 entries, 0..2 stay under pageId and
            // 3..6 go to the new block; for type 1, entry 3 becomes the new block's first child.
            int splitPoint = entryCount / 2;
            TreeNode splitNode2 = (TreeNode) subNode(splitPoint, entryCount - 1);
            TreeNode splitNode1 = (TreeNode) subNode(0, splitPoint - 1);

            // Children that moved must now name the new block as their parent.
            if (type == 1)
                splitNode2.updateChildren(splitBlockId);

            // Splitting the root builds a new root above both halves, and both halves take its
            // page as their parent.
            if (parentId == 0) {
                btree.buildRoot(new Object[]{splitNode2.firstKey(),
                        new Integer(0), new Integer(pageId),
                        new Integer(splitBlockId), new Integer(0)});
                splitNode1.parentId = btree.getRootBlock();
                splitNode2.parentId = btree.getRootBlock();
                splitNode1.saveNode(pageId);
                splitNode2.saveNode(splitBlockId);
            } else {
                splitNode2.parentId = splitNode1.parentId = parentId;
                splitNode2.saveNode(splitBlockId);
                splitNode1.saveNode(pageId);

                TreeNode parentNode = (TreeNode) btree.readIndexPage(parentId);
                // If the new block is already a child of the parent, only its separator is
                // updated. Otherwise a new entry is inserted, with splitBlockId at data[3] for a
                // type 1 parent.
                if (parentNode.indexOfPage(splitBlockId) != -1) {
                    parentNode.insert(splitBlockId, splitNode2.firstKey(), parentId);
                } else {
                    parentNode.insertEntry(new Object[]{splitNode2.firstKey(), new Integer(0), null,
                            new Integer(splitBlockId)}, parentId);
                }
            }
        } else {
            if (used < btree.getPageSize() / 3 && pageId != btree.getRootBlock()) {
                merge(pageId);
            } else {
                saveNode(pageId);
            }
        }
    }

    /**
     * Serialises the node in the layout that load reads. Each key is written in its stored prefix
     * form, so dataSize must equal the sum of the stored lengths, or load would cut the last key
     * wrongly.
     */
    public void write(int pageId, BTreeFile file) throws MailException {
        ByteString key;
        int index;
        int i, childId;

        file.seek(pageId * btree.getPageSize());
        if (type != 2) {
            file.writeShort(parentId);
            file.writeShort(dataSize);
            file.writeShort(entryCount);
            file.writeByte(type);
            for (i = 0; i < entryCount; i++) {
                key = storedKey(i);
                file.writeBytes(key.data);
            }

            for (i = 0; i < entryCount - 1; i++) {
                index = storedKey(i).data.length;
                file.writeByte(index);
            }

            for (i = 0; i < entryCount + type; i++) {
                childId = childAt(i);
                file.writeShort(childId);
            }
        } else {
            byte[] empty = btree.getEmptyDataBits();

            // A type 2 page is written as the getEmptyDataBits bytes with the link stored
            // big-endian at bytes 7 and 8; page 300 gives 1 and 44.
            empty[7] = (byte) (firstChild() / 256);
            empty[8] = (byte) (firstChild() % 256);
            file.writeBytes(empty);
        }
    }

    /**
     * Builds fresh entry objects from the first entryCount given entries, so the passed array is
     * not kept. firstChild is stored as firstChildId whatever the type.
     */
    public final BTreeNode init(int parentId, BufferTriple[] entries, int dataSize,
                               int entryCount, int type, boolean dirty,
                               int firstChild) {
        this.parentId = parentId;
        this.dataSize = dataSize;
        this.entryCount = entryCount;
        this.type = type;
        this.entries = new BufferTriple[entryCount];
        firstChildId = firstChild;
        for (int i = 0; i < entryCount; i++) {
            this.entries[i] = btree.newEntry(entries[i].getFirst(), entries[i].getSecond(),
                    entries[i].getOffset());
        }
        this.dirty = dirty;
        return this;
    }

    /**
     * Sets the link in child position 0: firstChildId for type 1 and the offset of entries[0]
     * otherwise.
     */
    private void setFirstPage(int firstPage) {
        if (type == 1) {
            firstChildId = firstPage;
        } else if (type == 2) {
            entries[0].setOffset(firstPage);
        } else {
            entries[0 - type].setOffset(firstPage);
        }
    }

    public TreeNode(BTree btree) {
        this.btree = btree;
    }

    /**
     * Reads page targetId and caches it with pageId as its parent only when the parent differs, so
     * unchanged children are not cached again.
     */
    private void setParentOf(int pageId, int targetId) throws MailException {
        BTreeNode childNode;
        if ((childNode = btree.readIndexPage(targetId)).getParent() != pageId) {
            childNode.setParent(pageId);
            childNode.saveNode(targetId);
        }
    }

    public final void setParent(int parentId) {
        this.parentId = parentId;
    }

    /**
     * Covers every child, including firstChildId for type 1, across the whole entries array.
     */
    public final void updateChildren(int pageId) throws MailException {
        int i;
        if (type == 1) {
            setParentOf(pageId, firstChildId);
        }
        for (i = 0; i < entries.length; i++) {
            setParentOf(pageId, entries[i].getOffset());
        }
    }

    /**
     * Only type 0 nodes hold their smallest key themselves. Type 1 keys leave out the first
     * child's range, so the call descends the leftmost path to a type 0 node.
     */
    public final ByteString firstKey() throws MailException {
        ByteString key;

        if ((type == 0)) {
            key = keyAt(0);
        } else {
            key = btree.loadIndexPage(firstChild()).firstKey();
        }

        return key;
    }

    /**
     * Reloads this node from pageId in the file, replacing its contents.
     */
    public final void appendEntry(int pageId, BTreeFile file) throws MailException {
        load(file, pageId);
    }

    /**
     * Drops entry i; the entry that takes its place is stored against its new predecessor.
     */
    public final void deleteAt(int i) {
        dataSize -= entries[i].size();
        entries = removeAt(i);
        entryCount--;
        recompressKey(i);
        dirty = true;
    }

    public final boolean isLeaf() {
        return false;
    }
}
