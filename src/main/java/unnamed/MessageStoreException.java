package unnamed;

/**
 * Thrown by MessageStore and MailStoreFactory.borrowStore when a folder's messages cannot be
 * stored or read.
 */
public class MessageStoreException extends MailStoreException {
    public MessageStoreException() {
        super();
    }

    public MessageStoreException(String message) {
        super(message);
    }
}
