/*
 * Invisible, unsplittable horizontal gap of a set number of pixels. The width field serves as its
 * preferred width, as its layout result (with zero height in the high half) and as the distance
 * paint advances, while nothing is drawn.
 */
package unnamed;

public final class FixedSpace extends AbstractElement implements Layoutable {
    public int width;

    public final boolean isVisible() {
        return false;
    }

    public final Style getStyle() {
        return NoMarker.getInstance();
    }

    public final boolean isSplittable() {
        return false;
    }

    public final boolean isFloating() {
        return false;
    }

    public final int getPreferredWidth(RenderState ctx) {
        return 0 | this.width;
    }

    public final void onLayoutStart() {
    }

    public final void onLayoutEnd() {
    }

    public final int layoutItem(int width, RenderState state) {
        int result = 0 | this.width;
        return result;
    }

    public final int paint(int width, PaintContext ctx, int x, int y, int height) {
        return this.width;
    }
}
