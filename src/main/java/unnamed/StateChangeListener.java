/*
 * Runs as a queued task that reads the "newState" integer from its settings and calls onStatus
 * with it on each state listener of the service. It holds the lock on that listener collection for
 * the whole loop.
 */
package unnamed;

import java.util.Enumeration;

final class StateChangeListener implements TaskHandler
{
	private final AirSyncService service;

	StateChangeListener(AirSyncService service)
	{
		this.service = service;
	}

	public final void handle(SettingsStore params)
	{
		synchronized (AirSyncService.getStateListenersOf(service))
		{
			int newState = params.getInt("newState");
			Enumeration e = AirSyncService.getStateListenersOf(service).elements();
			while (e.hasMoreElements())
			{
				StatusListener listener = (StatusListener) e.nextElement();
				listener.onStatus(newState);
			}
		}
	}
}
