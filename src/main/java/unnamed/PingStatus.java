package unnamed;

import java.util.Vector;

/**
 * State and results of a ping request.
 */
public final class PingStatus {

    /**
     * PingThread uses 1 for a ping in progress and 2 for a finished one it waits on. These public
     * fields are read and written while synchronized on this object.
     */
    public int state = 0;
    public Vector pendingItems = new Vector ();
    public Vector results = new Vector ();
    public boolean hasError = false;
    public boolean hasProtocolError = false;
    public boolean hasIoError = false;

}
