/*
 * Runs connection tests on a background ConnectionTestThread that shares this manager's tests
 * Vector, and both sides lock on it. Each SyncState count moves from 1 (queued) to 2 (running) to
 * 3 (done). startTests replaces the list and queues every entry, stop resets unfinished entries
 * and halts the thread, and getTestResults returns copies taken under the lock.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

/**
 * This class manages the thread that runs connection tests in the background
 */
public final class ConnectionTestManager {
  private Vector tests = new Vector();
  private ConnectionTestThread testThread = null;
  private Lifecycle listener = null;

  public ConnectionTestManager(Lifecycle listener) {
    this.listener = listener;
  }

  private void resetTestStates() {
    for (Enumeration e = tests.elements(); e.hasMoreElements();) {
      SyncState state = (SyncState)e.nextElement();
      // Finished tests (3) keep their count, while queued or running ones go back to 0. A running
      // runTest then finds its count is no longer 2 and discards its result.
      if (state.count != 3) {
        state.count = 0;
      }
    }
  }

  /**
   * Start running a set of tests
   */
  public final void startTests(int[] types) {
    MethodTrace mt = new MethodTrace("ConnectionTestManager", "start");
    mt.logEntry();
    try {
      synchronized(this) {
        SyncState state;
        synchronized(this.tests) {
          // Reset any unfinished tests
          resetTestStates();

          tests.removeAllElements();
          for (int i = 0; i < types.length; ++i) {
            tests.addElement(new SyncState(new TransportInfo(types[i], "")));
          }
          // Establish new tests
          for (Enumeration e = tests.elements(); e.hasMoreElements();) {
            state = (SyncState)e.nextElement();
            state.changed = false;
            state.count = 1;
          }
        }
        // A thread that has been asked to stop is never reused, because its run loop exits; a
        // fresh thread is started on the same tests Vector instead.
        if (null != testThread && !testThread.isStopRequested()) {
          // Thread is alive - signal it to test
          synchronized(testThread) {
            testThread.notify();
          }
        } else {
          // Start a new thread
          testThread = new ConnectionTestThread(tests, this.listener);
          testThread.start();
        }
      }
    } finally {
      mt.exit();
    }
  }

  /**
   * Stop the test thread
   */
  public final void stop() {
    MethodTrace mt = new MethodTrace("ConnectionTestManager", "stop");
    mt.logEntry();
    synchronized(this) {
      synchronized(this.tests) {
        resetTestStates();
      }
      if (null != testThread) {
        testThread.requestStop();
        testThread = null;
      }
    }
    mt.exit();
  }

  /**
   * Snapshot the test results
   */
  public final Vector getTestResults() {
    Vector result;
    synchronized(this.tests) {
      result = new Vector();
      for (Enumeration e = tests.elements(); e.hasMoreElements();) {
        SyncState original = ((SyncState)e.nextElement());
        // The clone shares parent with the original rather than copying it, so parent.name can
        // still change when that test finishes.
        SyncState clone = new SyncState(original.parent);
        clone.count = original.count;
        clone.changed = original.changed;
        result.addElement(clone);
      }
    }
    return result;
  }
}
