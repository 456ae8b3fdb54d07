/*
 * Renders an ImageBarItem as a centred image, with a filled rounded highlight while the item is
 * pressed; measure sizes the component to the normal image plus 12 pixels each way.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

final class ImageFrameRenderer extends Renderer {

    private int imageX;
    private int imageY;


    ImageFrameRenderer(ImageBarItem item) {
        owner = item;
        imageX = 0;
        imageY = 0;
    }

    public final void release(Component component) {
    }


    public final void measure(AbstractFont font, Component component) {
        // Example: a 24x24 image asks for 36x36.
        component.setPreferredSize(owner.normalImage.getWidth() + 12, owner.normalImage.getHeight() + 12);
    }


    public final void paintBackground(Graphics graphics, int state, Component component) {
        if (owner.pressedFlag) {
            int width = component.getWidth();
            int height = component.getHeight();
            graphics.setColor(2190278);
            graphics.fillRoundRect(3, 3, width - 6, height - 6, 4, 4);
        } else {
            // Not pressed: no fill here; the parent is asked to repaint instead.
            component.getParent().repaint();
        }
    }


    public final void paint(Graphics graphics, AbstractFont font, Component component) {
        // Centred by halves: a 36-wide component and a 24-wide image give imageX = 18 - 12 = 6.
        imageX = component.getWidth() / 2 - owner.normalImage.getWidth() / 2;
        imageY = component.getHeight() / 2 - owner.normalImage.getHeight() / 2;

        // A disabled item shows pressedImage when it has one, otherwise the normal image.
        if (!owner.enabledFlag && owner.pressedImage != null)
            graphics.drawImage(owner.pressedImage, imageX, imageY, 20);
        else
            graphics.drawImage(owner.normalImage, imageX, imageY, 20);
    }


    private final ImageBarItem owner;
}
