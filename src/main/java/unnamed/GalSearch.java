package unnamed;

import java.util.Vector;

/**
 * Runs a directory (GAL) lookup on its own thread and reports the outcome
 * to its listener through the task queue. A cancelled lookup, or one
 * overtaken by a newer lookup, reports nothing.
 */
public final class GalSearch implements Runnable, TaskHandler
{
    /** the running service, whose mail collection sends the Search command */
    private static AirSyncService service;

    private final GalSearchListener listener;
    private boolean cancelled = false;
    /** number of the latest lookup; older lookups report nothing */
    private int lookup = 0;
    private String term;
    private int maxResults;

    public GalSearch(GalSearchListener listener)
    {
        this.listener = listener;
    }

    public static void setServiceContext(AirSyncService airSyncService)
    {
        service = airSyncService;
    }

    public final synchronized void setCancelled(boolean cancelled)
    {
        this.cancelled = cancelled;
    }

    /**
     * Starts a lookup of the term.
     *
     * @param term          text to look up
     * @param maxResults    end of the requested result range
     */
    public final synchronized void startLookup(String term, int maxResults)
    {
        this.term = term;
        this.maxResults = maxResults;
        lookup++;
        new Thread(this).start();
    }

    /**
     * The lookup, run on its own thread.
     */
    public final void run()
    {
        String searchTerm;
        int max;
        int number;
        synchronized (this)
        {
            searchTerm = term;
            max = maxResults;
            number = lookup;
        }

        SettingsStore outcome = new SettingsStore();
        outcome.setInt("lookup", number);
        try
        {
            if (service == null || service.getFolderCollection() == null)
            {
                throw new IllegalStateException("The sync service is not running.");
            }
            Vector entries = service.getFolderCollection().request(searchTerm, max);
            outcome.setObject("results", entries == null ? new Vector() : entries);
        }
        catch (Throwable t)
        {
            AppLog.logErrorWithThrowable("Directory lookup failed", t);
            String message = t.getMessage();
            outcome.setString("error", message == null || message.length() == 0 ? t.toString() : message);
        }
        TaskQueue.getInstance().enqueue("GalSearch.notifyListener", this, outcome);
    }

    /**
     * Reports an outcome to the listener, on the task queue.
     */
    public final void handle(SettingsStore outcome)
    {
        synchronized (this)
        {
            if (cancelled || outcome.getInt("lookup") != lookup)
            {
                return;
            }
        }
        Vector entries = (Vector)outcome.getObject("results", null);
        if (entries != null)
        {
            listener.onResults(entries);
        }
        else
        {
            listener.onError(outcome.getString("error", ""));
        }
    }
}
