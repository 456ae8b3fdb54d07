package unnamed;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Tells the listeners of a sync collection which messages of a folder a
 * sync has updated. Runs on the task queue.
 */
final class UpdatedListenersNotifier implements TaskHandler
{
    private final AbstractSyncCollection owner;

    UpdatedListenersNotifier(AbstractSyncCollection owner)
    {
        this.owner = owner;
    }

    public final void handle(SettingsStore params)
    {
        // "messages" holds the updated messages and "folder" their folder.
        Vector messages = (Vector) params.getObject("messages", new Vector());
        IdentifiedRecord folder = (IdentifiedRecord) params.getObject("folder", null);
        synchronized (this.owner.listeners)
        {
            Enumeration e = this.owner.listeners.elements();
            while (e.hasMoreElements())
            {
                ((AppController) e.nextElement()).onMessagesAdded(folder, messages);
            }
        }
    }
}
