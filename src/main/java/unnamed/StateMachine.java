/*
 * Base for sync service states. Each subclass processes work, names its successor and reports a
 * priority. This class holds a queue of pending account configurations and an active
 * configuration, both static and shared by every state, plus a per-instance state code that pause
 * and resume change under lock. Code 1 means a pause was requested, and isSuspended treats codes 1
 * and 2 as suspended. pause and resume also pause or resume the host's folder, inbox and calendar
 * collections when the host returns them.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

public abstract class StateMachine
{
    protected AirSyncService host;
    protected static AccountSettings activeConfig;
    /**
     * Shared by every state; each access here synchronizes on the vector itself.
     */
    protected static Vector pendingConfigs = new Vector();
    protected Object lock = new Object();
    protected int state;

    public StateMachine(AirSyncService airSyncService)
    {
	this.state = 0;
	this.host = airSyncService;
    }

    public abstract void process(Vector toProcess, int delay);

    public abstract StateMachine nextState();

    public abstract int getPriority();

    public final void enqueueConfig(AccountSettings config)
    {
	MethodTrace mt = new MethodTrace("ServiceState", "clientConfigChanged");
	mt.logEntry();

	synchronized (pendingConfigs)
	{
	    pendingConfigs.addElement(config);
	}

	// The subclass hook runs after the lock on pendingConfigs is released.
	onConfigChanged();
	mt.exit();
    }

    protected void onConfigChanged()
    {
    }

    protected static boolean hasPendingConfigs()
    {
	synchronized (pendingConfigs)
	{
	    return (pendingConfigs.size() > 0);
	}
    }

    protected static boolean anyActive()
    {
	// Requires activeConfig to be set; returns true as soon as any collection reports itself
	// active, and false for an empty collection list.
	for (Enumeration e = activeConfig.collections.elements(); e.hasMoreElements();)
	{
	    SyncRecord coll = (SyncRecord) e.nextElement();
	    if (coll.isActive())
	    {
		return true;
	    }
	}

	return false;
    }

    public void pause()
    {
	synchronized (lock)
	{
	    // A state already at 2 is left alone; from 0, 1 or 3 the state becomes 1 and the
	    // collections are paused.
	    if (state != 2)
	    {
		AppLog.logDebug("SynchronizingState.pause() changed state to REQUEST_TO_PAUSE." );
		// 1: pause requested
		state = 1;

		if (host.getFolderCollection() != null)
		{
		    host.getFolderCollection().pause();
		}
		if (host.getInboxCollection() != null)
		{
                    host.getInboxCollection().pause();
                }
                if (host.getCalendarCollection() != null)
                {
                    host.getCalendarCollection().pause();
		}
	    }
	}
    }

   public final boolean isNetworkFree()
   {
       try
       {
	   // The finally block releases the context even if ensureLoaded or isEmptyInternal throws;
	   // the result is true when the context is not empty.
	   PersistSyncContext context = PersistSyncContext.getInstance();
	   context.ensureLoaded();
	   return !context.isEmptyInternal();
       }
       finally
       {
	   PersistSyncContext.release();
       }
   }

    public final boolean isSuspended()
    {
	return (state == 2 || state == 1);
    }

    public void resume()
    {
	synchronized (lock)
	{
	    // Resuming maps 2 to 3 and 1 to 0; in any other state nothing changes and the collections
	    // are not touched.
	    if (state == 2)
	    {
		state = 3;

		if (host.getFolderCollection() != null)
		{
		    host.getFolderCollection().resume();
		}

		if (host.getInboxCollection() != null)
		{
		    host.getInboxCollection().resume();
		}
		if (host.getCalendarCollection() != null)
		    {
		        host.getCalendarCollection().resume();
		    }
	    }
	    else if (state == 1)
	    {
		state = 0;

		if (host.getFolderCollection() != null)
		{
		    host.getFolderCollection().resume();
		}

                if (host.getInboxCollection() != null)
		{
		    host.getInboxCollection().resume();
		}

                if (host.getCalendarCollection() != null)
                {
                    host.getCalendarCollection().resume();
                }
	    }
	}
    }
}
