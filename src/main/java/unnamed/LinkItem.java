package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Represents a hyperlink.
 */
public final class LinkItem extends FlowContainer implements Anchor {
	
	/**
	 * Variable to store name of hyperlink
	 */
	private String name;

	/**
	 * Variable to store the link target
	 */
	private String href;

	/**
	 * List of SelectListeners
	 */
	private Vector listeners = new Vector();

	/**
	 * Packed line positions of the link, computed when it is first painted
	 */
	private int startX;
	private int endX;
	/**
	 * -1 means nothing was saved. savedFont holds a background colour, not a font.
	 */
	private int savedColor = -1;
	private int savedFont = -1;

	/**
	 * Gets the packed start position of this link.
	 * 
	 * @return the start position.
	 */
	public final int getX() {
		return this.startX;
	}

	/**
	 * Gets the packed end position of this link.
	 * 
	 * @return the end position.
	 */
	public final int getY() {
		return this.endX;
	}

	/**
	 * Constructor for the hyperlink.
	 * @param name  Description
	 * @param href  URL address
	 */
	public LinkItem(final String name, final String href) {
		super();
		this.name = name;
		this.href = href;
	}

	protected final void onBeforeLayout(final RenderState state) {
		// Underlining is switched on only for links with a target. onAfterLayout restores the font
		// under the same check, so the two stay paired.
		if (this.href != null) {
			FontStyleChange changeUnderline = new FontStyleChange();
			changeUnderline.fontStyle = Font.STYLE_UNDERLINED;
			changeUnderline.paint(state);
		}
	}

	protected final void onAfterLayout(final RenderState state) {
		if (this.href != null) {
			FontRestore.getInstance().paint(state);
		}
	}

	/**
	 * Get the name of the hyperlink
	 * 
	 * @return  Name of the hyperlink
	 */
	public final String getName() {
		return this.name;
	}

	/**
	 * Get the link of the hyperlink
	 * 
	 * @return Link of the hyperlink
	 */
	public final String getHref() {
		return this.href;
	}

	/**
	 * Highlights this hyperlink if it has a target, saving the previous colors.
	 * 
	 * @return <code>true</code> if the link was highlighted.
	 */
	public final boolean isChecked() {
		if (this.href == null || this.href.trim().length() == 0) {
			return false;
		}

		// Only colours that are set are saved, so isDisabled can later restore them or reset them
		// to -1.
		if (this.style.foreground > -1) {
			this.savedColor = this.style.foreground;
		}
		this.style.foreground = 0x0099;

		if (this.style.background > -1) {
			this.savedFont = this.style.background;
		}
		this.style.background = 0x99CCFF;

		return true;
	}

	/**
	 * Restores the colors saved when highlighting.
	 */
	public final boolean isDisabled() {
		if (this.savedColor > -1) {
			this.style.foreground = this.savedColor;
		} else {
			this.style.foreground = -1;
		}

		if (this.savedFont > -1) {
			this.style.background = this.savedFont;
		} else {
			this.style.background = -1;
		}

		return true;
	}

	/**
	 * Informs all listeners that this item has been clicked.
	 */
	public final void select() {
		// Listeners are called in the order they were added.
		final Selectable link = this;
		final Enumeration monitor = this.listeners.elements();
		while (monitor.hasMoreElements()) {
			((SelectListener) monitor.nextElement()).onSelect(link);
		}
	}

	/**
	 * Adds a listener to this element.
	 * 
	 * @param monitor the monitor that wants to observe this box.
	 */
	public final void addListener(final SelectListener monitor) {
		if (monitor != null) {
			this.listeners.addElement(monitor);
		}
	}

	/**
	 * Resets the paint offsets.
	 */
	public final void onLayoutStart() {
		super.onLayoutStart();
		this.endX = this.startX = 0;
	}

	/**
	 * Paints this block and its elements.
	 */
	public final int paint(final int layoutResult,
			final PaintContext painter, final int width, final int height,
			final int startHeight) {
		LineBox first, last;
		// Read before super.paint, so the positions are stored only on the paint where started
		// turns true.
		final boolean wasStarted = this.started;

		final int startFrom = super.paint(layoutResult, painter, width,
				height, startHeight);

		// store the positions once painting has just started
		if (!wasStarted && this.started) {
			first = this.lines.getLine(0);
			last = this.lines.getLine(this.lines.size() - 1);

			// Each value packs two numbers into its upper and lower 16 bits; + binds tighter than
			// <<. E.g. with first ascent upper half 10, first height 12, last ascent upper half 40
			// and last height 12: startX = (22 << 16) + 40 and endX = (10 << 16) + 52.
			this.startX = last.ascent >> 16;
			this.startX += (first.ascent >> 16) + first.height << 16;
			
			this.endX = (last.ascent >> 16) + last.height;
			this.endX += (first.ascent >> 16) << 16;
		}

		return startFrom;
	}
	
	/**
	 * Checks whether the specified point is inside this hyperlink.
	 * 
	 */
	public final boolean contains(final int mouseX, final int mouseY) {
		// Before the first paint there are no line positions, so no point is inside.
		if (this.started) {

			return this.lines.contains(mouseX, mouseY);

		}
		return false;
	}
}
