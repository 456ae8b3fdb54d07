/*
 * Base panel that wraps a MultiselectableList in a ScrollPane and offers scroll and focus
 * navigation over it. Paging moves the viewport by one scroller height, then selects the first
 * focusable row at or below the new top. The scroller is added with addAt for a VerticalLayout and
 * with add otherwise.
 */
package unnamed;

public abstract class ScrollableListPanel extends Component {
	
	public ScrollPane scroller = null;
	protected MultiselectableList itemList = null;
	
	public ScrollableListPanel() {
		this(new VerticalLayout((byte) 0));
	}
	
	public ScrollableListPanel(LayoutPolicy p) {
		setLayout(p);
		setGap(0, 0);
		setColor(7, 0x00ffffff);
		
		// setup list
		itemList = new IdleGuard();
		itemList.setOwner(new TimedInputStateMachine());
		// The list listens to its own state machine, so input it receives is handled by the list
		// itself.
		itemList.getOwner().addListener(itemList);
		itemList.setGap(0, 0);
		itemList.setColor(7, 0x00ffffff);
		
		// setup scroller
		scroller = new ScrollPane(itemList, 1);
		if (getLayout() instanceof VerticalLayout) {
			addAt(scroller, 100);
		} else {
			add(scroller);
		}
	}
	
	public final MultiselectableList getItemList() {
		return itemList;
	}
	
	public final boolean isEmpty() {
		return (itemList.getChildCount() <= 0);
	}

	public final void scrollToTop() {
		scroller.scrollTo(0, 16);
		itemList.focusFirst();
		itemList.repaint();
	}

	public final void scrollToBottom() {
		scroller.scrollTo(itemList.getHeight(), 16);
		itemList.focusChild(itemList.getChildCount() - 1);
		itemList.repaint();
	}

	public final void pageUp() {
		scroller.scrollTo(scroller.getScrollY() - scroller.getHeight(), 16);
		selectNextUnread();
	}

	public final void pageDown() {
		scroller.scrollTo(scroller.getScrollY() + scroller.getHeight(), 16);
		selectNextUnread();
	}

	public final void scrollToSelected() {
		if (isEmpty()) {
			return;
		}
		
		Component selected = itemList.getFocusedChild();
		if (selected == null) {
			return;
		}

		// ensure the item is visible
		scroller.scrollTo(selected.getY(), 16);
		itemList.repaint();
	}

	/**
	 * Checks no read state. It takes the row at point (1, y) at the top of the viewport, with y at
	 * least 1, and selects the first focusable row from there down. It scrolls up if that row
	 * starts above the viewport. If no row is found there, or none below is focusable, nothing
	 * changes.
	 */
	private void selectNextUnread() {
		if (isEmpty()) {
			return;
		}
		
		int y = Math.max(1, scroller.getScrollY());
		
		Component item = itemList.getComponentAt(1, y);
		int pos = itemList.indexOf2(item);
		if (pos >= 0) {
			// find the next selectable item
			Component[] children = itemList.getChildren();
			int size = itemList.getChildCount();
			
			for (int i = pos; i < size; i++) {
				item = children[i];
				if (item.isFocusable()) {
					itemList.setItemSelection(item, false);
					
					if (scroller.getScrollY() > item.getY()) {
						scroller.scrollTo(item.getY(), 16);
					}
					itemList.repaint();
					return;
				}
			}
		}
	}
}
