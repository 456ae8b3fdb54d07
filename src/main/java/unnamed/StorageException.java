package unnamed;

/**
 * Checked exception with an optional detail message; it carries no cause.
 */
public class StorageException extends Exception
{
    /**
     * Constructs a new exception. The exception includes no message at all.
     */
    public StorageException()
    {
        super();
    }

    /**
     * Constructs a new exception with the specified message
     *
     * @param message The detail message
     */
    public StorageException( String message )
    {
        super( message );
    }
}
