package unnamed;

final class NoOpListener implements ItemSink
{
    /**
     * Discards all sync output. It is used by the initial sync, where only the new key matters.
     */
    public final void onProgressUpdate(String syncKey, WbxmlReader reader)
    {
    }

    public final void onError(String error)
    {
    }

    public final void onDone(String reply, WbxmlReader xmlStream)
    {
    }
}
