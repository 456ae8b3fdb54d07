/*
 * Task that reads a message id array (empty by default) and a folder from its parameters. It
 * reports them to each listener of the owning collection while holding the listener vector's lock,
 * and each listener must be an AppController.
 */
package unnamed;

import java.util.Enumeration;

final class MessagesEventHandler implements TaskHandler
{
    private final AbstractSyncCollection owner;

    MessagesEventHandler(AbstractSyncCollection owner)
    {
        this.owner = owner;
    }

    public final void handle(SettingsStore params)
    {
        int[] msgList = (int[]) params.getObject("messages", new int[0]);
        IdentifiedRecord folder = (IdentifiedRecord) params.getObject("folder", null);
        synchronized(this.owner.listeners)
        {
            Enumeration e=this.owner.listeners.elements();
            while(e.hasMoreElements()){
				((AppController) e.nextElement()).onMessagesChanged(folder,msgList);
			}
        }
    }
}
