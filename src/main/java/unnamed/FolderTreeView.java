/*
 * Shows the account's folder hierarchy as a flat list of FolderItem rows. populateTree walks the
 * FolderNode tree depth-first, so each row follows its parent. The mode field decides which rows
 * are visible. Subscription state is read from and written back to the account's collection of
 * type 0. Unread counts come from the message store and are handed to the display through
 * callSerially.
 */
package unnamed;

import java.util.Enumeration;

public final class FolderTreeView extends ScrollableListPanel {
	private EmailSyncCollection messageStore;
	/**
	 * False until the end of the constructor, so setFont only pushes the font down to the rows
	 * once this view is fully constructed.
	 */
	private boolean active = false;
	/**
	 * Visibility mode: 1 shows every row, 2 hides folder types 3, 5 and 6, and any other value
	 * shows only subscribed folders.
	 */
	private int mode = 0;
	private ConfigStore account;

	public FolderTreeView(ConfigStore config, EmailSyncCollection messageStore) {
		super();
		
		this.account = config;
		this.messageStore = messageStore;
		this.active = true;
	}

	public final void setFont(AbstractFont font) {
		// should bubble down to all children fonts
		if (active) {
			Component[] children = itemList.getChildren();
			for (int i = 0; i < children.length; i++) {
				Component node = children[i];
				node.setFont(font);
			}
		}
		super.setFont(font);
	}
	
	public final void populateTree(FolderList folders, ItemActionListener listener) {
		itemList.removeAll();

		// Subscriptions live in the account's collection of type 0; without it the list is left
		// empty and nothing is focused.
		if (account.config.findCollectionByType(0) == null) {
			return;
		}
	
		FolderNode root = null;
		try {
			root = folders.getRoot();
		} catch (DataStoreException err0) {
			AppLog.logError("Error getting folder id for inbox from folder tree. " + err0.toString());
			return;
		} catch (RecordSerializationException err1) {
			AppLog.logError("Error getting folder id for inbox from folder tree. " + err1.toString());
			return;
		}
		if (root.children.size() != 0)
		{
			for (int i = 0; i < root.children.size(); i++) {
				FolderNode folder = (FolderNode)root.children.elementAt(i);
				addFolderNode(folder, null, listener);
			}
		}
		
		// focus the first visible folder
		Component[] children = itemList.getChildren();
		for (int i = 0, n = children.length; i < n; i++) {
			Component child = children[i];
			if (child instanceof FolderItem) {
				FolderItem item = (FolderItem)child;
				if (item.isVisible()) {
					itemList.setFocus(item);
					break;
				}
			}
		}
		
		itemList.requestPreferredSize();
		itemList.relayout();
		super.requestPreferredSize();
		
		repaint();
	}	
	
	/**
	 * Adds the row for one folder to itemList before recursing into its children, so descendants
	 * follow their parent in list order. Folders named Sync Issues or RSS Feeds return null before
	 * anything is added, which drops their whole subtree. Each row gets its own InputStateMachine
	 * that forwards to listener.
	 */
	private FolderItem addFolderNode(FolderNode folderNode, FolderItem parent, ItemActionListener listener) {
		if (folderNode.folder.name.equals("Sync Issues") || folderNode.folder.name.equals("RSS Feeds")) {
			return null;
		}
		FolderItem node = new FolderItem(folderNode, parent, mode);
		node.setOwner(new InputStateMachine());
		node.getOwner().addListener(listener);
		
		// Folder types 2, 3 and 6 count as subscribed and their visibility is left untouched here;
		// other folders take subscription from the type-0 collection and visibility from mode.
		if (folderNode.folder.type == 2 ||
			folderNode.folder.type == 3  ||
			folderNode.folder.type == 6    ) {
			node.setSubscribed(true);
			node.refresh();
		} else {
			node.setSubscribed(account.config.findCollectionByType(0).isSubscribed(folderNode.folder));
			
			switch (mode) {
			case 1:
			case 2:
				node.setVisible(true);
				break;
			default:
				node.setVisible(node.isSubscribed());
				break;
			}
		}

		node.setUnreadCount(countUnread(folderNode.folder));
		itemList.add(node);
		
		for (int i = 0; i < folderNode.children.size(); i++) {
			FolderNode FolderNode = (FolderNode)folderNode.children.elementAt(i);
			FolderItem childNode = addFolderNode(FolderNode, node, listener);
			node.addChild(childNode);
		}
		
		return node;
	}

	public final IdentifiedRecord getSelectedFolder() {
		FolderItem node = (FolderItem)itemList.getFocusedChild();
		if ( node != null ) {
			return node.getFolder();
		}
		
		return null;
	}
	
	public final void selectFolder(IdentifiedRecord folder) {
		Component[] children = itemList.getChildren();
		for (int i = 0; i < children.length; i++) {
			Component child = children[i];
			if (child instanceof FolderItem) {
				FolderItem node = (FolderItem)child;
				if (node.getFolder().equals(folder)) {
					itemList.focusChild(i);
					return;
				}
			}
		}
	}

	/**
	 * Re-applies visibility to every row under the new mode. Only the default branch records a
	 * first visible row, so focus moves only in subscribed-only mode, and only when the focused
	 * row got hidden.
	 */
	public final void setMode(int mode) {
		this.mode = mode;
		FolderItem firstVisible = null;
		
		Component[] children = itemList.getChildren();
		for (int i = 0, n = children.length; i < n; i++) {
			Component child = children[i];
			if (child instanceof FolderItem) {
				FolderItem item = (FolderItem)child;
				item.setMode(mode);
				
				switch (mode) {
				default:
					item.setVisible(item.isSubscribed());
					
					if (firstVisible == null && item.isVisible()) {
						firstVisible = item;
					}
					break;
					
				// Mode 2 ignores subscription: types 6, 3 and 5 are hidden and every other folder
				// is shown.
				case 2:
					if (item.getFolder().type == 6 ||
						item.getFolder().type == 3 ||
						item.getFolder().type == 5 ) {
						item.setVisible(false);
					} else {
						item.setVisible(true);
					}
					break;
					
				case 1:
					item.setVisible(true);
					break;
				}
			}
		}
		
		// if the focused item got hidden, move focus to the first visible one
		if (firstVisible != null) {
			if (!itemList.getFocusedChild().isVisible()) {
				itemList.setFocus(firstVisible);
			}
		}

		
		itemList.requestPreferredSize();
		itemList.relayout();
		itemList.repaint();
	}
	
	/**
	 * Flips the focused row's subscription and mirrors it into the type-0 collection; a row
	 * reporting isBusy is left alone.
	 */
	public final void toggleSubscribed() {
		FolderItem item = (FolderItem)itemList.getFocusedChild();
		if (item != null && !item.isBusy()) {
			item.flipSubscribed();
			if (item.isSubscribed()) {
				account.config.findCollectionByType(0).subscribe(item.getFolder());
			} else {
				account.config.findCollectionByType(0).unsubscribe(item.getFolder());
			}
			item.repaint();
		}
	}
	
	public final void onFolderChanged(IdentifiedRecord folder) {
		postUnreadCount(folder, countUnread(folder));
	}
	
	public final void onFolderAdded(IdentifiedRecord folder) {
		postUnreadCount(folder, countUnread(folder));
	}
	
	public final void onFolderRemoved(IdentifiedRecord folder) {
		postUnreadCount(folder, countUnread(folder));
	}
	
	/**
	 * Counts messages for which isSet(1) is false, but only in subscribed folders or folders of
	 * type 2; any other folder gives 0. On MessageStoreException the error is logged and the count
	 * reached so far is returned.
	 */
	private int countUnread(IdentifiedRecord folder) {
		int result = 0;
		try {
			if (account.config.findCollectionByType(0).isSubscribed(folder) || folder.type == 2) {
				java.util.Vector messages = messageStore.getMessages(folder);
				for (Enumeration msgEnum = messages.elements(); msgEnum.hasMoreElements(); ) {
					SyncItem cur = (SyncItem)msgEnum.nextElement();
					if (!cur.isSet(1)) {
						result++;
					}
				}
			}

		} catch (MessageStoreException err) {
			AppLog.logErrorWithThrowable("Retrieving folder unread messages count for folder " + folder.name, err);
		}
		
		return result;
	}
	
	/**
	 * callSerially runs the RefreshRunnable later on the display's event thread, so callers on
	 * other threads do not touch the rows directly.
	 */
	public final void postUnreadCount(IdentifiedRecord folder, int count) {
		AppController.getDisplay().callSerially(new RefreshRunnable(this, folder, count, this));
	}
}
