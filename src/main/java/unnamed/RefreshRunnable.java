/*
 * Looks through source's item list for the FolderItem whose folder equals key and passes it value.
 * The canvas is repainted only when no item matches.
 */
package unnamed;

/**
 * Updates the matching folder item with the given value, or repaints the
 * canvas if no folder item matches.
 */
final class RefreshRunnable implements Runnable {
    private final IdentifiedRecord key;
    private final int value;
    private final FolderTreeView canvas;
    private final FolderTreeView source;

    RefreshRunnable(FolderTreeView source, IdentifiedRecord folderId, int numOfItems, FolderTreeView canvas) {
        this.source = source;
        this.key = folderId;
        this.value = numOfItems;
        this.canvas = canvas;
    }

    public final void run() {
        // Children that are not FolderItem are skipped. The first match is updated and the method
        // returns, so canvas.repaint is not reached in that case.
        Component children[] = source.itemList.getChildren();
        final int len = children.length;
        for (int i = 0; i < len; ++i) {
            if (!(children[i] instanceof FolderItem)) {
                continue;
            }

            FolderItem folderItem;
            folderItem = (FolderItem) children[i];
            if (folderItem.getFolder().equals(key)) {
                folderItem.update(value);
                return;
            }
        }

        canvas.repaint();
    }
}
