/*
 * Sync failure for an oversized server change set; it keeps the affected collection type in a
 * public field.
 */
package unnamed;

public final class LargeChangeException
    extends SyncException
{
    public int collectionType;
    
    public LargeChangeException(int type)
    {
        super("Large number of changes reported by server for collection type "
                + type, false);
        
        collectionType = type;
    }
}
