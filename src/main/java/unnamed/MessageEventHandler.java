/*
 * Reads the "message" text of a task message, using an empty string when it is absent, and passes
 * it to onMessage2 of each StatusListener of the owning service while holding the listener
 * collection's lock.
 */
package unnamed;

import java.util.Enumeration;

final class MessageEventHandler
implements TaskHandler
{
  private final AirSyncService owner;

  MessageEventHandler(final AirSyncService owner)
  {
    this.owner = owner;
  }

  final public void handle(SettingsStore message)
  {
    synchronized (AirSyncService.listenersOf(owner))
    {
      String messageText = message.getString("message", "");

      for (Enumeration e = AirSyncService.listenersOf(owner).elements();
           e.hasMoreElements(); )
      {
        StatusListener statusListener = (StatusListener)e.nextElement();
        statusListener.onMessage2(messageText);
      }
    }
  }
}
