/*
 * Passes the exception stored under the "exception" key of a task message to onError of each
 * StatusListener of the owning service, holding the listener collection's lock. A message without
 * that key passes null.
 */
package unnamed;

import java.util.Enumeration;

final class ExceptionEventHandler
implements TaskHandler
{
  private final AirSyncService owner;

  ExceptionEventHandler(final AirSyncService owner)
  {
    this.owner = owner;
  }

  final public void handle(SettingsStore message)
  {
    synchronized (AirSyncService.listenersOf(owner))
    {
      Exception exception = (Exception)message.getObject("exception", null);

      for (Enumeration e = AirSyncService.listenersOf(owner).elements();
           e.hasMoreElements(); )
      {
        StatusListener statusListener = (StatusListener)e.nextElement();
        statusListener.onError(exception);
      }
    }
  }
}
