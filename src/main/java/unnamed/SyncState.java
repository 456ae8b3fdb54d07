package unnamed;

/**
 * One connection test of ConnectionTestManager: the transport under test,
 * its progress and its result.
 */
public final class SyncState
{
    /** The transport under test; its name becomes the working suffix. */
    public TransportInfo parent;

    /** 0 idle, 1 pending, 2 running, 3 done. */
    public int count;

    /** Whether the finished test passed. */
    public boolean changed;

    public SyncState(TransportInfo parent)
    {
        this.parent = parent;
    }
}
