package unnamed;

/**
 * Simple element that draws a solid colored box.
 * Useful for dividers and visual separators.
 */
public final class LayoutBox implements Layoutable, LayoutElement {

  /** Horizontal alignment: 2 centers the box, 4 aligns it right, anything else left */
  public int alignment = 2;
  private Style style;
  private boolean overflowPending = false;

  public LayoutBox() {
    style = new Style();
    // Under CssParser's side mapping, leftMargin and topMargin hold the top and bottom margins.
    // layoutItem and paint add them as the vertical pair.
    style.leftMargin = 3;
    style.topMargin = 3;
  }

  public final Style getStyle() {

    return style;
  }

  /** Does nothing */
  public final void apply(ElementContainer parentContainer) {
  }

  /** Always true */
  public final boolean isVisible() {

    return true;
  }

  /** Always true */
  public final boolean isSplittable() {
    return true;
  }

  /** Always false */
  public final boolean isFloating() {

    return false;
  }

  /** Always 0 */
  public final int getPreferredWidth(RenderState s) {
    return 0;
  }

  /**
   * Lays out the box.
   *
   * @param availWidth - Available render space
   * @param s          render state
   * @return the height in the upper 16 bits and the width in the lower 16 bits,
   *         or -2 / -4 when the box does not fit (-4 on the second attempt in a row)
   * @throws RenderCancelledException
   */
  public final int layoutItem(
      int availWidth,
      RenderState s)
      throws RenderCancelledException {

    Style style;

    // Resolve spacing dimensions
    CssLength leadingSpacing;
    CssLength trailingSpacing;

    style = this.style;
    if ((leadingSpacing = style.leadingSpacing) == null)
      leadingSpacing = CssLength.FULL;
    int layoutWidth = leadingSpacing.resolve(s.start);
    boolean relative = leadingSpacing.isPercent();

    if ((trailingSpacing = style.trailingSpacing) == null)
      trailingSpacing = CssLength.FULL;
    // The box is at least 1 tall even when the height resolves to 0 or less.
    int boxHeight = Math.max(1, trailingSpacing.resolve(0));

    int[] margins = { style.leftMargin, style.rightMargin, style.topMargin, style.bottomMargin };
    // With the default margins of 3 and 3 and a height of 1, totalHeight is 7.
    int totalHeight = boxHeight + (margins[0] + margins[2]);

    if (layoutWidth > availWidth && (!relative || leadingSpacing.value <= 100)) {
      // The first failing call returns -2. A second failing call in a row returns -4 and clears
      // the flag.
      if (overflowPending) {
        overflowPending = false;
        return -4;
      }
      overflowPending = true;
      return -2;
    }
    // Any call that fits clears the flag, so the next overflow starts again at -2.
    overflowPending = false;

    // E.g. totalHeight 7 and availWidth 200 give 458952. The low half carries availWidth, not
    // layoutWidth.
    return totalHeight << 16 | availWidth;
  }

  /** Does nothing */
  public final void onLayoutStart() {
  }

  /** Does nothing */
  public final void onLayoutEnd() {
  }

  /**
   * Paints the box as a filled rectangle and returns its width.
   */

  public final int paint(
      int availWidth,
      PaintContext ctx,
      int units,
      int offsetX,
      int r) {

    Style style;
    int[] margins;
    CssLength leadingSpacing;
    CssLength trailingSpacing;
    int layoutWidth;
    int boxHeight;
    int verticalOffset;
    int alignedX;
    int oldColour;

    style = this.style;
    margins = new int[] { style.leftMargin, style.rightMargin, style.topMargin, style.bottomMargin };
    if ((leadingSpacing = style.leadingSpacing) == null)
      leadingSpacing = CssLength.FULL;
    // Width of the box
    layoutWidth = leadingSpacing.resolve(ctx.start);

    if ((trailingSpacing = style.trailingSpacing) == null)
      trailingSpacing = CssLength.FULL;
    // Height of the box, at least 1
    boxHeight = Math.max(1,
        trailingSpacing.resolve(0));

    // Vertical alignment
    switch (ctx.wrapFlags >> 16) {
    case 1:
      verticalOffset = margins[0];
      break;
    case 4:
      verticalOffset = ctx.color - boxHeight - margins[2];
      break;
    default:
      // Centred: e.g. ctx.color 20, height 1 and margins 3 and 3 give (20 - 7) / 2 + 3 = 9.
      verticalOffset = ((ctx.color - (boxHeight
          + (margins[0] + margins[2]))) / 2) +
          margins[0];
      break;
    }

    // Horizontal alignment
    alignedX = 0;
    if (alignment == 4) {
      alignedX = availWidth - layoutWidth;
    } else if (alignment == 2) {
      alignedX = (availWidth - layoutWidth) / 2;
    }

    oldColour = ctx.graphics.getColor();
    int k;
    // A foreground of -1 means unset. The fill then uses a non-negative background, or grey
    // otherwise.
    if ((k = style.foreground) == -1) {
      if ((k = style.background) < 0)
        k = 0x00CCCCCC; // Default fill color
    }

    ctx.graphics.setColor(k);
    ctx.graphics.fillRect(alignedX, verticalOffset, layoutWidth, boxHeight);

    // Restores the caller's colour so that later painting is unaffected.
    ctx.graphics.setColor(oldColour);
    return layoutWidth;
  }

}
