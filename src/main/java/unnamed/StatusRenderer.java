package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Background of a disabled item: a light grey fill under a grey frame, whatever colour the item
 * asks for. It leaves the size of the item alone.
 */
public final class StatusRenderer extends Renderer {

	public static final StatusRenderer instance = new StatusRenderer();

	public final void release(Component item) {
	}

	public final void measure(AbstractFont font, Component item) {
	}

	public final void paintBackground(Graphics g, int color, Component item) {
		g.setColor(0xE0E0E0);
		g.fillRect(0, 0, item.getWidth(), item.getHeight());
		g.setColor(0xA0A0A0);
		g.drawRect(0, 0, item.getWidth() - 1, item.getHeight() - 1);
	}

	public final void paint(Graphics g, AbstractFont font, Component item) {
	}
}
