/*
 * Renderer for a Panel. It keeps the inherited background painting and adds one solid line that
 * starts just above the owning panel's divider. Release, measure and paint are empty, so it adds
 * no content or size of its own.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

final class DividerPainter extends Renderer
{
    private final Panel owner;

    public final void release(Component component) {
    }

    public final void measure(final AbstractFont font, final Component component) {
    }

    public final void paintBackground(final Graphics graphics, final int n, final Component component) {
        super.paintBackground(graphics, n, component);
        graphics.setColor(3355443);
        graphics.setStrokeStyle(0);
        graphics.drawLine(0, Panel.dividerTop(this.owner) - 1, component.getWidth(), component.getHeight() - 1);
    }

    public final void paint(final Graphics graphics, final AbstractFont font2, final Component component) {
    }
    
    DividerPainter(final Panel owner) {
        this.owner = owner;
    }
}
