package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

/**
 * This class keeps track of Components that need repainting and causes
 * them to be repainted.
 */
public final class ScreenPainter
{
	/** An array of components that need repainting.
	 */
	private static Component[] pendingItems = new Component[8];
	
	/** The components marked dirty since the last paint.
	 */
	private static Hashtable dirtySet = new Hashtable();
	
	/** Number of pending items.
	 */
	private static int pendingCount = 0;
	
	/**
	 * Shared value for every entry, since dirtySet is used only as a set of components.
	 */
	private final static Object marker = new Object();
	
	/**
	 * Marks a component dirty for ScreenPainter. If the component is visible,
	 * then during the next ScreenPainter.paintDirty operation it will be
	 * repainted.
	 * 
	 * @param comp  The component to mark dirty.
	 * @see ScreenPainter#paintDirty(Graphics, GameCanvasHost, LayerPanel)
	 */
	public static void markDirty(Component comp) {
		// Component.lock also guards paintDirty, so a mark made during a paint waits until the
		// paint finishes.
		synchronized (Component.lock) {
			dirtySet.put(comp, marker);
		}
	}
	
	/** Unmarks a Component as dirty.
	 */
	public static void unmarkDirty(Component str) {
		synchronized (Component.lock) {
			dirtySet.remove(str);
		}
	}
	
	// Computes the screen offsets and the visible dirty rectangle of the item,
	// and finds the first ancestor with a background colour set to paint from.
	private static void layoutItem(Component item) 
	{
		// These fields are reset and then rebuilt from the parent chain. layoutFlags and
		// layoutDepth end as the sums of x and y from the item up to the root.
		item.pointerOwner = null;
		item.layoutFlags = 0;
		item.layoutDepth = 0;
		item.layoutStamp = 0;
		item.layoutCounter = 0;
		
		int paintX = 0;
		int paintY = 0;
		
		int maxPaintX = 0;
		int maxPaintY = 0;
		
		int paintHeight = 0;
		int maxPaintHeight = 0;
		
		int paintWidth = 0;
		int maxPaintWidth = 0;
		
		for(Component o = item; null != o; o = o.parent)
		{
			item.layoutFlags = item.layoutFlags + o.x;
			item.layoutDepth = item.layoutDepth + o.y;
			
			int insetSize = o.getDecoratorInset();

			paintY = paintY - (o.y - insetSize);
			maxPaintY = Math.max(maxPaintY, paintY);
			paintX = paintX - (o.x - insetSize);
			maxPaintX = Math.max(maxPaintX, paintX);

			if(null != o.parent)
			{
				paintHeight = paintHeight + ((o.height + o.y) - ((Component) o.parent).height + insetSize);
				maxPaintHeight = Math.max(paintHeight, maxPaintHeight);
				paintWidth = paintWidth + ((o.width + o.x) - ((Component) o.parent).width + insetSize);
				maxPaintWidth = Math.max(paintWidth, maxPaintWidth);
			}
			
			// pointerOwner becomes the nearest component, the item included, whose colour at index
			// 0 (when it is the focused leaf) or index 2 is not -1. layoutStamp and layoutCounter
			// sum offsets only up to that component.
			if(null == item.pointerOwner)
			{
				item.layoutStamp = item.layoutStamp + o.x;
				item.layoutCounter = item.layoutCounter + o.y;
				int i = 2;
				if(o.isFocusedLeaf())
				{
					i = 0;
				}
				if(o.colors[i] != -1)
				{
					item.pointerOwner = o;
					if(o != item)
					{
						// The owner's own offsets are computed too, because paintDirty paints it
						// using them.
						layoutItem(item.pointerOwner);
					}
				}
			}
		}
		// dirtyX0 and dirtyY0 are the clipped origin, and dirtyX1 and dirtyY1 are the clipped
		// width and height, all in screen coordinates.
		item.dirtyY0 = (-paintY + maxPaintY);
		item.dirtyX0 = (-paintX + maxPaintX);
		item.dirtyY1 = (GameCanvasHost.screenHeight - (-paintHeight + maxPaintHeight) - item.dirtyY0);
		item.dirtyX1 = (GameCanvasHost.screenWidth - (-paintWidth + maxPaintWidth) - item.dirtyX0);
	}

	/**
	 * Repaints the components marked dirty. With an overlay active on the panel,
	 * the panel's children are redrawn within the union of the dirty regions;
	 * otherwise each item whose manager is focused is painted within its own region.
	 * 
	 * @param g
	 * @param comm
	 * @param zPanel
	 * @see ScreenPainter#markDirty(Component)
	 * @see ScreenPainter#unmarkDirty(Component)
	 */
	static void paintDirty(Graphics g, GameCanvasHost comm, LayerPanel zPanel) 
	{
		// Holds Component.lock for the whole pass, so dirty marks cannot change while pending
		// items are collected and painted.
		synchronized (Component.lock) 
		{
			if(0 == dirtySet.size())
			{
				return;
			}
			
			Enumeration dirtyItems = dirtySet.keys();

			// Collect the topmost dirty ancestor of each dirty item, each only once.
			outer:
			for(; dirtyItems.hasMoreElements(); )
			{
				Component dirtyItem = (Component)dirtyItems.nextElement();
				
				Component ancestor = dirtyItem;
				// A dirty ancestor replaces the item, so one paint covers both. Reaching a root
				// owner drops the item from this pass.
				for(; null != (ancestor = ancestor.parent);)
				{
					if(dirtySet.containsKey(ancestor))
					{
						dirtyItem = ancestor;
					}
					
					if(ancestor.isRootOwner())
					{
						continue outer;
					}
				}
				// An unfocused layer panel is not painted.
				if((dirtyItem instanceof LayerPanel) && !dirtyItem.focused)
				{
					continue;
				}
				
				if(null == dirtyItem.manager)
					continue;
				
				for(int i = 0; i < pendingCount; ++i)
				{
					// Already pending?  Then ignore it.
					if(pendingItems[i] == dirtyItem)
					{
						continue outer;
					}
				}

				++pendingCount;
				// The array grows by doubling before the slot is written; for example, the 8th
				// item grows it from 8 to 16.
				if(pendingCount >= pendingItems.length)
				{
					Component[] tmpArray = new Component[pendingItems.length << 1];
					System.arraycopy(pendingItems, 0, tmpArray, 0, pendingCount - 1);
					pendingItems = tmpArray;
				}
				pendingItems[pendingCount - 1] = dirtyItem;
			}
			// Marks are cleared even for skipped items, so those items must be marked again to be
			// painted later.
			dirtySet.clear();

			if(0 != pendingCount)
			{
				int minDirtyX = Integer.MAX_VALUE;
				int maxDirtyX = Integer.MIN_VALUE;
				int minDirtyY = Integer.MAX_VALUE;
				int maxDirtyY = Integer.MIN_VALUE;
				
				// With an overlay, one clip covering every dirty region is used and all of the
				// panel's children are redrawn. For example, regions at x 10..50 and 30..90 give a
				// clip from 10 to 90.
				if(zPanel.hasOverlayActive())
				{
					for(int i = 0; i < pendingCount; ++i)
					{
						Component dirtyItem = pendingItems[i];
						layoutItem(dirtyItem);

						minDirtyX = Math.min(dirtyItem.dirtyX0, minDirtyX);
						maxDirtyX = Math.max(dirtyItem.dirtyX0 + dirtyItem.dirtyX1, maxDirtyX);
						minDirtyY = Math.min(dirtyItem.dirtyY0, minDirtyY);
						maxDirtyY = Math.max(dirtyItem.dirtyY0 + dirtyItem.dirtyY1, maxDirtyY);
					}

					g.setClip(minDirtyX, minDirtyY, maxDirtyX - minDirtyX, maxDirtyY - minDirtyY);
					zPanel.drawChildren(g, 0);
				} else
				{
					for(int i = 0; i < pendingCount; ++i)
					{
						Component dirtyItem = pendingItems[i];
						Component manager = dirtyItem.getManager();
						if(null != manager)
						{
							// Items whose manager is not focused stay unpainted in this pass.
							if(manager.isFocused())
							{
							} else
							{
								continue;
							}
						} else
						{
							continue;
						}
						
						// Cool.  Draw it.
						
						layoutItem(dirtyItem);

						// The caller's clip is saved and restored around each item, so clipRect
						// does not narrow the clip for the next one.
						int clipX = g.getClipX();
						int clipY = g.getClipY();
						int clipWidth = g.getClipWidth();
						int clipHeight = g.getClipHeight();
										
						g.clipRect
						(
							dirtyItem.dirtyX0,
							dirtyItem.dirtyY0,
							dirtyItem.dirtyX1,
							dirtyItem.dirtyY1
						);
						

						// When an ancestor owns the background, painting starts from that ancestor
						// so its colour fills behind the item. The clip limits the paint to the
						// item's region.
						if((dirtyItem.pointerOwner != dirtyItem) && (null != dirtyItem.pointerOwner))
						{
							Component ancestor = dirtyItem.pointerOwner;
							g.translate(ancestor.layoutFlags - ancestor.x, ancestor.layoutDepth - ancestor.y);
							ancestor.paint(g);
							g.translate( - (ancestor.layoutFlags - ancestor.x), -(ancestor.layoutDepth - ancestor.y));
							
						} else
						{
							g.translate(dirtyItem.layoutFlags - dirtyItem.x, dirtyItem.layoutDepth - dirtyItem.y);
							dirtyItem.paint(g);
							g.translate( - (dirtyItem.layoutFlags - dirtyItem.x), -(dirtyItem.layoutDepth - dirtyItem.y));
						}
						// Undoes any translation that paint left behind, so the next item starts
						// at the origin.
						if(0 != g.getTranslateX() || 0 != g.getTranslateY())
						{
							g.translate(-g.getTranslateX(), -g.getTranslateY());
						}
						g.setClip(clipX, clipY, clipWidth, clipHeight);

					}					
				}
				
				// Since we modified the graphic's translate values, we need to clean up
				// after ourselves.
				g.translate(-g.getTranslateX(), -g.getTranslateY());
				g.setClip(0, 0, GameCanvasHost.screenWidth, GameCanvasHost.screenHeight);
				
				// pendingItems keeps its references and its size; only the count is reset.
				pendingCount = 0;
			}
			return;
		}
	}
}
