/*
 * Draws and measures nothing; on release it gives the component a ColorBoxFrame shadow wrapping a
 * BorderedBox, and sets its color 7 to white.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class ShadowFrameRenderer extends Renderer {
  public static final Renderer INSTANCE = new ShadowFrameRenderer();

  public void measure(AbstractFont font, Component component) {
    // Nothing to measure for the frame
  }

  public void paint(Graphics graphics, AbstractFont font, Component component) {
    // Nothing to paint
  }


  public void release(Component component) {
    ColorBoxFrame frame = new ColorBoxFrame();
    frame.setChild(new BorderedBox(1, 0, 0));
    component.setDecorator(frame);
    component.setColor(7, 0xFFFFFF);
  }
}
