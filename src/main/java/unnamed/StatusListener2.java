package unnamed;

public interface StatusListener2
    {
    /**
     * Receives a status text whenever one is updated.
     */
    public void onStatusUpdate(String status);
    }
