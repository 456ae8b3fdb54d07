package unnamed;

/**
 * A field of a PIM item could not be read; the message names the field. ConfigException is the
 * counterpart for writing. Unchecked, so the PIM readers can throw it from any depth.
 */
public final class ContactReadException extends RuntimeException {

    public ContactReadException(String message) {
        super(message);
    }
}
