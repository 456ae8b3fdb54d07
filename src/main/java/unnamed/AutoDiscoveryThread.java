/*
 * Worker thread that runs queued discovery requests one at a time. takeNextPending picks the first
 * request with status 1 and marks it 2 under the vector's lock; run calls discover and stores the
 * result with status 3, notifying the listener before and after. With nothing pending it waits on
 * itself until requestStop wakes it, then calls onHide.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public final class AutoDiscoveryThread extends Thread {
	
	private volatile boolean stopRequested = false;

	private Vector pendingTests;
	
	private Lifecycle listener;

	public final void requestStop() {
		synchronized (this)
		{
			// Set and notified under the monitor that run holds while checking the flag before
			// wait, so a stop cannot slip between check and wait.
			stopRequested = true;
			notify();
		}
	}

	public final synchronized boolean isStopRequested() {
		return stopRequested;
	}

	public AutoDiscoveryThread(Vector pendingTests, Lifecycle listener) {
		this.pendingTests = pendingTests;
		this.listener = listener;
	}

	public final void run() {
		// roll through our list of tests, searching
		// while handling both normal operation and manual cancellation
		while (!stopRequested) {
			AutoDiscoverRequest nextTest = takeNextPending();
			if (nextTest == null) {
				synchronized (this) {
					try {
						if (!stopRequested)
							wait();
					} catch (InterruptedException e) {
						if (AppLog.isRemoteLogging())
							AppLog.sendRemoteSystemMessage("Autodiscovery test thread: wait was interrupted");
					}
				}
			} else {
				MethodTrace mt = new MethodTrace("AutoDiscoveryTestThread", "runTest");
				mt.logEntry();
				try {
					try {
						listener.onShow();
					} catch (Exception e) {
						AppLog.logError("Exception in AutoDiscoveryTestThread notifying listener test in progress. " + e.toString());
					}
					try {		
						String result = nextTest.discover();
						synchronized (pendingTests)
						{
							// If the stop flag has been set in the meantime
							// don't set test results - just go around the loop again.
							if (stopRequested)
								continue;
							
							// If the status changed while discover ran, the result is dropped and
							// continue also skips the second notification.
							if (nextTest.status != 2)
								continue;

							nextTest.resolvedUrl = result;
							nextTest.status = 3;
						}
					} catch (IOException e) {
						AppLog.logError("Unexpected exception " + e.toString());

						// A failed discover still ends at status 3 with a null URL, so it is not
						// taken again.
						nextTest.resolvedUrl = null;
						nextTest.status = 3;
					}
					try {
						listener.onShow();
					} catch (Exception e) {
						AppLog.logError("Exception in AutoDiscoveryTestThread notifying listener test completed. " + e.toString());
					}
				} catch (Exception e) {
					AppLog.logError("Unexpected exception " + e.toString());
				} finally {
					mt.exit();
				}
			}
		}

		listener.onHide();
	}

	private AutoDiscoverRequest takeNextPending() {
		synchronized (pendingTests) {
			AutoDiscoverRequest result = null;

			for (Enumeration e = pendingTests.elements(); e.hasMoreElements();) {
				AutoDiscoverRequest ds = (AutoDiscoverRequest) e.nextElement();

				// Marking the request 2 while holding the vector's lock keeps another caller from
				// taking it too.
				if (ds.status == 1) {
					result = ds;
					result.status = 2;
					break;
				}
			}
			return result;
		}
	}

}
