/*
 * Lays out and draws a 5-pixel list bullet: a filled square, a filled disc, an outlined circle, or
 * nothing for shape -1. Once the offset reaches 5, layoutItem returns a packed width and height.
 * Below 5 it alternates between two negative codes, and the inherited lastWasSpace flag tracks
 * which one was returned last. parseShape maps list-style names to the shape codes.
 */
package unnamed;

public final class ListMarker extends AbstractElement implements Layoutable
{
    /** Marker shape: 0 square, 1 disc, 2 circle, -1 none. */
    public int shape = 0;
    
    public ListMarker()
    {
    }
    
    
    public final Style getStyle()
    {
        return NoMarker.getInstance();
    }
    
    public final boolean isVisible()
    {
        return false;
    }
    
    public final boolean isSplittable()
    {
        return false;
    }
    
    public final boolean isFloating()
    {
        return false;
    }
    
    public final int layoutItem(int offset, RenderState state)
    {
        // Each call below offset 5 flips lastWasSpace, so consecutive calls return the two
        // negative codes in turn.
        if (offset < 5)
        {
            if (lastWasSpace)
            {
                lastWasSpace = false;
                return 0xfffffffc;
            }
            
            lastWasSpace = true;
            return 0xfffffffe;
        }
        
        lastWasSpace = false;
        // The packed value 5 << 16 | 5 is 0x50005, with 5 in each 16-bit half.
        return 5 << 16 | 5;
    }
    
    public final void onLayoutStart()
    {
    }
    
    public final void onLayoutEnd()
    {
    }
    
    public final int paint(int offset, PaintContext context, int maxWidth, int maxHeight, int align)
    {
        int foreground = context.graphics.getColor();
        context.graphics.setColor(context.getColor());
        
        // Each shape sits in a 5 by 5 box starting 5 pixels below the origin. Arc angles 0 to 360
        // give a full circle, and any code other than 1, 2 or -1 falls through to the square.
        if (shape == 2)
        {
            context.graphics.drawArc(0, 5, 5, 5, 0, 360);
        }
        else if (shape == 1)
        {
            context.graphics.fillArc(0, 5, 5, 5, 0, 360);
        }
        else if (shape != -1)
        {
            context.graphics.fillRect(0, 5, 5, 5);
        }
        
        // Restores the caller's graphics color, which was replaced by the context color for the
        // bullet.
        context.graphics.setColor(foreground);
        
        return 5;
    }
    
    public final int getPreferredWidth(RenderState state)
    {
        return 5 << 16 | 5;
    }
    
    
    
    /**
     * Matching ignores case and surrounding spaces, and an unknown name or null keeps defValue.
     */
    public static int parseShape(String value, int defValue)
    {
        int shape = defValue;
        
        if (value != null)
        {
            value = value.toLowerCase().trim();
            if (value.equals("square"))
                shape = 0;
            else if (value.equals("circle"))
                shape = 2;
            else if (value.equals("disc"))
                shape = 1;
            else if (value.equals("none"))
                shape = -1;
        }
        
        return shape;
    }
    
}
