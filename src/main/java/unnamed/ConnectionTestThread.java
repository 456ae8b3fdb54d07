package unnamed;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A background thread that probes Internet connections using
 * ConnectionProbe's main functionality: probeSuffixes().
 */
public final class ConnectionTestThread extends Thread {
  /**
   * Read and written under this thread's monitor, the same monitor requestStop notifies on.
   */
  private boolean stopRequested = false;
  private Vector tests;
  private Lifecycle listener;

  public ConnectionTestThread(Vector tests, Lifecycle listener) {
    this.tests = tests;
    this.listener = listener;
  }

  synchronized public final boolean isStopRequested() {
    return stopRequested;
  }

  /**
   * Wakes run() if it is idle. A probe already in progress still finishes, and runTest then
   * discards its result.
   */
  public final void requestStop() {
    synchronized(this) {
      stopRequested = true;
      this.notify();
    }
  }

  /**
   * Continuously take a connection type out of the to be tested queue,
   * run the test and if there are more, repeat the process. When there
   * are no more to test, wait for notification to signal that there are
   * more to be tested.
   */
  public final void run() {
    // Count values: 0 idle, 1 pending, 2 running, 3 done. Only this thread moves 1 to 2 and 2 to
    // 3.
    while (!isStopRequested()) {
      SyncState workOrder = nextPendingTest();
      if (null == workOrder) {
        // Idle until we're notified that there's more work to do
        synchronized(this) {
          try {
            // Woken by startTests or requestStop. The stop flag and the queue are rechecked under
            // this monitor before waiting, and again by the loop after any wakeup.
            if (!stopRequested && !hasPendingTest()) {
              this.wait();
            }
          } catch (InterruptedException ie) {
            // Spurious or wakeup call
          }
        }
        continue;
      }
      runTest(workOrder);
    }
    // Make sure we're hidden
    listener.onHide();
  }

  /**
   * Query the queue and return the next pending test (flagged 1 -> 2)
   * or null if no test pending.
   */
  private SyncState nextPendingTest() {
    // Claims at most one test per call, in list order. Only a state at 1 is taken, so a running or
    // finished test is never picked twice.
    synchronized (tests) {
      for (Enumeration e = tests.elements(); e.hasMoreElements();) {
        SyncState state = (SyncState)e.nextElement();
        if (state.count == 1) {
          state.count = 2;
          return state;
        }
      }
    }
    return null;
  }

  private boolean hasPendingTest() {
    synchronized (tests) {
      for (Enumeration e = tests.elements(); e.hasMoreElements();) {
        if (((SyncState)e.nextElement()).count == 1) {
          return true;
        }
      }
    }
    return false;
  }

  private void runTest(SyncState toTest) {
    MethodTrace mt = new MethodTrace("ConnectionTestThread", "runTest");
    mt.logEntry();
    try {
      String[] suffixes = null;
      // A type outside 0 to 4 leaves suffixes null, and that null goes to probeSuffixes unchanged.
      switch (toTest.parent.type) {
        case 0:
          suffixes = ConnectionProbe.mdsSuffixes;
          break;
        case 1:
          suffixes = ConnectionProbe.deviceSideSuffixes;
          break;
        case 2:
          suffixes = ConnectionProbe.wifiSuffixes;
          break;
        case 3:
          suffixes = ConnectionProbe.wap2Suffixes;
          break;
        case 4:
          suffixes = ConnectionProbe.directSuffixes;
          break;
      }
      String guid = null;

      // Give our listener an opportunity to display that we're
      // in the middle of testing. Traps any exceptions thrown
      // in the listener.
      try {
        listener.onShow();
      } catch (Exception e) {
        AppLog.logError("Exception in ConnectionTestThread notifying listener test in progress. " + e.toString());
      }

      // Run the test.
      guid = ConnectionProbe.probeSuffixes(suffixes, 30000, this.listener);

      // The probe above runs without the tests lock, so startTests and stop may have changed this
      // state; it is rechecked before the result is stored.
      synchronized(tests) {
        // Check to see whether we've been asked to exit.
        if (this.stopRequested) {
          return;
        }

        // Ensure the parent state is still part of the tests. It may
        // have been changed and put back to 1, for example.
        if (2 != toTest.count) {
          return;
        }

        // The test is complete. Update the state.
        if (null == guid) {
          toTest.changed = false;
        } else {
          toTest.changed = true;
          // A found guid replaces the transport's name. changed records whether the probe found
          // one.
          toTest.parent.name = guid;
        }
        toTest.count = 3;
      }

      // Give our listener an opportunity to display that we're
      // done with the test. Traps any exceptions thrown in the listener.
      try {
        listener.onShow();
      } catch (Exception e) {
        AppLog.logError("Exception in ConnectionTestThread notifying listener test completed. " + e.toString());
      }
    } catch (Exception e) {
      // Any exception ends only this test. Its count stays at 2, so it is not claimed again until
      // the list is reset or rebuilt.
      AppLog.logError("Unexpected exception " + e.toString());
    } finally {
      mt.exit();
    }
  }
}
