package unnamed;

public class IndexPageCopy extends TreeNode implements BTreeNode
{
    public IndexPageCopy(final BTree db) {
        super(db);
    }
    
    /**
     * copy() is called on each entry, so the clone does not share the entries array. The scope
     * exit runs even if copying throws.
     */
    public final Object clone() {
        final MethodTrace scope = new MethodTrace("IndexPageME", "clone");
        scope.logEntry();
        try {
            BTreeNode newCopy;
            newCopy = ObjectPool.newIndexPage();
            final BufferTriple[] newbuffer = new BufferTriple[this.entries.length];
            for (int i = 0; i < this.entries.length; ++i) {
                newbuffer[i] = this.entries[i].copy();
            }
            newCopy.init(this.parentId, newbuffer, this.keyCount, this.getSize(), this.type, this.leaf, this.firstChildId);
            return newCopy;
        }
        finally {
            scope.exit();
        }
    }
}
