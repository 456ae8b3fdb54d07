/*
 * Runs forever: it takes the next task, records it as the queue's current task and runs its
 * handler with the task's owner. When remote logging is on, it reports the task name and run time
 * in milliseconds.
 */
package unnamed;

import java.util.Date;

final class QueueWorker
implements Runnable {
  private final TaskQueue pool;

  QueueWorker(final TaskQueue pool) {
    this.pool = pool;
  }

  final public void run() {
    while (true) {
      try {
        TaskQueue.setCurrent(pool, TaskQueue.takeNextFor(pool));
        // A null take is skipped, and the loop asks again.
        if (TaskQueue.currentOf(pool) == null) {
          continue;
        }
        Date startTime = new Date();
        TaskQueue.currentOf(pool).task.handle(TaskQueue.currentOf(pool).owner);
        if (AppLog.isRemoteLogging()) {
          Date endTime = new Date();
          long durationMillis = endTime.getTime() - startTime.getTime();

          AppLog.sendRemoteSystemMessage("task: " + TaskQueue.currentOf(pool).name +
                                         ", duration: " + durationMillis);
        }

        continue;
      }
      catch (Throwable t) {
        // Any throwable is logged and the loop continues, so one failing task does not end the
        // worker.
        System.gc();
        t.printStackTrace();
        AppLog.logErrorWithThrowable("Unexpected exception in worker thread", t);
      }
    }
  }

}
