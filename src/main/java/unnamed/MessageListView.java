/*
 * Scrollable list of messages grouped under date header rows, with a hidden search field docked
 * above it and, on old models, a preview pane. populateList rebuilds everything: it adds a header
 * whenever the day changes between consecutive messages and chains the items into a doubly linked
 * list that lookup, selection and removal walk. Each header keeps a lock count of its shown items;
 * removeItem and filterBySearch unlock it and hide or drop it at zero, while hideSearch and
 * filterBySearch relock it when items reappear. Headers are found by their formatted date string,
 * so dateFormat must stay the same between adding and removing.
 */
package unnamed;

import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class MessageListView extends ScrollableListPanel implements Callback {

	private Hashtable dateHeaders = new Hashtable();

	private MessageItem firstItem = null;

	private boolean compactMode = false;

	private boolean initialized = false;

	private ComponentListener listener;


	private boolean searchActive = false;
	private String searchText = null;
	private TextFieldBase searchField;

	private ItemListContainer previewPane = null;

	private static String dateFormat = "EEE, dd MMM yyyy";
	private static String timeFormat = "HH:mm";
	
	public MessageListView(boolean compactMode, ComponentListener listener) {
		super(new DockLayout());
		
		this.compactMode = compactMode;
		this.listener = listener;

		buildSearchField();
	}
	
	public MessageListView(boolean compactMode) {
		super(new DockLayout());
		
		this.compactMode = compactMode;
		
		buildSearchField();

	}
	
	/**
	 * Static, so it changes the time format for every view and for MessageItem at once; setFont
	 * reapplies it.
	 */
	public static void setTimeFormat(String newFormat) {
		 MessageListView.timeFormat = newFormat;
		 MessageItem.setDateFormat(newFormat);
	 }
	

	private void buildSearchField() {
		searchField = new TextEntryField(this, AppController.getMidlet(), "Search: ");
		searchField.setVisible(false);
		searchField.setColor(2, 16777215);
		((MultiTapTextField) searchField).disableEditing();
		searchField.setDecorator(new RoundBorder(3238854, 5921632));
		searchField.requestPreferredSize();
		addAt(searchField, -2);

		if (DeviceInfo.isOldModel()) {		
			previewPane = new ItemListContainer();
			previewPane.setVisible(false);
			addAt(previewPane, 0);
		}
	
		// Until this is set, setFont only hands the font to the superclass.
		initialized = true;
	}

	/**
	 * Status 3 always displays and 2 never; otherwise old models and device types 7 and 9 give
	 * true, and other devices give false only when MessageItem.fitsWidth accepts the item type.
	 */
	public static boolean isDisplayable(int status, int itemType) {
		if (status == 3) {
			return true;
		}

		if (status == 2)
			return false;

		if (!DeviceInfo.isOldModel()
				&& DeviceInfo.getDeviceType() != 7
				&& DeviceInfo.getDeviceType() != 9) {
			if (MessageItem.fitsWidth(itemType))
				return false;
		} else {
			return true;
		}

		return true;
	}

	public final void updatePreview(ImageBarItem item, boolean relayout) {
		if (previewPane != null) {
			// The pane becomes visible with its first item; passing relayout false lets callers
			// add several items and lay out once.
			if (previewPane.getChildCount() <= 0)
				previewPane.setVisible(true);
			
			previewPane.add(item);
			if (relayout) {
				previewPane.relayout();
				previewPane.repaint();
			}
		}
	}

	public final void populateList(Vector messages, boolean highlighted, ItemActionListener listener) {
		MethodTrace mt = new MethodTrace("MessageList", "populateList");
		mt.logEntry();

		try {
			this.firstItem = null;

			itemList.removeAll();
			this.dateHeaders.clear();

			int lastRecordDate = 0;

			MessageItem lastItem = null;

			MessageRow currentHeader = null;

			Calendar c = Calendar.getInstance();

			for (Enumeration e = messages.elements(); e.hasMoreElements();) {
				SyncItem message = (SyncItem) e.nextElement();
				c.setTime(message.getDate());

				// Calendar fields 5, 2 and 1 are day of month, month and year, folded into one
				// number that differs when any of them differs; as the day is at least 1, starting
				// lastRecordDate at 0 forces a header before the first message.
				int date = c.get(5) * 120000 + c.get(2) * 10000 + c.get(1);

				message.isSet(1);

				// Only consecutive messages are compared, so input must be sorted by day;
				// otherwise a day gets repeated headers and dateHeaders keeps only the last.
				if (lastRecordDate != date) {
					String key = DateUtil.format(message.getDate(), dateFormat);

					currentHeader = new MessageRow(key);
					itemList.add(currentHeader);

					lastRecordDate = date;
					this.dateHeaders.put(key, currentHeader);
				}

				// One lock per item, so the header's lock count equals the number of its items
				// shown.
				currentHeader.lock();
				MessageItem item = new MessageItem(message, this.compactMode, highlighted);

				// setParent links back to the previous item and setNextItem links forward, forming
				// the chain used for navigation and lookup.
				item.setParent(lastItem);
				item.setOwner(new InputStateMachine());
				item.getOwner().addListener(listener);
				if (this.listener != null)
					item.addComponentListener(this.listener);

				if (lastItem != null)
					lastItem.setNextItem(item);

				if (this.firstItem == null)
					this.firstItem = item;

				lastItem = item;

				itemList.add(item);
			}

			itemList.requestPreferredSize();
			itemList.relayout();
			requestPreferredSize();
			repaint();
		} finally {
			mt.exit();
		}
	}

	public final void updateItems(Vector ids) {
		for (Enumeration e = ids.elements(); e.hasMoreElements();) {
			SyncItem message = (SyncItem) e.nextElement();
			MessageItem mi = findItemById(message.getRecurrence());
			
			if (mi != null) {
				mi.setMessage(message);
				mi.repaint();
			}
		}
	}

	public final void refreshByIds(int[] cids) {
		for (int i = 0; i < cids.length; i++) {
			MessageItem item = findItemById(cids[i]);
			// Unknown ids give null, which removeItem ignores; layout is deferred and done once
			// for all removals.
			removeItem(item, false);
		}

		this.itemList.requestPreferredSize();
		this.itemList.relayout();
		this.itemList.repaint();
	}

	public final void setShowDetails(boolean show) {
		// The flag also applies to items built by later populateList calls.
		this.compactMode = show;

		Component[] comps = itemList.getChildren();

		int size = comps.length;
		MessageItem item = null;
		for (int i = 0; i < size; i++) {

			if ((comps[i] instanceof MessageItem) && ((item = (MessageItem) comps[i]) != null)) {
				((MessageItem) item).setHighlighted(show);
				item.refreshDate();
				item.invalidateBorder();				
			}

		}

	}

	public final void setFont(AbstractFont font) {
		if (this.initialized) {
			MessageItem.setDateFormat(MessageListView.timeFormat);
			
			Component[] comps = itemList.getChildren();

			int size = comps.length;
			for (int i = 0; i < size; i++) {
				comps[i].setFont(font);

			}
		}

		super.setFont(font);
	}

	private void removeItem(MessageItem item, boolean relayoutNow) {
		if (item == null) {
			return;
		}

		// Unlinks the item by joining its neighbours; the item's own links stay intact, which the
		// focus step below relies on.
		MessageItem parent = item.getParent2();

		if (parent != null) {
			parent.setNextItem(item.getNextItem());
		}

		MessageItem next = item.getNextItem();

		if (next != null) {
			next.setParent(item.getParent2());
		}

		if (this.firstItem == item) {
			this.firstItem = next;
		}

		String key = DateUtil.format(item.getMessage().getDate(), dateFormat);
		MessageRow row = (MessageRow) this.dateHeaders.get(key);

		// Hidden items already gave up their lock in filterBySearch, so only a visible item
		// unlocks, keeping the count equal to shown items; at zero the header is removed and
		// forgotten.
		if (row != null && item.isVisible()) {
			row.unlock();

			if (row.getLockCount() < 1) {
				itemList.remove2(row);
				this.dateHeaders.remove(key);
			}
		}

		// Focus moves to the previous item, else the next, before the item leaves the list.
		if (itemList.getFocusedChild() == item) {
			if (item.getParent2() != null)
				itemList.setFocus(item.getParent2());
			else if (item.getNextItem() != null)
				itemList.setFocus(item.getNextItem());
		}

		itemList.remove2(item);

		if (relayoutNow) {
			itemList.requestPreferredSize();
			itemList.relayout();
			itemList.repaint();
		}
	}

	public final boolean selectNext() {
		if (isEmpty())
			return false;

		MessageItem item = (MessageItem) itemList.getFocusedChild();

		if (item != null) {
			MessageItem next = item.getNextItem();

			if (next == null)
				return false;
			itemList.setFocus(next);
			return true;
		}

		return false;
	}

	public final boolean selectPrevious() {
		if (isEmpty())
			return false;

		MessageItem item = (MessageItem) itemList.getFocusedChild();

		if (item != null) {
			MessageItem prev = item.getParent2();

			if (prev == null)
				return false;
			itemList.setFocus(prev);

			return true;
		}

		return false;
	}

	public final SyncItem getSelectedMessage() {
		MessageItem item = (MessageItem) itemList.getFocusedChild();

		if (item != null) {
			return item.getMessage();
		}

		return null;
	}

	/**
	 * Linear walk from firstItem along next links; returns null when no message has the id.
	 */
	private MessageItem findItemById(int cid) {
		MessageItem item = this.firstItem;

		while (item != null) {
			if (item.getMessage().getRecurrence() == cid)
				break;
			item = item.getNextItem();
		}

		return item;
	}

	public final void removeMessage(SyncItem message) {
		if (message != null) {
			MessageItem item = findItemById(message.getRecurrence());

			if (item != null)
				removeItem(item, true);
		}
	}

	public final void updateMessage(SyncItem message) {
		if (message == null)
			return;

		MessageItem item = findItemById(message.getRecurrence());

		if (item != null) {
			item.setMessage(message);
			item.repaint();
		}
	}

	public final int getPreferredHeight() {
		return 10;
	}

	public final int countUnread() {
		Component[] comps = itemList.getChildren();

		int size = comps.length;

		int count = 0;

		for (int i = 0; i < size; i++) {
			if ((comps[i] instanceof MessageItem) && (!((MessageItem) comps[i]).getMessage().isSet(1))) {
				count++;
			}

		}

		return count;
	}


	public final void showSearch() {
		if (this.searchActive)
			return;

		this.searchField.setVisible(true);

		setFocus(this.searchField);

		this.searchActive = true;
		// Empty text makes a following filterBySearch("") return early without touching items.
		this.searchText = "";

		relayout();
		repaint();
	}

	public final void hideSearch() {
		if (!this.searchActive)
			return;

		this.searchField.setVisible(false);
		setFocus(scroller);

		this.searchField.setText("");
		this.searchActive = false;

		this.searchText = null;

		Component[] comps = itemList.getChildren();

		for (int i = 0; i < comps.length; i++) {
			Component c = comps[i];

			if ((c instanceof MessageItem)) {
				MessageItem item = (MessageItem) c;

				// Only items hidden by filtering are restored, each relocking its header, which
				// undoes the unlocks made in filterBySearch.
				if (!item.isVisible()) {
					item.setVisible(true);

					String key = DateUtil.format(item.getMessage().getDate(), dateFormat);
					MessageRow row = (MessageRow) this.dateHeaders.get(key);

					if (row != null) {
						row.lock();
						row.setVisible(true);
					}
				}
			}
		}
		itemList.requestPreferredSize();
		relayout();
		repaint();
	}

	public final void filterBySearch(String search) {
		// Repeating the last search is a no-op; searchText is updated only at the end so the next
		// identical call is skipped.
		if (search.equals(this.searchText))
			return;
		
		Component[] comps = itemList.getChildren();
		
		for (int i = 0; i < comps.length; i++) {
			Component c = comps[i];

			if ((c instanceof MessageItem)) {
				MessageItem item = (MessageItem) c;

				// A matching hidden item is shown and relocks its header; a non-matching shown
				// item is hidden and unlocks it, hiding the header once none of its items is
				// shown. Items already in the right state are untouched, so each holds at most one
				// lock.
				if (item.getMessage().matchesSearch(search)) {
					if (!item.isVisible()) {
						item.setVisible(true);

						String key = DateUtil.format(item.getMessage().getDate(), dateFormat);
						MessageRow row = (MessageRow) this.dateHeaders.get(key);

						if (row != null) {
							row.lock();
							row.setVisible(true);
						}
					}
					continue;
				}

				if (item.isVisible()) {
					item.setVisible(false);

					String key = DateUtil.format(item.getMessage().getDate(), dateFormat);
					MessageRow row = (MessageRow) this.dateHeaders.get(key);

					if (row != null) {
						row.unlock();
						if (row.getLockCount() < 1)
							row.setVisible(false);
					}
				}
			}
		}

		this.itemList.requestPreferredSize();
		this.itemList.relayout();

		this.searchText = search;
	}

	static TextFieldBase getSearchField(MessageListView view) {
		return view.searchField;
	}

	public final boolean isSearchActive() {
		return this.searchActive;
	}

	/**
	 * Applies the returned font to this view and all descendants, then lays out again.
	 */
	public final void onResult(AbstractFont font) {
		setFontRecursive(font);
		relayout();
		repaint();
	}

}
