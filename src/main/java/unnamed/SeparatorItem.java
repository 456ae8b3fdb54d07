package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;

/**
 * Separator item. It is a one pixel high dark grey line
 * followed by a line break.
 */
public final class SeparatorItem
  extends ImageItem
{
  private SeparatorItem(Image image)
  {
    // The item has no label or alt text.
    super(null, image, LAYOUT_NEWLINE_AFTER, null);
  }

  // The second argument is ignored; the line is always drawn dark grey.
  public static SeparatorItem createSeparator(int separatorWidth, int separatorColor)
  {
    int color = 3355443;
    Image separatorImg = null;

    // Widths below 1 become 1, since createImage rejects zero or negative sizes.
    if (separatorWidth < 1) {
      separatorWidth = 1;
    }

    separatorImg = Image.createImage(separatorWidth, 1);
    Graphics g = separatorImg.getGraphics();
    g.setColor(color);
    // The fill covers the whole one-pixel-high image, so no pixel keeps its initial color.
    g.fillRect(0, 0, separatorWidth, 1);

    return new SeparatorItem(separatorImg);
  }
}
