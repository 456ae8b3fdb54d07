package unnamed;

/**
 * A page that could not be parsed; the message is that of the failure underneath.
 */
public final class HtmlException extends Exception {

    public HtmlException(String message) {
        super(message);
    }
}
