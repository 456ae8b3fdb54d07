package unnamed;

import java.util.TimerTask;

import javax.microedition.midlet.MIDlet;

/**
 * Task to notify destruction of the midlet.
 */
final class ForceExitTask
extends TimerTask
{
  private final MIDlet midlet;

  ForceExitTask(MIDlet midlet)
  {
    this.midlet = midlet;
  }

  /**
   * Runs on the timer thread when the task fires.
   */
  public final void run()
  {
    midlet.notifyDestroyed();
  }

}
