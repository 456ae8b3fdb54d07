package unnamed;

import javax.microedition.lcdui.Image;

/**
 * A non-focusable row that shows its text through a TitleBarRenderer background. It keeps a lock
 * counter and static images shared by all rows.
 */
public final class MessageRow extends RowBackgrounds {
	private static final Integer DELAY_MS = new Integer(500);
	private static Image backgroundImage = null;
	private static Image highlightImage = null;
	private String text = "";
	private int lockCount = 0;

	public MessageRow(final String text) {
		this.text = text;
		// Role 7 sets all three background slots to -1, so paint fills no plain background colour.
		setColor(7, -1);
		setFocusable(false);
		setBackground(new TitleBarRenderer(this));
	}

	public final int getLockCount() {
		return lockCount;
	}
	/**
	 * lock and unlock only adjust the counter, which getLockCount exposes.
	 */
	public final void lock() {
		lockCount++;
	}
	public final void unlock() {
		lockCount--;
	}

	public final void setText(final String text) {
		this.text = text;

		// Tells the renderer its content changed, then invalidates the border area so the new text
		// is redrawn.
		if (background != null) {
			TitleBarRenderer.markDirty((TitleBarRenderer) background);
		}
		invalidateBorder();
	}

	public static void registerImages() {
		IconCache.instance.addImage(
		    new ImageItem3(
		        DELAY_MS,
		        "/message_row_divider_background.png"
		    )
		);
	}

	static String getText(MessageRow obj) {
		return obj.text;
	}

	static Image getBackgroundImage() {
		return backgroundImage;
	}

	static Image setBackgroundImage(Image obj) {
		backgroundImage = obj;
		return backgroundImage;
	}

	static Integer getDelay() {
		return DELAY_MS;
	}


	static Image getHighlightImage() {
		return highlightImage;
	}

	static Image setHighlightImage(Image obj) {
		highlightImage = obj;
		return highlightImage;
	}
	
}
