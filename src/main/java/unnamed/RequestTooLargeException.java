package unnamed;

/**
 * A RequestTooLargeException is thrown when the server replies with a 413
 * Request Entity Too Large error.
 */
public final class RequestTooLargeException extends RuntimeException {
    public RequestTooLargeException() {
        // Always carries this fixed message and no cause.
        super("Server responded with 413 Request Entity Too Large");
    }
}
