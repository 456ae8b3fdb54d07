package unnamed;

import java.util.TimerTask;

/**
 * The TimerTask we use to advance the poller.
 */
final class PollTask extends TimerTask {
  
  private final ProgressBar poller;
  
  PollTask( ProgressBar poller ) {
    this.poller = poller;
  }
  
  /**
   * Runs on the timer thread. Each tick calls advance on the poller.
   */
  public final void run() {
    poller.advance();
  }

}
