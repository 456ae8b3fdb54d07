/*
 * Paints a border of borderWidth nested one-pixel rectangles around the content, in the focus
 * color when the item has focus and the unfocus color otherwise.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * An item that draws a different color border when it has focus.
 */
public class BorderedBox extends BorderDecorator
{
    protected int focusColor;
    protected int unfocusColor;
    protected int borderWidth;
    
    public BorderedBox(final int borderWidth, final int focusColor, final int unfocusColor) {
        super(borderWidth);
        this.borderWidth = borderWidth;
        this.focusColor = focusColor;
        this.unfocusColor = unfocusColor;
    }
    
    public void paintSelf(final Graphics g, final boolean hasFocus, final int contentWidth, final int contentHeight) {
        if (hasFocus) {
            g.setColor(this.focusColor);
        }
        else {
            g.setColor(this.unfocusColor);
        }
        final int old = g.getStrokeStyle();
        g.setStrokeStyle(0);
        for (int i = 0; i < this.borderWidth; ++i) {
            // Each pass draws one rectangle inset i pixels on every side, and drawRect covers
            // width+1 pixels, hence the -1. For borderWidth 2 on 50 by 20 content this draws
            // (0,0,49,19) and then (1,1,47,17).
            g.drawRect(i, i, contentWidth - (i << 1) - 1, contentHeight - (i << 1) - 1);
        }
        g.setStrokeStyle(old);
    }
}
