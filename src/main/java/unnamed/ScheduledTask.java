package unnamed;

/**
 * A job for the TaskScheduler: the listener is handed its completion once dueTime has come.
 */
public final class ScheduledTask {

    public long id;
    public int priority = 1;
    public long dueTime = 0;
    public long tolerance = 0;
    public ResultListener currentJob;
    public SettingsStore currentArg;

    private static long taskCounter = 1;
    private static Object counterLock = new Object();

    /**
     * A delay of 0 or more is the due time itself (0 runs at once); a negative delay is an offset
     * from now, so -600000 is due ten minutes from now.
     */
    public ScheduledTask(ResultListener job, SettingsStore arg, long delay) {
        this.currentJob = job;
        this.currentArg = arg;
        if (delay >= 0) {
            this.dueTime = delay;
        } else {
            this.dueTime = System.currentTimeMillis() - delay;
        }
        synchronized (counterLock) {
            this.id = taskCounter++;
        }
    }
}
