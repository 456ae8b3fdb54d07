/*
 * Draws a MessageRow title bar: a background tiled from a shared image, the row's text truncated
 * to fit and centred, and a separator line along the bottom row. The truncated text and its y
 * position are computed on the first paint and reused until markDirty is called, so a change of
 * text or size shows only after markDirty.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class TitleBarRenderer extends Renderer
{
    private boolean needsLayout;
    private String cachedTitle;
    private int titleY;
    private final MessageRow owner;

    private TitleBarRenderer(final MessageRow owner, final byte dummy)
    {
        this.owner = owner;
        this.needsLayout = true;
        this.cachedTitle = "";
        this.titleY = 0;
    }

    public final void release(final Component component)
    {
    }

    public final void measure(final AbstractFont font, final Component component)
    {
        // The extra pixel of height leaves room for the separator drawn on the last row.
        component.setPreferredSize(font.stringWidth(MessageRow.getText(this.owner)) + 2, font.getHeight() + 2 + 1);
    }

    public final void paintBackground(final Graphics graphics, final int color, final Component component)
    {
        final int width = component.getWidth();
        final int height = component.getHeight();
        // The shared background is loaded lazily; a failed load is logged, and the load is tried
        // again on the next paint.
        if (MessageRow.getBackgroundImage() == null)
        {
            try
            {
                MessageRow.setBackgroundImage(ImageCache.instance.getImage(MessageRow.getDelay()));
            }
            catch (Throwable t)
            {
                AppLog.logWarnWithThrowable("Attempting to read background image", t);
            }
        }
        // The tiled copy is rebuilt whenever the component's size differs from the cached image;
        // if tiling fails, it is cleared and the plain colour fill is used.
        if (MessageRow.getBackgroundImage() != null && (MessageRow.getHighlightImage() == null || MessageRow.getHighlightImage().getWidth() != width || MessageRow.getHighlightImage().getHeight() != height))
        {
            try
            {
                MessageRow.setHighlightImage(Renderer.tileImage(MessageRow.getBackgroundImage(), width, height));
            }
            catch (IllegalArgumentException t2)
            {
                MessageRow.setHighlightImage((Image)null);
                AppLog.logWarnWithThrowable("Attempting to create tiled image of background image", t2);
            }
        }
        if (MessageRow.getHighlightImage() != null)
        {
            graphics.drawImage(MessageRow.getHighlightImage(), 0, 0, 20);
            return;
        }
        super.paintBackground(graphics, color, component);
    }

    public final void paint(final Graphics graphics, final AbstractFont font, final Component component)
    {
        final int width = component.getWidth();
        final int height = component.getHeight();
        if (this.needsLayout)
        {
            this.cachedTitle = StringUtil.truncate(MessageRow.getText(this.owner), font, width - 2);
            // Centres the text in the rows above the separator: height 20 and font height 12 give
            // 19 / 2 - 6 = 3.
            this.titleY = (height - 1) / 2 - font.getHeight() / 2;
            this.needsLayout = false;
        }
        // Anchor 17 is TOP | HCENTER.
        font.drawAlignedText(graphics, this.cachedTitle, 1, width - 1, this.titleY, 17);
        graphics.setColor(13421772);
        graphics.setStrokeStyle(0);
        graphics.drawLine(0, height - 1, width, height - 1);
    }

    TitleBarRenderer(final MessageRow messageRow)
    {
        this(messageRow, (byte)0);
    }

    /**
     * Always returns true; its effect is that the next paint recomputes the title and its
     * position.
     */
    static boolean markDirty(final TitleBarRenderer titleBarRenderer)
    {
        return titleBarRenderer.needsLayout = true;
    }
}
