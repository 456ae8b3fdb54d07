/*
 * Chains border painters: each paints its own border, then shifts and clips the graphics by its
 * inset on every side and lets its child paint inside. getBorderWidth adds up the insets down the
 * whole chain.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class BorderDecorator
{
    protected int inset;
    private BorderDecorator child;

    public BorderDecorator(final int inset)
    {
        this.inset = inset;
    }

    public final void paintWithChild(final Graphics graphics, final Component component, final AbstractFont font2, final boolean focused, final int width, final int height)
    {
        this.paintSelf(graphics, focused, width, height);
        if (this.child != null)
        {
            graphics.translate(this.inset, this.inset);
            graphics.clipRect(0, 0, width - (this.inset << 1), height - (this.inset << 1));
            // With width 40 and inset 3 the child paints in a 34-pixel-wide area at offset 3; the
            // translation is undone after the child returns.
            this.child.paintWithChild(graphics, component, font2, focused, width - (this.inset << 1), height - (this.inset << 1));
            graphics.translate(-this.inset, -this.inset);
        }
    }

    public boolean isOpaque()
    {
        return false;
    }

    public abstract void paintSelf(final Graphics p0, final boolean p1, final int p2, final int p3);

    public final int getBorderWidth()
    {
        if (this.child != null)
        {
            return this.inset + this.child.getBorderWidth();
        }
        return this.inset;
    }

    public final void setChild(final BorderDecorator child)
    {
        this.child = child;
    }
}
