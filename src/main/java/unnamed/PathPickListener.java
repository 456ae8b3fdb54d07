/*
 * Callback interface for receiving status text updates.
 */
package unnamed;

public interface PathPickListener
    {
    public void onStatusUpdate(String status);
    }
