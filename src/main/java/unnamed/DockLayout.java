package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * A Layout Manager that respects the "gravity" attached to the children
 * (-2 north, 0 south, -4 west, 2 east, -1 center).
 */
public final class DockLayout implements LayoutPolicy {

	/**
	 * @see LayoutPolicy#arrange
	 */
	@Override
	public final void arrange(Component[] children, int cc, int x, int y, int w, int h) {
		// x and y act as margins on both sides. For w=240 and x=4, width is 232 and east is 236.
		int height = h - (y << 1);
		int width = w - (x << 1);
		int north = y;
		int south = y + height;
		int west = x;
		int east = x + width;
		Component westChild = null;
		Component eastChild = null;
		int borderWidth;

		/*
		 * first sort out west/ east/ north/ south
		 */
		for (int i = 0; i < cc; i++) {
			// North and south children are placed at once. West and east are only remembered; if
			// several share an edge, the last visible one wins.
			if (!children[i].isVisible())
				continue;

			int ch = children[i].getPreferredHeight();
			borderWidth = (children[i].decorator == null) ? 0
					: children[i].decorator.getBorderWidth();
			if (children[i].constraint == -2) { // north
				children[i].setBounds(x + borderWidth, y + borderWidth, width
						- (borderWidth << 1), ch);
				// The first free y below the north child, keeping the y margin as a gap.
				north = children[i].y + children[i].height + borderWidth + y;
			}
			if (children[i].constraint == 0) { // south
				children[i]
						.setBounds(x + borderWidth, // x
								height - y - borderWidth - ch, // y
								width - (borderWidth << 1), // width
								ch);
				south = children[i].y // y
						- borderWidth // border width
						- y; // closing the gap
			}
			if (children[i].constraint == -4) { // west
				westChild = children[i];
			}
			if (children[i].constraint == 2) { // east
				eastChild = children[i];
			}
		}

		// West and east are placed after the loop so they always fit between the final north and
		// south bounds, whatever the child order.
		if (westChild != null) {
			borderWidth = (westChild.decorator == null) ? 0 : westChild.decorator
					.getBorderWidth();
			westChild.setBounds(
					west + borderWidth,
					north + borderWidth,
					westChild.getPreferredWidth(), south - north - (borderWidth << 1));
			west = (westChild.x + westChild.width) + borderWidth + x;
		}

		if (eastChild != null) {
			borderWidth = (eastChild.decorator == null) ? 0 : eastChild.decorator
					.getBorderWidth();
			eastChild.setBounds(east - borderWidth - eastChild.getPreferredWidth(),
					north + borderWidth,
					eastChild.getPreferredWidth(),
					south
							- north
							- (borderWidth << 1));
			east = eastChild.x - borderWidth - x;
		}

		// now sort out the center
		for (int i = 0; i < cc; i++) {
			// Every visible center child gets the same leftover rectangle, so several center
			// children overlap.
			if (children[i].isVisible() && children[i].constraint == -1) {
				borderWidth = (children[i].decorator == null) ? 0
						: children[i].decorator.getBorderWidth();
				children[i].setBounds(west + borderWidth, // x
						north + borderWidth, // y
						east - west - (borderWidth << 1), // width
						south - north
								- (borderWidth << 1)); // height
			}
		}
	}

	/**
	 * @see LayoutPolicy#pick
	 */
	@Override
	public final Component pick(Component[] children, int cc, Component current,
			int action) {
		// Moves through constraint values: DOWN goes north -2 to center -1 to south 0, and UP goes
		// the other way. West and east jump straight to south or north.
		int constraint = current.constraint;

		if (action == Canvas.DOWN) {
			if (constraint == 2 || constraint == -4) {
				constraint = 0;
			} else {
				++constraint;
			}
		} else if (action == Canvas.UP) {
			if (constraint == 2 || constraint == -4) {
				constraint = -2;
			} else {
				--constraint;
			}
		}

		// Left/right is ignored on the north and south rows. From center (-1), RIGHT gives 2
		// (east) and LEFT gives -4 (west). From east, RIGHT gives 5, which matches no child.
		if (constraint != -2 && constraint != 0) {
			if (action == Canvas.RIGHT) {
				constraint += 3;
			} else if (action == Canvas.LEFT) {
				constraint -= 3;
			}
		}

		// if no change in location, exit
		if (current.constraint != constraint) {

			// Returns the first visible, focusable child at the target spot, or null.
			for (int i = 0; i < cc; i++) {
				if (children[i].isVisible() && children[i].constraint == constraint) {
					if (children[i].focusable)
						return children[i];
				}
			}

		}

		return null;
	}

	/**
	 * @see LayoutPolicy#hitTest
	 */
	@Override
	public final Component hitTest(Component container, int action, int x, int y) {

		// A child under the point always wins; the edge search runs only on a miss.
		Component newComponent = container.getComponentAt(x, y);

		if (newComponent != null) {
			return newComponent;
		} else {
			if (action == 16 || action == 32) { // up or down
				Component top = findChildAligned(container, -2);
				Component bottom = findChildAligned(container, 0);
				newComponent = (action == 16) ? top : bottom;

				if (newComponent != null) {
					return newComponent;
				} else {
					Component left = findChildAligned(container, -4);
					Component right = findChildAligned(container, 2);
					Component center = findChildAligned(container, -1);

					if (overlapsHorizontally(center, x)) {
						return center;
					} else if (overlapsHorizontally(left, x)) {
						return left;
					} else if (overlapsHorizontally(right, x)) {
						return right;
					}
				}

				// Nothing overlaps, so the search wraps to the opposite edge.
				return (action == 16) ? bottom : top;
			} else if (action == 4 || action == 8) { // left or right
				Component left = findChildAligned(container, -4);
				Component right = findChildAligned(container, 2);

				newComponent = (action == 4) ? left : right;

				if (overlapsVertically(newComponent, y)) {
					return newComponent;
				} else {
					Component top = findChildAligned(container, -2);
					Component bottom = findChildAligned(container, 0);
					Component center = findChildAligned(container, -1);

					if (overlapsVertically(center, y)) {
						return center;
					} else if (overlapsVertically(top, y)) {
						return top;
					} else if (overlapsVertically(bottom, y)) {
						return bottom;
					}
				}

				// Nothing overlaps, so the search wraps to the opposite side.
				return (action == 4) ? right : left;
			}
			return null;

		}
	}

	/**
	 * Determins whether the coordinate is included in the bounds of the component
	 * 
	 * @param comp
	 *            the component against which to test the input coordinates
	 * @param y
	 *            the input coordinate
	 * @return true if the input coordinate is within the actual bounds of the
	 *         component
	 */
	private static boolean overlapsVertically(Component comp, int y) {
		// Bounds are widened by gap and border, and both comparisons are strict.
		if (comp != null
				&& (comp.y - comp.gapY - comp.getBorderWidth() < y)
				&& (comp.y + comp.height + comp.getBorderWidth() + comp.gapY > y)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * determines whether the coordinate is included in the bounds of the
	 * component
	 * 
	 * @param comp
	 *            the component against which to test the input coordinates
	 * @param x
	 *            the input coordinate
	 * @return true if the input coordinate is within the actual bounds of the
	 *         component
	 */
	private static boolean overlapsHorizontally(Component comp, int x) {
		if (comp != null
				&& (comp.x - comp.gapX - comp.getBorderWidth() < x)
				&& (comp.x + comp.width + comp.getBorderWidth() + comp.gapX > x)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * @see LayoutPolicy#nextFocus
	 */
	@Override
	public final Component nextFocus(Component container, int action) {

		// With no focused child, the constraint stays at center (-1).
		int constraint = -1;
		Component c;

		if (container.children != null && container.childCount > 0) {
			if (container.focusedChild != null) {
				constraint = container.focusedChild.constraint;
			}

			if (action == Canvas.UP || action == Canvas.DOWN) {
				int start, end;
				if (action == Canvas.UP) {
					start = 0;
					end = -2;
				} else if (action == Canvas.DOWN) {
					start = -2;
					end = 0;
				} else if (action == Canvas.LEFT) {
					start = 2;
					end = -4;
				} else {
					start = -4;
					end = 2;
				}
				// An existing child at the start edge is preferred. Center is taken only when
				// focus already sits at the end edge; otherwise focus stays put.
				if ((c = findChildAligned(container, start)) != null) {
					return c;
				}
				if (constraint == end && (c = findChildAligned(container, -1)) != null) {
					return c;
				}
			}

		}
		// assume that our internal focusing was being used
		return container.focusedChild;
	}

	/**
	 * Returns the first visible child with that constraint in child order, or null.
	 */
	private static Component findChildAligned(Component container, int preferedLocation) {
		for (int i = 0; i < container.childCount; i++) {
			if (container.children[i].isVisible()
					&& container.children[i].constraint == preferedLocation) {
				return container.children[i];
			}
		}
		return null;
	}
}
