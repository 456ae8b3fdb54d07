/*
 * Keeps at most one live ping thread and the PingStatus shared with it. start creates a
 * low-priority PingThread when none is alive, then resets the shared status and notifies it; stop
 * sets the stopped flag and wakes waiters on the external lock and on the status; getQueueSnapshot
 * copies the status under its monitor. Static package-level accessors expose the flag, status,
 * settings and lock to code holding a manager.
 */
package unnamed;

/**
 * Handles Ping operations.
 */
public final class PingManager {
    
    private Object lock = null;
    private PingStatus syncQueue = new PingStatus();
    private Thread pingThread;
    
    private AirSyncService settings = null;
    private boolean stopped = false;
    
    public PingManager(AirSyncService settings, Object lock) {
        this.settings = settings;
        this.lock = lock;
    }
    
    /**
     * Starts the ping manager
     */
    public final void start() {
        
        MethodTrace trace =
            new MethodTrace("PingThreadManager", "start");
        trace.logEntry();
        
        try {
            // make sure only one thread is created
            synchronized (this) {
                // stopped is never cleared in this class, so after stop no thread is created and
                // the status is left untouched.
                if (stopped) {
                    return;
                }
                if (pingThread == null || !pingThread.isAlive()) {
                    AppLog.sendRemoteSystemMessage(
                        "Creating new pingThread");
                    syncQueue.state = 2;
                    pingThread = new PingThread(this);
                    pingThread.setPriority(Thread.MIN_PRIORITY);
                    pingThread.start();
                }
            }
            
            // Runs on every call that is not stopped, even when the thread was already alive, so a
            // thread waiting on syncQueue is woken with state 0.
            synchronized (syncQueue) {
                AppLog.sendRemoteSystemMessage(
                    "pingThread setting current request as not started.");
                syncQueue.state = 0;
                syncQueue.notify();
            }
        } finally {
            trace.exit();
        }
    }
    
    /**
     * Marks the manager as stopped and wakes up the thread waiting on the lock.
     */
    public final void stop() {
        stopped = true;
        synchronized (lock) {
            lock.notify();
        }
        // notifyAll wakes every thread waiting on the status, not just one.
        synchronized (syncQueue) {
            syncQueue.notifyAll();
        }
    }
    
    /**
     * Returns a copy of the sync request.
     */
    public final PingStatus getQueueSnapshot() {
        PingStatus clone2;
        // Copying under the status monitor keeps state, lists and flags consistent with each
        // other; the lists are new, but their elements are the same objects.
        synchronized (syncQueue) {
            PingStatus p = syncQueue;
            clone2 = new PingStatus();
            clone2.state = p.state;
            for (int i = 0; i < p.pendingItems.size();
                    i++) {
                clone2.pendingItems.addElement(p.pendingItems.elementAt(i));
            }
            for (int i = 0; i < p.results.size(); i++) {
                clone2.results.addElement(p.results.elementAt(i));
            }
            clone2.hasError = p.hasError;
            clone2.hasProtocolError = p.hasProtocolError;
            clone2.hasIoError = p.hasIoError;
        }
        return clone2;
    }

    static boolean isStopped(PingManager manager) {
        return manager.stopped;
    }

    static PingStatus getSyncQueue(PingManager manager) {
        return manager.syncQueue;
    }


    static AirSyncService getSettings(PingManager manager) {
        return manager.settings;
    }

    static Object getLock(PingManager manager) {
        return manager.lock;
    }
}
