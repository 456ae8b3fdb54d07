package unnamed;

/**
 * Generic callbacks for observing a background task.
 */
public interface UpdateObserver {

    public void onMessage(String message);

    public void onProgress(String message, int current, int total);

    public void onConnecting();

    public void onDone();

    /**
     * UpdateAlert retries its check here, and SyncController enables waiting.
     */
    public void onIdle();
}
