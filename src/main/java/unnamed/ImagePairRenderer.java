/*
 * Paints a TitleScreen's splash and logo images side by side at a fixed margin; measure and
 * release do nothing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

final class ImagePairRenderer extends Renderer {

    /* Layout settings. */
    private int margin;
    private final TitleScreen owner;


    public ImagePairRenderer(TitleScreen owner) {
        this.owner = owner;

        /* Margin on all sides. */
        margin = 5; 
    }

    public final void release(Component component) {
    }

    public final void measure(AbstractFont font, Component component) {
    }

    public final void paintBackground(Graphics graphics, int x, Component component) {
        super.paintBackground(graphics, x, component);
    }

    /**
     * The logo's x puts a margin on each side of the splash: a 40-pixel-wide splash places the
     * logo at 5 + 40 + 5 = 50, and both images sit at y = 5.
     */
    public final void paint(Graphics graphics, AbstractFont font, Component component) {
        /* Draw splash image. */
        graphics.drawImage(TitleScreen.getSplashImage(owner).getImage(), margin, margin, Graphics.LEFT | Graphics.TOP);

        /* Draw logo image to the right of the splash image. */
        graphics.drawImage(TitleScreen.getLogoImage(owner).getImage(), margin + TitleScreen.getSplashImage(owner).getImage().getWidth() + margin, margin, (Graphics.LEFT | Graphics.TOP));

    }
}
