package unnamed;

/**
 * Queues the task run when the controller reaches the ready state.
 */
final class ReadyStateRunnable implements Runnable {

    public final void run() {
        // Each run queues a new CodeListener under the same task name.
        TaskQueue.getInstance().enqueue("Controller.STATE_READY", new CodeListener());
    }

}
