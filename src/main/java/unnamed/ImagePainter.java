package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Defines visual rendering of ImageItem's
 */
public final class ImagePainter
extends Renderer
{
  public static final Renderer INSTANCE = new ImagePainter();

  /**
   * Sizes the item to its image
   */
  public final void measure(AbstractFont font, Component component)
  {
    ImageComponent item = (ImageComponent) component;

    // Size to image's dimensions
    Image image;
    // Without an image the item still gets a 20 by 20 preferred size, so layout reserves space for
    // it.
    if ((image = item.getImage()) != null)
      item.setPreferredSize(image.getWidth(),
                                  image.getHeight());
      // Size to default dimensions
      else
        item.setPreferredSize(20, 20);
  }

  public final void paint(Graphics graphics, AbstractFont font, Component component)
  {
    // The image is anchored at the component's center, so an image larger than the component
    // overhangs evenly on both sides.
    int x = component.getWidth()/2;
    int y = component.getHeight()/2;

    Image image;
    if ((image = ((ImageComponent) component).getImage()) != null)
      graphics.drawImage(image, x, y, Graphics.HCENTER | Graphics.VCENTER);

  }

  public final void release(Component component)
  {
    // Nothing to release.
  }
} // end of ImagePainter class
