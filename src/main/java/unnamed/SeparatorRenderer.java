/*
 * Renders the background of an ItemListContainer. It sizes the container to its first child's
 * preferred height at the current width, or to 31 when the container is empty. It paints a solid
 * fill with the toolbar background image tiled across the width. The tiled image is cached and
 * rebuilt only when the component's width or height changes.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class SeparatorRenderer extends NullRenderer {
    private Image cachedImage;
    private int cachedWidth;
    private int cachedHeight;
    private final ItemListContainer owner;

    /**
     * The variant byte is not kept.
     */
    private SeparatorRenderer(ItemListContainer container, byte variant) {
        owner = container;
        cachedImage = null;
        cachedWidth = 0;
        cachedHeight = 0;
    }

    public final void measure(AbstractFont font, Component component) {
        int width = component.getWidth();
        int height = 31;
        if (owner.getChildCount() > 0) {
            height = owner.getChildren()[0].getPreferredHeight();
        }
        component.setPreferredSize(width, height);
    }

    public final void paintBackground(Graphics graphics, int offset, Component component) {
        int width = component.getWidth();
        int height = component.getHeight();
        graphics.setColor(6250335);
        graphics.fillRect(0, 0, width, height);
        // Height is part of the cache key even though the tile uses the source image's height, so
        // a height change alone also rebuilds the image.
        if (cachedImage == null || width != cachedWidth || height != cachedHeight) {
            Image sourceImage = ImageCache.instance.getImage(InboxList.ICON_TOOLBAR_BACKGROUND);
            cachedImage = Renderer.tileImage(sourceImage, width, sourceImage.getHeight());
            cachedWidth = width;
            cachedHeight = height;
        }
        // Anchor 20 is Graphics.TOP plus Graphics.LEFT, which places the image at the top-left
        // corner.
        graphics.drawImage(cachedImage, 0, 0, 20);
    }

    SeparatorRenderer(ItemListContainer container) {
        this(container, (byte) 0);
    }
}
