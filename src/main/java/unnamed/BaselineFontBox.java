/*
 * Lays out and paints flow content in a small-size font that keeps the current font's face and
 * style. The small font is pushed on the shared state before the parent class does the work and
 * popped after it. Painting also shifts the content down by the current font's descent (height
 * minus baseline position). For example, height 14 and baseline 11 give a shift of 3. Vertical
 * align 1 doubles that to 6. Align 4 subtracts the small font's descent, so a small font with
 * height 10 and baseline 8 leaves 1.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public class BaselineFontBox extends FlowContainer
{
    public final int layoutItem(int offset, RenderState state) throws RenderCancelledException
    {
        Font font = state.getFont();
        Font fnSub = Font.getFont(font.getFace(), font.getStyle(), Font.SIZE_SMALL);
        
        int fullHeight = font.getHeight();
        int prefixHeight = fullHeight - font.getBaselinePosition();
        
        // substitute font
        state.pushFont(fnSub);
        int width = super.layoutItem(offset, state);
        
        // restore font
        state.popFont();
        
        return width;
    }
    
    public final int paint(int offset, PaintContext context, int maxWidth, int maxHeight, int hAlign)
    {
        Font font = context.getFont();
        Font fnSub = Font.getFont(font.getFace(), font.getStyle(), Font.SIZE_SMALL);
        context.pushFont(fnSub);
        
        int fullHeight = font.getHeight();
        int prefixHeight = fullHeight - font.getBaselinePosition();
        
        // The upper 16 bits of wrapFlags hold the vertical align code; 1 and 4 are the top and
        // bottom codes that StyleUtil.parseVAlign returns.
        int vAlign = (context.wrapFlags >> 16);
        if (vAlign == 1)
        {
            // top
            prefixHeight += prefixHeight;
        }
        else if (vAlign == 4)
        {
            // bottom
            prefixHeight -= fnSub.getHeight() - fnSub.getBaselinePosition();
        }
        
        // The translate is reversed right after painting so the caller's origin is unchanged, and
        // the font pop below must pair with the push above.
        context.graphics.translate(0, prefixHeight);
        int width = super.paint(offset, context, maxWidth, maxHeight, hAlign);
        context.graphics.translate(0, -prefixHeight);
        
        context.popFont();
        return width;
    }
    
}
