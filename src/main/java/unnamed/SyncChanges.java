package unnamed;

import java.util.Vector;

/**
 * Container class used to hold the adds, changes, and deletes of a single collection.
 *
 */
public final class SyncChanges
{
    private String collectionId;

    // Lists of items that were added, changed, or deleted.
    private Vector adds;
    private Vector changes;
    private Vector deletes;

    /**
     * Constructor, creates the empty change lists.
     */
    public SyncChanges()
    {
        adds = new Vector();
        changes = new Vector();
        deletes = new Vector();
    }

    public final String getCollectionId()
    {
        return collectionId;
    }

    public final void setCollectionId(String collectionId)
    {
        this.collectionId = collectionId;
    }

    public final Vector getAdds()
    {
        return adds;
    }

    public final Vector getChanges()
    {
        return changes;
    }

    public final Vector getDeletes()
    {
        return deletes;
    }

    /**
     * @return Return the total number of changes in this collection
     */
    public final int getCount()
    {
        return adds.size() + changes.size() + deletes.size();
    }
}
