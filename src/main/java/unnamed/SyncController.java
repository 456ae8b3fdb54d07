package unnamed;

import java.util.Date;

public final class SyncController implements Refreshable, UpdateObserver {

    /* Service this controller belongs to. */
    private AirSyncService session;

    /* While true, waitForIdle returns without waiting. */
    private boolean idleRequired = true;

    /* Wait monitor for idle state. */
    private Object lock = new Object();

    /* Device busy flag. */
    private boolean busy = false;

    /**
     * Creates a new SyncController instance.
     */
    public SyncController(AirSyncService session) {
        this.session = session; 

        /* Register as listener with the device info and the settings. */
        DeviceInfo.addListener(this);
        session.getSettings().addListener(this);
    } 

    /**
     * onMessage handler. Does nothing.
     */
    public final void onMessage(String message) {
    }

    /**
     * onProgress handler. Does nothing.
     */
    public final void onProgress(String messages, int current, int total) {
    }

    public final void onConnecting() {
    }

    /**
     * onIdle handler.
     */
    public final void onIdle() {
        /* Let waitForIdle wait while the device is busy. */
        idleRequired = false; 
    } 


    public final void onDone() {
    }

    /**
     * Waits for the device to be in the idle state.
     */
    public final void waitForIdle(String message) {
        MethodTrace trace = new MethodTrace("WaitForIdleState", "run");
        trace.logEntry(); 

        try {
            /* Query helper class directly. */
            busy = DeviceInfo.getInstance().isBusy();

            /* Display message to user. */
            session.notifyStateMessageChanged(message); 

            synchronized (lock) {
            while (true) {
                /* Stop waiting unless the device is busy and waiting is enabled. */
                boolean flag = true;
                // Waits only while busy, idleRequired is false, and this is not a due scheduled
                // sync allowed in the background.
                if (busy && !idleRequired) {
                    /* Find out whether or not this was a scheduled sync and if so halt the wait. */
                    AccountSettings settings = session.getSettings().getConfig();
                    // Returns anyway when the schedule is due now, pushed-change warnings are off
                    // and background sync while busy is allowed.
                    flag = settings.syncSchedule.isAlwaysSync(new Date())
                        && !settings.warnUserOfPushedChanges
                        && settings.syncInBackgroundWhenDeviceBusy;
                }
                if (flag) {
                    return;
                }
                // There is no timeout, and busy is read only once on entry. Later changes arrive
                // only through setEnabled, which also wakes the loop to re-check.
                try {
                    synchronized (lock) {
                        /* No timeout, will be released eventually. */
                        lock.wait(); 
                    } 
                } catch (InterruptedException interruptedexception) {
                    /* Ensure Log. */
                    if (AppLog.isRemoteLogging())
                        AppLog.sendRemoteSystemMessage("Wait Manager: wait was interrupted");
                    Thread.currentThread().interrupt();
                    return;
                } 
            } 
            }
        } finally {
            // Runs on both return and exception.
            trace.exit();
        } 
    } 

    public final void setIdleRequired(boolean flag) {
        /* Wake a waiting thread. */
        synchronized (lock) {
            idleRequired = flag;
            // notify wakes one waiter, so with several threads in waitForIdle only one re-checks
            // per call.
            lock.notify(); 
        } 
    }

    public final void setEnabled(boolean flag) {
        /* Set device busy flag. */
        /* Wake a waiting thread. */
        synchronized (lock) {
            busy = flag; 
            // Sets busy, then wakes one waiting thread to re-check the conditions.
            lock.notify(); 
        } 
    }

    public final void onRefresh() {
    }

    /* Sync Now (true) starts without waiting for idle. */
    public final void startSync(boolean flag) {
        setIdleRequired(flag);
    }

    /* A change made by the user: the next sync need not wait for idle. */
    public final void markChanged(boolean flag) {
        setIdleRequired(flag);
    }

    public final void setDirty(boolean flag) {
        setIdleRequired(flag);
    }

    /* Releases a waiting sync so it can see a new config. */
    public final void setCancelled(boolean flag) {
        setIdleRequired(flag);
    }

    public final void setActive(boolean flag) {
        setIdleRequired(flag);
    }

    /* Shows the message and waits for the device to be idle. */
    public final void setStatus(String message) {
        waitForIdle(message);
    }

    public final void setStatusMessage(String message) {
        waitForIdle(message);
    }
}
