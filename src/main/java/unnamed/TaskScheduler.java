/*
 * Queues ScheduledTask objects and hands them out one at a time to a worker thread, which the
 * constructor starts with this scheduler. dequeue takes the first priority 2 task if there is one.
 * Otherwise it takes the earliest-due task of the other priorities if that task is due or due
 * within its tolerance; failing that, it takes the first priority 0 task. If none qualifies, it
 * waits on lock until notified or until the earliest task falls due. schedule and shutdown both
 * notify lock, so a waiting dequeue rescans or stops.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Manages the completion of background tasks.
 *
 */
public final class TaskScheduler {
    
    private Object lock = new Object();
    
    /**
     * Guarded by lock, and tasks leave it only through dequeue.
     */
    private Vector pending = new Vector();

    /**
     * Set and read only through the static accessors.
     */
    private ScheduledTask current = null;

    private boolean shutdownRequested = false;

    public TaskScheduler() {
        Thread thread = new Thread(new WorkerRunnable(this));
        thread.start();
    }
    
    public final long schedule(ResultListener listener, SettingsStore completion, long completionDelay) {
        return enqueue(listener, completion, completionDelay);
    }
    
    private long enqueue(ResultListener listener, SettingsStore completion, long completionDelay) {
        ScheduledTask task = new ScheduledTask(listener, completion, completionDelay);
        
        synchronized (lock) {
            pending.addElement(task);
            lock.notifyAll();
        }
        
        return task.id;
    }
    
    public final void shutdown() {
        synchronized (lock) {
            shutdownRequested = true;
            lock.notifyAll();
        }
    }
    
    private ScheduledTask dequeue() {
        while (true) {
            synchronized (lock) {
                ScheduledTask task;
                int urgentTask = -1;
                ScheduledTask lowestCompletionTime = null;
                
                long timeout = -1;
                // Index of the element being scanned; it starts at -1 and is incremented before
                // each element, so the first element is 0.
                int time = -1;

                int idleTask = -1;

                int scheduledTask = -1;
                
                if (!pending.isEmpty()) {
                    Enumeration tasks = pending.elements();
                    
                    while (tasks.hasMoreElements()) {
                        time++;
                        task = (ScheduledTask) tasks.nextElement();
                        // priority 2 runs at once
                        if (task.priority == 2) {
                            urgentTask = time;
                            break;
                        }
                        // priority 0 runs only when nothing else is due
                        if (task.priority == 0) {
                            if (idleTask == -1) {
                                idleTask = time;
                            }
                            continue;
                        }
                        // Ties keep the earlier task, since only a strictly smaller dueTime
                        // replaces it.
                        if (lowestCompletionTime == null || task.dueTime < lowestCompletionTime.dueTime) {
                            lowestCompletionTime = task;
                            scheduledTask = time;
                        }
                    }
                    
                    if (urgentTask >= 0) {
                        task = (ScheduledTask) pending.elementAt(urgentTask);
                        pending.removeElementAt(urgentTask);
                        return task;
                    }
                    
                    if (lowestCompletionTime != null) {
                        // A dueTime of 0 or less leaves timeout at -1, which counts as due
                        // whenever the tolerance is 0 or more.
                        if (lowestCompletionTime.dueTime > 0) {
                            timeout = Math.max(0, lowestCompletionTime.dueTime - System.currentTimeMillis());
                        }
                        
                        // For example, a task due in 300 ms with tolerance 500 is returned now.
                        // With tolerance 100 it stays queued, and the wait below lasts 300 ms
                        // unless a priority 0 task is returned first.
                        if (timeout == 0 || timeout < lowestCompletionTime.tolerance) {
                            pending.removeElementAt(scheduledTask);
                            return lowestCompletionTime;
                        }
                    }
                    
                    if (idleTask >= 0) {
                        task = (ScheduledTask) pending.elementAt(idleTask);
                        pending.removeElementAt(idleTask);
                        return task;
                    }
                    
                }
                
                try {
                    if (timeout < 0) {
                        lock.wait();
                    } else {
                        // timeout is never 0 here, because 0 returns above; wait(0) would block
                        // without limit.
                        lock.wait(timeout);
                    }
                } catch (InterruptedException e) {
                    // Do nothing.
                }
                
                // Shutdown is seen only after a wait, so tasks that are ready are still handed out
                // first. After a timed wait without shutdown, the loop rescans.
                if (shutdownRequested) {
                    return null;
                }
            }
        }
    }

    static ScheduledTask setCurrent(TaskScheduler ts, ScheduledTask t) {
        ts.current = t;
        return t;
    }

    static ScheduledTask dequeueNext(TaskScheduler ts) {
        return ts.dequeue();
    }

    static ScheduledTask getCurrent(TaskScheduler ts) {
        return ts.current;
    }

    static boolean isShutdown(TaskScheduler ts) {
        return ts.shutdownRequested;
    }

}
