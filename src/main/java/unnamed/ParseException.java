package unnamed;

/**
 * Text that could not be parsed, such as an e-mail address; the message names the bad input.
 */
public final class ParseException extends Exception {

    public ParseException(String message) {
        super(message);
    }
}
