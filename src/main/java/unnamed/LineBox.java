package unnamed;

/**
 * One line of layout. It holds the items, the sum of their advances and the tallest item height.
 */
public final class LineBox
{
    /** Layout units placed on this line. */
    public ComponentList children;
    
    /** Total width advance of the line. */
    public int width;
    
    /** Layout height. */
    public int height;
    
    public int ascent;
    
    /** Set when a spacer has been added to the line. */
    public boolean hasAnchor;
    
    /** Whether the line has any content. */
    public boolean hasContent;
    
    /** Whether any added item is floating. */
    public boolean hasBreak;
    
    
    public LineBox()
    {
        children = new ComponentList();
        ascent = 0;
        height = 0;
        width = 0;
        hasBreak = false;
        hasContent = false;
        hasAnchor = false;
    }
    
    
    /**
     * Appends a layout unit into this line.
     * @param span layout unit.
     * @param advance width advance for the layoutable width.
     * @param lineHeight height for the layoutable element.
     */
    public final void addItem(Layoutable span, int advance, int lineHeight)
    {
        // Null items are ignored. Collapsible spaces are dropped while the line has no content
        // yet. Once any floating item is added, hasBreak stays true.
        if (span != null)
        {
            // skip collapsible leading spaces
            if (!hasContent && span instanceof SpaceElement && ((SpaceElement) span).isCollapsible())
            {
                return;
            }
            
            children.addElement(span);
            width += advance;
            height = Math.max(height, lineHeight);
            hasContent = true;
            
            if (!hasBreak)
            {
                hasBreak = span.isFloating();
            }
        }
    }
    
    
    /**
     * The spacer is added without changing width, height or hasContent.
     */
    public final void addSpacer(AbstractPainter spacer)
    {
        if (spacer != null)
        {
            children.addElement(spacer);
            hasAnchor = true;
        }
    }
    
    
    
}
