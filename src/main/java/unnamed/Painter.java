/*
 * Background renderer that draws a white rounded rectangle with a dark grey outline over the
 * inherited background; release, measure and paint do nothing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

final class Painter extends Renderer
{
    public void release(Component component)
    {
    }

    public void measure(AbstractFont font2, Component component)
    {
    }

    public void paint(Graphics g, AbstractFont font2, Component component)
    {
    }

    public void paintBackground(Graphics g, int theme, Component component)
    {
        super.paintBackground(g, theme, component);
        int w = component.getWidth();
        int h = component.getHeight();
        g.setColor(0xffffff);
        // Using w - 1 and h - 1 keeps the outline inside the bounds, since drawRoundRect covers
        // one pixel beyond its given width and height.
        g.fillRoundRect(0, 0, w - 1, h - 1, 7, 7);
        g.setColor(0x333333);
        g.drawRoundRect(0, 0, w - 1, h - 1, 7, 7);
    }

    private Painter(byte b)
    {
    }
    
    Painter()
    {
        this((byte) 0);
    }
}
