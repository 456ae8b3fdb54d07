/*
 * Inbox folder listener: a chosen folder becomes the inbox's target folder, and both choosing and
 * closing set the application state to 6.
 */
package unnamed;

final class MessageListAdapter implements EventListener {
    private final InboxList inbox;

    MessageListAdapter(final InboxList inboxList) {
        this.inbox = inboxList;
    }

    public final void onEvent(IdentifiedRecord folder) {
        inbox.setTargetFolder(folder);
        AppController.setState(6);
    }

    public final void onClosed() {
        AppController.setState(6);
    }
}
