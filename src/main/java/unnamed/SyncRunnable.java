package unnamed;

/**
 * Defines runnable to send the last key to the game canvas again
 */
final class SyncRunnable
implements Runnable
{
  private final GameKeyPoller poller;

  SyncRunnable(GameKeyPoller poller)
  {
    this.poller = poller;
  }

  /*
   * Re-sends key to canvas
   */
  public final void run()
  {
    // Runs through callSerially, so the resend happens on the display's event thread rather than
    // on the poller thread.
    GameCanvasHost.sendKey(GameKeyPoller.canvasOf(poller),
                           GameCanvasHost.getLastKey(GameKeyPoller.canvasOf(poller)));
  }
} // end of SyncRunnable class
