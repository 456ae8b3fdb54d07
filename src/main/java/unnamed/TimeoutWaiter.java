package unnamed;

final class TimeoutWaiter implements Runnable {

    private Object monitor;
    private final SyncOptionsScreen owner;

    /**
     * Creates a new TimeoutWaiter.
     */
    TimeoutWaiter(SyncOptionsScreen screen) {
        owner = screen;

        /* Plain Object as wait monitor. */
        monitor = new Object(); 
    } 

    /**
     * Runs the thread.
     */
    public final void run() {
        /*** Wait until timeout is reached or the monitor is notified. ***/
        synchronized (monitor) {
            try {
                // Waits up to 60 seconds; an interrupt also ends the wait.
                monitor.wait(60000L); 
            } catch (InterruptedException e) {
                /* No need to handle, just end wait. */ 
            } 
        } 

        /* Fire the command if the screen is still shown. */
        if (owner.isShown()) {
            // Fires sync-now with a null Displayable, only if the screen is still shown.
            owner.commandAction(owner.syncNowCommand, null); 
        } 
    }
}
