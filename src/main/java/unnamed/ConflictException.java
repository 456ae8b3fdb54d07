package unnamed;

/**
 * A client change that conflicts with the server's copy and is left out of the sync batch.
 */
public final class ConflictException extends Exception {

    public ConflictException(String message) {
        super(message);
    }
}
