/*
 * Provides a non-focusable image button for a bar, drawn by an ImageFrameRenderer built around the
 * item. A press marks it pressed, moving outside its bounds cancels the press, and a release after
 * an uncancelled press calls the action listener. A disabled item ignores all three events.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class ImageBarItem extends Component {
    protected Image normalImage = null;
    protected Image pressedImage = null;
    protected boolean enabledFlag = true;
    protected boolean pressedFlag = false;
    private boolean cancelledFlag = false;
    private ItemActionListener actionListener = null;

    public ImageBarItem(Image image, ItemActionListener listener) {
        this(image, null, listener);
    }

    /**
     * The normal image is required and the pressed image may be null, as in the two-argument
     * constructor.
     */
    public ImageBarItem(Image normalImage, Image pressedImage, ItemActionListener listener) {
        if (normalImage == null) {
            throw new IllegalArgumentException("Bar item image cannot be null");
        }
        this.normalImage = normalImage;
        this.pressedImage = pressedImage;
        this.actionListener = listener;
        setFocusable(false);
        setBackground(new ImageFrameRenderer(this));
    }

    public final void setEnabled(boolean enabled) {
        this.enabledFlag = enabled;
        repaint();
    }

    /**
     * Each handler returns true, so the event counts as handled even while disabled.
     */
    public final boolean handleKeyPressed(Triple triple) {
        if (!this.enabledFlag) {
            return true;
        }
        this.pressedFlag = true;
        this.cancelledFlag = false;
        repaint();
        return true;
    }

    protected final boolean handleKeyRepeated(Triple triple) {
        if (!this.enabledFlag) {
            return true;
        }
        // moving outside the item cancels the press
        if (triple.second < 0 || triple.second > this.width || triple.third < 0 || triple.third > this.height) {
            this.cancelledFlag = true;
            this.pressedFlag = false;
            repaint();
        }
        return true;
    }

    protected final boolean handleKeyReleased(Triple triple) {
        // A release with no live press, including one that was cancelled by moving out, is
        // ignored.
        if (!this.enabledFlag || !this.pressedFlag) {
            return true;
        }
        if (this.cancelledFlag) {
            this.cancelledFlag = false;
            repaint();
            return true;
        }
        // The listener runs while pressedFlag is still true, and the flag is cleared afterwards.
        if (this.actionListener != null) {
            this.actionListener.handleButtonPress(this);
        }
        this.pressedFlag = false;
        repaint();
        return true;
    }
}
