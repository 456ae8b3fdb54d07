/*
 * Supplies an image to whatever holds a reference to this source.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public interface ImageSource
{
    Image getImage();
}
