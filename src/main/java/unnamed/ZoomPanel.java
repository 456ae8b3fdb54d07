/*
 * Top-level styled box for an HtmlViewer with 3-pixel margins on every side, which builds
 * PaintContext objects from the viewer's font, its own foreground colour and its flags. newPainter
 * takes the start width from the clip of a Graphics. newPainterForWidth takes a given width and
 * leaves graphics null, so text can be measured without drawing. After each layout, the width
 * field holds the upper 16 bits of the layout result.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ZoomPanel extends StyledBox implements RootElementContainer {
	private HtmlViewer owner;

	public int width;
	
	public ZoomPanel(HtmlViewer owner) {
		super();
		this.owner = owner;
		setFlags(131073);
		this.style.leftMargin = 3;
		this.style.rightMargin = 3;
		this.style.topMargin = 3;
		this.style.bottomMargin = 3;
	}
	
	public final PaintContext newPainter(final Graphics g) {
		int fg = this.style.foreground;
		// A negative foreground means no colour is set, so black is used.
		if (fg < 0) {
			fg = 0x000000;
		}
		PaintContext painter;
		painter = new PaintContext(owner.getFont(), fg);
		painter.wrapFlags = this.getFlags();
		painter.start = g.getClipWidth();
		painter.pos = painter.start;
		painter.graphics = g;
		return painter;
	}

	public final PaintContext newPainterForWidth(final int width) {
		int fg = this.style.foreground;
		if (fg < 0) {
			fg = 0x000000;
		}
		PaintContext painter;
		painter = new PaintContext(owner.getFont(), fg);
		painter.wrapFlags = this.getFlags();
		painter.start = width;
		painter.pos = painter.start;
		painter.graphics = null;
		return painter;
	}

	public final void onLayoutStart() {
		super.onLayoutStart();
		// Cleared so that a height from an earlier layout is not kept.
		width = 0;
	}
	
	public final int layoutItem(final int width, final RenderState state) {
		
		final int result = super.layoutItem(width, state);
		// the upper 16 bits of the result hold the height, which this field keeps
		this.width = result >> 16;
		return result;
	}
	
}
