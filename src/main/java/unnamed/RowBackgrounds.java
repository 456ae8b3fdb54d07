package unnamed;

/**
 * RowBackgrounds registers the background images of the list rows.
 */
public class RowBackgrounds extends FlaggedComponent {
    public static final Integer ROW_FOCUSED_BACKGROUND_ID = new Integer(400);
    public static final Integer ROW_SELECTED_BACKGROUND_ID = new Integer(401);

    /**
     * Sets the icon size depending on the given height.
     *
     * @param canvasHeight The height to choose the icon size from.
     */
    protected static void applyScreenSize(int canvasHeight) {
        // Heights of 30 or more pick size 2, heights of 26 to 29 pick 1, and lower heights keep 0.
        int size = 0;
        if (canvasHeight >= 30) {
            size = 2;
        } else if (canvasHeight >= 26 && canvasHeight < 30) {
            size = 1;
        }
        IconCache.setSize(size);
    }

    /**
     * Each image is registered under its id constant: 400 for focused rows and 401 for selected
     * rows.
     */
    public static void registerBackgrounds() {
        ImageCache.instance.addImage(new ImageItem3(ROW_FOCUSED_BACKGROUND_ID,
                       "/message_row_focused_background.png"));

        ImageCache.instance.addImage(new ImageItem3(ROW_SELECTED_BACKGROUND_ID,
                       "/message_row_selected_background.png"));
    }
}
