package unnamed;

import java.util.Vector;

/**
 * Class responsible for executing Push ping requests.  It runs in a
 * loop until stopped, waiting for a request to be started. It then
 * executes the ping request and wakes the waiting thread.
 */
final class PingThread extends Thread {

    private final PingManager manager;

    PingThread(PingManager manager) {
        this.manager = manager;
    }

    public final void run() {
        //Loop until the manager is stopped
        while (!PingManager.isStopped(manager)) {
            AppLog.sendRemoteSystemMessage("pingThread entering while loop");

            Vector pingResults = null;
            boolean hasError = false;
            boolean hasProtocolError = false;
            boolean hasIoError = false;

            synchronized (PingManager.getSyncQueue(manager)) {
                //wait until a new request has been started
                if (PingManager.getSyncQueue(manager).state == 2) {
                    try {
                        AppLog.sendRemoteSystemMessage(
                                "pingThread waiting for client to call start.");
                        PingManager.getSyncQueue(manager).wait();
                    } catch (InterruptedException e) {
                        if (AppLog.isRemoteLogging()) {
                            AppLog.sendRemoteSystemMessage(
                                "PingThreadManager run: wait was interrupted");
                        }
                    }
                    // Re-check the stop flag and the state after waking, including after an
                    // interrupt or a spurious wakeup.
                    continue;
                }

                AppLog.sendRemoteSystemMessage(
                        "pingThread marking currentRequest as in progress.");
                // The request is marked in progress and old results are cleared under the lock.
                // The ping then runs outside the lock, so callers starting a request are not
                // blocked.
                PingManager.getSyncQueue(manager).state = 1;
                PingManager.getSyncQueue(manager).results.removeAllElements();
            }

            // A NetworkException sets no flag, so it is recorded as a success with an empty
            // result.
            try {
                AppLog.sendRemoteSystemMessage("pingThread executing ping command.");
                pingResults = PingManager.getSettings(manager).executePing();
            } catch (NetworkException e) {
                //ignored
            } catch (InvalidCollectionException e) {
                AppLog.sendRemoteSystemMessage(
                        "pingThread failed to execute ping command with error " +
                        e.toString());
                hasProtocolError = true;
            } catch (TextEntry e) {
                AppLog.logWarn(e.toString());
                hasIoError = true;
            } catch (Exception e) {
                // The catch-all must stay last; the more specific types before it set their own
                // flags.
                AppLog.sendRemoteSystemMessage(
                        "pingThread failed to execute ping command with error " +
                        e.toString());
                hasError = true;
            } finally {
                //Create empty vector
                if (pingResults == null) {
                    pingResults = new Vector ();
                }
            }

            //If this thread is stopped then exit immediatly
            if (PingManager.isStopped(manager)) {
                // Exits without recording or notifying when stopped during the ping.
                return;
            }

            synchronized (PingManager.getSyncQueue(manager)) {
                //If the current request is no longer is progress then skip
                //and continue
                if (PingManager.getSyncQueue(manager).state != 1) {
                    AppLog.sendRemoteSystemMessage("pingThread ignoring ping command result.");
                    // A request restarted or reset in the meantime drops this result and skips the
                    // notify.
                    continue;
                }

                /* Set the results and mark this request as complete*/
                AppLog.sendRemoteSystemMessage(
                        "pingThread recording ping command results in currentRequest.");
                // Back to 2, so the next loop waits for the next start.
                PingManager.getSyncQueue(manager).state = 2;
                PingManager.getSyncQueue(manager).hasError = hasError;
                PingManager.getSyncQueue(manager).hasProtocolError = hasProtocolError;
                PingManager.getSyncQueue(manager).hasIoError = hasIoError;

                for (int i = 0; i < pingResults.size(); i++) {
                    PingManager.getSyncQueue(manager).results.addElement(pingResults.elementAt(i));
                }
            }

            // The notify happens under a separate lock, after the queue lock is released, so the
            // two locks are never held together. notify wakes only one waiter.
            synchronized (PingManager.getLock(manager)) {
                AppLog.sendRemoteSystemMessage("pingThread notifying eventObject.");
                PingManager.getLock(manager).notify();
            }
        }
    }

}
