package unnamed;

/**
 * Task run when new messages are available: raises the new-mail alert and shows the inbox when
 * the settings ask for it.
 */
final class NewMessagesTask implements Runnable {

    public final void run() {
        MethodTrace pt = new MethodTrace("Controller", "newMessagesAvailable::run");
        pt.logEntry();

        // The finally block logs the trace exit even when the action throws.
        try {
            AppController.notifyNewMessage();
            if (AppController.getAppData().config.showInboxOnNewMessage) {
                AppController.transitionTo(6);
            }
        } finally {
            pt.exit();
        }
    }
}
