/*
 * Paints one row of a folder tree, either a checkbox row when the item's mode is 1 or a folder
 * icon, the folder name truncated to fit, an optional count badge and a bottom separator line.
 * measure sets the row height and the shared paddings held as statics on FolderItem, and marks the
 * cached layout dirty. paint recomputes icon, label and badge positions only while the layout is
 * dirty and reuses them otherwise. paintBackground draws focused or flagged rows with a background
 * image tiled to the row size, and that tile is cached on FolderItem and shared across rows.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class FocusCellPainter extends Renderer {
    private final FolderItem style;
    /**
     * True when the cached positions below must be recomputed on the next paint; set by
     * construction, by measure and by refresh.
     */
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
    /**
     * Whether the shared background image on FolderItem is the flagged one rather than the focused
     * one; it is static because every row shares that image.
     */
    private static boolean slotHighlighted;

    private FocusCellPainter(FolderItem style, byte marker) {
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

    public final void measure(AbstractFont selection, Component container) {
        int containerWidth = container.getWidth();
        // Font height plus 7 pixels, so a 16-pixel font gives 23-pixel rows.
        int rowHeight = selection.getHeight() + 6 + 1;
        // The shared pads are recomputed only when the row height changes, so repeated measures of
        // same-sized rows skip the image lookup; the bottom pad is the inbox icon's width, or 19
        // if loading the icon fails.
        if (FolderItem.getTopPad() != rowHeight) {
            FolderItem.setTopPad(rowHeight);
            RowBackgrounds.applyScreenSize(rowHeight);
            try {
                FolderItem.setBottomPad(IconCache.instance2.getImage(FolderItem.getInboxIcon()).getWidth());
            } catch (Throwable t) {
                FolderItem.setBottomPad(19);
            }
        }
        container.setPreferredSize(containerWidth, rowHeight);
        this.dirty = true;
    }

    public final void paintBackground(Graphics graphics, int style, Component container) {
        boolean highlighted = false;
        if (container instanceof FlaggedComponent) {
            highlighted = ((FlaggedComponent) container).isFlagged();
        }
        // Flagged rows use the selected background and focused rows the focused one; all other
        // rows get the default background.
        if (highlighted || container.isFocused()) {
            int w = container.getWidth();
            int h = container.getHeight();
            // The image is loaded while the shared slot is empty or holds the other kind of
            // background; otherwise the stored image is reused.
            if (FolderItem.getExpandedIcon() == null || slotHighlighted != highlighted) {
                try {
                    if (highlighted) {
                        FolderItem.setExpandedIcon(IconCache.instance.getImage(RowBackgrounds.ROW_SELECTED_BACKGROUND_ID));
                    } else {
                        FolderItem.setExpandedIcon(IconCache.instance.getImage(RowBackgrounds.ROW_FOCUSED_BACKGROUND_ID));
                    }
                    slotHighlighted = highlighted;
                    // Clearing the tiled copy forces it to be rebuilt from the new source below.
                    FolderItem.setCollapsedIcon((Image) null);
                } catch (Throwable t) {
                    AppLog.logWarnWithThrowable("Attempting to read background image", t);
                }
            }
            // The tile is rebuilt whenever it is missing or its size differs from this row, so
            // rows of one size share one tiled image.
            if (FolderItem.getExpandedIcon() != null && (
                    FolderItem.getCollapsedIcon() == null
                            || FolderItem.getCollapsedIcon().getWidth() != w
                            || FolderItem.getCollapsedIcon().getHeight() != h)) {
                try {
                    FolderItem.setCollapsedIcon(Renderer.tileImage(FolderItem.getExpandedIcon(), w, h));
                } catch (IllegalArgumentException e) {
                    FolderItem.setCollapsedIcon((Image) null);
                    AppLog.logWarnWithThrowable("Attempting to create tiled image of focused background image", e);
                }
            }
            if (FolderItem.getCollapsedIcon() != null) {
                graphics.drawImage(FolderItem.getCollapsedIcon(), 0, 0, Graphics.LEFT | Graphics.TOP);
            } else {
                // Falls back to the default background when the image could not be loaded or
                // tiled.
                super.paintBackground(graphics, style, container);
            }
        } else {
            super.paintBackground(graphics, style, container);
        }
    }

    public final void paint(Graphics graphics, AbstractFont selection, Component container) {
        // Mode 1 draws a checkbox that is ticked when the folder is expanded or selected. It is
        // shifted down by half its preferred height, using integer division so 15 gives 7, and it
        // skips the cached layout.
        if (FolderItem.getMode(this.style) == 1) {
            CheckBoxItem label = new CheckBoxItem(FolderItem.getFolderNode(this.style).folder.name);
            label.setChecked(FolderItem.isExpanded(this.style) || FolderItem.isSelected(this.style));
            FolderItem.fillLabel(this.style, label);
            int yOffset = (int) Math.ceil(label.getPreferredHeight() / 2);
            graphics.translate(0, yOffset);
            CheckBoxRenderer.instance.paint(graphics, selection, label);
            graphics.translate(0, -yOffset);
            return;
        }
        int containerWidth = container.getWidth();
        int containerHeight = container.getHeight();
        if (this.dirty) {
            FolderItem.setIcon(this.style, FolderItem.iconFor(FolderItem.getFolderNode(this.style).folder, FolderItem.getMode(this.style), FolderItem.isExpanded(this.style)));
            // The icon sits 3 pixels from the left and is centred vertically; without an icon the
            // centring assumes a height of 12 pixels.
            this.iconX = 3;
            if (FolderItem.getIcon(this.style) != null) {
                this.iconY = (containerHeight / 2) - (FolderItem.getIcon(this.style).getHeight() / 2);
            } else {
                this.iconY = (containerHeight / 2) - 6;
            }
            // The count comes from getIndent and is shown only when it is positive and the mode is
            // not 1.
            if (FolderItem.getIndent(this.style) <= 0 || FolderItem.getMode(this.style) == 1) {
                this.countText = "";
            } else {
                this.countText = String.valueOf(FolderItem.getIndent(this.style));
            }
            // Worked layout for a 240-wide row with a 16-pixel font, a count of "12" that is 14
            // pixels wide, a bottom pad of 19 and no indent offset: the badge is 20 high and 24
            // wide, badgeX is 232, and the label starts at x 25 with 175 pixels of room; without a
            // badge the label may use 212.
            this.badgeHeight = selection.getHeight() + 4;
            this.badgeWidth = selection.stringWidth(this.countText) + 10;
            this.badgeX = (containerWidth - 5) - 3;
            FolderItem sibling = FolderItem.getParent(this.style);
            int labelOffset = FolderItem.indentFor(this.style, sibling);
            // The label starts after the icon column, whose width is the shared bottom pad, plus
            // the indent that indentFor gives relative to the parent.
            this.labelX = (this.iconX + FolderItem.getBottomPad() + 3) + labelOffset;
            if (FolderItem.getIndent(this.style) > 0) {
                this.labelMaxWidth = ((this.badgeX - this.badgeWidth) - 5) - 3;
                this.labelMaxWidth -= this.labelX;
            } else {
                this.labelMaxWidth = containerWidth - 3 - this.labelX;
            }
            this.name = StringUtil.truncate(FolderItem.getFolderNode(this.style).folder.name, selection, this.labelMaxWidth);
            this.labelY = (containerHeight / 2) - (selection.getHeight() / 2);
            this.dirty = false;
        }
        if (FolderItem.getIcon(this.style) != null) {
            graphics.drawImage(FolderItem.getIcon(this.style), this.iconX, this.iconY, Graphics.LEFT | Graphics.TOP);
        }
        selection.drawAlignedText(graphics, this.name, this.labelX, this.labelX, this.labelY, Graphics.LEFT | Graphics.TOP);
        if (FolderItem.getIndent(this.style) > 0 && FolderItem.getMode(this.style) != 1) {
            graphics.setColor(3355443);
            // The rounded badge spans from badgeX - badgeWidth + 5 to badgeX + 5, which leaves 5
            // pixels between the right-aligned count text and the badge's right edge.
            graphics.fillRoundRect((this.badgeX - this.badgeWidth) + 5, this.labelY - 2, this.badgeWidth, this.badgeHeight, 4, 4);
            graphics.setColor(16777215);
            selection.drawAlignedText(graphics, this.countText, this.badgeX, this.badgeX, this.labelY, Graphics.RIGHT | Graphics.TOP);
        }
        graphics.setColor(13421772);
        graphics.setStrokeStyle(Graphics.SOLID);
        // The separator runs along the bottom pixel row of each non-checkbox row.
        graphics.drawLine(0, containerHeight - 1, containerWidth, containerHeight - 1);
    }

    FocusCellPainter(FolderItem style) {
        this(style, (byte) 0);
    }

    /**
     * Forces the next paint to recompute the layout; the result is always true.
     */
    static boolean refresh(FocusCellPainter painter) {
        painter.dirty = true;
        return true;
    }
}
