package unnamed;

/**
 * Content that can be refreshed.
 *
 */
public interface Refreshable
{
    /**
     * Enables or disables refreshing.
     */
    public void setEnabled(boolean value);

    /**
     * Performs a refresh of the content contained in the refreshable container
     */
    public void onRefresh();
}
