package unnamed;

/**
 * Failure of a folder's message store.
 */
public class MailStoreException extends Exception {
    public MailStoreException() {
        super();
    }

    public MailStoreException(String message) {
        super(message);
    }
}
