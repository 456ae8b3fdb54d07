/*
 * Provides two drawing helpers for MIDP Graphics: a vertical colour gradient computed with 16.16
 * fixed-point arithmetic, and a solid ARGB rectangle drawn through drawRGB so its alpha is
 * applied. fillRgbRect reuses one static pixel buffer that grows to the largest area requested and
 * is never shrunk.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public final class GraphicsHelper
{
    private static int[] pixelBuffer;

    static
    {
        new Hashtable();
        GraphicsHelper.pixelBuffer = new int[0];
    }

    public static final void fillGradient(final Graphics graphics, final int left, final int right, final int top, final int height, final int startColor, final int endColor)
    {
        // Gradients taller than 255 rows are drawn in bands of step rows, limiting how many
        // colours are computed; for height 600, step is 601 / 256 = 2.
        int step = 1;
        if (height + 1 > 256)
        {
            step = (height + 1) / 256;
        }
        // Drawing covers only the part of columns left to right and rows 0 to height that lies
        // inside the current clip.
        final int startX = Math.max(graphics.getClipX(), left);
        final int endX = Math.min(right, graphics.getClipX() + graphics.getClipWidth());
        final int startY = Math.max(graphics.getClipY(), 0);
        final int endY = Math.min(height, graphics.getClipY() + graphics.getClipHeight());
        for (int i = startY; i < endY; i += step)
        {
            // 16.16 fixed-point weights of the end and start colours for this row
            final int endWeight = (int)(((long)i << 32) / height >> 16);
            // The two weights always sum to 65536; row 50 of height 100 gets endWeight 32768, half
            // of each colour.
            final int startWeight = 65536 - endWeight;
            final int startRed = startColor >> 16 & 0xFF;
            final int startGreen = startColor >> 8 & 0xFF;
            final int startBlue = startColor & 0xFF;
            final int endRed = endColor >> 16 & 0xFF;
            final int endGreen = endColor >> 8 & 0xFF;
            final int endBlue = endColor & 0xFF;
            // Each channel is shifted to 16.16, scaled by its weight, summed and shifted back;
            // start blue 0 and end blue 200 at equal weights give 100.
            final int blue = (int)(((long)(startBlue << 16) * startWeight >> 16) + ((long)(endBlue << 16) * endWeight >> 16) >> 16);
            final int red = (int)(((long)(startRed << 16) * startWeight >> 16) + ((long)(endRed << 16) * endWeight >> 16) >> 16);
            final int green = (int)(((long)(startGreen << 16) * startWeight >> 16) + ((long)(endGreen << 16) * endWeight >> 16) >> 16);
            graphics.setColor((red << 16 & 0xFF0000) | (green << 8 & 0xFF00) | (blue & 0xFF));
            graphics.fillRect(startX, i, endX - startX, step);
        }
    }

    /**
     * Removes the current translation so the rectangle is placed in absolute coordinates, clips
     * the left and top edges at zero, fills the buffer with argb, draws it with alpha processing
     * and restores the translation.
     */
    public static final void fillRgbRect(final Graphics graphics, final int argb, int x, int y, int width, int height)
    {
        final int translateX = graphics.getTranslateX();
        final int translateY = graphics.getTranslateY();
        graphics.translate(-translateX, -translateY);
        // The buffer is sized from the unclipped area, which the clipping below can only shrink,
        // so the fill loop stays within it.
        if (width * height > GraphicsHelper.pixelBuffer.length)
        {
            GraphicsHelper.pixelBuffer = new int[width * height];
        }
        x += translateX;
        y += translateY;
        // Example: x -5 and width 20 become x 0 and width 15; a rectangle wholly left of zero ends
        // with no width and nothing is drawn.
        if (x < 0)
        {
            width += x;
            x = 0;
        }
        if (y < 0)
        {
            height += y;
            y = 0;
        }
        for (int i = 0; i < width * height; ++i)
        {
            GraphicsHelper.pixelBuffer[i] = argb;
        }
        if (width > 0 && height > 0)
        {
            graphics.drawRGB(GraphicsHelper.pixelBuffer, 0, width, x, y, width, height, true);
        }
        graphics.translate(translateX, translateY);
    }
}
