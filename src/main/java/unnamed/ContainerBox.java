/*
 * Lays out a list container whose items are created through createText as ListBulletBox children.
 * Each item's marker shape is parsed with the container's own parsed list style as the second
 * argument. During layout every MarkedBlock child gets the same indent, one more than the widest
 * marker, so item texts line up. Layout then runs again with those indents.
 */
package unnamed;

import java.util.Enumeration;

/**
 * UL or OL.
 */
public class ContainerBox extends StyledBox implements ContentElement {

	/**
	 * Shape parsed from the list style, passed to ListMarker.parseShape when each item's marker is
	 * parsed.
	 */
	private int width;

	public ContainerBox(String listStyle) {
		width = ListMarker.parseShape(listStyle, 0);
		style.leftMargin = 3;
		style.rightMargin = 3;
		style.topMargin = 3;
		style.bottomMargin = 10;
	}

	public final boolean isVisible() {
		return true;
	}

	public final boolean isSplittable() {
		return true;
	}

	/**
	 * Null children are dropped silently.
	 */
	public final void addChild(LayoutElement child) {
		if (child != null) {
			super.addChild(child);
		}
	}

	public MarkedBlock createText(String marker) {
		int shape = ListMarker.parseShape(marker, width);
		ListBulletBox container = new ListBulletBox(shape);
		children.addElement(container);
		return container;
	}

	public final int layoutItem(int availableHeight, RenderState state) {
		super.layoutItem(availableHeight, state);
		BaseContainer container = (BaseContainer)this;
		// First pass finds the widest marker plus one; for example, marker widths 2 and 5 give
		// textStart 6.
		int textStart = 0;
		Object child;
		Enumeration items = (container.getChildren()).elements();
		while (items.hasMoreElements()) {
			if (((child = items.nextElement()) instanceof MarkedBlock)) {
				textStart = Math.max(textStart, ((MarkedBlock)child).getMarkerWidth() + 1);
			}
		}
		items = (container.getChildren()).elements();
		while (items.hasMoreElements()) {
			if (((child = items.nextElement()) instanceof MarkedBlock)) {
				((MarkedBlock)child).setIndent(textStart);
			}
		}
		onLayoutStart();
		// The first super.layoutItem ran before marker widths were read. This second run lays out
		// with the indents just set, and its height is what is returned.
		return super.layoutItem(availableHeight, state);
	}
}
