/*
 * Styled box that sends every added child and the container end into one inner DefaultBlock,
 * created and attached in the constructor, so that block is the box's only direct child.
 */
package unnamed;

public class BlockBox2 extends StyledBox
{
    private DefaultBlock content;
    public int gapX;
    public int gapY;
    
    
    public BlockBox2()
    {
        content = new DefaultBlock();
        super.addChild(content);
        setAlign(131073);
        gapX = 1;
        gapY = 1;
    }
    
    public final void apply(ElementContainer parent)
    {
    }
    
    
    public final void setMaxWidth(CssLength maxWidth)
    {
        getStyle().trailingSpacing = maxWidth;
        
        // grow the upper half of the packed size if needed
        int minSize = maxWidth.resolve(0);
        // The upper 16 bits of packedSize only grow here. For example, a 40px max width turns
        // 0x00140005 into 0x00280005, while 10px leaves it as is. A percent resolves against 0 and
        // never grows it.
        if (minSize > (packedSize >> 16))
        {
            packedSize = (packedSize & 0xFFFF) | (minSize << 16);
        }
    }
    
    public final CssLength getMinWidth()
    {
        return style.leadingSpacing;
    }
    
    
    public final void addChild(LayoutElement child)
    {
        content.addChild(child);
    }
    
    public final void endContainer()
    {
        content.endContainer();
    }
    
    public final int getFlags()
    {
        // Returns the whole packed value, both halves included.
        return packedSize;
    }
}
