/*
 * Adapts a platform Font to AbstractFont: measuring calls go straight to the Font, and both
 * drawing calls set it on the Graphics before drawing rather than relying on the font already set
 * there.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A AbstractFont backed by a platform Font that is fixed at construction.
 */
public final class SystemFont extends AbstractFont
{
    private Font font;

    public SystemFont(final int face, final int style, final int size)
    {

        // Font.getFont may give the closest font the device has when the requested face, style and
        // size are not available.
        this.font = Font.getFont(face, style, size);
    }

    public final Font getFont()
    {
        return this.font;
    }

    public final int substringWidth(final String s, final int offset, final int length)
    {
        return this.font.substringWidth(s, offset, length);
    }

    public final int stringWidth(final String s)
    {
        return this.font.stringWidth(s);
    }

    public final int getHeight()
    {
        return this.font.getHeight();
    }

    public final void drawTextInBox(final Graphics graphics, final String s, final int offset, final int length, final int x, final int y, final int anchor)
    {
        graphics.setFont(this.font);
        graphics.drawSubstring(s, offset, length, x, y, anchor);
    }

    public final void drawText(final Graphics graphics, final String s, final int x, final int y, final int anchor)
    {
        graphics.setFont(this.font);
        graphics.drawString(s, x, y, anchor);
    }

    /**
     * Turns an end index into a length: start 2 and end 5 measure three characters.
     */
    public final int getCharsWidth(final String s, final int start, final int end)
    {
        return this.substringWidth(s, start, end - start);
    }
}
