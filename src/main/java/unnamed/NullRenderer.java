/*
 * Renderer that paints nothing and sets no size; measure stays overridable while release and paint
 * are final.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class NullRenderer extends Renderer {

    public void measure(AbstractFont font, Component component) {
    }

    public final void release(Component component) {
    }

    public final void paint(Graphics graphics, AbstractFont font, Component component) {
    }
}
