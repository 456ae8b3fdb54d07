package unnamed;

/**
 * A CacheEntry represents a record which can be cached
 */
public interface CacheEntry extends TreeAccessor
{
    /**
     * Loads a CacheEntry from the BTREE file given an offset
     */
    public void load(int offset, BTreeFile file) 
        throws MailException;
    
    /**
     * Stores a CacheEntry to the BTREEFILE file at the given offset
     */
    public void write(int offset, BTreeFile file)
        throws MailException;
        
    /**
     * @return true if this entry has changed, false otherwise
     */
    public boolean isDirty();

    /**
     * Invalidates this node and prevents later changes
     */
    public void invalidate();

    /**
     * @return false once invalidate has been called
     */
    public boolean isValid();
    
    /**
     * Writes this entry at the given offset. Unlike write, it takes no BTreeFile.
     */
    public void saveNode(int offset) throws MailException;
}
