/*
 * Unchecked exception with an optional message; callers need not declare it.
 */
package unnamed;

public class SyncRuntimeException extends RuntimeException
{
    public SyncRuntimeException()
    {
    }

    public SyncRuntimeException(String msg)
    {
        super(msg);
    }
}
