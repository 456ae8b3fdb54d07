/*
 * Base for renderers that size, paint and release a Component, with a default solid background
 * fill and a helper that builds tiled images.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Renderer
{
    public abstract void release(final Component p0);

    public abstract void measure(final AbstractFont p0, final Component p1);

    public abstract void paint(final Graphics p0, final AbstractFont p1, final Component p2);

    public void paintBackground(final Graphics graphics, final int color, final Component component)
    {
        // A colour of -1 means no background is drawn.
        if (color != -1)
        {
            graphics.setColor(color);
            graphics.fillRect(0, 0, component.getWidth(), component.getHeight());
        }
    }

    /**
     * Repeats the source across the new image horizontally, at y 0 only, with TOP | LEFT
     * anchoring; a null source yields a blank image of the requested size.
     */
    protected static Image tileImage(final Image image, final int width, final int height)
    {
        final Image image2 = Image.createImage(width, height);
        if (image != null)
        {
            final Graphics graphics = image2.getGraphics();
            for (int tileWidth = image.getWidth(), i = 0; i < width; i += tileWidth)
            {
                graphics.drawImage(image, i, 0, 20);
            }
        }
        return image2;
    }
}
