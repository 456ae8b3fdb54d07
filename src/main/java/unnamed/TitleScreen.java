package unnamed;

import javax.microedition.lcdui.Displayable;

/**
 * This is a title screen with a logo header over a scrollable message area. As a Callback it
 * applies a chosen Font and redoes its layout.
 */
public class TitleScreen extends LayerPanel implements Callback {

    /** The field that will render the message. */
    private TextItem messageField = null;

    /** The logo images. */
    private ImageComponent logoImage = null, splashImage = null;

    /** The panels main content area. */
    private Component contentPanel = null;

    /** The scroll pane that wraps the content pane. */
    private KeyScrollPane contentItem = null;

    /** The logo icon used. */
    private static Integer LOGO_ICON_ID = new Integer(100);

    /** The splash icon used. */
    private static Integer SPLASH_ICON_ID = new Integer(101);

    /**
     * Creates the screen showing the given message.
     *
     * @param msg
     *                    The message to display, may be null
     */
    public TitleScreen(String msg) {
        initLayout(msg);
    }

    /**
     * Creates the screen without a message.
     *
     * @param canvas
     *                    The canvas hosting this panel
     */
    public TitleScreen(GameCanvasHost canvas) {
        // canvas is set only after initLayout, so the layout cannot rely on it.
        initLayout(null);
        this.canvas = canvas;
    }

    /**
     * Initialise this panels layout.
     */
    private void initLayout(String msg) {
        getRootLayer().setLayout(new DockLayout());

        // Setup the header bar.
        Component logoBar = new Component(new PairLayout(this));

        // The images come from ids registered by loadImages. The header height below reads the
        // logo image directly.
        logoImage = new ImageComponent(ImageCache.instance.getImage(LOGO_ICON_ID));
        splashImage = new ImageComponent(ImageCache.instance.getImage(SPLASH_ICON_ID));

        logoBar.setColor(2, 0x00FFFFFF);
        logoBar.add(logoImage);
        logoBar.add(splashImage);
        logoBar.setBackground(new ImagePairRenderer(this));

        // Hide the image items.
        logoImage.setVisible(false);
        // Both items stay in the bar but are hidden. The static getters below hand them to other
        // code in the package.
        splashImage.setVisible(false);

        // Set the height of the header
        logoBar.setPreferredSize(((Displayable) AppController.getCurrentDisplay()).getWidth(), logoImage
                .getImage().getHeight() + 10);
        logoBar.setFocusable(false);

        // Setup the message field.
        messageField = new TextItem("", 4);

        if (msg != null) {
            messageField.setText(msg);
            messageField.requestPreferredSize();
        }
        messageField.setFocusable(false);

        contentPanel = new Component();
        contentPanel.add(messageField);

        contentPanel.requestPreferredSize();

        // Set the default colour schemes recursively.
        contentPanel.setColor(2, 0x316BC6);
        contentPanel.setColor(3, 0xFFFFFF);
        // The panel and every child it holds get the same two colours.
        contentPanel.setColorRecursive(2, 0x316BC6);
        contentPanel.setColorRecursive(3, 0xFFFFFF);

        Component rootLayer = getRootLayer();

        // Add the header to the root panel.
        rootLayer.addAt(logoBar, -2);

        // Add the content pane.
        contentItem = new KeyScrollPane(contentPanel, (byte) 0);
        rootLayer.addAt(contentItem, -1);

        rootLayer.requestPreferredSize();
        this.requestPreferredSize();
    }

    protected final void addContent(Component component) {
        contentPanel.add(component);
        contentPanel.requestPreferredSize();
        contentPanel.relayout();
    }

    public final void setMessage(String msg) {
        // A null message is stored as empty text, so getMessage returns "" rather than null after
        // this call.
        if (msg == null) {
            msg = "";
        }

        messageField.setText(msg);
        messageField.requestPreferredSize();
        contentPanel.requestPreferredSize();
    }

    public final String getMessage() {
        return messageField.getText();
    }

    /**
     * Sizes are invalidated from the field up to the panel, and then the field is laid out again
     * for the new font.
     */
    public void onResult(AbstractFont f) {
        setFontRecursive(f);
        messageField.requestPreferredSize();

        // Force invalidation of the layout.
        getRootLayer().requestPreferredSize();
        this.requestPreferredSize();
        messageField.relayout();
    }

    public static void loadImages() {
        // Add the default icons for this class.
        ImageCache.instance.addImage(new ImageItem3(LOGO_ICON_ID, "/title.png"));
        ImageCache.instance.addImage(new ImageItem3(SPLASH_ICON_ID, "/splash_logo.png"));
    }

    static ImageComponent getLogoImage(TitleScreen screen) {
        return screen.logoImage;
    }

    static ImageComponent getSplashImage(TitleScreen screen) {
        return screen.splashImage;
    }
}
