/*
 * Wraps a HeadingBox with 4-pixel left and top margins and forwards style, layout, alignment,
 * children and container calls to it, so the label lays out like that heading. Flags and alignment
 * are one value, held by the inner box. Painting draws in the heading's own foreground color when
 * one is set and then restores the caller's color.
 */
package unnamed;

public class LabelBox extends TextBase implements ElementContainer, Layoutable
{
    private StyledBox inner;
    
    public LabelBox(int hLevel)
    {
        inner = new HeadingBox(hLevel);
        inner.getStyle().leftMargin = 4;
        inner.getStyle().topMargin = 4;
    }
    
    /**
     * Each call appends another wrapping text child instead of replacing the earlier text, so
     * calling it twice shows both strings.
     */
    public final void setText(String text)
    {
        WrappingText span = new WrappingText();
        span.setText(text);
        inner.addChild(span);
    }
    
    
    public final Style getStyle()
    {
        return inner.getStyle();
    }
    
    public final boolean isVisible()
    {
        return true;
    }
    
    public final boolean isSplittable()
    {
        return true;
    }
    
    public final boolean isFloating()
    {
        return false;
    }
    
    public final int getPreferredWidth(RenderState state)
    {
        return inner.getPreferredWidth(state);
    }
    
    public final void onLayoutStart()
    {
        inner.onLayoutStart();
    }
    
    public final void onLayoutEnd()
    {
        inner.onLayoutEnd();
    }
    
    public final int layoutItem(int offset, RenderState state)
    {
        return inner.layoutItem(offset, state);
    }
    
    
    public final int paint(int offset, PaintContext context, int maxWidth, int maxHeight, int hAlign)
    {
        int width = 0;
        int fgColor = context.graphics.getColor();
        // A negative foreground means none is set; for example, -1 keeps the color the caller
        // already had.
        int color = (inner.getStyle().foreground >= 0 ? inner.getStyle().foreground : fgColor);
        
        context.graphics.setColor(color);
        
        width = inner.paint(offset, context, maxWidth, maxHeight, hAlign);
        
        // The caller's color is restored so that siblings painted later are not tinted by this
        // label.
        context.graphics.setColor(fgColor);
        return width;
    }
    
    public final int getAlign()
    {
        return inner.getAlign();
    }
    
    public final void setAlign(int flags)
    {
        inner.setAlign(flags);
    }
    
    public final int getFlags()
    {
        return getAlign();
    }
    
    public final void setFlags(int flags)
    {
        setAlign(flags);
    }
    
    public final ComponentList getChildren()
    {
        return inner.getChildren();
    }
    
    public final void addChild(LayoutElement child)
    {
        inner.addChild(child);
    }
    
    public final void endContainer()
    {
        inner.endContainer();
    }
    
}
