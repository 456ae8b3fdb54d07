/*
 * Reports a sync failure for one collection, taking its id and type from a folder record (type 0)
 * or a SyncCollection. The no-argument form leaves id empty and type 0. Every form passes false to
 * SyncException.
 */
package unnamed;

public final class InvalidCollectionException extends SyncException
{
    public int type;
    public String id;
    
    public InvalidCollectionException() {
        super("InvalidCollectionException", false);
        this.type = 0;
        this.id = "";
    }
    
    public InvalidCollectionException(final IdentifiedRecord folder) {
        super("InvalidCollectionException syncing folder " + folder.id, false);
        this.type = 0;
        this.id = folder.id;
    }
    
    public InvalidCollectionException(final SyncCollection s) {
        super("InvalidCollectionException syncing " + s.getCollectionId(), false);
        this.type = s.getType();
        this.id = s.getCollectionId();
    }
}
