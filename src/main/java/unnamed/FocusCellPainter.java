package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws one list row: icon, name truncated to fit, an optional count badge, and a bottom separator
 * line. The layout is cached until dirty is set.
 */
final class FocusCellPainter extends Renderer {
    private final ListStyle style;
    private boolean dirty;
    private int iconX;
    private int iconY;
    private String name;
    private int labelMaxWidth;
    private int labelX;
    private int labelY;
    private String countText;
    private int badgeHeight;
    private int badgeWidth;
    private int badgeX;

    private FocusCellPainter(ListStyle style, byte marker) {
        this.style = style;
        this.dirty = true;
        this.iconX = 0;
        this.iconY = 0;
        this.name = "";
        this.labelMaxWidth = 0;
        this.labelX = 0;
        this.labelY = 0;
        this.countText = "";
        this.badgeHeight = 0;
        this.badgeWidth = 0;
        this.badgeX = 0;
    }

    public final void release(Component component) {
    }

    /**
     * Row height is font height plus 7; for example, a 14 px font gives 21. Changing the shared
     * cached height rescales list constants and the icon size, which falls back to 19 if the icon
     * image cannot be read.
     */
    public final void measure(Font2 selection, Component container) {
        int containerWidth = container.getWidth();
        int rowHeight = selection.getHeight() + 6 + 1;
        if (ListStyle.getCachedHeight() != rowHeight) {
            ListStyle.setCachedHeight(rowHeight);
            RowBackgrounds.applyScreenSize(rowHeight);
            try {
                ListStyle.setIconSize(IconCache.instance2.getImage(ListStyle.getIconSize()).getWidth());
            } catch (Throwable t) {
                ListStyle.setIconSize(19);
            }
        }
        container.setPreferredSize(containerWidth, rowHeight);
        // Forces paint() to redo the cached layout for the new size.
        this.dirty = true;
    }

    public final void paintBackground(Graphics graphics, int style, Component container) {
        boolean highlighted = false;
        if (container instanceof FlaggedComponent) {
            highlighted = ((FlaggedComponent) container).isFlagged();
        }
        if (highlighted || container.isFocused()) {
            int w = container.getWidth();
            int h = container.getHeight();
            // The image is loaded only while the shared slot is empty; later calls reuse whatever
            // image is stored there.
            if (ListStyle.getBackgroundImage() == null) {
                try {
                    if (highlighted) {
                        ListStyle.setBackgroundImage(IconCache.instance.getImage(RowBackgrounds.ROW_SELECTED_BACKGROUND_ID));
                    } else {
                        ListStyle.setBackgroundImage(IconCache.instance.getImage(RowBackgrounds.ROW_FOCUSED_BACKGROUND_ID));
                    }
                } catch (Throwable t) {
                    AppLog.logWarnWithThrowable("Attempting to read background image", t);
                }
            }
            // The tiled copy is rebuilt only when missing or when the row size changed. If tiling
            // fails, the slot is cleared and the plain background is drawn instead.
            if (ListStyle.getBackgroundImage() != null && (
                    ListStyle.getTiledImage() == null
                            || ListStyle.getTiledImage().getWidth() != w
                            || ListStyle.getTiledImage().getHeight() != h)) {
                try {
                    ListStyle.setTiledImage(Renderer.tileImage(ListStyle.getBackgroundImage(), w, h));
                } catch (IllegalArgumentException e) {
                    ListStyle.setTiledImage((Image) null);
                    AppLog.logWarnWithThrowable("Attempting to create tiled image of focused background image", e);
                }
            }
            if (ListStyle.getTiledImage() != null) {
                graphics.drawImage(ListStyle.getTiledImage(), 0, 0, Graphics.LEFT | Graphics.TOP);
            } else {
                super.paintBackground(graphics, style, container);
            }
        } else {
            super.paintBackground(graphics, style, container);
        }
    }

    public final void paint(Graphics graphics, Font2 selection, Component container) {
        // Mode 1 draws only the label, shifted down. Translating back restores the origin for
        // later drawing.
        if (ListStyle.getMode(this.style) == 1) {
            CheckBoxItem label = new CheckBoxItem(ListStyle.getItem(this.style).record.name);
            label.setChecked(ListStyle.isBold(this.style) || ListStyle.isUnread(this.style));
            ListStyle.setLabel(this.style, label);
            int yOffset = (int) Math.ceil(label.getPreferredHeight() / 2);
            graphics.translate(0, yOffset);
            LabelRenderer2.instance.paint(graphics, selection, label);
            graphics.translate(0, -yOffset);
            return;
        }
        int containerWidth = container.getWidth();
        int containerHeight = container.getHeight();
        if (this.dirty) {
            ListStyle.setLabel(this.style, ListStyle.buildLabel(ListStyle.getItem(this.style).record, ListStyle.getMode(this.style), ListStyle.isBold(this.style)));
            this.iconX = 3;
            if (ListStyle.getIcon(this.style) != null) {
                this.iconY = (containerHeight / 2) - (ListStyle.getIcon(this.style).getHeight() / 2);
            } else {
                // With no icon, the row is laid out as if the icon were 12 px tall.
                this.iconY = (containerHeight / 2) - 6;
            }
            if (ListStyle.getCount(this.style) <= 0 || ListStyle.getMode(this.style) == 1) {
                this.countText = "";
            } else {
                this.countText = String.valueOf(ListStyle.getCount(this.style));
            }
            this.badgeHeight = selection.getHeight() + 4;
            this.badgeWidth = selection.stringWidth(this.countText) + 10;
            // Example: a 240 px row gives badgeX 232. With count text 14 px wide, badgeWidth is
            // 24, the badge spans x 213 to 237, and the label may use 200 - labelX px.
            this.badgeX = (containerWidth - 5) - 3;
            ListStyle sibling = ListStyle.getSibling(this.style);
            int labelOffset = ListStyle.getOffset(this.style, sibling);
            this.labelX = (this.iconX + ListStyle.getPadding() + 3) + labelOffset;
            if (ListStyle.getCount(this.style) > 0) {
                this.labelMaxWidth = ((this.badgeX - this.badgeWidth) - 5) - 3;
                this.labelMaxWidth -= this.labelX;
            } else {
                // Without a badge, the label can run to 3 px from the right edge.
                this.labelMaxWidth = containerWidth - 3 - this.labelX;
            }
            this.name = StringUtil.truncate(ListStyle.getItem(this.style).record.name, selection, this.labelMaxWidth);
            this.labelY = (containerHeight / 2) - (selection.getHeight() / 2);
            this.dirty = false;
        }
        if (ListStyle.getIcon(this.style) != null) {
            graphics.drawImage(ListStyle.getIcon(this.style), this.iconX, this.iconY, Graphics.LEFT | Graphics.TOP);
        }
        selection.drawAlignedText(graphics, this.name, this.labelX, this.labelX, this.labelY, Graphics.LEFT | Graphics.TOP);
        // The badge is drawn only when countText is non-empty, matching the layout test above.
        if (ListStyle.getCount(this.style) > 0 && ListStyle.getMode(this.style) != 1) {
            graphics.setColor(3355443);
            graphics.fillRoundRect((this.badgeX - this.badgeWidth) + 5, this.labelY - 2, this.badgeWidth, this.badgeHeight, 4, 4);
            graphics.setColor(16777215);
            selection.drawAlignedText(graphics, this.countText, this.badgeX, this.badgeX, this.labelY, Graphics.RIGHT | Graphics.TOP);
        }
        graphics.setColor(13421772);
        graphics.setStrokeStyle(Graphics.SOLID);
        graphics.drawLine(0, containerHeight - 1, containerWidth, containerHeight - 1);
    }

    FocusCellPainter(ListStyle style) {
        this(style, (byte) 0);
    }

    /**
     * Always returns true; the next paint() recomputes the layout.
     */
    static boolean refresh(FocusCellPainter painter) {
        painter.dirty = true;
        return true;
    }
}
