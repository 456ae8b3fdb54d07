package unnamed;

import java.util.Hashtable;

/**
 * What outgoing messages held in the outbox wait for, keyed by the context id the held message
 * carries. A meeting request waits for its meeting: the folder contexts are the calendar
 * collection's event UIDs of meetings the calendar sync has sent to the server
 * (CalendarSyncCollection.getSeenKeys). TransportQueue takes an entry when it releases the
 * message that waited for it.
 */
public final class PendingContexts
{
    private final AirSyncService service;
    private final Hashtable contactContexts = new Hashtable();

    PendingContexts(AirSyncService service)
    {
        this.service = service;
    }

    /**
     * @return event UID to client id of the meetings sent; guarded by the queue's lock
     */
    public final Hashtable getFolderContexts()
    {
        return service.getCalendarCollection().getSeenKeys();
    }

    /**
     * @return contact context id to contact server id; guarded by the queue's lock
     */
    public final Hashtable getContactContexts()
    {
        return contactContexts;
    }
}
