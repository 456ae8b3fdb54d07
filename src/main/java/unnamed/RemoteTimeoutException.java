package unnamed;

/**
 * The companion monitor did not answer a request in time.
 */
public final class RemoteTimeoutException extends Exception {
    public RemoteTimeoutException(String message) {
        super(message);
    }
}
