/*
 * Singleton element that ends the current line: layoutItem always returns -3, which FlowContainer
 * treats as a line end, giving an otherwise empty line the current font's height. It takes no
 * width, paints nothing and ignores both layout hooks.
 */
package unnamed;

public final class EndOfLine extends AbstractElement implements Layoutable {
    private static EndOfLine instance = new EndOfLine();

    private EndOfLine() {
    }

    public final boolean isVisible() {
        return false;
    }

    public final Style getStyle() {
        return NoMarker.getInstance();
    }

    public final boolean isSplittable() {
        return true;
    }

    public final boolean isFloating() {
        return false;
    }

    public final int getPreferredWidth(RenderState ctx) {
        return 0;
    }

    public final void onLayoutStart() {
    }

    public final void onLayoutEnd() {
    }

    public final int layoutItem(int width, RenderState state) {
        return -3;
    }

    public final int paint(int width, PaintContext ctx, int x, int y, int height) {
        return 0;
    }

    public static EndOfLine getInstance() {
        return instance;
    }
}
