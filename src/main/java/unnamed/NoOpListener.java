/*
 * Item sink that ignores every added, deleted and modified callback, so initial syncs discard
 * server items.
 */
package unnamed;

final class NoOpListener implements ItemSink
{
    public final void handleAdded(String syncKey, WbxmlReader reader)
    {
    }

    public final void handleDeleted(String error)
    {
    }

    public final void handleModified(String reply, WbxmlReader xmlStream)
    {
    }
}
