package unnamed;

import java.util.Vector;

/**
 * Receives the outcome of a GalSearch lookup.
 */
public interface GalSearchListener
{
    /**
     * @param entries   the DirectoryEntry objects found, possibly none
     */
    void onResults(Vector entries);

    /**
     * @param message   why the lookup failed
     */
    void onError(String message);
}
