package unnamed;

/**
 * Receives the items a Sync response adds, changes or deletes on the
 * server, in the order SyncRequest reads them. For an add or a change the
 * reader stands just after the item's ServerId, before its ApplicationData.
 */
public interface ItemSink
{
    void handleAdded(String serverId, WbxmlReader reader) throws SyncException;

    void handleModified(String serverId, WbxmlReader reader) throws SyncException;

    void handleDeleted(String serverId) throws SyncException;
}
