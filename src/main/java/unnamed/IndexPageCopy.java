/*
 * An index page of the B-tree. Its clone and write add deep copying and an immediate flush to the
 * TreeNode behaviour.
 */
package unnamed;

public class IndexPageCopy extends TreeNode implements BTreeNode
{
    public IndexPageCopy(final BTree db) {
        super(db);
    }
    
    /**
     * Builds a fresh page from the tree, copies every entry, and passes the parent, size, count,
     * type, dirty flag and first child unchanged. The trace exits even on failure.
     */
    public final Object clone() {
        final MethodTrace scope = new MethodTrace("IndexPageME", "clone");
        scope.logEntry();
        try {
            BTreeNode newCopy;
            newCopy = btree.newIndexPage();
            final BufferTriple[] newbuffer = new BufferTriple[this.entries.length];
            for (int i = 0; i < this.entries.length; ++i) {
                newbuffer[i] = this.entries[i].copy();
            }
            newCopy.init(this.parentId, newbuffer, this.dataSize, this.getEntryCount(), this.type, this.dirty, this.firstChildId);
            return newCopy;
        }
        finally {
            scope.exit();
        }
    }

    /**
     * Flushes after each node write so the node reaches the file before the next seek.
     */
    public final void write(int pageId, BTreeFile file) throws MailException {
        super.write(pageId, file);
        file.flush();
    }
}
