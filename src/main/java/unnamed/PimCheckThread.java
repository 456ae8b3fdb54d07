/*
 * A thread named after the given command name that runs checkForChanges once. A SyncException or
 * DeviceBusyException is logged as a warning and the thread ends, while any other runtime
 * exception leaves run uncaught.
 */
package unnamed;

/**
 * Runs checkForPIMChanges on its own thread.
 */
final class PimCheckThread extends Thread {
    private final ContactsSyncCollection pimManager;

    PimCheckThread(ContactsSyncCollection i, String runnableCommandName) {
        super(runnableCommandName);
        pimManager = i;
    }

    public final void run() {
        try {
            pimManager.checkForChanges();
        } catch (SyncException e) {
            AppLog.logWarnWithThrowable("Resume checkForPIMChanges",
                                                 e);
        } catch (DeviceBusyException e) {
            AppLog.logWarnWithThrowable(
                "Resume checkForPIMChanges cancelled.", e);
        }
    }
}
