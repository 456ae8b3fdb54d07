/*
 * Shows an image as a component sized to the image, or 20 by 20 when the image is null, over the
 * theme's menu background.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class ImageComponent extends Component {

    private Image image;
    
    public ImageComponent(final Image img) {
        super();
        this.image = img;
        if (img != null) {
            this.setPreferredSize(img.getWidth(), img.getHeight());
        }
        else {
            this.setPreferredSize(20, 20);
        }
        this.setBackground(Theme.getLookAndFeel().getMenuBackground());
    }
    
    public final Image getImage() {
        return this.image;
    }
}
