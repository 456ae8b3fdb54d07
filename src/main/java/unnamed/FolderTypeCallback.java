/*
 * Task that clears the owner's scheduled flag, then asks the server to sync a one-element list
 * holding the account's type-0 collection, passing 1.
 */
package unnamed;

import java.util.Vector;

final class FolderTypeCallback implements TaskHandler
{
    private final AccountSettings folders;
    private final EmailSyncCollection owner;

    FolderTypeCallback(EmailSyncCollection owner, AccountSettings folders)
    {
        this.owner = owner;
        this.folders = folders;
    }

    public final void handle(SettingsStore params)
    {
       EmailSyncCollection.clearScheduledFlag(this.owner);
       Vector collections = new Vector();
       collections.addElement(this.folders.findCollectionByType(0));
       this.owner.server.syncCollections(collections, 1);
    }
}
