package unnamed;

/**
 * Callbacks for the result of an update check.
 */
public interface StatusListener3 {

    /**
     * In UpdateAlert this does nothing, and failure only dismisses the popup.
     */
    public void notifyVersion(String version);

    public void notifyUpToDate();

    public void notifyFailure(String errorCode, String errorMessage);
}
