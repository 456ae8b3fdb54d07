/*
 * Builds and caches a tree of the store's visible folders, sorted by name at each level, for
 * browsing and for finding the inbox. refresh compares the store's current key with the key
 * recorded at the last build and rebuilds only when they differ; getRoot and findInbox call it
 * first, while toString reads whatever tree was last built. The build makes one pass creating a
 * node per visible folder, keyed by server id, and a second pass attaching each node under its
 * parent or at the top level. A placeholder Outbox is added at the top when no visible folder has
 * type 6.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class FolderList
{
    private FolderSyncStore store;
    private FolderNode rootFolder;
    /**
     * Key the store reported when rootFolder was last built; a different current key makes refresh
     * rebuild.
     */
    private String storeKey;

    public FolderList(final FolderSyncStore store)
    {
        this.store = null;
        this.rootFolder = null;
        this.storeKey = null;
        if (store == null)
        {
            throw new NullPointerException("store may not be null in FolderList::ctor");
        }
        this.store = store;
        this.rootFolder = new FolderNode();
        this.storeKey = "";
    }

    private void refresh() throws DataStoreException, RecordSerializationException
    {
        if (this.storeKey.equals(this.store.getKey()))
        {
            return;
        }
        // The new tree is built separately and assigned to rootFolder only at the end, so an
        // exception from the store leaves the previous tree and key in place.
        final FolderNode folderNode = new FolderNode();
        folderNode.folder = new IdentifiedRecord();
        final Vector folders = this.store.getFolders();
        // Capacity is about 1.3 times the folder count to limit rehashing; for 10 folders it is
        // 13.
        final Hashtable hashtable = new Hashtable((int)(folders.size() * 1.3));
        boolean hasOutbox = false;
        final Enumeration<SyncFolder> elements = folders.elements();
        while (elements.hasMoreElements())
        {
            final SyncFolder syncFolder = elements.nextElement();
            if (isHidden(syncFolder))
            {
                continue;
            }
            final FolderNode folderNode2 = new FolderNode();
            folderNode2.folder.name = syncFolder.getDisplayName();
            folderNode2.folder.id = syncFolder.getServerId();
            folderNode2.folder.type = syncFolder.getType();
            if (folderNode2.folder.type == 6)
            {
                hasOutbox = true;
            }
            hashtable.put(folderNode2.folder.id, folderNode2);
        }
        // Second pass: a parent may come after its children in the list, so linking waits until
        // every visible node exists.
        final Enumeration<SyncFolder> elements2 = folders.elements();
        while (elements2.hasMoreElements())
        {
            final SyncFolder syncFolder2 = elements2.nextElement();
            if (isHidden(syncFolder2))
            {
                continue;
            }
            final FolderNode folderNode3 = (FolderNode)hashtable.get(syncFolder2.getServerId());
            // A parent that is hidden or not in the list gives null, and the folder is then placed
            // at the top level.
            final FolderNode folderNode4 = (FolderNode)hashtable.get(syncFolder2.getParentId());
            if (folderNode4 == null)
            {
                insertSorted(folderNode.children, folderNode3);
            }
            else
            {
                insertSorted(folderNode4.children, folderNode3);
            }
        }
        if (!hasOutbox)
        {
            // No visible folder of type 6 was found, so a placeholder with a fixed id is sorted in
            // among the top-level folders.
            final FolderNode folderNode5 = new FolderNode();
            folderNode5.folder.name = "Outbox";
            folderNode5.folder.id = "ASMobileOutbox";
            folderNode5.folder.type = 6;
            insertSorted(folderNode.children, folderNode5);
        }
        this.storeKey = this.store.getKey();
        this.rootFolder = folderNode;
    }

    /**
     * Only types 2, 3, 4, 5, 6 and 12 are kept; folders of any other type get no node, so their
     * visible children land at the top level.
     */
    private static boolean isHidden(final SyncFolder syncFolder)
    {
        switch (syncFolder.getType())
        {
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 12:
            {
                return false;
            }
            default:
            {
                return true;
            }
        }
    }

    /**
     * Inserts before the first entry whose lowercased name is greater, so ordering ignores case
     * and a name equal to existing ones goes after them. Example: inserting beta into Alpha, Beta,
     * gamma compares as greater than alpha, equal to beta, less than gamma, giving index 2.
     */
    private static void insertSorted(final Vector vector, final FolderNode folderNode)
    {
        if (vector.size() == 0)
        {
            vector.addElement(folderNode);
            return;
        }
        int index = 0;
        final String lowerCase = folderNode.folder.name.toLowerCase();
        for (int i = 0; i < vector.size(); ++i)
        {
            final String lowerCase2 = ((FolderNode)vector.elementAt(i)).folder.name.toLowerCase();
            if (lowerCase.compareTo(lowerCase2) < 0)
            {
                break;
            }
            ++index;
        }
        vector.insertElementAt(folderNode, index);
    }

    /**
     * Returns the first top-level folder of type 2 in name order, or null; nested folders are not
     * searched.
     */
    public final IdentifiedRecord findInbox(final int reserved) throws DataStoreException, RecordSerializationException
    {
        this.refresh();
        final Enumeration<FolderNode> elements = this.rootFolder.children.elements();
        while (elements.hasMoreElements())
        {
            final FolderNode folderNode = elements.nextElement();
            if (folderNode.folder.type == 2)
            {
                return folderNode.folder;
            }
        }
        return null;
    }

    public final FolderNode getRoot() throws DataStoreException, RecordSerializationException
    {
        this.refresh();
        return this.rootFolder;
    }

    /**
     * Uses a SyncFolder carrying only the record's server id as the lookup probe for the store;
     * the tree is not refreshed.
     */
    public final boolean containsFolder(final IdentifiedRecord identifiedRecord) throws DataStoreException
    {
        final SyncFolder syncFolder = new SyncFolder();
        syncFolder.setServerId(identifiedRecord.id);
        return this.store.contains(syncFolder);
    }

    /**
     * Lists only top-level folders as name:id pairs, each followed by a comma and space, from the
     * last built tree without refreshing.
     */
    public final String toString()
    {
        final StringBuffer sb = new StringBuffer();
        final Enumeration<FolderNode> elements = this.rootFolder.children.elements();
        while (elements.hasMoreElements())
        {
            final FolderNode folderNode = elements.nextElement();
            sb.append(folderNode.folder.name + ":" + folderNode.folder.id + ", ");
        }
        return sb.toString();
    }
}
