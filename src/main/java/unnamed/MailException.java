/*
 * StorageException subtype with an optional message, thrown by buffer and page-cache operations.
 */
package unnamed;

public final class MailException extends StorageException {

	public MailException() {
		super();
	}

    public MailException(String message) {
        super(message);
    }

}
