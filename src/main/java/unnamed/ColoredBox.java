/*
 * Font-style change that also pushes a colour on paint; with color left at -1 it re-pushes the
 * current colour, so paint pushes one either way.
 */
package unnamed;

public final class ColoredBox extends FontStyleChange {
    public int color = -1;

    public final boolean isEmpty() {
        if (super.isEmpty() && this.color == -1) {
            return true;
        }
        return false;
    }

    public final void paint(RenderState ctx) {
        super.paint(ctx);
        ctx.pushColor(this.color == -1 ? ctx.getColor() : this.color);
    }
}
