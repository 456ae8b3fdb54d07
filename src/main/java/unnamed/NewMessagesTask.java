package unnamed;

/**
 * Task run when new messages are available
 */
final class NewMessagesTask implements Runnable {

    public final void run() {
        MethodTrace pt = new MethodTrace("Controller", "newMessagesAvailable::run");
        pt.logEntry();

        // The finally block logs the trace exit even when the action throws.
        try {
            AppController.performAction(6);
        } finally {
            pt.exit();
        }
    }
}
