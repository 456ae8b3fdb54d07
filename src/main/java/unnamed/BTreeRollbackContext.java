package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This holds the tree's root, first data page and free data page head from the last
 * initialiseFrom. Changed pages and nodes are buffered by number until commit writes them or
 * rollback drops them.
 */
public final class BTreeRollbackContext {

    private BTree btree;

    private int savedRootPage;

    private int savedHeight;

    private int savedCount;

    private BTreeNode savedFreeList;

    private Hashtable savedNodes;

    private Hashtable savedPages;

    /**
     * Creates a rollback context initialised from the given tree.
     */
    public BTreeRollbackContext(BTree btree) {
        initialiseFrom(btree);
    }

    /**
     * Commit the updated values to file.
     */
    public final void commit() throws MailException {
        MethodTrace trace = new MethodTrace("BTreeRollbackContext", "commit");
        trace.logEntry();

        try {
            // Dump updated pages
            if (savedPages != null) {
                // Pages go to the index file and nodes go to the data file. Hashtable order is
                // unspecified, so writes are not in number order.
                Enumeration e = savedPages.keys();

                while (e.hasMoreElements()) {
                    Integer number = (Integer)e.nextElement();
                    BTreePage page = (BTreePage)savedPages.get(number);
                    page.writeEntry(number.intValue(), btree.getIndexFile());
                }
            }

            // Dump updated nodes
            if (savedNodes != null) {
                Enumeration e = savedNodes.keys();

                while (e.hasMoreElements()) {
                    Integer block = (Integer)e.nextElement();
                    BTreeNode node = (BTreeNode)savedNodes.get(block);
                    node.writeEntry(block.intValue(), btree.getDataFile());
                }
            }

            // Clear down the hashtables for the next rollback
            savedNodes = null;
            savedPages = null;

        } finally {
            trace.exit();
        }
    }

    public final BTreePage getSavedPage(int number) {
        // A lookup creates the table if needed and returns null for a number that was never saved.
        BTreePage page = (BTreePage)savedPageTable().get(new Integer(number));
        return page;
    }

    public final BTreeNode getSavedNode(int block) {
        BTreeNode node = (BTreeNode)savedNodeTable().get(new Integer(block));
        return node;
    }

    private Hashtable savedPageTable() {
        if (savedPages == null) {
            savedPages = new Hashtable(8);
        }

        return savedPages;
    }

    private Hashtable savedNodeTable() {
        if (savedNodes == null) {
            savedNodes = new Hashtable(8);
        }

        return savedNodes;
    }

    public final void initialiseFrom(BTree btree) {
        MethodTrace trace = new MethodTrace("BTreeRollbackContext", "initialiseFrom");
        trace.logEntry();

        try {
            this.btree = btree;
            this.savedRootPage = btree.getFirstBlock();
            this.savedHeight = btree.getFreeIndexHead();
            this.savedFreeList = null;
            if (btree.getRootPage() != null) {
                // When there is no root page, none is saved.
                this.savedFreeList = (BTreeNode)btree.getRootPage().clone();
            }
            // savedCount holds the root block, and rollback hands it back through setRootBlock.
            this.savedCount = btree.getRootBlock();
        } finally {
            trace.exit();
        }
    }

    public final void putSavedPage(int number, BTreePage page) {
        savedPageTable().put(new Integer(number), page);
    }

    public final void putSavedNode(int block, BTreeNode node) {
        savedNodeTable().put(new Integer(block), node);
    }

    /**
     * Buffered pages and nodes are dropped unwritten. The saved values remain, so a later rollback
     * restores the same ones unless initialiseFrom runs again.
     */
    public final void rollback() {
        // Restore the index to the state when this transaction started.
        btree.setFirstBlock(savedRootPage);
        btree.setFreeIndexHead(savedHeight);
        btree.setRootPage(savedFreeList);
        btree.setRootBlock(savedCount);

        // Clear down the hashtables ready for the next rollback.
        savedNodes = null;
        savedPages = null;
    }

}
