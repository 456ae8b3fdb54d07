/*
 * Holds block items that a supervising TableLayout can size and walk through. addTextItem and
 * addBreakItem create items with this container's flags, add them, and let the supervisor apply
 * margins; reset and nextItem then hand the items out in order. totalHeight and clampHeights work
 * on each item's gapY. The container itself takes no space: it reports no width, paints nothing,
 * is invisible, and only forwards layout start and end to its Layoutable children.
 */
package unnamed;

/**
 * Container that only accepts <code>BlockBox2</code> children and hands them out one after another.
 */
public class ListContainer extends BaseContainer implements Layoutable {

	/**
	 * Layout table informed about new items.
	 */
	private TableLayout listener;

	/**
	 * The current index for item iteration.
	 */
	private int index = 0;

	/**
	 * The layout mode.
	 */
	private int flags = 131073;

	/**
	 * Applies the supervising <code>TableLayout</code>.
	 */
	public final void apply(final ElementContainer listener) {
		// Any other container leaves the previous listener in place, so margins keep coming from
		// the last TableLayout applied.
		if (listener instanceof TableLayout) {
			this.listener = (TableLayout) listener;
		}
	}

	public final void reset() {
		this.index = 0;
	}

	public final int totalHeight() {
		int overallHeight = 0;
		// Sums gapY rather than any painted height, so with no children the total is 0; the cast
		// holds because addChild admits only BlockBox2 children.
		for (int i = 0; i < this.children.size(); i++) {
			final BlockBox2 item = (BlockBox2) this.children.elementAt(i);
			overallHeight += item.gapY;
		}
		return overallHeight;
	}

	public final void clampHeights(final int maxHeight) {
		BlockBox2 item;
		int layoutCount = this.children.size();
		for (int i = 0; i < layoutCount; ++i) {
			item = (BlockBox2) this.children.elementAt(i);
			// Only lowers values: with maxHeight 20, a gapY of 35 becomes 20 and a gapY of 12
			// stays 12.
			if (item.gapY > maxHeight) {
				item.gapY = maxHeight;
			}
		}
	}

	public final BlockBox2 nextItem() {
		BlockBox2 item = null;
		// Returns null once every child has been handed out; reset must be called before walking
		// the children again.
		if (this.index < this.children.size()) {
			item = (BlockBox2) this.children.elementAt(this.index);
			this.index++;
		}
		return item;
	}

	public final BlockBox2 addTextItem() {
		final BlockBox2 newItem = new BlockBox2();
		newItem.setFlags(this.flags);
		super.addChild(newItem);
		if (this.listener != null) {
			this.listener.applyMargin(newItem);
		}
		return newItem;
	}

	public final LineBreakItem addBreakItem() {
		final LineBreakItem newItem = new LineBreakItem();
		newItem.setFlags(this.flags);
		super.addChild(newItem);
		if (this.listener != null) {
			this.listener.applyMargin(newItem);
		}
		return newItem;
	}

	public final void addChild(final LayoutElement element) {
		// Anything that is not a BlockBox2, including null, is dropped without notice, which keeps
		// the casts in the other methods valid.
		if (element instanceof BlockBox2) {
			super.addChild(element);
		}
	}

	public final int getFlags() {
		return this.flags;
	}

	public final void setFlags(final int flags) {
		this.flags = flags;
	}

	public final Style getStyle() {
		return NoMarker.getInstance();
	}

	public final boolean isVisible() {
		return false;
	}

	public final boolean isSplittable() {
		return false;
	}

	public final boolean isFloating() {
		return false;
	}

	public final int getPreferredWidth(final RenderState state) {
		return 0;
	}

	public final int layoutItem(final int availableWidth, final RenderState state) {
		return -4;
	}

	public final int paint(final int layoutResult, final PaintContext painter,
			final int width, final int height, final int startHeight) {
		return 0;
	}

	public final void onLayoutStart() {
		ComponentList childList = null;
		LayoutElement child = null;
		Layoutable layout = null;

		// notify children
		childList = this.getChildren();
		for (int i = 0, size = childList.size(); i < size; i++) {
			child = childList.getComponent(i);
			if (child instanceof Layoutable) {
				layout = (Layoutable) child;
				layout.onLayoutStart();
			}
		}
	}

	public final void onLayoutEnd() {
		ComponentList childList = null;
		LayoutElement child = null;
		Layoutable layout = null;

		// notify children
		childList = this.getChildren();
		for (int i = 0, size = childList.size(); i < size; i++) {
			child = childList.getComponent(i);
			if (child instanceof Layoutable) {
				layout = (Layoutable) child;
				layout.onLayoutEnd();
			}
		}
	}
}
