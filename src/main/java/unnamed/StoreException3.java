package unnamed;

/**
 * Checked exception with an optional detail message; it carries no cause.
 */
public class StoreException3 extends Exception
{
    /**
     * Constructs a new exception. The exception includes no message at all.
     */
    public StoreException3()
    {
        super();
    }

    /**
     * Constructs a new exception with the specified message
     *
     * @param message The detail message
     */
    public StoreException3( String message )
    {
        super( message );
    }
}
