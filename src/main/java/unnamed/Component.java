/*
 * Base of a component tree that keeps its children in a growing array, places them through a
 * LayoutPolicy and paints itself and then them with translation and clipping. Focus is a chain of
 * focusedChild links, switched through LayerPanel.setFocusedChain. Repaint regions are gathered in
 * the dirty rectangle and registered with ScreenPainter. One static lock serialises bounds
 * changes, layout, focus changes and painting. Colours and font come from the installed look and
 * feel, so Theme.install must run before any component is built. Key, show and hide events go to
 * an owning InputStateMachine as numeric event types.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

/**
 * <code>Component</code> is the base class for all components.
 *
 */
public class Component {
	/**
	 * Receives the numeric events from dispatchEvent; without an owner those events are reported
	 * as unhandled.
	 */
	private InputStateMachine owner = null;
	public final void setOwner(InputStateMachine newOwner) {
		this.owner = newOwner;
	}
	public final InputStateMachine getOwner() {
		return owner;
	}
	/**
	 * One vertical layout instance is shared by every component built with the no-argument
	 * constructor.
	 */
	private static final LayoutPolicy DEFAULT_LAYOUT      = new VerticalLayout((byte) 0);
	/**
	 * Static, so one monitor covers every component, not just this one.
	 */
	static final Object			  lock        = new Object();

	/**
	 * The gaps go to the layout and are also added to each child's extent in computePreferredSize.
	 */
	protected int                   x, y, width, height, preferredHeight = 10,
								    gapX = 2, gapY = 2;
	private int                     preferredWidth = 20;

	protected AbstractFont        font;
	protected Component[]         children;
	protected int                   childCount;
	protected BorderDecorator	    decorator;
	protected Renderer        background;
	protected Component           parent;
	protected LayerPanel              manager;
	protected LayoutPolicy         layout;
	/**
	 * -1 means no constraint; add passes -1, and addAt passes its own value.
	 */
	protected int				    constraint = -1;
	protected boolean 			    focused, pressed, focusable = true, layoutPending = false;
	protected Component 		    focusedChild;
	/**
	 * Becomes true at the first setBounds; before that markDirty records nothing and
	 * requestPreferredSize only sets the flag.
	 */
	protected boolean			    dirty;
	/* 0: focused background, 1: focused foreground, 2: background, 3: foreground,
	   4: pressed background, 5: pressed foreground; -1 means no color */
	protected final int[]           colors;

	protected Hashtable commandListeners, actionListeners, valueListeners, componentListeners;
	/**
	 * The dirty fields hold the union of the rectangles passed to markDirty.
	 */
	int layoutFlags, layoutDepth, layoutStamp, layoutCounter, dirtyX0, dirtyY0, dirtyX1, dirtyY1;
	boolean repaintNeeded;
	
	Component pointerOwner = null;
	
	/** Creates a component with default vertical layout. */
	public Component() {
		this(DEFAULT_LAYOUT);
	}

	/**
	 * Creates a component and sets the supplied layout
	 *
	 * @param layout layout manager for the component
	 */
	public Component(final LayoutPolicy layout) {
		if (Theme.getLookAndFeel() == null) {
			throw new IllegalStateException("Set look and feel for the application first");
		} else {
			colors = Theme.getLookAndFeel().getColors();
			setFont(Theme.getLookAndFeel().getFont());
			this.layout = layout;
			// Passing null here means measure and release are not called during construction.
			this.setBackground((Renderer) null);
		}
	}

	/**
	 * Grows the stored rectangle with min and max, so (5,5,10,10) followed by (0,8,20,9) leaves
	 * (0,5,20,10). Each call also flags a repaint and registers this component with ScreenPainter.
	 */
	protected final void markDirty(int x0, int y0, int x1, int y1) {
		if(dirty) {
			dirtyX0 = x0 <= dirtyX0 ? x0 : dirtyX0;
			dirtyY0 = y0 <= dirtyY0 ? y0 : dirtyY0;
			dirtyX1 = x1 >= dirtyX1 ? x1 : dirtyX1;
			dirtyY1 = y1 >= dirtyY1 ? y1 : dirtyY1;
			repaintNeeded = true;
			ScreenPainter.markDirty(this);
		}
	}
	/**
	 * Sets the background of the component.
	 *
	 * @param background the background, or null - null is default
	 */
	public final void setBackground(final Renderer background) {
		this.background = background;
		if (background != null) {
			background.measure(font, this);
			background.release(this);
		}
	}

	/**
	 * Marks the component plus its border band, so a border of 2 on a 30x20 component marks
	 * (-2,-2) to (32,22). It does this only when the parent is not a root owner and the manager is
	 * focused.
	 */
	public void invalidateBorder() {
		if (parent != null && !parent.isRootOwner() && manager != null) {
			if (manager.focused) {
				final int borderInsets = decorator == null ? 0 : decorator.getBorderWidth();
				markDirty(
					(0) - borderInsets,
					(0) - borderInsets,
					width + borderInsets,
					height + borderInsets
		    	);
			}
		}
	}

	/**
	 * Repaints the form.
	 */
	public final void repaint() {
		invalidateBorder();
		if (manager != null && manager.getCanvas() != null) {
			manager.getCanvas().requestRepaint();
		}
	}

	/**
	 * Sets a new layout manager.
	 *
	 * @param layout the layout, or null
	 */
	public final void setLayout(final LayoutPolicy layout) {
		this.layout = layout;
	}

	/**
	 * Sets padding for child components.
	 *
	 * @param x horizontal padding
	 * @param y vertical padding
	 */
	public final void setGap(final int x, final int y) {
		this.gapX = x;
		this.gapY = y;
	}

	/**
	 * Arranges children.
	 *
	 * @param w the current width of the component
	 * @param h the current height of the component
	 */
	protected void doLayout(final int w, final int h) {
		if (layout != null) {
			layout.arrange(children, childCount, gapX, gapY, w, h);
		}
	}

	/**
	 * Gets the current layout manager.
	 *
	 * @return layout manager
	 */
	public final LayoutPolicy getLayout() {
		return layout;
	}

	/**
	 * Gets the parent component.
	 *
	 * @return parent
	 */
	public final Component getParent() {
		return parent;
	}

	/**
	 * Sets the bounds of the component. A change of size triggers a new layout.
	 *
	 * @param x new x
	 * @param y new y
	 * @param w new width
	 * @param h new height
	 */
	public void setBounds(final int x, final int y, final int w, final int h) {
		// Only a size change counts as changed; a pure move skips onAdded and relayout.
		final boolean changed = this.height != h || this.width != w;
		boolean moved = this.x != x || this.y != y ? true : false;
		boolean resized = false;
		
		// Identical bounds return at once and leave the dirty state untouched.
		if(!changed) {
			if(!moved) {
				return;
			}
		}
			synchronized(lock) {
				// Marks the union of the old and new rectangles on the parent, so both the vacated
				// and the newly covered areas repaint. Moving a 10x10 child from (0,0) to (5,5)
				// marks (0,0) to (15,15).
				if (dirty && parent != null) {
					final int x0 = Math.min(this.x, x);
					final int y0 = Math.min(this.y, y);
					final int x1 = Math.max(this.x + this.width, x + w);
					final int y1 = Math.max(this.y + this.height, y + h);

					parent.markDirty(x0, y0, x1, y1);
				}
				
				this.x = x;
				this.y = y;
				this.width = w;
				this.height = h;
				// From here on markDirty and requestPreferredSize take effect for this component.
				dirty = true;
			}

		if(changed) {
			// These calls run outside the lock, and relayout takes the lock again itself.
			onAdded();
			relayout();
		}
	}

	/**
	 * Counts the border only when the decorator is opaque.
	 */
	final int getDecoratorInset() {
		if (decorator != null && decorator.isOpaque()) {
			return getBorderWidth();
		}
		return 0;
	}

	public final int getBorderWidth() {
		return decorator == null ? 0 : decorator.getBorderWidth();
	}

	/** Requests a calculation of preferred size. */
	public final void requestPreferredSize() {
		// The flag is never cleared, so every later relayout also recomputes the preferred size.
		layoutPending = true;
		if (dirty) {
			computePreferredSize();
		}
	}

	/**
	 * Takes the furthest right and bottom edges of the visible children, each plus its border
	 * width and the gap, with a floor of 20 by 10. A child at x 5 with width 30, border 1 and gapX
	 * 2 gives a width of 38.
	 */
	protected void computePreferredSize() {
		int width = 20, height = 10;

		for (int i = 0; i < childCount; i++) {
			final Component child = children[i];
			if (child.visible) {
				final int borderInset = child.getBorderWidth();
				
				width = Math.max(width, child.x + child.preferredWidth + borderInset + gapX);
				height = Math.max(height, child.y + child.preferredHeight + borderInset + gapY);
			}
		}

		// A changed result can relayout the parent.
		setPreferredSize(width, height);
	}

	/** Invokes a layout. */
	public void relayout() {
		synchronized (lock) {
			invalidateBorder();
			// While inLayout is set, a child whose preferred size changes only sets
			// relayoutPending instead of calling back into this relayout.
			inLayout = true;
			doLayout(width, height);
			// Repeats the pass recursively until one finishes with no child having flagged it.
			if (relayoutPending) {
				relayoutPending = false;
				relayout();
			}
			if (layoutPending) {
				computePreferredSize();
			}
			inLayout = false;
		}
	}

	public final int getX() {
		return x;
	}

	public final int getY() {
		return y;
	}

	public final int getHeight() {
		return height;
	}

	public final int getWidth() {
		return width;
	}

	public int getPreferredHeight() {
		return preferredHeight;
	}

	public int getPreferredWidth() {
		return preferredWidth;
	}

	public final void setFocusable(final boolean focusable) {
		this.focusable = focusable;
	}

	/**
	 * Only a real change reaches the parent. Outside the parent's layout it relays the parent out
	 * at once, and it sets relayoutPending either way.
	 */
	public final void setPreferredSize(final int w, final int h) {
		boolean changed = (w != preferredWidth) || (h != preferredHeight);

		preferredWidth = w;
		preferredHeight = h;
		if(changed && parent != null) {
			final Component parent = this.parent;
			if(!parent.inLayout) {
				parent.relayout();
			}
			parent.relayoutPending = true;
		}
	}

	public void setFont(final AbstractFont font) {
		this.font = font;
		if (background != null) {
			background.measure(font, this);
		}
	}

	public final int getChildCount() {
		return childCount;
	}

	/**
	 * Returns a new array of exactly childCount entries, so callers can't reorder the internal
	 * one; with no children it is empty.
	 */
	public final Component[] getChildren() {
		final Component[] result = new Component[childCount];

		if (children != null) {
			System.arraycopy(children, 0, result, 0, childCount);
		}
		return result;
	}

	/**
	 * Compares by identity and returns -1 when the child is absent.
	 */
	public final int indexOf2(final Component child) {
		for (int i = 0; i < childCount; i++) {
			if (children[i] == child) {
				return i;
			}
		}
		return -1;
	}

	protected final void notifyParent(final int id, final int val) {
		if (parent != null) {
			parent.onChildEvent(this, id, val);
		}
	}

	public final void setDecorator(final BorderDecorator decorator) {
		this.decorator = decorator;
	}

	/**
	 * Focuses the first focusable child in index order; if there is none, focus is left unchanged.
	 */
	public final void focusFirst() {
		for (int i = 0; i < childCount; i++) {
			final Component child = children[i];

			if (child.focusable) {
				setFocus(child);
				break;
			}
		}
	}

	/**
	 * An index out of range or a non-focusable child is ignored.
	 */
	public final void focusChild(final int idx) {
		if (idx >= 0 && idx < childCount && children[idx].focusable) {
			setFocus(children[idx]);
		}
	}

	/**
	 * Focus chains switch only when this component is focused and the child differs. Otherwise
	 * only the reference is stored, and null clears it without touching the old chain.
	 */
	public void setFocus(final Component child) {
		if (child == this) {
			throw new IllegalArgumentException("Trying to set focus component to this");
		}
		synchronized (lock) {
			final Component oldFocus = focusedChild;
			if (focused && child != null && oldFocus != child) {
				if (oldFocus != null) {
					LayerPanel.setFocusedChain(oldFocus, false);
				}
				LayerPanel.setFocusedChain(child, true);
				focusedChild = child;
			}
			focusedChild = child;
		}
	}

	/**
	 * Descends from arbiter level by level. Where a level has a layout, it builds a reference
	 * point on the edge being entered, lined up with the centre of the deepest focused component.
	 * It then asks hitTest for the child there and focuses it if that child is focusable. Levels
	 * without a layout follow focusedChild. At the end arbiter becomes this component's focused
	 * child.
	 */
	protected final void moveFocus(final Component arbiter, final int ort) {
		for (Component pivot = arbiter; pivot != null;) {
			if (pivot.layout != null) {
				int refX = 0, refY = 0, orientation = 0;
				Component reference = this.focusedChild;

				// descend to the deepest focused component
				while (reference.focusedChild != null) {
					reference = reference.focusedChild;
				}
				if (reference != null) {
					// ort 1 and 6 are vertical: 1 puts the point on the bottom row and passes 32,
					// and 6 puts it on the top row and passes 16. Other values use the right
					// column with 8 for ort 2, or x 5 with 4.
					if (ort == 1 || ort == 6) {
						refY = ort == 1 ? pivot.height - 1 : 0;
						// Converts to pivot coordinates through absolute positions: a reference at
						// absolute x 40 and 20 wide, in a pivot at 30, gives refX 20.
						refX = LayerPanel.absoluteX(reference) + reference.width / 2;
						refX -= LayerPanel.absoluteX(pivot);
						orientation = ort == 1 ? 32 : 16;
					} else {
						refX = ort == 2 ? pivot.width - 1 : 5;
						orientation = ort == 2 ? 8 : 4;
						refY = LayerPanel.absoluteY(reference) + reference.height / 2;
						refY -= LayerPanel.absoluteY(pivot);
					}
				}
				final Component child = pivot.layout.hitTest(pivot, orientation, refX, refY);

				if (child != null && child.focusable) {
					pivot.setFocus(child);
				}
				// Continues into the hit child; a null hit ends the loop.
				pivot = child;
			} else {
				pivot = pivot.focusedChild;
			}
		}
		setFocus(arbiter);
	}

	/**
	 * invalidateBorder does nothing for children of a component that returns true here.
	 */
	boolean isRootOwner() {
		return false;
	}

	public final boolean isFocused() {
		return focused;
	}

	public final boolean isFocusable() {
		return focusable;
	}

	public final boolean isFocusedLeaf() {
		return focused && focusedChild == null;
	}

	/**
	 * Sets the manager on children first, recursively, so the whole subtree shares it.
	 */
	final void setManager(final LayerPanel manager) {
		for (int i = 0; i < childCount; i++) {
			final Component child = children[i];

			child.setManager(manager);
		}
		this.manager = manager;
	}

	public final LayerPanel getManager() {
		return manager;
	}

	/**
	 * Inserts the child at idx and shifts later children right. If nothing was focused, the first
	 * focusable child takes focus, and its chain is marked focused when this component is.
	 * Manager, constraint and parent are set before the child enters the array.
	 */
	public void insert2(final Component child, final int idx, final int constraint) {
		int index = idx;

		if (child == null) {
			throw new IllegalArgumentException("Component::insert Cannot add null component to: " + this.getClass().getName());
		} else if (child == this) {
			throw new IllegalArgumentException("Cannot add component to itself " + child);
		}
		if (manager != null) {
			child.setManager(manager);
		}
		if (focusedChild == null && child.focusable) {
			setFocus(child);
			if (focused) {
				LayerPanel.setFocusedChain(focusedChild, true);
			}
		}
		child.constraint = constraint;
		child.parent = this;
		if (children == null) {
			children = new Component[4];
		}
		// Growth keeps a spare slot: adding the 4th child to 4 slots moves to 8.
		if (++childCount >= children.length) {
			final Component[] newBookings = new Component[children.length << 1];

			System.arraycopy(children, 0, newBookings, 0, childCount - 1);
			children = newBookings;
		}

		// Shifts down from the end to idx to open the slot; appending skips the loop.
		if (index != childCount - 1) {
			for (int i = childCount - 2; i >= index; i--) {
				children[i + 1] = children[i];
			}
		}
		children[index] = child;
	}

	/**
	 * Appends a child without a constraint.
	 *
	 * @param child	   the child to add
	 */
	public void add(final Component child) {
		addAt(child, -1);
	}

	public void addAt(final Component child, final int constraint) {
		insert2(child, childCount, constraint);
	}

	public final Component getFocusedChild() {
		return focusedChild;
	}

	/**
	 * Roles 7 and 6 set all three background slots (0, 2, 4) or all three foreground slots (1, 3,
	 * 5); any other role is used directly as an index.
	 */
	public void setColor(final int colorRole, final int value) {
		if (colorRole == 7) {
			colors[2] = value;
			colors[4] = value;
			colors[0] = value;
		} else if (colorRole == 6) {
			colors[3] = value;
			colors[5] = value;
			colors[1] = value;
		} else {
			colors[colorRole] = value;
		}
	}

	/**
	 * Applies to every descendant but not to this component itself.
	 */
	public void setColorRecursive(final int colorRole, final int value) {
		for (int i = 0; i < childCount; i++) {
			children[i].setColor(colorRole, value);
			children[i].setColorRecursive(colorRole, value);
		}
	}

	public void setFontRecursive(final AbstractFont font) {
		for (int i = 0; i < childCount; i++) {
			children[i].setFont(font);
			children[i].setFontRecursive(font);
		}
	}

	/**
	 * Clears focus first if the child held it and drops the child from ScreenPainter. Then it
	 * closes the gap in the array and runs onRemoved on the child and all its descendants before
	 * detaching it. A child that is not found still gets the callbacks and is still detached.
	 */
	public void remove2(final Component child) {
		int i;

		if (focusedChild == child) {
			LayerPanel.setFocusedChain(focusedChild, false);
			setFocus((Component) null);
		}
		ScreenPainter.unmarkDirty(child);
		for (i = 0; i < childCount; i++) {
			if (children[i] == child) {
				System.arraycopy(children, i + 1, children, i, childCount - i - 1);
				children[--childCount] = null;
				break;
			}
		}
		child.onRemoved();
		detachRecursive(child);
		child.parent = null;
		child.setManager((LayerPanel) null);
	}

	/**
	 * Depth first: each descendant's onRemoved runs before its own children's.
	 */
	private void detachRecursive(final Component parent) {
	    for (int i = 0; i < parent.childCount; i++) {
    		final Component child = parent.children[i];
			
			child.onRemoved();
			detachRecursive(child);
	    }
	}

	/**
	 * Besides detaching, this drops each direct child's listeners, focused child and pointer
	 * owner, so a child re-added later starts without them. The array is reset to 4 slots.
	 */
	public final void removeAll() {
		final int max = childCount;

		if (children != null) {
			for (int i = 0; i < max; i++) {
				if (children[i] != null) {
					children[i].onRemoved();
					detachRecursive(children[i]);
					children[i].parent = null;
					children[i].setManager((LayerPanel) null);
					children[i].valueListeners = null;
					children[i].actionListeners = null;
					children[i].commandListeners = null;
					children[i].componentListeners = null;
					children[i].focusedChild = null;
					children[i].pointerOwner = null;
					ScreenPainter.unmarkDirty(children[i]);
				}
			}
		}
		childCount = 0;
		children = new Component[4];
		if(focusedChild != null)
			LayerPanel.setFocusedChain(focusedChild, false);
		focusedChild = null;
	}

	/**
	 * Keyed by the listener itself, so adding the same listener twice keeps one entry.
	 */
	public final void addActionListener(final MembershipListener listener) {
		if (actionListeners == null) {
			actionListeners = new Hashtable();
		}
		actionListeners.put(listener, listener);
	}

	public final void addCommandListener(final MenuUtil listener) {
		if (commandListeners == null) {
			commandListeners = new Hashtable();
		}
		commandListeners.put(listener, listener);
	}

	public final void addValueListener(final EventHandler listener) {
		if (valueListeners == null) {
			valueListeners = new Hashtable();
		}
		valueListeners.put(listener, listener);
	}

	public final void addComponentListener(final ComponentListener listener) {
		if (componentListeners == null) {
			componentListeners = new Hashtable();
		}
		componentListeners.put(listener, listener);
	}

	/**
	 * Saves the clip, translates to the content origin, clips to the bounds and fills the
	 * background. It then sets the foreground colour, paints content and children, and restores
	 * the clip. The background is colour 0 for a focused leaf, else 4 for a pressed leaf, else 2,
	 * with -1 skipping that choice.
	 */
	protected final void paint(final Graphics g) {
		synchronized(lock) {
			int x1, y1, clipWidth, clipHeight;

			if(!visible) {
				return;
			}

			x1 = g.getClipX();
			y1 = g.getClipY();
			clipWidth = g.getClipWidth();
			clipHeight = g.getClipHeight();

			{
				final int offset = decorator == null ? 0 : decorator.getBorderWidth();

				if (decorator != null) {
					g.translate(x - offset, y - offset);
					// The decorator gets a box widened by the border on each side, so a border of
					// 2 on 30x20 gives 34x24.
					g.clipRect(0, 0, width + (offset << 1), height + (offset << 1));
					decorator.paintWithChild(g, this, font,
					                         parent != null && parent.focusedChild == this && parent.focused,
					                         width + (offset << 1), height + (offset << 1)
					                        );
					g.translate(offset, offset);
				} else {
					g.translate(x, y);
				}
			}

			g.clipRect(0, 0, width, height);
			{
				final Graphics canvasGraphics = g;
				final Component component = this;
				final int customBackground;

				if(component.focused && component.focusedChild == null && component.colors[0] != -1) {
					customBackground = component.colors[0];
				} else {
					if(component.pressed && component.focusedChild == null && component.colors[4] != -1) {
						customBackground = component.colors[4];
					} else if(component.colors[2] != -1) {
						customBackground = component.colors[2];
					} else {
						customBackground = -1;
					}
				}
				if(component.background != null) {
					component.background.paintBackground(canvasGraphics, customBackground, component);
				} else {
					if(customBackground != -1) {
						canvasGraphics.setColor(customBackground);
						// The fill covers twice the border width, but the clipRect above limits it
						// to the component bounds.
						canvasGraphics.fillRect(0, 0, component.width + (component.getBorderWidth() << 1), component.height + (component.getBorderWidth() << 1));
					}
				}
			}

			// The focused foreground applies whether or not a child holds focus.
			if (focused) {
				g.setColor(colors[1]);
			} else if (pressed) {
				g.setColor(colors[5]);
			} else {
				g.setColor(colors[3]);
			}

			paintContent(g);
			paintChildren(g);
			// Both branches above translate by x and y in total, so this undoes them exactly.
			g.translate(-x, -y);
			g.setClip(x1, y1, clipWidth, clipHeight);
			repaintNeeded = false;
		}
	}

	protected void paintContent(final Graphics g) {
		if (background != null) {
			background.paint(g, font, this);
		}
	}

	/**
	 * Skips children whose rectangle, widened by their border, lies wholly outside the current
	 * clip.
	 */
	protected void paintChildren(final Graphics g) {
		final int y1 = g.getClipY();
		final int y2 = y1 + g.getClipHeight();
		final int x1 = g.getClipX();
		final int x2 = x1 + g.getClipWidth();

		for (int i = 0; i < childCount; i++) {
			final Component child = children[i];
			final int decorInset = child.getBorderWidth();

			if (!(child.y - decorInset > y2 || child.x - decorInset > x2 ||
					child.y + child.height + decorInset < y1 || child.x + child.width + decorInset < x1)) {
				child.paint(g);
			}
		}
	}

	/**
	 * Gets a component at the coordinates. Only immediate children are examined.
	 *
	 * @param x x
	 * @param y y
	 * @return component, or null
	 */
	public Component getComponentAt(final int x, final int y) {
		for (int i = childCount - 1; i >= 0; i--) {
			final Component child = children[i];
			if (child.x < x && child.x + child.width > x &&
					child.y < y && child.y + child.height > y) {
				return child;
			}
		}
		return null;
	}

	/**
	 * handleTraversal abandons the focus move if any ancestor returns false.
	 */
	boolean acceptsFocusChange(final Component reference, final int orientation) {
		return true;
	}

	void onChildEvent(final Component child, final int id, final int val) {
	}

	protected boolean handlePointerPressed(final InputEvent ptse) {
		return false;
	}

	protected boolean handlePointerReleased(final InputEvent ptse) {
		return false;
	}

	/**
	 * Key events go to the owner as types 11, 12 and 13; the result says whether the owner handled
	 * them.
	 */
	protected boolean handleKeyPressed(final Triple ke) {
		return dispatchEvent(11);
	}

	protected boolean handleKeyReleased(final Triple ke) {
		return dispatchEvent(12);
	}

	protected boolean handleKeyRepeated(final Triple ke) {
		return dispatchEvent(13);
	}

	/**
	 * Calls each listener's onItemFocused before dispatching event type 10; fireHide mirrors this
	 * with onSelectionChanged and type 14.
	 */
	protected void fireShow() {
		if (componentListeners != null) {
			final Enumeration listeners = componentListeners.elements();
			
			while (listeners.hasMoreElements()) {
				((ComponentListener) listeners.nextElement()).onItemFocused(this);
			}
		}
		dispatchEvent(10);
	}

	protected void fireHide() {
		if (componentListeners != null) {
			final Enumeration listeners = componentListeners.elements();

			while (listeners.hasMoreElements()) {
				((ComponentListener) listeners.nextElement()).onSelectionChanged(this);
			}
		}
		dispatchEvent(14);
	}

	protected void onAdded() {
	}

	protected void onRemoved() {
	}

	/**
	 * The layout picks the next child from the focused one in direction ort, and each ancestor may
	 * veto the move. After a veto focus stays put, but true is still returned. Without a pick,
	 * false is returned.
	 */
	protected boolean handleTraversal(final int ort) {
		if (focusedChild != null && layout != null) {
			final Component child = layout.pick(children, childCount, focusedChild, ort);

			if (child != null) {
				Component pivot = parent;
				boolean retry = true;

				while (pivot != null) {
					if (!pivot.acceptsFocusChange(child, ort)) {
						retry = false;
						break;
					}
					pivot = pivot.parent;
				}
				if (retry) {
					moveFocus(child, ort);
				}
				return true;
			}
		}
		return false;
	}
	/** Determines visibility of the component. This value is not recursively applied. */
	private boolean visible = true;

	/**
	 * A hidden component skips paint and is left out of its parent's computePreferredSize.
	 */
	public void setVisible(final boolean visible) {
		this.visible = visible;
	}
	public final boolean isVisible() {
		return visible;
	}
	/**
	 * inLayout guards against re-entry from setPreferredSize; relayoutPending asks for one more
	 * layout pass.
	 */
	boolean inLayout, relayoutPending;
		
	private boolean dispatchEvent(final int eventType) {
		if(owner != null) {
			return owner.dispatchEvent(eventType);
		} else {
			return false;
		}
	}
}
