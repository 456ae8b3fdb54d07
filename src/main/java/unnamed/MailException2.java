package unnamed;

/**
 * Thrown by MessageStore and MailStoreFactory.borrowStore when a folder's messages cannot be
 * stored or read.
 */
public class MailException2 extends MailStoreException {
    public MailException2() {
        super();
    }

    public MailException2(String message) {
        super(message);
    }
}
