/*
 * Lays out and paints one image inside a colored border and margins, as a single element that does
 * not float or split. setImage fixes the image and its size, packed as height in the upper 16 bits
 * and width in the lower 16. onLayoutStart clears the cached inset arrays and the last result.
 * layoutItem rebuilds those arrays and stores the outer size, and paint draws the borders and
 * image from that stored result. paint reads the arrays that layoutItem fills, so a layout pass
 * must come before painting.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FramedImageItem extends AbstractElement implements Layoutable {

    private Image image;
    /**
     * Besides a packed size, this also holds -4 after a failed layout, which paint treats as
     * nothing to draw.
     */
    private int lastSize; // height << 16 | width
    private int imageSize; // height << 16 | width
    private Style style = new Style();
    /**
     * Set after layoutItem has returned -2 once, so a repeated call at a width that is still too
     * narrow returns -4 instead.
     */
    private boolean tooSmall = false;
    private int[] borderWidths;
    private int[] paddings; // top, left, bottom, right
    /**
     * Shared by every instance; when false, an oversized image is rejected instead of being
     * shrunk.
     */
    private static boolean scalingAllowed = true;

    public final Style getStyle() {
        return style;
    }

    public final void setVerticalMargin(int margin) {
        style.bottomMargin = (short) margin;
        style.rightMargin = (short) margin;
    }

    public final void setHorizontalMargin(int margin) {
        style.leftMargin = (short) margin;
        style.topMargin = (short) margin;
    }

    public final void setLeadingSpacing(CssLength length) {
        style.leadingSpacing = length;
    }

    public final void setTrailingSpacing(CssLength length) {
        style.trailingSpacing = length;
    }

    public final void setImage(Image image) {
        if (image == null) {
            this.image = null;
            imageSize = 0;
        } else {
            // Spacing lengths resolved against 0 act as the target width and height. A zero result
            // keeps the image's own dimension, and any other size is produced by
            // StyleUtil.tileImage.
            int width = style.leadingSpacing == null ? 0 : style.leadingSpacing
                    .resolve(0);
            int height = style.trailingSpacing == null ? 0
                    : style.trailingSpacing.resolve(0);
            if (width == 0) {
                width = image.getWidth();
            }
            if (height == 0) {
                height = image.getHeight();
            }
            if (width == image.getWidth() && height == image.getHeight()) {
                this.image = image;
            } else {
                this.image = StyleUtil.tileImage(image, width, height);
            }
            // For example, a 40 by 30 image packs to 30 << 16 | 40 = 1966120.
            imageSize = (height << 16) | width;
        }
    }

    public final boolean isVisible() {
        return false;
    }

    public final boolean isFloating() {
        return false;
    }

    public final boolean isSplittable() {
        return false;
    }

    public final int getPreferredWidth(RenderState ls) {
        if (borderWidths == null) {
            // Built lazily once per layout pass. Indices 1 and 3 go into widths and 0 and 2 into
            // heights, here and in contentWidth and outerHeight.
            paddings = new int[] { style.leftMargin, style.rightMargin,
                    style.topMargin, style.bottomMargin };
            borderWidths = style.getInsets();
        }

        final int width = imageSize & 0xFFFF;
        final int height = imageSize >> 16;

        return ((width + paddings[1] + paddings[3] + borderWidths[1] + borderWidths[3]) + ((height
                + paddings[0] + paddings[2] + borderWidths[0] + borderWidths[2]) << 16));
    }

    public final void onLayoutStart() {
        lastSize = 0;
        tooSmall = false;
        paddings = null;
        borderWidths = null;
    }

    public final void onLayoutEnd() {
        // nothing
    }

    public final int layoutItem(int width, RenderState ls)
            throws RenderCancelledException {
        // A load state of 1 aborts layout with an exception instead of returning a size.
        if (BrowserView.loadState == 1) {
            throw new RenderCancelledException();
        }

        if (borderWidths == null) {
            paddings = new int[] { style.leftMargin, style.rightMargin,
                    style.topMargin, style.bottomMargin };
            borderWidths = style.getInsets();
        }

        int imageWidth = imageSize & 0xFFFF;

        final int cWidth = contentWidth(width);

        if (image == null) {
            return -4;
        }
        // The image fits, so the outer size is stored in lastSize for paint to use.
        if (cWidth >= imageWidth) {
            imageWidth = imageWidth + paddings[1] + paddings[3]
                    + borderWidths[1] + borderWidths[3];
            lastSize = imageWidth | (outerHeight((imageSize >> 16)) << 16);
            return lastSize;
        } else {
            // This is the retry after a -2 result, so layout gives up with -4.
            if (tooSmall) {
                return lastSize = -4;
            } else {
                // the image would fit into a whole line: ask for one
                if (imageWidth <= contentWidth(ls.start)) {
                    tooSmall = true;
                    return -2;
                } else {
                    if (scalingAllowed) {
                        // Height scales with the available content width; for example, a 200x100
                        // image with 150 content pixels gets 100*150/200 = 75. The element then
                        // claims the full offered width.
                        final int maxHeight = (imageSize >> 16) * cWidth
                                / imageWidth;
                        image = StyleUtil.tileImage(image, cWidth, maxHeight);
                        imageSize = ((maxHeight << 16) | cWidth);
                        lastSize = width | (outerHeight(maxHeight) << 16);
                        return lastSize;
                    } else {
                        return lastSize = -4;
                    }
                }
            }
        }
    }

    public final int paint(int tx, PaintContext pc, int bgcolor, int y, int ax) {
        int x = 0;
        if (lastSize != -4) {
            int w = lastSize & 0xFFFF;
            x = w;
            int yPos;
            // The upper 16 bits of wrapFlags pick the vertical placement. A value of 1 uses the
            // top padding, 4 aligns against the bottom of the height held in pc.color, and
            // anything else centers the frame.
            final int imgAlign = pc.wrapFlags >> 16;

            if ((imgAlign == 0x01)) {
                yPos = paddings[0];
            } else if ((imgAlign == 0x04)) {
                yPos = pc.color - (lastSize >> 16) - paddings[2];
            } else {
                yPos = (pc.color - (lastSize >> 16)) / 2;
            }
            pc.graphics.translate(paddings[1], yPos);
            // Border colors come from the style's min and max fields: index 0 colors the top edge,
            // 1 the left, 3 the right and 2 the bottom.
            final int[] colors = { style.minWidth, style.maxWidth,
                    style.minHeight, style.maxHeight };
            w = w - paddings[1] - paddings[3];
            final int h = (lastSize >> 16) - paddings[2] - paddings[0];
            // The current color is restored after drawing so the caller's color is unchanged.
            final int prevColor = pc.graphics.getColor();
            pc.graphics.setColor(colors[0]);
            pc.graphics.fillRect(0, 0, w, borderWidths[0]);
            pc.graphics.setColor(colors[1]);
            pc.graphics.fillRect(0, 0, borderWidths[1], h);
            pc.graphics.setColor(colors[3]);
            pc.graphics.fillRect(w - borderWidths[3], 0, borderWidths[3], h);
            pc.graphics.setColor(colors[2]);
            pc.graphics.fillRect(0, h - borderWidths[2], w, borderWidths[2]);
            pc.graphics.translate(borderWidths[1], borderWidths[0]);
            if (image != null) {
                pc.graphics.drawImage(image, 0, 0, Graphics.LEFT | Graphics.TOP);
            } else {
                pc.graphics.setColor(0xcccccc);
                pc.graphics.drawRect(0, 0, (lastSize & 0xFFFF), (lastSize >> 16));
            }
            pc.graphics.setColor(prevColor);
            // Undoes both translations so the caller's origin is back where it was.
            pc.graphics.translate(-(paddings[1] + borderWidths[1]), -(yPos + borderWidths[0]));
        }
        // Returns the outer width that was drawn, or 0 when the last layout returned -4.
        return x;
    }

    /**
     * Subtracts horizontal paddings and borders from width; for example, 100 with paddings 5 and 5
     * and borders 2 and 2 leaves 86.
     */
    private int contentWidth(final int width) {
        return width - paddings[1] - paddings[3] - borderWidths[1] - borderWidths[3];
    }

    /**
     * The vertical counterpart of contentWidth: it adds top and bottom paddings and borders to the
     * image height.
     */
    private int outerHeight(final int height) {
        return height + paddings[0] + paddings[2] + borderWidths[0] + borderWidths[2];
    }
}
