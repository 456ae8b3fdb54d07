package unnamed;

import com.melreno.bramble.monitor.api.messages.ServerShuttingDown;

final class IpcResponseHandler implements ResultListener {

    private final MonitorClient channel;

    IpcResponseHandler(MonitorClient chan) {
        channel = chan;
    }

    /**
     * Checks channel.
     *
     * @param completion holds the number of retries remaining
     */
    public final void handleResult(SettingsStore completion) {
        /* Private monitor used only to wait for the retry delay. */
        Object waitLock = new Object();
        // No other thread can reach this local lock, so only the delay or an interrupt ends the
        // wait.
        Object waitMonitor = waitLock;

        /* Wait for timeout period. */
        synchronized (waitLock) {
            try {
                // 200 ms unless the client's retryDelay changes.
                waitMonitor.wait(MonitorClient.getRetryDelay(channel)); 
            } catch (InterruptedException ie) {
                /* Always ignore. */ 
            } 
        } 

        /* Continue work now that wait is over. */
        if (!MonitorClient.isChannelConnected(channel)) {
            /* Request scheduled task if counter limit not exceeded. */
            int counter;
            // start passes 2, so the channel is checked at counters 2, 1 and 0 before giving up.
            if ((counter = completion.getInt("counter")) > 0) {
                /* Re-register scheduled task with counter decremented by one. */
                MonitorClient.rescheduleCheck(channel, counter - 1);
            } else {
                /* Retry limit exceeded. */
                channel.disconnect(true);

                /* Log message. */
                AppLog.logError("The IPC server did not respond.");

                /* Send shutdown message to listener. */
                MonitorClient.getListener(channel).onMessage(new ServerShuttingDown());
            }
        }
    }
}
