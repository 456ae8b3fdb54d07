package unnamed;

/**
 * Queued by ComposeView to store its message in the drafts folder a little later.
 */
final class ResponseHandler implements TaskHandler {
    private final ComposeView view;

    ResponseHandler(ComposeView view) {
        this.view = view;
    }

    /**
     * The message is stored only while the view is still composing it, so a message sent or
     * closed in the meantime leaves no draft behind.
     */
    public final void handle(SettingsStore data) {
        OutgoingMessage message = (OutgoingMessage) data.getObject("message", null);
        synchronized (ComposeView.lockOf(view)) {
            if (message == null || ComposeView.messageOf(view) != message) {
                return;
            }
        }
        AppController.getDraftsScreen().saveDraft(message);
    }
}
