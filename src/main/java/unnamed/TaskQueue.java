/*
 * Holds pending tasks for a worker thread that the constructor starts with QueueWorker. Each
 * enqueue adds a QueuedTask under the lock and calls notifyAll, then returns the task id for
 * cancel. takeNext, reached through takeNextFor, blocks until a task can run: priority 2 first,
 * then the earliest timed task once it is due, then the first idle task whose callback reports it
 * ready. current changes only through setCurrent.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

public final class TaskQueue {

  private Object lock = new Object();

  private Vector queue = new Vector();

  private QueuedTask current = null;

  private static TaskQueue instance = new TaskQueue();

  public static TaskQueue getInstance() {
    return instance;
  }

  public TaskQueue() {
    new Thread(new QueueWorker(this)).start();
  }

  /**
   * Plain enqueues use priority 1 and due time 0, so they are due at once.
   */
  public final long enqueue(String type, TaskHandler cmd) {
    return enqueue(type, cmd, null, 1, 0L, 0);
  }

  public final long enqueue(String type, TaskHandler cmd, SettingsStore args) {
    return enqueue(type, cmd, args, 1, 0L, 0);
  }

  public final long enqueueRepeat(String type, TaskHandler cmd, SettingsStore args) {
    return enqueue(type, cmd, args, 2, 0L, 0);
  }

  /**
   * windowLength lets a task run early: it is taken as soon as its remaining wait drops below this
   * many milliseconds.
   */
  public final long enqueue(String type,
                               TaskHandler cmd,
                               SettingsStore args,
                               long dueTime,
                               int windowLength) {
    return enqueue(type, cmd, args, 1, dueTime, windowLength);
  }

  public final long enqueue(String type,
                               TaskHandler cmd,
                               SettingsStore args,
                               int priority,
                               long dueTime,
                               int windowLength) {
    QueuedTask task = new QueuedTask(type, cmd, args, priority, dueTime, windowLength);

    synchronized (lock) {

      queue.addElement(task);

      lock.notifyAll();
    }

    return task.id;
  }

  public final long enqueue(String type, TaskHandler cmd, LongAdjuster callback) {
    QueuedTask task = new QueuedTask(type, cmd, callback);

    synchronized (lock) {

      queue.addElement(task);

      lock.notifyAll();
    }

    return task.id;
  }

  /**
   * Removes the first queued task with this id. A task that takeNext has already removed is not
   * found, and the method returns false.
   */
  public final boolean cancel(long id) {
    synchronized (lock) {

      for (int i = 0; i < queue.size(); i++) {
        if (((QueuedTask) queue.elementAt(i)).id == id) {
          queue.removeElementAt(i);
          return true;
        }
      }

      return false;
    }
  }

  /*
   * Blocks until a task can run: a priority 2 task is taken at once, then the
   * earliest due task once its time has come, then the first ready idle task.
   */
  private QueuedTask takeNext() {
    for (;;) {
      synchronized (lock) {
        int pos = -1;

        int priorityPos = -1;

        QueuedTask task = null;

        int adjustedTaskPos = -1;

        long delay = -1L;

        if (!queue.isEmpty()) {

          int i = -1;

          for (Enumeration e = queue.elements(); e.hasMoreElements();) {
            i++;

            QueuedTask t = (QueuedTask) e.nextElement();

            // The scan stops at the first priority 2 task, which is taken whatever follows it.
            if (t.priority == 2) {
              priorityPos = i;
              break;
            }
            else if (t.priority == 0) {

              // Only the first ready idle task is kept. Idle tasks that are not ready add their
              // remaining time to the wait, and the smallest positive value wins. A task without a
              // callback is ready at once.
              if (adjustedTaskPos == -1) {
                if (t.callback != null) {

                  long d = t.callback.adjust(t.createdTime);
                  if (d > 0L) {
                    if (delay <= 0L) {
                      delay = d;
                    }
                    else {
                      delay = Math.min(d, delay);
                    }
                  }
                  else {
                    adjustedTaskPos = i;
                  }
                }
                else {
                  adjustedTaskPos = i;
                }
              }
            }
            else if (task == null || t.dueTime < task.dueTime) {
              pos = i;
              task = t;
            }
          }

          if (priorityPos >= 0) {
            task = (QueuedTask) queue.elementAt(priorityPos);
            queue.removeElementAt(priorityPos);
            return task;
          }
          if (task != null) {
            // A task with no due time (0) is taken at once, whatever wait an idle task set.
            long now = System.currentTimeMillis();
            long timedDelay = Math.max(0L, task.dueTime - now);

            // Example: a task due in 300 ms with windowLength 500 is taken now. With windowLength
            // 0 the worker waits up to 300 ms, or less if an idle task is ready sooner.
            if (timedDelay == 0L || timedDelay < task.windowLength) {
              queue.removeElementAt(pos);
              return task;
            }
            delay = delay > 0L ? Math.min(delay, timedDelay) : timedDelay;
          }

          if (adjustedTaskPos >= 0) {
            task = (QueuedTask) queue.elementAt(adjustedTaskPos);
            queue.removeElementAt(adjustedTaskPos);
            return task;
          }
        }

        try {
          // With nothing to wait for, the worker sleeps until an enqueue calls notifyAll; an
          // interrupt only causes a rescan.
          if (delay < 0L) {
            lock.wait();
          }
          else {
            lock.wait(delay);
          }
        }
        catch (InterruptedException e) {}
      }
    }
  }

  static QueuedTask setCurrent(TaskQueue taskQueue, QueuedTask task) {
    taskQueue.current = task;
    return task;
  }

  static QueuedTask takeNextFor(TaskQueue taskQueue) {
    return taskQueue.takeNext();
  }

  static QueuedTask currentOf(TaskQueue taskQueue) {
    return taskQueue.current;
  }
}
