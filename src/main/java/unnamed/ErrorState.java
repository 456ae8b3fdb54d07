/*
 * Runs the error step of the state machine. nextState reports the stored exception or message,
 * except for a network failure with one of four status codes while auto-discovery is on, where it
 * starts an AutoDiscoveryManager run instead. It then blocks on lock3 until onConfigChanged,
 * process, cancel, onShow or onHide notifies it. It then hands control to the host's transport
 * handler, or returns null once cancelled.
 */
package unnamed;

import java.util.Vector;

public final class ErrorState extends StateMachine implements Lifecycle {
    /**
     * Monitor for the single wait in nextState and for every notify; it also guards
     * discoveryFinished.
     */
    private Object lock3 = new Object();
    private String errorMessage;
    private Exception exception = null;
    private boolean cancelled = false;
    private AutoDiscoveryManager autodiscovery = null;
    /**
     * Set only by onHide and cleared at the start of each nextState run, so it lets a run skip its
     * wait only once discovery has ended.
     */
    private boolean discoveryFinished = false;

    public ErrorState(AirSyncService host) {
        super(host);
    }

    public final StateMachine nextState() {
        MethodTrace trace = new MethodTrace("ErrorState", "run");
        trace.logEntry();
        try {
            if (cancelled)
                return null;
            AppLog.logInfo("ErrorState : Running");
            synchronized (lock3) {
                discoveryFinished = false;
            }
            boolean showError = true;
            if (exception != null && exception instanceof NetworkException) {
                AccountSettings account;

                account = host.getSettings().getConfig();
                if (account.autoDiscoveryInUse) {
                    AppLog.logDebug("Number of network failures: " + NetworkException.getErrorCount());
                    // The counter lives in NetworkException across runs. Below 5, a matching
                    // status code starts discovery. At 5 or more, the exception is replaced by the
                    // fixed message and the counter is reset, so a later failure may try discovery
                    // again.
                    if (NetworkException.getErrorCount() < 5) {
                        // Only these four codes suppress the error report and start discovery; any
                        // other code falls through and is reported as usual.
                        switch (((NetworkException) exception).getStatusCode()) {
                            case 403:
                            case 451:
                            case 401:
                            case 500:
                                showError = false;
                                host.notifyStateMessageChanged("Attempting autodiscovery. This may take several minutes.");
                                autodiscovery = new AutoDiscoveryManager(this, host.getSettings().getServerInfo());
                                String username;
                                String alias;
                                String password;

                                account = host.getSettings().getConfig();
                                username = account.username;
                                alias = account.emailAddress;
                                password = account.password;

                                autodiscovery.startDiscovery(alias, username, password);
                                break;
                            default:
                                break;
                        }
                    } else {
                        errorMessage = "Autodiscovery has failed.";
                        exception = null;
                        NetworkException.resetErrorCount();
                    }
                }
            }
            // Cleared only when discovery was started, so its progress message is not overwritten
            // by an error report.
            if (showError) {
                if (exception != null) {
                    // An exception set by setError wins over errorMessage, which setError leaves
                    // empty.
                    host.notifyStateExceptionOccurred(exception);
                } else {
                    host.notifyStateMessageChanged("Error: \r\n" + errorMessage);
                }
            }

            // Every notify path ends up here. An interrupt is ignored and treated like a wake-up. A
            // config queued or a cancel made before this point (its notify already gone) is not
            // waited for, nor is a discovery run that has already finished.
            try {
                synchronized (lock3) {
                    if (!hasPendingConfigs() && !cancelled && !discoveryFinished)
                        lock3.wait();
                }
            } catch (InterruptedException e) {
            }

            if (cancelled) {
                return null;
            } else {
                return host.getTransportHandler();
            }
        } catch (Throwable t) {
            t.printStackTrace();
            AppLog.logErrorWithThrowable("Unexpected exception running ErrorState.", t);
            host.getCommandQueue().setErrorMessage(t.toString());
            return host.getCommandQueue();
        } finally {
            trace.exit();
        }
    }

    public final void onConfigChanged() {
        synchronized (lock3) {
            lock3.notify();
        }
    }

    /**
     * Passes the commands to the transport handler first, then wakes nextState, which returns that
     * same handler.
     */
    public final void process(Vector commands, int syncType) {
        host.getTransportHandler().process(commands, syncType);
        synchronized (lock3) {
            lock3.notify();
        }
    }

    public final void setErrorMessage(String message) {
        exception = null;
        errorMessage = message;
    }

    public final void setError(Exception error) {
        exception = error;
        errorMessage = "";
    }

    public final int getPriority() {
        return 4;
    }

    public final void cancel() {
        cancelled = true;
        synchronized (lock3) {
            lock3.notify();
        }
    }

    public final void onShow() {
        MethodTrace trace = new MethodTrace("ErrorState", "newResultsAvailable");
        trace.logEntry();
        try {
            // Wakes nextState only when a server was applied; on null the wait goes on until
            // onHide or another notify.
            String newUrl = autodiscovery.applyFoundServer();
            if (newUrl != null) {
                AppLog.logInfo("Autodiscovery found a new server url: " + newUrl);
                host.notifyStateMessageChanged("Autodiscovery found a new server url: " + newUrl);
                synchronized (lock3) {
                    lock3.notify();
                }
            }
        } finally {
            trace.exit();
        }
    }

    public final void onHide() {
        MethodTrace trace = new MethodTrace("ErrorState", "testsCompleted");
        trace.logEntry();
        try {
            String url = autodiscovery.applyFoundServer();
            if (url != null) {
                AppLog.logInfo("Autodiscovery found new server url: " + url);
                autodiscovery = null;
                // Server info is wiped only on the branch where a new URL was found.
                host.getSettings().getServerInfo().wipe();
                // let the transport restart the synchronization process
                synchronized (lock3) {
                    lock3.notify();
                }
            } else {
                String msg = "Autodiscovery could not find the new server url.";
                host.notifyStateMessageChanged("Error: \r\n" + msg);
                AppLog.logInfo(msg);
            }
            // Cleared on both outcomes; a later matching failure in nextState builds a fresh
            // manager.
            autodiscovery = null;
            synchronized (lock3) {
                // Set under lock3 before the notify, so a nextState that has not yet reached its
                // wait sees the flag and does not block.
                discoveryFinished = true;
                lock3.notify();
            }
        } finally {
            trace.exit();
        }
    }
}
