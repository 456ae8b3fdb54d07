/*
 * Paints a stepped shadow on the right and bottom edges: three one-pixel strips per edge, each
 * shifted one pixel outward and one pixel along from the last, going from dark to light.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ColorBoxFrame extends BorderDecorator {

  public ColorBoxFrame() {
    super(3);
  }

  public final void paintSelf(Graphics graphics, boolean focused, int width, int height) {
    int dark = 0xCC8E8E8E;
    int mid  = 0x99ABABAB;
    int lite = 0x66C4C4C4;

    // Right edge shadow
    GraphicsHelper.fillRgbRect(graphics, dark, width - 3, 5, 1, height - 8);
    // For width 100 and height 50, the right strips sit at x 97, 98 and 99, start at y 5, 6 and 7,
    // and are each 42 pixels long.
    GraphicsHelper.fillRgbRect(graphics, mid, width - 2, 6, 1, height - 8);
    GraphicsHelper.fillRgbRect(graphics, lite, width - 1, 7, 1, height - 8);

    // Bottom edge shadow
    GraphicsHelper.fillRgbRect(graphics, dark, 5, height - 3, width - 8, 1);
    GraphicsHelper.fillRgbRect(graphics, mid, 6, height - 2, width - 8, 1);
    GraphicsHelper.fillRgbRect(graphics, lite, 7, height - 1, width - 8, 1);
  }
}
