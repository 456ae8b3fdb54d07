package unnamed;

import java.util.Hashtable;

/**
 * Server ids given to folders and contacts that outgoing messages wait for,
 * keyed by the context id the held message carries. TransportQueue takes an
 * entry when it releases the message that waited for it.
 */
public final class PendingContexts
{
    private final Hashtable folderContexts = new Hashtable();
    private final Hashtable contactContexts = new Hashtable();

    /**
     * @return folder context id to folder server id; guarded by the queue's lock
     */
    public final Hashtable getFolderContexts()
    {
        return folderContexts;
    }

    /**
     * @return contact context id to contact server id; guarded by the queue's lock
     */
    public final Hashtable getContactContexts()
    {
        return contactContexts;
    }
}
