package unnamed;

/**
 * Holds a sync item together with its folder and an index.
 */
public final class PendingItem {

    /**
     * Stores the arguments as given. inStatus goes into index.
     */
    public PendingItem( SyncItem inSync, IdentifiedRecord inContent, int inStatus ) {
        connection = inSync;
        folder = inContent;
        index = inStatus;
    }
    SyncItem connection;
    IdentifiedRecord folder;
    int index;
}
