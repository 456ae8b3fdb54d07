/*
 * Paints a ScrollPane's vertical scrollbar through ThemeRenderer along one side of the pane;
 * measuring leaves the size untouched and release switches the pane to its wide scrollbar.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SelectionRenderer extends Renderer
{
    public static final Renderer INSTANCE = new SelectionRenderer();

    public final void release(final Component comp)
    {
        ((ScrollPane)comp).useWideScrollbar();
    }

    public final void measure(final AbstractFont font, final Component comp)
    {
    }

    public final void paint(final Graphics g, final AbstractFont font, final Component comp)
    {
        final ScrollPane sp = (ScrollPane)comp;
        // Mode 1 always paints; mode 2 paints only when the pane can scroll; any other mode draws
        // nothing.
        if (sp.getMode() != 1)
        {
            if (!sp.canScroll() || sp.getMode() != 2)
            {
                return;
            }
        }
        final int width = sp.getScrollbarWidth();
        final int thumbPositionY = sp.getThumbY();
        final int thumbHeight = sp.getThumbHeight();
        final int thumbExtent = thumbHeight - 1;
        final int height = comp.getHeight();
        int barX;
        // Side value 4 puts the bar at the left edge; otherwise it sits flush against the right
        // edge.
        if (sp.getBarSide() == 4)
        {
            barX = 0;
        }
        else
        {
            barX = sp.getWidth() - width;
        }
        ThemeRenderer.drawVerticalScrollBar(g, barX, 0, width, height, thumbPositionY, thumbExtent);
    }
}
