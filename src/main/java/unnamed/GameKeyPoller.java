package unnamed;

import javax.microedition.lcdui.game.GameCanvas;

/**
 * Thread that repeats a held direction key by re-sending the last key
 * to the canvas while the key stays pressed.
 */
final class GameKeyPoller
extends Thread
{
  private final GameCanvasHost canvas;
  /**
   * Set by wake() and consumed in run(). A wake during the 400 ms delay restarts that delay.
   */
  private boolean wakeRequested;

  public GameKeyPoller(GameCanvasHost canvas)
  {
    this.canvas = canvas;
  }

  /**
   * Wake up from the wait() state
   */
  public final void wake()
  {
    synchronized(this)
    {
      wakeRequested = true;
      notify();
    }
  }

  /**
   * Called by run(), determine if a direction key is still pressed down.
   */
  private final boolean isAnyKeyPressed()
  {
    int keyState = ((GameCanvas) canvas).getKeyStates();

    if (((keyState & GameCanvas.RIGHT_PRESSED) != 0) ||
        ((keyState & GameCanvas.UP_PRESSED) != 0) ||
        ((keyState & GameCanvas.DOWN_PRESSED) != 0) ||
        ((keyState & GameCanvas.LEFT_PRESSED) != 0))
      return true;
    return false;
  }

  /**
   * Waits for a request to wake (via wake()) or timer expiry.
   *
   * @param timeoutMs the maximum number of milliseconds to wait
   */
  private void pause(int timeoutMs) {
    synchronized(this) {
      try {
        this.wait(timeoutMs);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Loop forever, repeating held keys.
   */
  public final void run()
  {
    // A new press waits about 400 ms before the first repeat. After that, a repeat follows every
    // 40 ms while any direction is held.
    for(;;)
    {
      // Idle until woken up if no key is held
      if (!isAnyKeyPressed()) {
        // wait(0) has no timeout, so the thread sleeps until wake() notifies it.
        synchronized(this) {
          if (!wakeRequested) {
            pause(0);
          }
        }
      }

      // If requested to wake up, sleep for 400ms (this.wake())
      // If button is still pressed, proceed, otherwise re-sleep.
      if (wakeRequested) {
        wakeRequested = false;
        pause(400);
        // If the key is released, or pressed again, during the delay, the loop starts over without
        // repeating.
        if (!isAnyKeyPressed() || wakeRequested) {
          continue;
        }
      }
      pause(40);
      if (isAnyKeyPressed())
      {
        // Forward again
        Runnable runnable = new SyncRunnable(this);
        // Hands the resend to the display's event thread through callSerially.
        GameCanvasHost.displayOf(canvas).callSerially(runnable);
      }
    }
  }

  /**
   * Gives the canvas that repeated keys are sent to
   */
  static GameCanvasHost canvasOf(GameKeyPoller poller)
  {
    return poller.canvas;
  }
}
