/*
 * Viewport that holds one content component and moves it vertically by setting its y to -scrollY,
 * with a scroll bar whose thumb size and position come from the view height, the content height
 * and scrollY. Traversal keys, presses on the bar, and drags of either the thumb or the content
 * all change scrollY. A single FlingScroller shared by every pane records drag positions and
 * computes a fling when a content drag ends. relayout repeats layout when reserving room for the
 * bar changes whether scrolling is needed, and acceptsFocusChange decides whether focus may move
 * to a child or the pane should scroll first.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class ScrollPane extends Component
{
    protected Component content;
    /**
     * scrollTo and relayout keep this between 0 and content height minus view height, and at 0
     * when the content is shorter than the view.
     */
    private int scrollY;
    /**
     * Width reserved for the bar: 8 by default, or 10 after useWideScrollbar.
     */
    private int scrollContentWidth;
    private int thumbY;
    private int thumbHeight;
    /**
     * Mode 1 always reserves the bar width; mode 2 reserves it only when canScroll is true.
     */
    private int mode;

    private int scrollStep;     // Pixels per key push
    private int edgeThreshold;  // Distance from ends that autoscroll
    /**
     * A value of 4 places the bar on the left, which shifts the content right and makes presses in
     * the left strip hit the bar; the constructor sets 8, which puts the bar on the right.
     */
    private int barSide;

    private boolean dragging;
    private boolean grabbed;
    /**
     * Shared by every pane; fireShow attaches it to whichever pane is being shown.
     */
    private static FlingScroller flinger;
    private boolean snapEnabled;
    private boolean dragEnabled;
    private int dragOffset;
    /**
     * Largest distance the pointer has moved from pressY during a content drag; isDragging counts
     * more than 2 pixels as a drag, and a release resets it.
     */
    private int maxDragDelta;
    private int pressY;
    private boolean autoScroll;

    public ScrollPane(Component content)
    {
	this(content, 2);
    }

    public ScrollPane(Component content, int mode)
    {
	super();
	autoScroll = true;
	scrollContentWidth = 8;
	// The step is two font lines and the threshold three, so a 12-pixel font gives 24 and 36
	// pixels.
	scrollStep = (font.getHeight() << 1);
	edgeThreshold = font.getHeight() * 3;
	barSide = 8;
	addAt(content, 100);
	this.mode = mode;
	content.requestPreferredSize();
	this.content = content;
	this.dragEnabled = true;
	this.snapEnabled = true;
	this.setGap(0, 0);

	this.setBackground(Theme.getLookAndFeel().getSelectionBackground());
    }

    public final void setScrollStep(int scrollStep)
    {
	this.scrollStep = scrollStep;
    }

    public final int getScrollStep()
    {
	return scrollStep;
    }

    public final int getBarSide()
    {
	return barSide;
    }

    public final void setViewHeight(int height)
    {
	this.height = height;
    }

    protected final void doLayout(int w, int h)
    {
	synchronized (Component.lock)
	{
	    // In mode 2 with content taller than the view, children are laid out narrower by the bar
	    // width, so a 240-pixel pane gives its content 232.
	    if (mode == 1 || (canScroll() && mode == 2))
	    {
		// Leave room for the scroll bar
		super.doLayout(w - scrollContentWidth, h);
	    }
	    else
	    {
		super.doLayout(w, h);
	    }

	    int x = ((barSide == 4) ? scrollContentWidth : 0);
	    content.setBounds(x, content.y, content.width, content.height);
	}
    }

    public final void relayout()
    {
	inLayout = true;
	// Reserving bar width can change the content's height and so canScroll. A second pass settles
	// this, and if it flips again the narrower layout is forced so the result cannot keep
	// alternating.
	boolean before = canScroll();
	doLayout(width, height);
	if (before != canScroll())
	{
	    // Container is changing because of scroll bar
	    // Recalculate - see how picture changes

	    boolean after = canScroll();
	    doLayout(width, height);
	    if (after != canScroll())
	    {
		super.doLayout(width - scrollContentWidth, height);
	    }
	}

	// A pending relayout restarts the whole method; the recursive call does the thumb and
	// clamping, so this call returns early.
	if (relayoutPending && parent != null)
	{
	    relayoutPending = false;
	    relayout();

	    return;
	}

	// 16.16 fixed point math
	thumbHeight = Math.max((int) ((long) (height << 16) * (int) (((long) height << 32) / content.getHeight() >> 16) >> 16) >> 16, 1) + 1;

	// Clamps after layout: content shorter than the view pins scrollY to 0. With content 800, view
	// 200 and scrollY 700, scrollY becomes 600 so no space shows below the content.
	if (content.getHeight() < height)
	{
	    scrollY = (0);
	}
	else if (scrollY + height > content.getHeight())
	{
	    scrollY = (content.getHeight() - height);
	}

	content.setBounds(content.x, -scrollY, content.width, content.height);

	updateThumb();
	inLayout = false;
    }

    public final boolean canScroll()
    {
	if (content.getHeight() > height)
	{
	    return true;
	}
	else
	{
	    return false;
	}
    }

    public final int getMode()
    {
	return mode;
    }

    public final void useWideScrollbar()
    {
	scrollContentWidth = 10;
    }

    public final int getScrollbarWidth()
    {
	return scrollContentWidth;
    }

    public final void scrollTo(int position, int anchor)
    {
	// With TOP the position is the top edge of the view; with BOTTOM it is the bottom edge, so
	// scrollY becomes the position minus the height. Any other anchor leaves scrollY as it was,
	// but it is still clamped.
	switch (anchor)
	{
	    case Graphics.TOP:
	    {
		scrollY = (position);
		break;
	    }
	    case Graphics.BOTTOM:
	    {
		scrollY = (position - height);
		break;
	    }
	}
	// The upper clamp runs first, so content shorter than the view yields 0: for content 100 and
	// view 200, scrollY becomes -100 and then 0.
	if (scrollY > content.height - height)
	{
	    scrollY = (content.height - height);
	}

	if (scrollY < 0)
	{
	    scrollY = (0);
	}

	content.setBounds(content.x, -scrollY, content.width, content.height);

	updateThumb();
	invalidateBorder();
    }

    public final int getScrollY()
    {
	return scrollY;
    }

    public final void onChildEvent(Component parent, int y, int h)
    {
	// Adds the y offsets of each ancestor up to the content, giving the child's y in content
	// coordinates.
	int parentChain = 0;

	// translate child coordinates back to our viewport
	Component theParent = parent;
	while (theParent != content)
	{
	    parentChain += theParent.y;

	    theParent = theParent.parent;
	}

	parentChain += y;
	// Scrolls only far enough to show the area with a 4-pixel margin: a child at 50 with scrollY
	// 100 gives scrollTo(46, TOP).
	if (parentChain < scrollY)
	{
	    scrollTo(parentChain - 4, Graphics.TOP);
	    return;
	}

	// A child at 380, 20 pixels high, with scrollY 100 and view 200 ends at 400, below 300, so
	// scrollTo(404, BOTTOM) sets scrollY to 204.
	if ((parentChain + h) > scrollY + height)
	{
	    scrollTo(parentChain + h + 4, Graphics.BOTTOM);
	}
    }

    /**
     * Returns true to let focus move to the target, or false after scrolling one step to keep
     * focus where it is. It first descends to the deepest focused descendant, asking each layout
     * for its next focus in the given direction.
     */
    final boolean acceptsFocusChange(Component targetChild, int direction)
    {
	if (targetChild == null)
	{
	    return false;
	}

	Component next = targetChild;
	while (next.focusedChild != null)
	{
	    if (next.layout != null)
	    {
		Component maybe = null;
		if ((maybe = next.layout.nextFocus(next, direction)) != null)
		{
		    next = maybe;
		}
		else
		{
		    next = next.focusedChild;
		}
	    }
	    else
	    {
		next = next.focusedChild;
	    }
	}

	targetChild = next;
	int childY = targetChild.y;

	// map the target's y into this viewport's coordinates
	Component parent = targetChild.parent;
	// Summing up to this pane includes content.y, which is -scrollY, so childY is measured from
	// the top of the view.
	while (parent != this)
	{
	    childY += parent.y;

	    parent = parent.parent;
	}

	int bottom = childY + targetChild.height;
	int viewport = height;
	int border = targetChild.gapY + targetChild.getBorderWidth();

	// first we decide what should be visible.  then we ensure that it is.  we don't really want to do more.
	boolean bottomVisible = ((bottom) < viewport) && ((bottom) > 0);
	boolean topVisible = (childY > 0) && (childY < viewport);

	boolean bottomNearVisible = ((bottom) < viewport + edgeThreshold) && ((bottom) > 0);
	boolean topNearVisible = (childY > 0 - edgeThreshold) && (childY < viewport);

	if (direction == Canvas.DOWN)
	{
	    // Moving down with the target's bottom hidden and its top inside the bottom threshold: a
	    // bottom within threshold scrolls just enough and allows focus. For view 200, threshold
	    // 36, childY 180, bottom 220 and border 3, scrollY grows by min(36, 23) = 23.
	    if (!bottomVisible && childY >= viewport - edgeThreshold)
	    {
		if (bottomNearVisible)
		{
		    // bottom edge is close - scroll just far enough to show it
		    scrollTo(Math.min(scrollY + edgeThreshold, scrollY + bottom + border - height), Graphics.TOP);
		    return true;
		}
		else
		{
		    // The target is far below, so scroll one step and refuse the focus change; later
		    // presses continue until it is near.
		    scrollTo(scrollY + scrollStep, Graphics.TOP);
		    return false;
		}
	    }
	    else
	    {
		return true;
	    }
	}
	else if (direction == Canvas.UP)
	{
	    // The upward mirror of the downward case: the target's bottom lies within the threshold
	    // above the view.
	    if (!topVisible && bottom <= 0 + edgeThreshold)
	    {
		if (topNearVisible)
		{
		    // top edge is close - scroll just far enough to show it
		    scrollTo(Math.max(scrollY - edgeThreshold, scrollY + (childY - border)), Graphics.TOP);
		    return true;
		}
		else if (bottom <= 0 + scrollStep)
		{
		    scrollTo(scrollY - scrollStep, Graphics.TOP);
		    return false;
		}
		else
		{
		    return true;
		}
	    }
	    else
	    {
		return true;
	    }
	}

	return true;
    }

    protected final boolean handleTraversal(int direction)
    {
	// Scrolls one step up or down when there is room, clamped to the ends; only when neither
	// applies does the superclass handle the traversal.
	if (direction == Canvas.UP && scrollY > 0)
	{
	    /**
	     * Move viewPoint up a line
	     */
	    scrollTo(Math.max(0, scrollY - (scrollStep)), Graphics.TOP);
	    return true;
	}
	else if (direction == Canvas.DOWN)
	{
	    // The -1 stops a 1-pixel remainder from using up a key press.
	    if (scrollY + height < content.getHeight() - 1)
	    {
		scrollTo(Math.min(content.getHeight() - height, scrollY + (scrollStep)), Graphics.TOP);
		return true;
	    }
	}

	return super.handleTraversal(direction);
    }

    public final int getThumbHeight()
    {
	return thumbHeight;
    }

    public final int getThumbY()
    {
	return thumbY;
    }

    /**
     * thumbY is height * scrollY / content height in 16.16 fixed point: view 200, content 800 and
     * scrollY 300 give a ratio of 0.375 and thumbY 75.
     */
    private void updateThumb()
    {
	// 16.16 fixed point math
	int range = height;
	long delta = (long) scrollY << 32;
	thumbY = (int) ((long) (range << 16) * (int) (delta / content.height >> 16) >> 16) >> 16;

	invalidateBorder();
    }

    protected final boolean handleKeyRepeated(Triple trip)
    {
	// Handles pointer movement during a drag, using the event's third value as y: a grabbed thumb
	// maps back to scrollY, while a content drag moves the content with the pointer.
	if (dragging)
	{
	    if (grabbed)
	    {
		int delta;
		// Dragging the thumb above the top pins the view to the start, and reaching the bottom
		// pins it to the end of the content.
		if ((delta = trip.third - dragOffset) < 0)
		{
		    scrollTo(0, Graphics.TOP);
		}
		else if (delta + thumbHeight >= height)
		{
		    scrollTo(content.height, Graphics.BOTTOM);
		}
		else
		{
		    // Drag the thumb
		    thumbY = trip.third - dragOffset;

		    // Multiplying by 1000 before dividing keeps integer precision: thumbY 75, view 200 and
		    // content 800 give 75000 / 200 = 375, then 375 * 800 / 1000 = 300.
		    scrollY = thumbY * 1000 / height * content.height / 1000;
		    content.setBounds(content.x, -scrollY, content.width, content.height);
		    invalidateBorder();
		}
	    }
	    else
	    {
		maxDragDelta = Math.max(Math.abs(pressY - trip.third), maxDragDelta);

		// dragOffset is the press y plus scrollY, so this keeps the grabbed point of the content
		// under the pointer: a press at 50 with scrollY 100 gives 150, and the pointer at 20 gives
		// scrollY 130.
		scrollTo(dragOffset - trip.third, Graphics.TOP);

		flinger.recordPosition(trip.third);
	    }

	    return true;
	}

	return false;
    }

    final boolean isDragging()
    {
	// A press counts as a drag once the thumb is grabbed or the pointer has moved more than 2
	// pixels.
	if (grabbed || maxDragDelta > 2)
	{
	    return true;
	}

	return false;
    }

    final boolean onPress(Triple trip)
    {
	// Content dragging starts only when it is enabled and the content is taller than the view.
	if (dragEnabled && canScroll())
	{
	    pressY = trip.third;
	    dragOffset = trip.third - content.y;
	    dragging = true;

	    return true;
	}

	return false;
    }

    protected final boolean handleKeyPressed(Triple trip)
    {
	super.handleKeyPressed(trip);

	// Reset on every press so velocity from an earlier drag does not carry over.
	flinger.reset();
	boolean dragThumb;

	// The event's second value is the x coordinate; a press counts as on the bar when it falls in
	// the bar-wide strip on the bar's side.
	if (barSide == 4)
	{
	    dragThumb = (trip.second <= scrollContentWidth);
	}
	else
	{
	    dragThumb = (trip.second >= width - scrollContentWidth);
	}

	// A press below the thumb pages down, above pages up, and on the thumb grabs it, keeping the
	// offset from the thumb's top.
	if (dragThumb && autoScroll)
	{
	    // Press on the scroll bar: page below or above the thumb, or grab it
	    if (trip.third > thumbY + thumbHeight)
	    {
		scrollTo(Math.min(content.getHeight() - height, scrollY + (scrollStep)), Graphics.TOP);
	    }
	    else if (trip.third < thumbY)
	    {
		scrollTo(Math.max(0, scrollY - (scrollStep)), Graphics.TOP);
	    }
	    else
	    {
		dragging = true;
		grabbed = true;
		dragOffset = trip.third - thumbY;
	    }

	    invalidateBorder();
	}

	return true;
    }

    protected final boolean handleKeyReleased(Triple trip)
    {
	maxDragDelta = 0;
	// A release without a drag goes to the content and returns its answer. A thumb drag, or a drag
	// with snapping off, just ends; only a content drag with snapping on computes a fling
	// velocity.
	if ((dragging == false || grabbed) || !snapEnabled)
	{
	    if (!dragging)
	    {
		// Not dragging: pass the release on to the content
		return content.handleKeyReleased(trip);
	    }
	}
	else
	{
	    // Content drag ended: let it fling
	    flinger.computeVelocity();
	}

	grabbed = false;
	dragging = false;
	invalidateBorder();

	return true;
    }

    protected final void fireShow()
    {
	FlingScroller.attach(flinger, this);
    }

    static
    {
	// Built once when the class loads, so all panes share this one instance.
	flinger = new FlingScroller();
    }
}
