/*
 * The worker thread's loop. Each pass takes the next job from the scheduler, records it as the
 * current job, and runs its handleResult with the stored argument. The shutdown flag is checked
 * only after a pass has finished.
 */
package unnamed;

/**
 * The <code>WorkerRunnable</code> executes the scheduled jobs until the
 * scheduler is shut down.
 */
final class WorkerRunnable implements Runnable {
    private final TaskScheduler worker;

    WorkerRunnable(TaskScheduler worker) {
        this.worker = worker;
    }

    public final void run() {
        // Run continuously, executing all jobs here, until shutdown.
        while (true) {
            try {
                // The dequeued entry is stored as the scheduler's current job. A null entry means
                // nothing runs in this pass.
                TaskScheduler.setCurrent(worker, TaskScheduler.dequeueNext(worker ));

                if (TaskScheduler.getCurrent(worker ) != null) {
                    TaskScheduler.getCurrent(worker ).currentJob.handleResult(
                        TaskScheduler.getCurrent(worker ).currentArg);
                }
            } catch (Throwable e) {
                // Any Throwable from a job, out-of-memory errors included, is caught and logged
                // here so that the worker thread keeps looping.
                System.gc();
                e.printStackTrace();
                AppLog.logError("Unexpected exception in worker "
                                + "thread: " + e.getClass().getName()
                                + ", " + e.getMessage());
            }

            // Because shutdown is checked only here, a job that is running finishes before the
            // thread exits.
            if (TaskScheduler.isShutdown(worker )) {
                return;
            }
        }
    }
}
