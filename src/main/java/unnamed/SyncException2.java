/*
 * StorageException subtype with a no-message and a message constructor.
 */
package unnamed;

public final class SyncException2 extends StorageException
{
    public SyncException2()
    {
    }

    public SyncException2(String msg)
    {
        super(msg);
    }
}
