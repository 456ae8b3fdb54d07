/*
 * Lays out and paints one message row for its owning MessageItem. measure derives the preferred
 * row height from the font, recomputes the shared MessageItem metrics (item height, gap, padding)
 * when that height changes, refreshes the owner's icon list, flag and priority images, and marks
 * the cached layout dirty. paint rebuilds positions, fonts and truncated name and subject strings
 * only while layoutDirty is set, then draws icons, date, name, subject and a bottom separator.
 * paintBackground picks a tiled cached image or a solid fill from the flagged and focused state,
 * and clearLayoutFlag lets other code force the next paint to re-layout.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class ListItemRenderer extends Renderer {

	/**
	 * Flag to indicate that layout infromation needs to be recalculated.
	 */
	private boolean layoutDirty;

	/**
	 * In the highlighted layout, half the usable height, which splits the row into two text lines;
	 * otherwise the full usable height (h - 3).
	 */
	private int centerY;
	/**
	 * Height of the first image in the owner's icon list, or 13 when the list is empty, used to
	 * centre icons vertically.
	 */
	private int iconHeight;
	/**
	 * Left inset for the priority image and the base for the icon X positions; set to 2 on each
	 * layout pass.
	 */
	private int padding;

	private int leftIconX;
	private int leftIconY;

	private int rightIconX;
	private int rightIconY;

	private int titleX;
	private int titleY;
	private int textWidth;

	/**
	 * Name column origin and width budget; the name string is truncated to nameMaxWidth in
	 * nameFont.
	 */
	private int nameX;
	private int nameY;
	private int nameMaxWidth;

	private int subjectX;
	private int subjectY;
	/**
	 * Maximum width available for the subject text.
	 */
	private int subjectMaxWidth;

	/**
	 * Name to be displayed (addres, or comment)
	 */
	private String name;

	/**
	 * Subject of the message, truncated to fit.
	 */
	private String subjectText;
	/**
	 * Either the font passed to paint or a bold variant of the theme font, chosen per layout pass.
	 */
	private AbstractFont nameFont;
	private AbstractFont subjectFont;
	private final MessageItem owner;

	/**
	 * Creates this renderer.
	 *
	 */
	ListItemRenderer(MessageItem c) {
		// The owner supplies the message data and per-item images that both measure and paint
		// read.
		this.owner = c;
		// Starts dirty so the first paint computes the layout before anything is drawn.
		this.layoutDirty = true;

		centerY = 0;
		iconHeight = 0;
		padding = 0;
		leftIconX = 0;
		leftIconY = 0;
		rightIconX = 0;
		rightIconY = 0;
		titleX = 0;
		titleY = 0;
		textWidth = 0;
		nameX = 0;
		nameY = 0;
		nameMaxWidth = 0;
		subjectX = 0;
		subjectY = 0;
		subjectMaxWidth = 0;
		name = "";
		subjectText = "";
		nameFont = null;
		subjectFont = null;
	}

	/**
	 * Releases this renderer for the given item and frees resources.
	 *
	 */
	public final void release(Component c) {
		// This method does nothing.
	}

	/**
	 * Measures this renderer in a specific font.
	 *
	 */

	public final void measure(AbstractFont f, Component c) {

		// Width is kept as it is; only the height is derived here.
		int contentWidth = c.getWidth();

		// One font line plus 3 pixels; for a 14-pixel font this gives 17.
		int minContentHeight = f.getHeight() + 2 + 1;

		int height = MessageItem.getItemHeight();

		// The shared metrics are recomputed only when the stored item height differs, so rows
		// measured with the same font skip the icon lookups.
		if (height != minContentHeight) {
			MessageItem.setItemHeight(minContentHeight);
			RowBackgrounds.applyScreenSize(minContentHeight);

			// Gap and padding come from icon widths; any failure, such as a missing image, falls
			// back to 19 and 3.
			try {

				MessageItem
						.setGap(IconCache.instance2.getImage(MessageItem.getReadId()).getWidth());
				IconCache.instance2.getImage(MessageItem.getFlagSetId()).getWidth();
				MessageItem.setPadding(IconCache.instance2.getImage(
						MessageItem.getPriorityHighId()).getWidth());

			}
			catch (Throwable e) {
				MessageItem.setGap(19);
				MessageItem.setPadding(3);

			}
		}

		// Refreshed on every measure so the images follow the current state of the owner's
		// message.
		MessageItem.setIconList(owner, MessageItem.iconsFor(MessageItem.messageOf(owner)));
		MessageItem.setFlagImage(owner, MessageItem.flagIconFor(MessageItem
				.messageOf(owner)));
		MessageItem.setPriorityImage(owner, MessageItem.priorityIconOf(MessageItem
				.messageOf(owner)));

		// Highlighted rows get a second text line: with a 14-pixel font, 17 + 14 + 1 = 32.
		if (MessageItem.isHighlighted(owner)) {
			minContentHeight += f.getHeight() + 1;
		}

		c.setPreferredSize(contentWidth, minContentHeight);
		// A new preferred size invalidates the cached positions and truncated strings.
		this.layoutDirty = true;

	}

	/**
	 * Paints the background of the item.
	 *
	 */

	public final void paintBackground(Graphics g, int color, Component c) {

		int backgroundColor = color;
		int w = c.getWidth();
		int h = c.getHeight();
		boolean flagged = false;
		// Only MessageItem components can be flagged; others use the focus or plain branches.
		if (c instanceof MessageItem) {
			flagged = ((MessageItem) c).isFlagged();
		}

		// Loaded once on demand; on failure the warning is logged, the value stays null, the
		// solid-colour fallback is used and loading is retried on the next paint.
		if (MessageItem.getFlagIcon() == null) {
			try {
				MessageItem.setFlagIcon(ImageCache.instance
						.getImage(RowBackgrounds.ROW_FOCUSED_BACKGROUND_ID));
			}
			catch (Throwable t) {
				AppLog.logWarnWithThrowable("Attempting to read focused image background",
						t);
			}

		}
		if (MessageItem.getStatusIcon() == null) {
			try {
				MessageItem.setStatusIcon(ImageCache.instance
						.getImage(RowBackgrounds.ROW_SELECTED_BACKGROUND_ID));
			}
			catch (Throwable t) {
				AppLog.logWarnWithThrowable("Attempting to read selected image background",
						t);
			}
		}

		// The tiled image is rebuilt only when absent or when its size no longer matches this
		// component's w by h.
		if (MessageItem.getFlagIcon() != null
				&& (MessageItem.getAttachIcon() == null
						|| MessageItem.getAttachIcon().getWidth() != w
						|| MessageItem.getAttachIcon().getHeight() != h)) {
			try {
				MessageItem.setAttachIcon(Renderer.tileImage(MessageItem.getFlagIcon(),
						w, h));
			}
			catch (IllegalArgumentException iae) {
				// A failed tile leaves no image, so the solid-colour fallback below is drawn
				// instead.
				MessageItem.setAttachIcon((Image) null);
				AppLog.logWarnWithThrowable(
						"Attempting to create tiled image of focused image background", iae);
			}
		}

		if (MessageItem.getStatusIcon() != null
				&& (MessageItem.getDraftIcon() == null
						|| MessageItem.getDraftIcon().getWidth() != w
						|| MessageItem.getDraftIcon().getHeight() != h)) {
			try {
				MessageItem.setDraftIcon(Renderer.tileImage(MessageItem
						.getStatusIcon(), w, h));
			}
			catch (IllegalArgumentException iae) {
				MessageItem.setDraftIcon((Image) null);
				AppLog.logWarnWithThrowable(
						"Attempting to create tiled image of selected image background",
						iae);
			}
		}

		// The flagged state wins over focus: a flagged row uses the selected background even when
		// focused.
		if (flagged) {
			if (MessageItem.getDraftIcon() != null) {
				g.drawImage(MessageItem.getDraftIcon(), 0, 0, Graphics.TOP | Graphics.LEFT);
			} else {
				super.paintBackground(g, 0x006388b4, c);
			}
		} else {
			if (c.isFocused()) {
				if (MessageItem.getAttachIcon() != null) {
					g.drawImage(MessageItem.getAttachIcon(), 0, 0, Graphics.TOP
							| Graphics.LEFT);
				} else {
					super.paintBackground(g, 0x009bb3d0, c);
				}
			} else {
				super.paintBackground(g, backgroundColor, c);
			}
		}

	}

	/**
	 * Paints this renderer.
	 *
	 */

	public final void paint(Graphics g, AbstractFont f, Component c) {

		int w = c.getWidth();
		int h = c.getHeight();

		// Text colour is forced to black only when unfocused; a focused row keeps the colour
		// already set on g.
		if (!c.isFocused()) {
			g.setColor(0x00000000);
		}

		// use the cached layout, if possible
		if (layoutDirty) {
			if (MessageItem.isHighlighted(owner)) {
				// For h = 32, centerY = (32 - 4) / 2 = 14; an unhighlighted row with h = 17 gets
				// 17 - 3 = 14 as well.
				centerY = (h - 3 - 1) / 2;
			} else {
				centerY = (h - 2) - 1;
			}
			padding = 2;

			// make yVertical centering
			if (MessageItem.getIconList(owner) != null
					&& MessageItem.getIconList(owner).size() > 0) {
				iconHeight = ((Image) MessageItem.getIconList(owner).elementAt(0))
						.getHeight();
			} else {
				iconHeight = 13;
			}

			// measure left and right icon position
			if (MessageItem.isHighlighted(owner)) {
				leftIconX = padding;
				if (MessageItem.getPriorityImage(owner) != null) {
					rightIconX = padding + MessageItem.getPriorityImage(owner).getWidth() + 2;
				} else {
					rightIconX = leftIconX;
				}

				leftIconY = 5;
				rightIconY = leftIconY + centerY;
			} else {
				if (MessageItem.getPriorityImage(owner) != null) {
					leftIconX = padding + MessageItem.getPriorityImage(owner).getWidth() + 2;
				} else {
					leftIconX = padding;
				}

				// Centres the icon in the upper half: centerY 14 and iconHeight 13 give 7 - 6 + 1
				// = 2.
				leftIconY = centerY / 2 - iconHeight / 2 + 1;
				// The flag image is right-aligned against the row's width, or placed at w when
				// there is none.
				rightIconX = w - (MessageItem.getFlagImage(owner) != null
						? MessageItem.getFlagImage(owner).getWidth() : 0);
				rightIconY = leftIconY;
			}

			// measure title
			if (MessageItem.isHighlighted(owner)) {
				titleX = w - 2;
			} else {
				// Unhighlighted rows start the date after padding and gap columns, each followed
				// by 2 pixels of spacing.
				titleX = 2 + MessageItem.getPadding() + 2 + MessageItem.getGap() + 2;
			}

			titleY = centerY / 2 - f.getHeight() / 2 + 1;
			if (MessageItem.isHighlighted(owner)) {
				textWidth = 24;
			} else {
				textWidth = 20;
			}

			// measure name
			if (MessageItem.isHighlighted(owner)) {
				nameX = 2 + MessageItem.getGap() + 2;
			} else {
				// Unhighlighted: the name follows the date column; highlighted: it starts right
				// after the gap column.
				nameX = titleX + MessageItem.getTimeWidth() + 2;
			}
			nameY = titleY;
			if (MessageItem.isHighlighted(owner)) {
				nameMaxWidth = w - 2 - MessageItem.getGap() - 2
						- MessageItem.getTimeWidth() - 2;
			} else {
				// The remaining width is split evenly between name and subject; w = 240 and nameX
				// = 60 give (240 - 60 - 2) / 2 = 89.
				nameMaxWidth = (w - nameX - 2) / 2;
			}

			// Status 6 messages without flag 1 set get a bold name; the subject is also bold
			// unless the row is highlighted.
			if (MessageItem.messageOf(owner).getStatus() == 6
					&& !MessageItem.messageOf(owner).isSet(1)) {
				// bold face font for the name (and the subject unless highlighted)

				SystemFont fd = (SystemFont) Theme.getLookAndFeel().getFont();
				nameFont = new SystemFont(fd.getFont().getFace(), Font.STYLE_BOLD, fd
						.getFont().getSize());
				if (MessageItem.isHighlighted(owner)) {
					subjectFont = fd;
				} else {
					subjectFont = nameFont;
				}
			} else {

				// Normal font for name and subject
				nameFont = f;
				subjectFont = f;
			}

			// fix name text
			Address addr = null;
			// Expanded rows show the first entry of getAddresses; collapsed rows show the sender
			// address.
			if (MessageItem.isExpanded(owner)) {
				Vector addresses = MessageItem.messageOf(owner).getAddresses();
				if (addresses.size() > 0) {
					addr = (Address) addresses.firstElement();
				}
			} else {
				addr = MessageItem.messageOf(owner).getFromAddress();
			}
			if (addr == null) {
				addr = new Address("Unknown", "");
			}
			// The address comment is preferred when it has text; otherwise the raw address is
			// shown.
			if (StringUtil.hasText(addr.getComment())) {
				name = StringUtil.truncate(addr.getComment(), nameFont, nameMaxWidth);
			} else {
				name = StringUtil.truncate(addr.getAddress(), nameFont, nameMaxWidth);
			}

			// measure subject

			if (MessageItem.isHighlighted(owner)) {
				subjectX = 2 + MessageItem.getGap() + 2;
			} else {
				subjectX = nameX + nameMaxWidth + 2;
			}
			if (MessageItem.isHighlighted(owner)) {
				// Highlighted rows put the subject on the second line, centred in the lower half
				// of the row.
				subjectY = 2 + centerY + centerY / 2 - f.getHeight() / 2;
			} else {
				subjectY = titleY;
			}

			if (MessageItem.isHighlighted(owner)) {
				subjectMaxWidth = w - 2 - MessageItem.getGap() - 2;
			} else {
				// The subject shares the name's half-width, less the flag image width so the text
				// does not reach the flag.
				subjectMaxWidth = nameMaxWidth - (MessageItem.getFlagImage(owner) != null
						? MessageItem.getFlagImage(owner).getWidth() : 0);
			}

			subjectText = StringUtil.truncate(MessageItem.messageOf(owner).getSubject(),
					subjectFont, subjectMaxWidth);

			// The cached values stay in use until measure or clearLayoutFlag sets the flag again.
			layoutDirty = false;
		}

		if (MessageItem.getIconList(owner) != null
				&& MessageItem.getIconList(owner).size() > 0) {
			// Every icon in the list is drawn at the same leftIconX and leftIconY.
			for (int i0 = 0; i0 < MessageItem.getIconList(owner).size(); i0++) {
				g.drawImage((Image) MessageItem.getIconList(owner).elementAt(i0), leftIconX,
						leftIconY, Graphics.TOP | Graphics.LEFT);
			}
		}

		// flag
		if (MessageItem.getFlagImage(owner) != null) {
			g.drawImage(MessageItem.getFlagImage(owner), rightIconX, rightIconY,
					Graphics.TOP | Graphics.LEFT);
		}

		if (MessageItem.getPriorityImage(owner) != null) {
			// The priority image is drawn only when the priority is neither -1 nor 1.
			if (MessageItem.getPriority(owner) != -1
					&& MessageItem.getPriority(owner) != 1) {
				g.drawImage(MessageItem.getPriorityImage(owner), padding, rightIconY,
						Graphics.TOP | Graphics.LEFT);
			}
		}
		// Paint title, name, subject
		f.drawAlignedText(g, MessageItem.getDateText(owner), titleX, titleX, titleY,
				textWidth);
		nameFont.drawAlignedText(g, name, nameX, nameX, nameY, 20);
		subjectFont.drawAlignedText(g, subjectText, subjectX, subjectX, subjectY, 20);

		// Bottom Horizontal line
		g.setColor(0x00CCCCCC);
		g.setStrokeStyle(Graphics.SOLID);
		// A one-pixel separator on the row's last pixel line.
		g.drawLine(0, h - 1, w, h - 1);
	}

	/**
	 * Forces the cached layout of the given renderer to be recalculated.
	 */
	static boolean clearLayoutFlag(ListItemRenderer renderer) {
		// Static so code holding only the renderer can invalidate it; the result is always true.
		renderer.layoutDirty = true;
		return true;
	}
}
