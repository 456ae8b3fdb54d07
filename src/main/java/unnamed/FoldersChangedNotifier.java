package unnamed;

import java.util.Enumeration;

/**
 * Tells the listeners of a sync collection that a folder sync has changed
 * the folder list. Runs on the task queue.
 */
final class FoldersChangedNotifier implements TaskHandler
{
    private final AbstractSyncCollection owner;

    FoldersChangedNotifier(AbstractSyncCollection owner)
    {
        this.owner = owner;
    }

    public final void handle(SettingsStore params)
    {
        synchronized (this.owner.listeners)
        {
            Enumeration e = this.owner.listeners.elements();
            while (e.hasMoreElements())
            {
                ((AppController) e.nextElement()).onFolderListChanged();
            }
        }
    }
}
